package com.daldano.mobile.net

import android.util.Base64
import com.daldano.core.flow.Attempt
import com.daldano.core.flow.FoundTv
import com.daldano.core.lists.HomeApp
import com.daldano.core.ops.TvShell
import com.daldano.core.testing.FakeTv
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-memory TV for trying the wizard with no TV on the network. Discovery,
 * connecting and shell traffic are simulated against a [FakeTv], with small
 * delays so the flow behaves like a real device.
 *
 * [SlowShell] additionally fakes just enough of an installed daldano for the
 * staging handshake: `pm install -r` of the preview APK "succeeds" and from
 * then on `pm path`, `am start -W` and `am broadcast` answer like a TV running
 * the companion app, the broadcast replying `DALDANO1:` with an empty but valid
 * schema-2 envelope.
 */
class DemoBackend(
    /** Exposed so a UI can watch/configure the simulated TV. */
    val tv: FakeTv = FakeTv.tclG06(),
    /** Phone-side APK file for a package name, lent to the [SlowShell]'s
     *  `pm path` probe. The default `{ null }` lends nothing. */
    private val phoneApk: (String) -> File? = { null },
) : Backend {

    init {
        tv.playStoreInstalls = true
    }

    companion object {
        /** The simulated TV's identity, as discovery would report it. */
        val DEMO = FoundTv("demo", "Demo TV (no real TV)", "TCL Smart TV Pro", true)
    }

    override val saveWaitMs = 1200L

    /** Whether the simulated TV's debugging surface is up; set by [connect],
     *  cleared by [portOpen]. */
    var debuggingOn = true

    override fun scan(): Flow<FoundTv> = flow { delay(700); emit(DEMO) }

    override suspend fun connect(tv: FoundTv, onAwaitingAllow: () -> Unit): Link {
        delay(500)
        onAwaitingAllow() // the allow dialog appears
        delay(1500)
        debuggingOn = true
        // Each connect builds a fresh SlowShell, so daldaNoInstalled starts false again while
        // tv.installed still lists the package.
        return Link(Attempt.CONNECTED, SlowShell(this.tv, phoneApk))
    }

    // The pairing code is ignored; pairing behaves like connect with no allow callback.
    override suspend fun pair(tv: FoundTv, code: String) = connect(tv) {}

    // Always reports the port closed, and clears debuggingOn as a side effect.
    override suspend fun portOpen(host: String): Boolean = false.also { debuggingOn = false }

    /**
     * Shell over a [FakeTv] that adds latency and fakes the companion app's
     * install and handshake replies; everything else defers to [FakeTv].
     */
    private class SlowShell(private val tv: FakeTv, private val phoneApk: (String) -> File?) : TvShell {

        /** Set once `pm install` "succeeded" for our APK — flips the shim behaviour on. */
        private var daldaNoInstalled = false

        /** Remote paths currently backed by phone-lent files: path → source. */
        private val lent = mutableMapOf<String, File>()

        override suspend fun push(bytes: ByteArray, remotePath: String) {
            delay(300) // a push has real latency
            tv.push(bytes, remotePath)
        }

        override suspend fun run(command: String): String {
            delay(40)
            // Installing the preview APK marks daldano as installed and as a
            // home-screen claimant.
            if (command.startsWith("pm install -r /data/local/tmp/daldano-desktop-preview-")) {
                daldaNoInstalled = true
                tv.installed += HomeApp.DALDANO.pkg
                // putIfAbsent leaves an existing claimant entry and its value untouched on
                // reinstall.
                tv.homeClaimants.putIfAbsent(HomeApp.DALDANO.component, 0)
                return "Success\n"
            }
            // This is checked before the lending probe below, so once installed the companion
            // package always gets this fixed path and no phone file is lent.
            if (daldaNoInstalled && command == "pm path com.daldano.tv") {
                return "package:/data/app/com.daldano.tv/base.apk\n"
            }
            if (daldaNoInstalled && command == "am start -W -n com.daldano.tv/.MainActivity") {
                return "Status: ok\n"
            }
            if (daldaNoInstalled && command.startsWith("am broadcast --user 0 -n com.daldano.tv/")) {
                val payload = JSONObject()
                    .put("protocol", 1).put("ok", true).put("backend", "daldano").put("revision", 0)
                    .put(
                        "config",
                        JSONObject().put("schema", 2).put("order", JSONArray())
                            .put("hidden", JSONArray()).put("names", JSONObject()),
                    )
                    .put("apps", JSONArray())
                    .put("sources", JSONArray())
                    .toString()
                // NO_WRAP keeps the whole envelope on one line after the "DALDANO1:" prefix.
                val encoded = Base64.encodeToString(payload.toByteArray(), Base64.NO_WRAP)
                return "DALDANO1:$encoded"
            }
            // The handle is the last space-separated word of the trimmed command, so "pm path
            // com.x" gives "com.x" and "stat -c %s /data/app/com.x/base.apk" gives the path.
            val handle = command.trim().substringAfterLast(' ')
            // `pm path` for an installed package the phone has a readable APK
            // for: report a path and remember which file backs it.
            if (command.startsWith("pm path ") && handle in tv.installed) {
                // A missing or unreadable phone-side file falls through to FakeTv.
                phoneApk(handle)?.takeIf { it.canRead() }?.let {
                    val path = "/data/app/$handle/base.apk"
                    // Entries are never removed; probing the same package again overwrites the
                    // same key.
                    lent[path] = it
                    return "package:$path\n"
                }
            }
            // Size of a lent path comes from the phone-side file.
            lent[handle]?.takeIf { command.startsWith("stat -c %s ") }?.let { return "${it.length()}\n" }
            // Anything not faked above goes to FakeTv unchanged.
            return tv.run(command)
        }

        /** Serves lent paths from the phone-side file, defers the rest to [FakeTv]. */
        override suspend fun pull(remotePath: String): ByteArray =
            lent[remotePath]?.readBytes() ?: tv.pull(remotePath)
    }
}
