/*
 * Supplies the fixed composable content for the cleanup and DaldaNo desktop setup screens, plus
 * the button and dialog labels for DesktopScreen. CleanupScreenLambdas holds ordinary composable
 * lambdas, and some of them nest others: desktopIntro hands desktopPreviewCard to CardBox, and
 * pressInstall and settingUp hand spinner lambdas to Bubble. DesktopScreenTexts wraps single Text
 * calls in ComposableLambda instances typed as raw Function2 or Function3 values, whose Composer
 * and Int parameters are passed in explicitly. The values in both objects are built once, on first
 * access, and nothing in them changes afterwards.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.daldano.mobile.R
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.Bubble
import com.daldano.mobile.ui.Body
import com.daldano.mobile.ui.CardBox
import com.daldano.mobile.ui.Check
import com.daldano.mobile.ui.DaldaNoPalette
import com.daldano.mobile.ui.HeroMascot
import com.daldano.mobile.ui.Mood
import com.daldano.mobile.ui.Note
import com.daldano.mobile.ui.Spinner
import com.daldano.mobile.ui.Title
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable content used by the cleanup and DaldaNo desktop screens.
internal object CleanupScreenLambdas {

    /**
     * The icon has a null content description, so it is decorative only, and its tint is a
     * hard-coded colour rather than a DaldaNoPalette entry.
     */
    val restoreIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Restore, null, tint = Color(0xFF14213A))
    }

    /**
     * Draws the same 26 dp Spinner as installSpinner and setupSpinner, but each is kept as its own
     * value so a caller can pass one without depending on another screen's lambda.
     */
    val restoringSpinner: @Composable () -> Unit = {
        Spinner(26.dp)
    }

    /**
     * Uses a ColumnScope receiver because CardBox calls it as column content. aspectRatio sets the
     * height from the width, so a 360 dp wide card gets an image about 192 dp tall (360 /
     * 1.8713768). clip comes after that sizing, so the rounded corners follow the final box.
     * ContentScale.Fit keeps the whole drawable visible and leaves empty margins if its shape
     * differs from the box.
     */
    val desktopPreviewCard: @Composable ColumnScope.() -> Unit = {
        Image(
            painterResource(R.drawable.daldano_desktop_preview),
            "DaldaNo desktop preview",
            Modifier.fillMaxWidth().aspectRatio(1.8713768f).clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Fit,
        )
        AppText(
            "DaldaNo",
            Modifier.padding(top = 12.dp, bottom = 4.dp),
            DaldaNoPalette.ink,
            style = MaterialTheme.typography.titleLarge,
        )
        Body("Install DaldaNo on your connected TV, open it, and make it your home screen once you've checked it works.")
    }

    /**
     * Lays out the title, the body, the preview card and the note in that order. The card's blue
     * soft background and blue border come from DaldaNoPalette, and desktopPreviewCard is passed
     * as its content.
     */
    val desktopIntro: @Composable ColumnScope.() -> Unit = {
        Title("DaldaNo desktop")
        Body("Your apps, a clean home screen, and no ads.")
        CardBox(background = DaldaNoPalette.blueSoft, border = DaldaNoPalette.blue, content = desktopPreviewCard)
        Note("Requires Android 8 or newer. Your current home screen is recorded first and never uninstalled, so Restore everything can switch back.")
    }

    /**
     * A two-line confirmation with no actions; any buttons that go with it must come from the
     * caller.
     */
    val desktopInstalled: @Composable ColumnScope.() -> Unit = {
        Title("DaldaNo desktop installed")
        Body("DaldaNo is open on your TV. Your home screen wasn't changed.")
    }

    /**
     * Text only. Any pass or fail answer is left to controls outside this block, such as the
     * testedPassedLabel and testedFailedLabel buttons.
     */
    val desktopCheck: @Composable ColumnScope.() -> Unit = {
        Title("Is DaldaNo on your TV?")
        Body("DaldaNo is installed and should be open on your TV. Check that you can see it and that the remote's arrow keys move around it.")
        Note("DaldaNo records your current home screen first. Your original home screen is never uninstalled.")
    }

    /**
     * Passed to Bubble by pressInstall as its content, so it shows next to the waiting message.
     */
    val installSpinner: @Composable () -> Unit = {
        Spinner(26.dp)
    }

    /**
     * The mascot uses Mood.SEARCH at 130 dp, and the bubble shows installSpinner while the screen
     * waits for the TV-side install.
     */
    val pressInstall: @Composable ColumnScope.() -> Unit = {
        HeroMascot(mood = Mood.SEARCH, size = 130.dp)
        Title("Press Install on your TV")
        Body("Use the remote to press Install. DaldaNo carries on by itself.")
        Bubble("Waiting for the install\u2026", content = installSpinner)
    }

    /**
     * Passed to Bubble by settingUp as its content.
     */
    val setupSpinner: @Composable () -> Unit = {
        Spinner(26.dp)
    }

    /**
     * Puts the first Body above a HeroMascot that uses its default mood and size. The bubble and
     * the time estimate follow below.
     */
    val settingUp: @Composable ColumnScope.() -> Unit = {
        Body("\u6b63\u5728\u8bbe\u7f6e\u7535\u89c6\uff0c\u8bf7\u7b49\u5f85\u64cd\u4f5c\u5b8c\u6210\u540e\u8fd4\u56de\u3002")
        HeroMascot()
        Bubble("Setting up your new home screen\u2026", content = setupSpinner)
        Body("About 30 seconds. Please don't press the remote.")
    }

    /**
     * A 30 dp green check, sized a little larger than the 26 dp spinners it likely replaces.
     */
    val doneCheck: @Composable () -> Unit = {
        Check(color = DaldaNoPalette.green, size = 30.dp)
    }

    /**
     * The Row centres the icon and the text on one vertical line, so a taller titleMedium line
     * stays aligned with the icon.
     */
    val unsupportedTitle: @Composable ColumnScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The null description marks the home icon as decorative, and the muted tint keeps it
            // visually below the ink-coloured text.
            Icon(Icons.Rounded.Home, null, tint = DaldaNoPalette.muted)
            // Puts a fixed 10 dp gap between the icon and the text, because the Row itself adds no
            // spacing.
            Spacer(Modifier.width(10.dp))
            AppText(
                "Your TV's home screen isn't supported yet",
                color = DaldaNoPalette.ink,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

// Static text content for the DesktopScreen dialogs and buttons; the RowScope ones are TextButton contents.
@Suppress("UNCHECKED_CAST")
internal object DesktopScreenTexts {
    /**
     * Function2<Composer, Int, Unit> is how a no-argument composable runs at runtime: it takes the
     * current Composer and an Int of change flags. The plain cast works here because, as the note
     * on asRowContent explains, the lambda reports arity 2. No two keys in this object are equal,
     * and composableLambdaInstance uses the key to identify each lambda's group.
     */
    val discardChangesTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -525824205,
            tracked = false,
            block = @Composable { Text("Discard unsaved changes?") },
        ) as Function2<Composer, Int, Unit>
    /**
     * The RowScope parameter is ignored, but it makes the block fit TextButton's row content.
     * asRowContent turns it into a Function3 without the arity check that a plain cast would fail.
     */
    val discardLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -182596582,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Discard") },
        ).asRowContent()
    val keepEditingLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 2038137560,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Keep editing") },
        ).asRowContent()
    /**
     * Title for the folder-creation dialog. The same words also appear as the button label in
     * newFolderLabel.
     */
    val newFolderTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 569723626,
            tracked = false,
            block = @Composable { Text("New folder") },
        ) as Function2<Composer, Int, Unit>
    /**
     * Has no RowScope, so it fits a slot that takes a no-argument composable, such as a text field
     * label.
     */
    val folderNameLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 2002879791,
            tracked = false,
            block = @Composable { Text("Folder name") },
        ) as Function2<Composer, Int, Unit>
    val createLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -301012463,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Create") },
        ).asRowContent()
    val cancelLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -774248113,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Cancel") },
        ).asRowContent()
    val newFolderLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -2089220324,
            tracked = false,
            block = @Composable { _: RowScope -> Text("New folder") },
        ).asRowContent()
    /**
     * The button label covers both choices, a folder or Home. homeOutsideFoldersLabel gives the
     * Home choice its own text.
     */
    val moveToFolderLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1821110448,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Move to folder / Home") },
        ).asRowContent()
    /**
     * Also a Function2, so it fits any plain composable slot rather than only a button's row
     * content.
     */
    val homeOutsideFoldersLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 915189224,
            tracked = false,
            block = @Composable { Text("Home (outside folders)") },
        ) as Function2<Composer, Int, Unit>
    val dissolveFolderLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 714209089,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Dissolve folder; keep apps") },
        ).asRowContent()
    val chooseAppImageLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 187824038,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Choose app image") },
        ).asRowContent()
    val originalImageLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1021448797,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Original image") },
        ).asRowContent()
    /**
     * Plain Function2 label for the rename field. useNameLabel and originalNameLabel are the
     * row-content buttons that go with it.
     */
    val appNameLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 567118156,
            tracked = false,
            block = @Composable { Text("App name") },
        ) as Function2<Composer, Int, Unit>
    /**
     * moveEarlierLabel and moveLaterLabel are separate values, each with its own key, so each is
     * its own composable group.
     */
    val moveEarlierLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1588777875,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Move earlier") },
        ).asRowContent()
    val moveLaterLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1285289782,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Move later") },
        ).asRowContent()
    val useNameLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -631232502,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Use name") },
        ).asRowContent()
    val originalNameLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 686618178,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Original name") },
        ).asRowContent()
    /**
     * importProfileLabel and exportProfileLabel differ only in their text and key.
     */
    val importProfileLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1300291699,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Import profile") },
        ).asRowContent()
    val exportProfileLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -941696292,
            tracked = false,
            block = @Composable { _: RowScope -> Text("Export profile") },
        ).asRowContent()
    /**
     * Labels for the user's own test verdict. The code here only draws the text; acting on the
     * choice is left to the button that uses it.
     */
    val testedPassedLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1238666896,
            tracked = false,
            block = @Composable { _: RowScope -> Text("I tested: passed") },
        ).asRowContent()
    val testedFailedLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 182232743,
            tracked = false,
            block = @Composable { _: RowScope -> Text("I tested: failed") },
        ).asRowContent()
}

/**
 * The lambda is every FunctionN at once, but Kotlin's `as Function3` checks the arity it reports
 * first, which is 2, and fails; a cast to the type parameter skips that check.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> ComposableLambda.asRowContent(): T = this as T
