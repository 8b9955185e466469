/*
 * Sends blocking HTTP requests to the configured server origin and turns non-2xx replies into
 * CreatorApiError, carrying the JSON error code when the body has one. Every URL passes through
 * originUrl, which keeps requests on the origin's scheme and authority, while path and fields
 * build encoded path segments and JSON bodies.
 */
package art.lazying.musia

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The server holding the content and the creator API; [origin] comes from the server_origin setting. */
object CreatorApi {
    /**
     * Must be set before any request; reading it unset throws.
     */
    lateinit var origin: String

    fun request(path: String, session: CreatorSession?, method: String = "GET", body: String? = null): String {
        val connection = URI(originUrl(path)).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            session?.let { connection.setRequestProperty("Authorization", "Bearer ${it.token}") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            // Error replies are read from errorStream, which may be null and then reads as empty
            // text.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().decodeToString() }.orEmpty()
            if (status !in 200..299) {
                val code = runCatching { musiaJson.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content }.getOrNull()
                // With no parsable error field, a 503 reply becomes code http_503.
                throw CreatorApiError(status, code ?: "http_$status")
            }
            return text
        } finally {
            connection.disconnect()
        }
    }

    fun path(vararg segments: String): String =
        segments.joinToString("/", "/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }

    fun fields(vararg pairs: Pair<String, JsonElement>): String = JsonObject(pairs.toMap()).toString()

    fun originUrl(url: String): String {
        val base = URI(origin)
        val resolved = base.resolve(url)
        // Relative paths resolve onto origin; an absolute URL to another host or scheme fails with
        // foreign_origin.
        require(resolved.scheme == base.scheme && resolved.authority == base.authority) { "foreign_origin" }
        return resolved.toString()
    }
}
