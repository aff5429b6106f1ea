/*
 * Drives WizardViewModel against DemoBackend, whose in-memory TV the tests inspect after each
 * action: disabled packages, input, files and settings. Main is replaced by one
 * StandardTestDispatcher, so queued coroutines run only when the test advances virtual time.
 * connected scans and picks the demo TV until the hub shows, and tidied runs the review and tidy
 * from there. Most tests start from these helpers, open one hub screen, act on it, and compare the
 * UI state with the TV's state.
 */
package com.daldano.mobile

import com.daldano.core.flow.ConnectEvent
import com.daldano.core.flow.ConnectState
import com.daldano.core.flow.Step
import com.daldano.core.lists.HomeApp
import com.daldano.core.lists.ListCatalog
import com.daldano.core.ops.AdBlockProvider
import com.daldano.core.ops.RemoteKey
import com.daldano.core.ops.TvReader
import com.daldano.core.ops.offByUs
import com.daldano.mobile.data.Store
import com.daldano.mobile.data.Trace
import com.daldano.mobile.net.DemoBackend
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view model over the demo TV, its coroutines on a test dispatcher. */
@RunWith(RobolectricTestRunner::class)
class WizardViewModelTest {
    @get:Rule val dir = TemporaryFolder()
    /**
     * A StandardTestDispatcher queues work instead of running it at once. Tests therefore call
     * advanceTimeBy or advanceUntilIdle, and runTest(main) shares this dispatcher's virtual clock.
     */
    private val main = StandardTestDispatcher()
    private val demo = DemoBackend()
    /**
     * Uses the real list assets, sorted by file name so parse sees them in a fixed order.
     * listFiles returns null when the folder is missing, and !! then fails setup.
     */
    private val lists = ListCatalog.parse(File("src/main/assets/lists").listFiles()!!.sorted().map { it.readText() })

