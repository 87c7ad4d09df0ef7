package it.alsanor.qromo.utils

import android.util.Log
import com.github.kittinunf.fuel.core.FuelManager
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.Executor
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * Client of the cash machine's HTTPS API. The device has its own self-signed certificate, so only
 * this helper's requests accept it. Callbacks run on Fuel's background threads.
 */
class CashmaticHelper(
    private val address: String,
    private val port: Int,
    private val username: String,
    private val password: String
) {
    companion object {
        private const val RENEW_MARGIN_MS = 60_000L
    }

    @Volatile private var token: String? = null
    @Volatile private var tokenExpires: Long = 0L
    private val baseUrl = "https://$address:$port/api"

    private val manager = FuelManager().apply {
        val deviceTrust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        socketFactory = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(deviceTrust), SecureRandom())
        }.socketFactory
        hostnameVerifier = HostnameVerifier { hostname, _ -> hostname == address }
        callbackExecutor = Executor { it.run() }
        timeoutInMillisecond = 10_000
        timeoutReadInMillisecond = 10_000
    }

    fun setToken(token: String?, expiresMillis: Long) {
        this.token = token
        this.tokenExpires = expiresMillis
    }

    fun getToken(): Pair<String?, Long>? = token?.let { Pair(it, tokenExpires) }

    /** A missing or expired token means a login; one close to expiry is renewed. */
    fun ensureAuthenticated(callback: (Boolean, String?) -> Unit) {
        val current = token
        val left = tokenExpires - System.currentTimeMillis()
        when {
            current != null && left > RENEW_MARGIN_MS -> callback(true, null)
            current != null && left > 0 -> requestToken("/user/RenewToken", JSONObject(), current) { ok, _ ->
                if (ok) callback(true, null) else login(callback)
            }
            else -> login(callback)
        }
    }

    private fun login(callback: (Boolean, String?) -> Unit) {
        val body = JSONObject().put("username", username).put("password", password)
        requestToken("/user/Login", body, null, callback)
    }

    private fun requestToken(path: String, body: JSONObject, bearer: String?, callback: (Boolean, String?) -> Unit) {
        send(path, body, bearer) { result, _ ->
            val newToken = result.data?.optString("token").orEmpty()
            if (result.isSuccess && result.code == 0 && newToken.isNotEmpty()) {
                setToken(newToken, System.currentTimeMillis() + result.data!!.optLong("expiresIn", 0L) * 1000)
                callback(true, null)
            } else {
                Log.d("CashmaticHelper", "$path failed: ${result.message}")
                token = null
                callback(false, result.message ?: "Authentication failed")
            }
        }
    }

    fun isDeviceReady(callback: (Boolean, String?) -> Unit) {
        call("/device/GetDeviceInfo") { result ->
            val status = result.data?.optString("status").orEmpty()
            if (result.isSuccess && result.code == 0 && status == "ready") callback(true, null)
            else callback(false, if (result.isSuccess && result.code == 0) "Device status: $status" else result.message)
        }
    }

    fun startPayment(amountCents: Int, reference: String?, reason: String, callback: (CashmaticResult) -> Unit) {
        val body = JSONObject().put("amount", amountCents).put("reason", reason).put("reference", reference ?: "")
        call("/transaction/StartPayment", body, callback = callback)
    }

    fun cancelPayment(callback: (CashmaticResult) -> Unit) = call("/transaction/CancelPayment", callback = callback)

    fun commitPayment(callback: (CashmaticResult) -> Unit) = call("/transaction/CommitPayment", callback = callback)

    fun startRefill(reference: String?, callback: (CashmaticResult) -> Unit) =
        call("/transaction/StartRefill", JSONObject().put("reference", reference ?: ""), callback = callback)

    fun stopRefill(callback: (CashmaticResult) -> Unit) = call("/transaction/StopRefill", callback = callback)

    fun startDeposit(reference: String?, callback: (CashmaticResult) -> Unit) =
        call("/transaction/StartDeposit", JSONObject().put("reference", reference ?: ""), callback = callback)

    fun stopDeposit(callback: (CashmaticResult) -> Unit) = call("/transaction/StopDeposit", callback = callback)

    fun startEmptyAll(reference: String?, callback: (CashmaticResult) -> Unit) =
        call("/transaction/StartEmptyAll", JSONObject().put("reference", reference ?: ""), callback = callback)

    fun startFloatAll(reference: String?, callback: (CashmaticResult) -> Unit) =
        call("/transaction/StartFloatAll", JSONObject().put("reference", reference ?: ""), callback = callback)

    fun getActiveTransaction(callback: (CashmaticResult) -> Unit) = call("/device/ActiveTransaction", callback = callback)

    fun getLastTransaction(callback: (CashmaticResult) -> Unit) = call("/device/LastTransaction", callback = callback)

    fun getAllLevels(callback: (CashmaticResult) -> Unit) = call("/device/AllLevels", callback = callback)

    fun getFloatLevelCoins(callback: (CashmaticResult) -> Unit) = call("/device/GetFloatLevelCoins", callback = callback)

    fun getFloatLevelNotes(callback: (CashmaticResult) -> Unit) = call("/device/GetFloatLevelNotes", callback = callback)

    fun setFloatLevelCoins(levels: List<FloatLevel>, callback: (CashmaticResult) -> Unit) =
        call("/device/SetFloatLevelCoins", floatBody(levels), callback = callback)

    fun setFloatLevelNotes(levels: List<FloatLevel>, callback: (CashmaticResult) -> Unit) =
        call("/device/SetFloatLevelNotes", floatBody(levels), callback = callback)

    private fun floatBody(levels: List<FloatLevel>): JSONObject {
        val items = JSONArray()
        levels.forEach { items.put(JSONObject().put("value", it.value).put("currency", it.currency).put("level", it.level)) }
        return JSONObject().put("items", items)
    }

    /** Authenticated call; a 401 clears the token and the call is retried once after a new login. */
    private fun call(path: String, body: JSONObject = JSONObject(), retry: Boolean = true, callback: (CashmaticResult) -> Unit) {
        ensureAuthenticated { ok, error ->
            if (!ok) {
                callback(CashmaticResult(false, -1, error, null))
                return@ensureAuthenticated
            }
            send(path, body, token) { result, status ->
                if (status == 401 && retry) {
                    Log.d("CashmaticHelper", "$path: token refused, login again")
                    token = null
                    call(path, body, false, callback)
                } else {
                    callback(result)
                }
            }
        }
    }

    private fun send(path: String, body: JSONObject, bearer: String?, callback: (CashmaticResult, Int) -> Unit) {
        val headers = mutableMapOf("Content-Type" to "application/json")
        if (bearer != null) headers["Authorization"] = "Bearer $bearer"
        manager.post("$baseUrl$path", null)
            .header(headers)
            .body(body.toString())
            .validate { true }
            .responseString { _, response, result ->
                val json = try { JSONObject(result.component1().orEmpty()) } catch (e: Exception) { null }
                val message = json?.optString("message")?.takeIf { it.isNotEmpty() }
                    ?: result.component2()?.message ?: "HTTP ${response.statusCode} ${response.responseMessage}"
                Log.d("CashmaticHelper", "$path -> ${response.statusCode} ${json?.optInt("code")}")
                callback(CashmaticResult(response.statusCode in 200..299 && json != null, json?.optInt("code", -1) ?: -1,
                    message, json?.optJSONObject("data")), response.statusCode)
            }
    }
}
