// Stand-in for DaldaNo's servers (update feed and download, feedback, analytics), which cannot be had here.
// One small HTTP server on loopback doing their work: it offers the newest APK in a folder as the update
// (name, version code, size, real SHA-256, download path) and serves it, and stores each feedback and each
// analytics event it receives as one line in a file. Point the app at it with the system property
// daldano.servers=http://127.0.0.1:<port> (see com.daldano.mobile.data.Servers).
package com.daldano.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Serves [apks]: each update is a file named `<anything>-<versionName>-<versionCode>.apk`, e.g.
 * `daldano-3.7.5-21.apk`; the highest version code is offered. Received items go, one JSON line
 * each, to [received].
 */
class ServersStandIn(private val apks: File, private val received: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Called with each APK before it is served. */
    var onDownload: (File) -> Unit = {}

    /** The base URL to hand the app as daldano.servers. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/tv/update") { answer(it) { update() } }
        server.createContext("/tv/apk/") { download(it) }
        server.createContext("/tv/feedback") { answer(it) { feedback(it) } }
        server.createContext("/tv/analytics") { answer(it) { analytics(it) } }
    }

    fun start(): ServersStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    private class Reply(val code: Int, val body: String)

    /** The newest APK's update document, or 404 when the folder holds none. */
    private fun update(): Reply {
        val (file, version, code) = newest() ?: return Reply(404, """{"error":"no update published"}""")
        val doc = buildJsonObject {
            put("version", version)
            put("version_code", code)
            put("apk_url", "$url/tv/apk/${file.name}")
            put("sha256", sha256(file))
            put("size_bytes", file.length())
            put("min_sdk", 26)
        }
        return Reply(200, doc.toString())
    }

    private fun newest(): Triple<File, String, Long>? = apks.listFiles().orEmpty().mapNotNull { f ->
        APK.matchEntire(f.name)?.let { m -> Triple(f, m.groupValues[1], m.groupValues[2].toLong()) }
    }.maxByOrNull { it.third }

    private fun download(exchange: HttpExchange) = exchange.closing {
        val name = exchange.requestURI.path.removePrefix("/tv/apk/")
        val file = File(apks, name).takeIf { APK.matches(name) && it.isFile }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            onDownload(file)
            exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
            exchange.sendResponseHeaders(200, file.length())
            file.inputStream().use { input -> input.copyTo(exchange.responseBody) }
        }
    }

    /** Stores a feedback that carries a type and a message; answers as the feedback client expects. */
    private fun feedback(exchange: HttpExchange): Reply {
        val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        if ((body["feedback"] as? JsonPrimitive)?.content.isNullOrBlank() || body["type"] == null) {
            return Reply(400, """{"success":false,"error":"type and feedback are required"}""")
        }
        store(listOf(JsonObject(body + ("kind" to JsonPrimitive("feedback")))))
        return Reply(200, """{"success":true}""")
    }

    /** Stores each event of a batch as its own line, with the batch's fields beside it. */
    private fun analytics(exchange: HttpExchange): Reply {
        val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        val events = body["events"]?.jsonArray ?: return Reply(400, """{"error":"events are required"}""")
        val batch = body - "events" + ("kind" to JsonPrimitive("analytics"))
        store(events.map { JsonObject(batch + it.jsonObject) })
        return Reply(202, """{"accepted":${events.size}}""")
    }

    @Synchronized
    private fun store(lines: List<JsonObject>) {
        received.parentFile?.mkdirs()
        received.appendText(lines.joinToString("") { "$it\n" })
    }

    /** Runs [handle] for POSTs (GETs for the update), answering 400 to a body that isn't JSON and 500 when storing fails. */
    private fun answer(exchange: HttpExchange, handle: () -> Reply) = exchange.closing {
        val wanted = if (exchange.requestURI.path == "/tv/update") "GET" else "POST"
        val reply = when {
            exchange.requestMethod != wanted -> Reply(405, """{"error":"use $wanted"}""")
            else -> try {
                handle()
            } catch (e: IllegalArgumentException) {
                Reply(400, """{"error":"malformed JSON"}""")
            } catch (e: Exception) {
                Reply(500, """{"error":"server error"}""")
            }
        }
        println("servers stand-in: ${exchange.requestMethod} ${exchange.requestURI} -> ${reply.code}")
        val bytes = reply.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun <T> HttpExchange.closing(block: () -> T) = try { block() } finally { close() }

    companion object {
        private val APK = Regex(".*-(\\d+(?:\\.\\d+){0,2})-(\\d+)\\.apk")

        fun sha256(file: File): String =
            MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

        /** `ServersStandIn <apk folder> <received file> [port]`: runs until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ServersStandIn(File(args[0]), File(args[1]), args.getOrNull(2)?.toInt() ?: 0).start()
            println("servers stand-in at ${server.url}: updates from ${args[0]}, received items in ${args[1]}")
        }
    }
}
