package com.daldano.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Static text content for the DesktopScreen dialogs and buttons; the RowScope ones are TextButton contents.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$DesktopScreenKt` {
    /**
     * Each entry is built once and shared, so every composition gets the same lambda instance
     * instead of a new one. tracked = false fits because the text captures no state, so the lambda
     * has nothing to invalidate. The cast only narrows the returned lambda to the arity its slot
     * expects, which is why the unchecked-cast warning is suppressed.
     */
    val `lambda$_525824205`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -525824205,
            tracked = false,
            block = @Composable { Text("Discard unsaved changes?") },
        ) as Function2<Composer, Int, Unit>
    /**
     * Function3 entries take the RowScope receiver first, then the Composer and the changed-flags
     * Int. The scope goes unused because Text needs no row-specific placement.
     */
    val `lambda$_182596582`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -182596582,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Discard") },
        ) as Function3<RowScope, Composer, Int, Unit>
    val `lambda$2038137560`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 2038137560,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Keep editing") },
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Function2 entries are (Composer, changed-flags) slots such as dialog titles and text-field
     * labels. Keep each key distinct, since the key identifies this lambda's group.
     */
    val `lambda$569723626`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 569723626,
            tracked = false,
            block = @Composable { Text("New folder") },
        ) as Function2<Composer, Int, Unit>
    val `lambda$2002879791`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 2002879791,
            tracked = false,
            block = @Composable { Text("Folder name") },
        ) as Function2<Composer, Int, Unit>
    val `lambda$_301012463`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -301012463,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Create") },
        ) as Function3<RowScope, Composer, Int, Unit>
    val `lambda$_774248113`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -774248113,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Cancel") },
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * This has the same text as the Function2 entry above but is a separate instance. It fills a
     * RowScope button slot, so it cannot reuse the two-argument lambda.
     */
    val `lambda$_2089220324`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -2089220324,
            tracked = false,
            block = @Composable { _: RowScope -> Text("New folder") },
        ) as Function3<RowScope, Composer, Int, Unit>
    val `lambda$_1821110448`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1821110448,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Move to folder / Home") },
        ) as Function3<RowScope, Composer, Int, Unit>
    val `lambda$915189224`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 915189224,
            tracked = false,
            block = @Composable { Text("Home (outside folders)") },
        ) as Function2<Composer, Int, Unit>
    val `lambda$714209089`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 714209089,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Dissolve folder; keep apps") },
        ) as Function3<RowScope, Composer, Int, Unit>
    val `lambda$187824038`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 187824038,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Choose app image") },
        ) as Function3<RowScope, Composer, Int, Unit>
    val `lambda$1021448797`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1021448797,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Original image") },
        ) as Function3<RowScope, Composer, Int, Unit>
    val `lambda$567118156`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 567118156,
            tracked = false,
            block = @Composable { Text("App name") },
        ) as Function2<Composer, Int, Unit>
    val `lambda$1588777875`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1588777875,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Move earlier") },
        ) as Function3<RowScope, Composer, Int, Unit>
    val `lambda$_1285289782`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1285289782,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Move later") },
        ) as Function3<RowScope, Composer, Int, Unit>
    val `lambda$_631232502`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -631232502,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Use name") },
        ) as Function3<RowScope, Composer, Int, Unit>
    val `lambda$686618178`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 686618178,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Original name") },
        ) as Function3<RowScope, Composer, Int, Unit>
    val `lambda$1300291699`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1300291699,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Import profile") },
        ) as Function3<RowScope, Composer, Int, Unit>
    val `lambda$_941696292`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -941696292,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Export profile") },
        ) as Function3<RowScope, Composer, Int, Unit>
    val `lambda$_1238666896`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1238666896,
            tracked = false,
            block = @Composable { _: RowScope -> Text("I tested: passed") },
        ) as Function3<RowScope, Composer, Int, Unit>
    val `lambda$182232743`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 182232743,
            tracked = false,
            block = @Composable { _: RowScope -> Text("I tested: failed") },
        ) as Function3<RowScope, Composer, Int, Unit>
}
