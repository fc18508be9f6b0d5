// Stand-in for the TV-guide web service behind data/TvGuideService and data/SupportMailService, which cannot be had
// here: a small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) answering every endpoint from the guide
// data (Guide, tvguide-data.json) and the clock, plus solid-colour PNGs for the image URLs it hands out and a plain
// page in place of the app's privacy policy (path privacy). Requests that carry a token are answered 500 unless it is
// config/apiToken of the Realtime Database stand-in.
// In-process: TvGuideServer.start(port) / stop(). From a shell: main(port or base URL, e.g. http://127.0.0.1:8642/).
package com.evrodex.tvguideengine.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

object TvGuideServer {
    private var server: HttpServer? = null

    /** Stands in for the app's privacy-policy web page (the privacy_url setting), which can't be had here. */
    private const val PRIVACY_PAGE = "<!DOCTYPE html><html><head><title>Privacy policy</title></head><body>" +
        "<h1>Privacy policy</h1><p>This page stands in for the app's privacy-policy page.</p></body></html>"

    private val withToken = setOf(
        "api/channels/tvshows", "api/channels/liveshows", "api/shows/getshowdetail", "api/channels/findchannels",
        "api/channels/search", "api/channels/livetvguide"
    )

    @JvmStatic
    fun main(args: Array<String>) {
        start(args[0].trimEnd('/').substringAfterLast(':').toInt())
        println("TV-guide stand-in server listening on http://127.0.0.1:${server!!.address.port}/")
    }

    @Synchronized
    fun start(port: Int) {
        val guide = Guide("http://127.0.0.1:$port/")
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> exchange.use { answer(guide, it) } }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(guide: Guide, exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val form = exchange.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded")
        val q = params(exchange.requestURI.rawQuery) + if (form) params(body) else mapOf()
        if (path.startsWith("img/")) return send(exchange, 200, "image/png", png(path.removePrefix("img/").removeSuffix(".png").toInt(16)))
        if (path == "privacy") return send(exchange, 200, "text/html; charset=utf-8", PRIVACY_PAGE.toByteArray())
        if (path in withToken && q["token"] != guide.token) return send(exchange, 500, "text/plain", "invalid token".toByteArray())
        val answer = try {
            when (path) {
                "api/channels/tvshows" -> guide.tvShows(q)
                "api/channels/liveshows" -> guide.liveShows(q)
                "api/channels/livetvguide" -> guide.channelLiveShow(q)
                "api/shows/getshowdetail" -> guide.showDetail(q)
                "api/shows/nextshows", "api/shows/nextshowsbytitle" -> guide.nextShows(q)
                "api/shows/fetchprograminfo" -> guide.programmeInfo(q)
                "api/shows/findbygenre" -> guide.genreShows(q)
                "api/shows/category" -> guide.categories(q)
                "api/channels/findchannels" -> guide.shallowChannels(q)
                "api/channels/search" -> guide.search(q)
                "api/shows/programinfo" -> guide.recurringInfo(q)
                "api/shows/recurringreminderinfo" -> guide.recurringAirings(q)
                "api/support/sendmail" -> supportMail(body)
                else -> null
            }
        } catch (e: Exception) { // a parameter missing or malformed
            return send(exchange, 400, "text/plain", e.toString().toByteArray())
        }
        if (answer == null) send(exchange, 404, "text/plain", "not found".toByteArray())
        else send(exchange, 200, "application/json; charset=utf-8", Gson().toJson(answer).toByteArray())
    }

    /** The support inquiry (a JSON SupportMailPostModel), answered as PrioritySupportActivity reads it; no mail is sent. */
    private fun supportMail(body: String): Any {
        val mail = runCatching { JsonParser.parseString(body).asJsonObject }.getOrElse { JsonObject() }
        val fields = listOf("applicationId", "userEmail", "purchaseSubject", "purchaseMessage")
        val error = when {
            mail["info"] == null || fields.any { mail[it]?.takeIf { e -> e.isJsonPrimitive }?.asString.isNullOrBlank() } -> "bad_data"
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(mail["userEmail"].asString) -> "bad_email"
            else -> "valid"
        }
        return mapOf("result" to if (error == "valid") "success" else "failure", "error" to error)
    }

    private fun params(raw: String?) = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** An 8x8 PNG of one colour. */
    private fun png(rgb: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, content: ByteArray) {
            val typed = type.toByteArray() + content
            data.writeInt(content.size)
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        val row = byteArrayOf(0) + ByteArray(8 * 3) { (rgb shr (16 - 8 * (it % 3))).toByte() }
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(8).putInt(8).put(byteArrayOf(8, 2, 0, 0, 0)).array())
        chunk("IDAT", ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { d -> repeat(8) { d.write(row) } } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
