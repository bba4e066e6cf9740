// Stand-in for the portal's API (https://api.portal.example/), which can't be had here. It serves
// HTTPS on 127.0.0.1:443 with the key pair in stubs/api.portal.example.p12 and does the one call the
// app makes: POST /devices registers the device in the JSON body, behind the portal's CSRF check.
package com.jallaza.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class PortalApiStandIn : Dispatcher() {

    /** The devices registered so far, each as the JSON object that was answered. */
    val devices = CopyOnWriteArrayList<JSONObject>()
    private val server = MockWebServer()

    fun start(): PortalApiStandIn {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        val sslContext = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server.useHttps(sslContext.socketFactory, false)
        server.setDispatcher(this)
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        return this
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.path != "/devices") {
            return json(404, JSONObject().put("detail", "Not found."))
        }
        val cookies = (request.getHeader("Cookie") ?: "").split(";")
            .map { it.trim().split("=", limit = 2) }
            .filter { it.size == 2 }
            .associate { it[0] to it[1] }
        val csrfToken = request.getHeader("X-CSRFToken")
        if (csrfToken.isNullOrEmpty() || csrfToken != cookies["csrftoken"]) {
            return json(403, JSONObject().put("detail", "CSRF Failed: CSRF token missing or incorrect."))
        }
        val body = try {
            JSONObject(request.body.readUtf8())
        } catch (e: Exception) {
            return json(400, JSONObject().put("detail", "JSON parse error."))
        }
        val device = JSONObject()
            .put("id", devices.size + 1)
            .put("registration_id", body.optString("registration_id"))
            .put("type", body.optString("type"))
            .put("active", body.optBoolean("active"))
        devices.add(device)
        return json(201, device)
    }

    private fun json(code: Int, body: JSONObject) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(body.toString())
}