    /** A launcher APK as the demo TV reads one: a zip whose manifest names the package and its HOME activity. */
    private val launcherApk = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use {
            it.putNextEntry(ZipEntry("AndroidManifest.xml"))
            // Plain text, not a compiled binary manifest: one entry holding the package, the
            // activity and the HOME category.
            it.write("<manifest package=\"com.daldano.tv\"><activity android:name=\".MainActivity\">android.intent.category.HOME</activity></manifest>".toByteArray())
        }
    }.toByteArray()

    /**
     * Work sent to Dispatchers.Main runs on the test dispatcher. resetMain afterwards keeps later
     * tests from reusing it.
     */
    @Before fun setUp() = Dispatchers.setMain(main)
    @After fun tearDown() = Dispatchers.resetMain()

    /**
     * Each call builds a fresh model over a Store and Trace in the per-test temporary folder. The
     * same demo instance is both what the backend lambda returns and the separate argument, so the
     * tests read the state of the one TV the model acts on. No desktop preview APK is given.
     */
    private fun model() = WizardViewModel(
        Store(dir.root), Trace(File(dir.root, "logs")), { demo }, demo,
        lists = { lists },
        launcherApk = { launcherApk },
        desktopPreviewApk = { null },
    )

    /** Scans, picks the demo TV and waits until the hub shows. */
    private fun TestScope.connected(vm: WizardViewModel = model()): WizardViewModel {
        vm.connectNew(); vm.ready()
        // 100 ms of virtual time lets the scan find the demo TV without running the flow to idle.
        // The cast fails if the state is not yet Scanning.
        advanceTimeBy(100)
        val scan = vm.ui.value.connect as ConnectState.Scanning
        // single throws unless exactly one found device has the demo host.
        vm.connect(ConnectEvent.Pick(scan.found.single { it.host == DemoBackend.DEMO.host }))
        advanceUntilIdle()
        assertEquals(Step.HUB, vm.ui.value.wizard.step)
        return vm
    }

    /** From the hub: review, tidy everything selected, and on to Done. */
    private fun TestScope.tidied(vm: WizardViewModel): Set<String> {
        vm.openTidy(); advanceUntilIdle()
        // The selection is read before startTidy, so the returned set is what the tidy was given.
        val picked = vm.ui.value.review.selected
        vm.startTidy()
        // Back during the tidy is taken (the app stays open) and the tidy goes on.
        assertTrue(vm.back())
        assertEquals(Step.TIDYING, vm.ui.value.wizard.step)
        advanceUntilIdle()
        // The flow may stop at the home-screen step; skipping it lets the caller go on to Done.
        if (vm.ui.value.wizard.step == Step.HOME_SCREEN) { vm.skipHome(); advanceUntilIdle() }
        return picked
    }

    @Test fun scanFindsTheDemoTvAndConnectingReachesTheReview() = runTest(main) {
        val vm = connected()
        assertEquals(DemoBackend.DEMO.name, vm.ui.value.tv?.title)
        vm.openTidy(); advanceUntilIdle()
        val review = vm.ui.value.review
        assertEquals(BackupStatus.Saved, review.backup)
        assertTrue(review.candidates.isNotEmpty() && review.selected.isNotEmpty())
    }

    @Test fun tidyTurnsTheAppsOffAndDoneCountsThem() = runTest(main) {
        val vm = connected()
        val picked = tidied(vm)
        val s = vm.ui.value
        assertEquals(Step.DONE, s.wizard.step)
        assertTrue(s.tidy.finished)
        // The done count equals the picked count, and the records of what the app turned off list
        // exactly the picked packages.
        assertEquals(picked.size, s.tidy.disabledCount)
        assertEquals(picked, s.done.records.offByUs().toSet())
        assertTrue(demo.tv.disabled.containsAll(picked))
    }

    @Test fun restoreEverythingTurnsThemBackOn() = runTest(main) {
        val vm = connected()
        val picked = tidied(vm)
        vm.restoreEverything(); advanceUntilIdle()
        // The cast fails the test unless restore has reached Finished.
        assertEquals(true, (vm.ui.value.done.restore as RestoreUi.Finished).ok)
        assertTrue(picked.none { it in demo.tv.disabled })
    }

    @Test fun homeHandoverInstallsAndSetsDaldaNoHome() = runTest(main) {
        val vm = connected()
        vm.openHomeScreen(); advanceUntilIdle()
        vm.installHome(); advanceUntilIdle()
        assertTrue(vm.ui.value.home.toString(), vm.ui.value.home is HomeState.Installed)
        assertEquals(HomeApp.DALDANO.component, TvReader.snapshot(demo.tv).home)
    }

    @Test fun remoteKeysAndTextReachTheTv() = runTest(main) {
        val vm = connected()
        vm.openRemote(); advanceUntilIdle()
        assertTrue(vm.ui.value.remote.apps.isNotEmpty())
        vm.press(RemoteKey.OK); vm.type("hi there"); advanceUntilIdle()
        // The demo TV logs input in order, with keys as keycodes and typed text behind a "text:"
        // prefix.
        assertEquals(listOf(RemoteKey.OK.keycode, "text:hi there"), demo.tv.input)
    }

    @Test fun aFileSendCompletesAndACancelStopsOne() = runTest(main) {
        val vm = connected()
        vm.openFiles(); advanceUntilIdle()
        val bytes = ByteArray(3000) { it.toByte() }
        vm.sendFiles(listOf(PickedFile("a.bin", 3000) { bytes.inputStream() }, PickedFile("b.bin", 3000) { bytes.inputStream() }))
        // b.bin is cancelled before any time advances, so it must end CANCELLED and never reach
        // the TV, while a.bin is sent whole.
        vm.cancelFile(vm.ui.value.files.items[1].id)
        advanceUntilIdle()
        val items = vm.ui.value.files.items
        assertEquals(listOf(SendStatus.SENT, SendStatus.CANCELLED), items.map { it.status })
        // contentEquals compares array contents, whereas == on arrays would compare identity.
        assertTrue(demo.tv.files.any { (path, data) -> path.endsWith("/a.bin") && data.contentEquals(bytes) })
        assertTrue(demo.tv.files.keys.none { it.endsWith("/b.bin") })
    }

    @Test fun adBlockingSetsPrivateDnsAndRestoringClearsIt() = runTest(main) {
        val vm = connected()
        vm.openAds(); advanceUntilIdle()
        vm.blockAds(AdBlockProvider.ADS); advanceUntilIdle()
        assertEquals(AdBlockProvider.ADS.host, demo.tv.settings.getValue("global")["private_dns_specifier"])
        assertEquals(AdBlockProvider.ADS, vm.ui.value.ads.dns?.provider)
        vm.unblockAds(); advanceUntilIdle()
        assertEquals(null, vm.ui.value.ads.dns?.provider)
        // After unblocking, the mode only has to be something other than hostname, null included.
        assertTrue(demo.tv.settings.getValue("global")["private_dns_mode"] != "hostname")
    }

    @Test fun clearingCachesReportsFreedSpace() = runTest(main) {
        val vm = connected()
        vm.openSpace(); advanceUntilIdle()
        assertTrue(vm.ui.value.space.topCache.isNotEmpty())
        vm.clearCaches(); advanceUntilIdle()
        val message = vm.ui.value.space.message!!
        // Passing message.message as the assertion text shows what was reported when the check
        // fails.
        assertTrue(message.message, message.ok && message.message.startsWith("Freed "))
        assertTrue(vm.ui.value.space.topCache.isEmpty())
    }

    @Test fun theCheckupFindsAnAppTheTvTurnedBackOn() = runTest(main) {
        val vm = connected()
        val back = tidied(vm).first()
        // Taking a package out of the TV's disabled set stands for the TV turning it back on, and
        // the checkup must report exactly that one.
        demo.tv.disabled -= back
        vm.toHub(); vm.openCheck(); advanceUntilIdle()
        assertEquals(listOf(back), vm.ui.value.check.report?.backOn)
    }

    @Test fun theDebuggingOffCheckReportsOff() = runTest(main) {
        val vm = connected()
        vm.checkDebuggingOff(); advanceUntilIdle()
        assertEquals(DebugCheck.OFF, vm.ui.value.done.debugging)
    }

    @Test fun aLanguageOtherThanEnOrZhIsIgnored() = runTest(main) {
        val vm = model()
        // "fr" is ignored and the code stays "en". "zh" is taken and saved, since a new Store on
        // the same folder reads it back.
        vm.changeLanguage("fr")
        assertEquals("en", vm.ui.value.languageCode)
        vm.changeLanguage("zh")
        assertEquals("zh", vm.ui.value.languageCode)
        assertEquals("zh", Store(dir.root).language())
    }
}
