/*
 * Downloads an app update APK into the cache, checks it, and hands it to the system installer,
 * reporting each stage through a StateFlow of InstallStatus. On construction it resumes a download
 * that was already checked, if pending metadata exists. download() fetches and validates the file,
 * then writes the metadata atomically. install() checks the file again before opening the
 * permission screen or the installer. A generation counter shared by the coroutines makes older
 * attempts stop publishing progress and failure states, and job blocks overlapping work.
 */
package com.daldano.mobile.data

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

class SelfUpdate(app: Application) : AndroidViewModel(app) {
    private val state = MutableStateFlow<InstallStatus>(InstallStatus.Idle)
    val status = state.asStateFlow()
    private var job: Job? = null
    private var ready: InstallStatus.Ready? = null
    private var lastInfo: UpdateInfo? = null
    /**
     * Headroom needed beyond the APK size: 16 MiB, so a 20 MiB update needs more than 36 MiB of
     * usable space.
     */
    private val minimumFreeBytes = 16L * 1024L * 1024L
    /**
     * Caps the stored metadata at 8 KiB; an empty or larger file fails the require in init and is
     * treated as corrupt.
     */
    private val maxPendingMetadataBytes = 8L * 1024L
    /**
     * Kept as a replaceable internal var; it is called with the info, the target file, a progress
     * callback and a second callback that checks for cancellation.
     */
    internal var transfer = UpdateDownload::download
    // Bumped on every new attempt; stale coroutines only publish state while it still matches.
    internal val generation = AtomicLong()

    /**
     * The getter recreates the folder on each access, so writes still work after the cache is
     * cleared.
     */
    private val directory: File
        get() = File(getApplication<Application>().cacheDir, "updates").apply { mkdirs() }
    private val pendingMetadata: File
        get() = File(directory, "pending.json")

    init {
        // Built from app.cacheDir directly so the check does not create the folder; it is the same
        // path as pendingMetadata.
        val metadata = File(app.cacheDir, "updates/pending.json")
        if (metadata.isFile) {
            // Takes a generation so that a download or cancel started in the meantime makes the
            // failure branch skip its cleanup.
            val snapshot = generation.incrementAndGet()
            state.value = InstallStatus.Verifying
            job = viewModelScope.launch {
                val apk = File(directory, "update.apk")
                try {
                val info = withContext(Dispatchers.IO) {
                    val snapshotSize = metadata.length()
                    require(snapshotSize in 1..maxPendingMetadataBytes)
                    val value = Json.decodeFromString(UpdateInfo.serializer(), metadata.readText())
                    UpdateDownload.verify(apk, value)
                    validate(apk, value)
                    value
                }
                lastInfo = info
                ready = InstallStatus.Ready(info, apk)
                state.value = ready!!
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (generation.get() != snapshot) return@launch
                metadata.delete()
                apk.delete()
                state.value = InstallStatus.Idle
            } }
        }
    }

    fun retry() { lastInfo?.let(::download) }

    fun download(info: UpdateInfo) {
        // Ignores the call while a resume, download or install job is still running.
        if (job?.isCompleted == false) return
        val snapshot = generation.incrementAndGet()
        lastInfo = info
        ready = null
        state.value = InstallStatus.Downloading(0)
        job = viewModelScope.launch {
            val target = File(directory, "update.apk")
            try {
                withContext(Dispatchers.IO) {
                    // Removes leftovers first so that metadata never points at a partial APK.
                    pendingMetadata.delete(); target.delete()
                    // Stops before any transfer if the device SDK is below minSdk or space is
                    // short; the thrown exception ends in Failed.
                    require(info.minSdk <= Build.VERSION.SDK_INT && directory.usableSpace > info.sizeBytes + minimumFreeBytes)
                    transfer(info, target, {
                        ensureActive()
                        if (generation.get() == snapshot) {
                            // Turns bytes into a percentage: 5,000,000 of 20,000,000 gives
                            // 500,000,000 / 20,000,000 = 25.
                            state.value = InstallStatus.Downloading(((it * 100L) / info.sizeBytes).toInt())
                        }
                    }) { ensureActive() }
                    ensureActive()
                    if (generation.get() == snapshot) state.value = InstallStatus.Verifying
                    validate(target, info)
                    ensureActive()
                    // Writing to a temporary file and then renaming it means pending.json only
                    // appears complete and after validation; init treats its presence as the
                    // marker for a ready update.
                    val temporary = File(directory, "pending.json.tmp")
                    temporary.writeText(Json.encodeToString(UpdateInfo.serializer(), info))
                    check(temporary.renameTo(pendingMetadata))
                }
                ready = InstallStatus.Ready(info, target)
                state.value = ready!!
            } catch (error: CancellationException) {
                // Deletes the partial APK and rethrows so that coroutine cancellation finishes
                // normally.
                target.delete(); if (generation.get() == snapshot) state.value = InstallStatus.Idle; throw error
            } catch (_: Exception) {
                target.delete();
                if (generation.get() == snapshot) state.value = InstallStatus.Failed
            }
        }
    }

    /**
     * Bumping the generation first stops the running coroutine's progress and failure updates from
     * overwriting Idle.
     */
    fun cancel() { generation.incrementAndGet(); job?.cancel(); pendingMetadata.delete(); ready = null; state.value = InstallStatus.Idle }

    fun install(activity: Activity) {
        if (job?.isCompleted == false) return
        val current = ready ?: return
        // Checks the file again because the cached APK may have changed since it was marked Ready.
        state.value = InstallStatus.Verifying
        job = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                UpdateDownload.verify(current.file, current.info)
                validate(current.file, current.info)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                state.value = InstallStatus.Failed
                return@launch
            }
            try {
                // If the activity is closing, restores Ready so the install can be retried from a
                // live activity.
                if (activity.isFinishing || activity.isDestroyed) {
                    state.value = current
                    return@launch
                }
                // Without permission to install unknown apps, opens this package's settings
                // screen; install must be called again once permission is granted.
                if (!activity.packageManager.canRequestPackageInstalls()) {
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}")
                        )
                    )
                    state.value = InstallStatus.PermissionRequired
                    return@launch
                }
                // getUriForFile throws if no provider with this authority covers the file, which
                // ends in Failed.
                val uri = FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.files",
                    current.file
                )
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
                state.value = InstallStatus.InstallerOpened
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                state.value = InstallStatus.Failed
            }
        }
    }

    /**
     * Reads the archive and the installed package with signing data, then UpdatePackage.verify
     * compares them against info; any throw is treated as failure by the callers.
     */
    internal fun validate(file: File, info: UpdateInfo) {
        val app = getApplication<Application>()
        val packageManager = app.packageManager
        // API 28 and later use signing certificates; earlier releases fall back to the deprecated
        // signatures flag.
        val archiveFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val candidate = packageManager.getPackageArchiveInfo(file.path, archiveFlags)
            ?: error("Invalid APK")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val installed = packageManager.getPackageInfo(app.packageName, flags)
        UpdatePackage.verify(
            candidate,
            installed,
            info,
            Build.VERSION.SDK_INT,
            app.packageName
        )
    }
}
