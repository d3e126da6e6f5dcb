/*
 * Stands in for the app's HTTP server (https://www.mobilesuite.example/api/..., which can't be had here), and also
 * answers for the translation endpoint (translation.TranslateProviderRelease) and serves the category pages
 * (app.briritra.ImioManager) and the files (images, PDFs, audio) that the app's data points at. It runs on the
 * JDK's com.sun.net.httpserver, bound to 127.0.0.1, and computes every answer from the request and the data it
 * keeps in memory (StubData), loaded from the JSON files under stubs/server/data/. Addresses in the data are
 * written "{server}/..." and go out as this server's own URL.
 * Alone: the command in the README. In process (tests, the start example): StubServer.start(port = 0).
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/** One answer: status code, content type and body. */
class Reply(val code: Int, val type: String, val body: ByteArray) {
    constructor(code: Int, type: String, text: String) : this(code, type, text.toByteArray())
}

/** A file part of a multipart body. */
class Upload(val name: String, val filename: String, val type: String, val bytes: ByteArray)

class StubServer private constructor(private val http: HttpServer, val data: StubData) {

    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"
    /** The paths asked for, in order. */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.path
            requests.add(path)
            val body = ex.requestBody.readBytes()
            when {
                path.startsWith("/api/") -> {
                    val fields = mutableMapOf<String, String>()
                    val uploads = mutableListOf<Upload>()
                    parseBody(ex.requestHeaders.getFirst("Content-Type").orEmpty(), body, fields, uploads)
                    data.api(path.removePrefix("/api/"), fields, uploads)
                }
                path == "/translate" -> data.translate(body.toString(Charsets.UTF_8))
                path.startsWith("/pay/") -> data.paymentPage(path.removePrefix("/pay/"))
                path.startsWith("/site/") -> data.page(path.removePrefix("/site/"))
                path.startsWith("/files/") -> data.file(path.removePrefix("/files/").substringBefore("/@@images/"))
                else -> null
            } ?: Reply(404, "text/plain", "not found: $path")
        } catch (e: Exception) {
            Reply(500, "text/plain", e.toString())
        }
        val bytes = if (reply.type.startsWith("application/json") || reply.type.startsWith("text/")) {
            reply.body.toString(Charsets.UTF_8).replace("{server}", url).toByteArray()
        } else {
            reply.body
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Starts the server on 127.0.0.1 at [port] (0 = a free port), with the data files of [dataDir]. */
        fun start(port: Int = 0, dataDir: File = File("stubs/server/data")): StubServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val server = StubServer(http, StubData(dataDir))
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }

        /** Reads the fields (and files) of a form-urlencoded or multipart body, as Fuel sends them. */
        private fun parseBody(type: String, body: ByteArray, fields: MutableMap<String, String>, uploads: MutableList<Upload>) {
            if (type.startsWith("multipart/form-data")) {
                // ISO-8859-1 maps each byte to one char, so the parts can be cut as text and turned back into bytes.
                val boundary = "--" + type.substringAfter("boundary=").trim('"')
                for (part in body.toString(Charsets.ISO_8859_1).split(boundary).drop(1)) {
                    if (part.startsWith("--")) break
                    val head = part.substringBefore("\r\n\r\n").lines()
                    val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
                    val disposition = head.firstOrNull { it.startsWith("content-disposition:", true) } ?: continue
                    val name = Regex(";\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                    val filename = Regex(";\\s*filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    if (filename == null) {
                        fields[name] = content.toString(Charsets.UTF_8)
                    } else {
                        val type = head.firstOrNull { it.startsWith("content-type:", true) }?.substringAfter(":")?.trim()
                        uploads.add(Upload(name, filename, type ?: "application/octet-stream", content))
                    }
                }
            } else {
                for (pair in body.toString(Charsets.UTF_8).split("&").filter { it.isNotEmpty() }) {
                    fields[URLDecoder.decode(pair.substringBefore("="), "UTF-8")] = URLDecoder.decode(pair.substringAfter("=", ""), "UTF-8")
                }
            }
        }
    }
}

/** Starts the server alone: arguments are the port (0 = a free one) and, optionally, the data folder. */
fun main(args: Array<String>) {
    val server = StubServer.start(args.getOrNull(0)?.toInt() ?: 0, File(args.getOrNull(1) ?: "stubs/server/data"))
    println("Stub server listening on ${server.url}")
}
