// Stand-in for the portal's notification server, which can't be had here. It serves notification.php
// and notification_count.php over HTTPS on 127.0.0.1:443 (stubs/hosts maps api.example there) from
// the notifications it is given, each {"id_app", "user_id", "id", "judul", "deskripsi", "url"},
// with the key pair that the build makes in the store named by javax.net.ssl.trustStore.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class NotificationServer(private val notifications: JSONArray) : AutoCloseable {
    /** The query of each request answered, in the order they were answered. */
    val queries = CopyOnWriteArrayList<String>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/apps/egov/process/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty()
            val body = answer(exchange.requestURI.path.substringAfterLast('/'), query)?.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
            queries.add(query)
        }
        server.start()
    }

    private fun answer(page: String, query: String): String? {
        val params = query.split("&").map { it.split("=", limit = 2) }.filter { it.size == 2 }
            .associate { it[0] to it[1] }
        val ofApp = (0 until notifications.length()).map { notifications.getJSONObject(it) }
            .filter { it.getString("id_app") == params["id_app"] }
        if (ofApp.isEmpty()) return JSONObject().put("error", "unknown id_app").toString()
        val items = JSONArray()
        ofApp.filter { it.getString("user_id") == params["user_id"] }.forEach {
            items.put(JSONObject().put("id", it.getString("id")).put("judul", it.getString("judul"))
                .put("deskripsi", it.getString("deskripsi")).put("url", it.getString("url")))
        }
        return when (page) {
            "notification.php" -> items.toString()
            "notification_count.php" -> JSONObject().put("total", items.length()).toString()
            else -> null
        }
    }

    override fun close() = server.stop(0)
}
