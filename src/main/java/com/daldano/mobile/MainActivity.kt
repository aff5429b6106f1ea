package com.daldano.mobile

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.daldano.core.flow.ConnectState
import com.daldano.core.flow.Step
import com.daldano.core.lists.SourceProfiles
import com.daldano.core.ops.RemoteKey
import com.daldano.mobile.data.Analytics
import com.daldano.mobile.data.ApkIcons
import com.daldano.mobile.data.DesktopPreviewApk
import com.daldano.mobile.data.DaldaNoFeedback
import com.daldano.mobile.data.Looks
import com.daldano.mobile.data.MetricsViewModel
import com.daldano.mobile.data.RatingStore
import com.daldano.mobile.data.SelfUpdate
import com.daldano.mobile.data.ShareCard
import com.daldano.mobile.data.Store
import com.daldano.mobile.data.Trace
import com.daldano.mobile.data.UpdateCheck
import com.daldano.mobile.data.UpdateStatus
import com.daldano.mobile.data.Wallpaper
import com.daldano.mobile.data.caption
import com.daldano.mobile.net.AdbBackend
import com.daldano.mobile.net.DemoBackend
import com.daldano.mobile.net.Discovery
import com.daldano.mobile.ui.AppLanguage
import com.daldano.mobile.ui.DaldaNoApp
import com.daldano.mobile.ui.DaldaNoTheme
import com.daldano.mobile.ui.Host
import com.daldano.mobile.ui.LocalAppLanguage
import com.daldano.mobile.ui.LocalChangeLanguage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {

  // Callbacks the UI uses for feedback, sharing, links, rating, analytics and self-update.
  // Built lazily, after the context is attached.
  private val host: Host by lazy {
    val ratingStore = RatingStore(File(filesDir, "rating.json"))
    Host(
      // The exported log is attached only when the user asked for it; with no feedback
      // URL nothing is sent and the result is recorded as unconfigured.
      sendFeedback = { draft, includeLog ->
        val attach = if (includeLog) {
          // If the export fails, the feedback is still sent, just without a log.
          runCatching { vm.exportLogs(File(cacheDir, "share"), BuildConfig.VERSION_NAME).readText() }.getOrNull()
        } else {
          null
        }
        val sent = if (FEEDBACK_URL.isNotBlank()) {
          feedback.send(draft.copy(log = attach))
        } else {
          false
        }
        analytics.record(
          Analytics.Event.FEEDBACK_SUBMIT,
          when {
            FEEDBACK_URL.isBlank() -> "unconfigured"
            sent -> "success"
            else -> "failed"
          },
        )
        sent
      },
      renderCard = { ShareCard(this, vm.ui.value.icons).render(it) },
      // Save the rendered card into the cache share dir, serve it through the files provider
      // and hand it, with its caption as EXTRA_TEXT, to the share sheet.
      shareCard = { s ->
        val png = ShareCard(this, vm.ui.value.icons).save(s, File(cacheDir, "share"))
        val uri = FileProvider.getUriForFile(this, "$packageName.files", png)
        val send = Intent(Intent.ACTION_SEND).apply {
          type = "image/png"
          putExtra(Intent.EXTRA_STREAM, uri)
          putExtra(Intent.EXTRA_TEXT, caption(s))
          // Lets the receiving app read the content URI without any storage permission.
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(send, "Share your DaldaNo card"))
      },
      // Repo button: opens the public repository page.
      openStar = {
        runCatching {
          startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/example-user/example-repo")),
          )
        }
      },
      // Opens the given page; `runCatching` no-ops if no browser exists.
      openUrl = { url ->
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
      },
      rating = ratingStore,
      requestReview = ::requestReview,
      analyticsEnabled = {
        analyticsPreferences.getBoolean("enabled_v3", false)
      },
      setAnalyticsEnabled = { enabled: Boolean ->
        analyticsPreferences.edit().putBoolean("enabled_v3", enabled).putBoolean("enabled_v2", false).putBoolean("enabled", false).apply()
        if (!enabled) {
          // Turning analytics off also drops the stored `install_v2` entry.
          analyticsPreferences.edit().remove("install_v2").apply()
        }
        analytics.setEnabled(enabled && Analytics.configured)
        if (enabled) {
          // Recorded after `setEnabled`, so this view goes through with the new setting already
          // applied.
          analytics.record(Analytics.Event.SCREEN_VIEW, "settings")
        }
      },
      analyticsTestTraffic = {
        analyticsPreferences.getBoolean("test_traffic", false)
      },
      setAnalyticsTestTraffic = { enabled: Boolean ->
        analyticsPreferences.edit().putBoolean("test_traffic", enabled).apply()
      },
      recordScreen = { screen ->
        analytics.record(Analytics.Event.SCREEN_VIEW, screen)
      },
      selfUpdate = selfUpdate,
      // Installing needs the Activity, not the VM.
      installUpdate = { selfUpdate.install(this) },
    )
  }

  // The anonymous analytics, owned by the metrics ViewModel.
  private val metrics: MetricsViewModel by viewModels()
  /**
   * A getter, so each access reads `analytics` from the current `metrics` ViewModel.
   */
  private val analytics: Analytics get() = metrics.analytics

  private val selfUpdate: SelfUpdate by viewModels()

  /**
   * The factory runs only when no `WizardViewModel` is already held for this activity, so a
   * rotation keeps the existing one.
   */
  private val vm: WizardViewModel by viewModels { createVmFactory() }

  private val feedback: DaldaNoFeedback by lazy {
    DaldaNoFeedback("${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}", "${Build.MANUFACTURER} ${Build.MODEL}", "Android ${Build.VERSION.RELEASE}", installId())
  }

  // Preferences holding the analytics opt-in and the test-traffic flag.
  private val analyticsPreferences by lazy { getSharedPreferences("daldano_metrics", MODE_PRIVATE) }

  /**
   * Records anonymous events only when something actually changes between two UI states:
   * the step or desktop mode (screen view), the connection result, tidy completion, file
   * send results and update-check results.
   */
  private fun observeMetrics() {
    lifecycleScope.launch {
      var previous: UiState? = null
      vm.ui.collect { current ->
        val old = previous
        // On the first emission `old` is null and nothing is recorded: onStart records the initial
        // screen.
        if (old != null && (old.wizard.step != current.wizard.step || (old.desktop == null) != (current.desktop == null))) {
          val screen =
            if (current.desktop != null) "desktop" else current.wizard.step.name.lowercase()
          analytics.record(Analytics.Event.SCREEN_VIEW, screen)
        }
        // Compares state classes, not values, so a change inside the same state type records
        // nothing. Unlisted states map to null and are skipped.
        if (old != null && old.connect::class != current.connect::class) {
          val result = when (current.connect) {
            is ConnectState.Connected -> "connected"
            is ConnectState.Denied -> "denied"
            is ConnectState.Unreachable -> "unreachable"
            is ConnectState.Failed -> "failed"
            else -> null
          }
          result?.let { analytics.record(Analytics.Event.CONNECTION_RESULT, it) }
        }
        val oldTidy = old?.tidy
        // Only a false-to-true transition counts; a state that is already finished on the first
        // emission is not recorded.
        if (oldTidy != null && !oldTidy.finished && current.tidy.finished) {
          analytics.record(Analytics.Event.TIDY_COMPLETE)
        }
        if (old != null) {
          // Files are matched by `id`. A file with no earlier entry records nothing, and each file
          // whose status changed records one event.
          current.files.items.forEach { file ->
            val previousFile = old.files.items.firstOrNull { it.id == file.id }
            if (previousFile != null && previousFile.status != file.status) {
              analytics.record(Analytics.Event.FILE_SEND_RESULT, file.status.name.lowercase())
            }
          }
        }
        // Compared by equality; statuses outside the four listed record nothing.
        if (old != null && old.settingsUpdate != current.settingsUpdate) {
          val result = when (current.settingsUpdate) {
            is UpdateStatus.Available -> "available"
            UpdateStatus.Current -> "current"
            UpdateStatus.Failed -> "failed"
            UpdateStatus.Unconfigured -> "unconfigured"
            else -> null
          }
          result?.let { analytics.record(Analytics.Event.UPDATE_CHECK, it) }
        }
        // Updated only after every comparison, so each check sees the state from the previous
        // emission.
        previous = current
      }
    }
  }

  private fun createVmFactory() = viewModelFactory {
    initializer {
      val app = application
      val store = Store(app.filesDir)
      val trace = Trace(store.logsDir)
      // The backend is built on first use.
      val backend = lazy { AdbBackend(Discovery(app, trace::line), store.keyFile, trace::line) }
      val appIcons = ApkIcons(app, store)
      val apkLabels = ApkIcons(app, store)
      // With a blank update URL no `UpdateCheck` is ever built.
      val update = if (UPDATE_URL.isBlank()) {
        null
      } else {
        // Whether an update check is needed depends on which installer put this build here.
        app.packageName.let { pkg -> if (UpdateCheck.needed(installerOf(pkg))) UpdateCheck(store.updateFile, BuildConfig.VERSION_NAME, ::httpGet) else null }
      }
      WizardViewModel(
        store,
        trace,
        { backend.value },
        demo = DemoBackend(),
        lists = { Store.loadLists(app.assets) },
        launcherApk = { home -> runCatching { app.assets.open("launcher/${home.asset}").use { s -> s.readBytes() } }.getOrNull() },
        iconFromApk = appIcons::iconFromApk,
        labelFromApk = apkLabels::labelFromApk,
        updates = update,
        looks = { name -> Looks.load(app.assets, name) },
        photoWallpaper = { f -> Wallpaper.fromPhoto(f.size) { f.open() } },
        desktopPreviewApk = {
          runCatching {
            // A missing asset, bad JSON or a missing hash key makes the whole preview null.
            val apk = app.assets.open("launcher/daldano-home.apk").use { it.readBytes() }
            val mf = JSONObject(app.assets.open("launcher/build-manifest.json").bufferedReader().use { it.readText() })
            DesktopPreviewApk(apk, mf.getJSONObject("sha256").getString("daldano-home.apk"))
          }.getOrNull()
        },
        sourceProfiles = { SourceProfiles(app.assets.open("source-profiles.json").bufferedReader().use { it.readText() }) },
      )
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    // Started before `setContent`; the first access to `vm` creates the ViewModel through the
    // factory.
    observeMetrics()
    // Android back steps the wizard back and only closes the app when there is no
    // step left to go back to.
    onBackPressedDispatcher.addCallback(
      this,
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
          // `back()` returning false means there is no earlier step, so the activity closes.
          if (!vm.back()) finish()
        }
      },
    )
    setContent {
      DaldaNoTheme {
        val state by vm.ui.collectAsStateWithLifecycle()
        // Language is app-owned state, provided above the UI instead of read by screens.
        val changeLanguage: (AppLanguage) -> Unit = { vm.changeLanguage(it.code) }
        CompositionLocalProvider(LocalAppLanguage provides AppLanguage.from(state.languageCode), LocalChangeLanguage provides changeLanguage) { DaldaNoApp(state, vm, onShareLogs = ::shareLogs, host = host) }
      }
    }
  }

  override fun onStart() {
    super.onStart()
    // Foreground is signalled before the screen view below is recorded.
    analytics.onForeground()
    // Record the current screen on every return to the foreground.
    val screen = if (vm.ui.value.desktop != null) "desktop" else vm.ui.value.wizard.step.name.lowercase()
    analytics.record(Analytics.Event.SCREEN_VIEW, screen)
  }

  override fun onStop() {
    // Background is signalled before `super.onStop`.
    analytics.onBackground()
    super.onStop()
  }

  // On the remote screen the hardware volume keys act as the remote's volume keys;
  // the event is consumed so the phone's own volume doesn't change.
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    val up = event.keyCode == KeyEvent.KEYCODE_VOLUME_UP
    val volume = up || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
    if (volume && vm.ui.value.wizard.step == Step.REMOTE) {
      // Sent on key-down only; key-up is consumed as well.
      if (event.action == KeyEvent.ACTION_DOWN) vm.press(if (up) RemoteKey.VOLUME_UP else RemoteKey.VOLUME_DOWN)
      // Returned for both down and up, so neither event reaches the system volume handling.
      return true
    }
    return super.dispatchKeyEvent(event)
  }

  // Opens the project's web page for a review; no-op if no browser exists.
  fun requestReview() {
    runCatching {
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.homepage.example")))
    }
  }

  /**
   * A random per-install ID, made on first use and stored in the private files dir;
   * handed to the feedback client.
   */
  private fun installId(): String {
    val file = File(filesDir, "install-id")
    // An unreadable or blank file leads to a new ID.
    runCatching { file.readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
    val fresh = UUID.randomUUID().toString()
    // A failed write is ignored. The fresh ID is still returned, but the next call makes another
    // one.
    runCatching { file.writeText(fresh) }
    return fresh
  }

  // Which store installed this build — read here because it needs `packageManager`;
  // `UpdateCheck.needed` then decides on it.
  private fun installerOf(pkg: String): String? = runCatching {
    // `getInstallSourceInfo` exists from API 30; older releases use the deprecated call. Any
    // failure gives null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      packageManager.getInstallSourceInfo(pkg).installingPackageName
    } else {
      @Suppress("DEPRECATION") packageManager.getInstallerPackageName(pkg)
    }
  }.getOrNull()

  // In the companion, so the update check's reference to it holds no activity.
  private companion object {
    /**
     * Any exception, such as a malformed URL, a timeout or a non-HTTP connection, ends in null
     * through `runCatching`.
     */
    private fun httpGet(url: String): String? = runCatching {
      // Redirects are not followed, so only the requested host is ever read; anything
      // but a 200 response gives null.
      val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        instanceFollowRedirects = false
        // Connect and read each get up to 8000 ms.
        connectTimeout = 8000
        readTimeout = 8000
        setRequestProperty("Accept", "application/json")
        setRequestProperty("User-Agent", "DaldaNo/${BuildConfig.VERSION_NAME}")
      }
      try {
        // Only an exact 200 is read; other 2xx codes also give null.
        if (conn.responseCode != 200) null else conn.inputStream.bufferedReader().use { r ->
          // Bounded read: a body over 64 KiB gives null.
          val buf = CharArray(65537)
          var n = 0
          // A single read may return fewer chars than asked, so the loop keeps reading until the
          // buffer is full or the stream ends.
          while (n < buf.size) { val k = r.read(buf, n, buf.size - n); if (k < 0) break; n += k }
          // The buffer holds one char more than the limit, so a body of exactly 65536 chars is kept,
          // while a 70000-char body stops at n = 65537 and gives null. The limit counts chars, not
          // bytes.
          if (n > 65536) null else String(buf, 0, n)
        }
      } finally {
        // Runs on both the success and the failure path, including when the bounded read returns
        // null.
        conn.disconnect()
      }
    }.getOrNull()
  }

  // Export the log and hand it out via the share sheet.
  private fun shareLogs() {
    val file = vm.exportLogs(File(cacheDir, "share"), BuildConfig.VERSION_NAME)
    val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
    val send = Intent(Intent.ACTION_SEND).apply {
      type = "text/plain"
      putExtra(Intent.EXTRA_STREAM, uri)
      putExtra(Intent.EXTRA_SUBJECT, "DaldaNo log")
      // Without this grant the chosen app cannot open the log URI.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    startActivity(Intent.createChooser(send, "Share logs"))
  }
}

private const val UPDATE_URL = "https://api.sample.example/tv/update?platform=mobile"

private const val FEEDBACK_URL = "https://api.sample.example/tv/feedback"
