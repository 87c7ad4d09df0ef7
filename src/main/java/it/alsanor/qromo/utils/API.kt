/*
 * Keeps one shared client that talks to a backend over HTTP and returns every result through a
 * callback, with null meaning failure. init records the business id, then either reuses a cached
 * access token or gets a new one through loginRefresh, which posts an OAuth2 refresh_token grant.
 * getStripeConnectionToken needs init to have set businessId first, then sends an authorized GET.
 * On a 401 it refreshes the token once and repeats the request with retry set. The accessToken
 * field is shared state: loginRefresh writes it and each request reads it.
 */
package it.alsanor.qromo.utils

import android.util.Log
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import org.json.JSONObject

class API {
    companion object {
        /**
         * The retry inside getStripeConnectionToken goes through this instance, so the retry sees
         * the token that loginRefresh just stored.
         */
        private val helper = API()
        fun getInstance(): API {
            return helper
        }
    }

    private var refreshToken: String? = null
    /**
     * Holds the token only after a successful refresh. It is set back to null when a refresh fails
     * or a retried request gets a second 401.
     */
    internal var accessToken: String? = null
    private var baseUrl: String? = null
    private var businessId: String? = null

    /**
     * These are the base headers for every request. getStripeConnectionToken adds Authorization to
     * a copy, so this map never changes.
     */
    private val headers: Map<String, String> = mapOf(
        "Content-Type" to "application/x-www-form-urlencoded;charset=UTF-8",
        "Pragma" to "no-cache",
        "Cache-Control" to "no-cache"
    )

    fun init(
        baseUrl: String,
        refreshToken: String,
        businessId: String,
        callback: (String?) -> Unit
    ) {
        Log.d("API", "init: $businessId")
        // The business id is replaced on every call, even when the cached token is reused.
        this.businessId = businessId
        // When the URL and both tokens are already set, the cached token is returned and the
        // baseUrl and refreshToken passed in are not applied. Call reset() first to force a new
        // login.
        if (this.baseUrl != null && this.accessToken != null && this.refreshToken != null) {
            callback(this.accessToken)
            return
        }
        this.refreshToken = refreshToken
        this.baseUrl = baseUrl;
        Log.d("API", "performLogin")
        loginRefresh { token ->
            callback(token)
        }
    }

    fun reset() {
        this.refreshToken = null
        this.accessToken = null
        this.baseUrl = null
        this.businessId = null
    }

    /**
     * Sends the stored refresh token as a form post to /oauth/token. The callback gets the new
     * access token or null, and accessToken is set to the same value.
     */
    private fun loginRefresh(callback: (String?) -> Unit) {

        val url = "${this.baseUrl}/oauth/token"
        val parameters = listOf(
            "grant_type" to "refresh_token",
            "client_secret" to "YOUR_CLIENT_SECRET",
            "client_id" to "webapp",
            "refresh_token" to this.refreshToken
        )

        Log.d("API", "loginRefresh: ${url}")
        url.httpPost(parameters)
            .header(headers)
            .responseString { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        Log.d("API", "loginRefresh: ${result.getException()}")
                        accessToken = null
                        callback(null)
                    }

                    is Result.Success -> {
                        val jsonResponse = JSONObject(result.get())
                        // optString gives an empty string when the key is missing, so a response
                        // without access_token ends in the null branch.
                        val accessToken = jsonResponse.optString("access_token")
                        Log.d("API", "loginRefresh r: ${accessToken.isNotEmpty()}")
                        if (accessToken.isNotEmpty()) {
                            this.accessToken = accessToken
                            callback(accessToken)
                        } else {
                            this.accessToken = null
                            callback(null)
                        }
                    }
                }
            }
    }

    /**
     * Returns null straight away if init has not run. retry is true only on the repeat attempt
     * after a token refresh.
     */
    fun getStripeConnectionToken(callback: (String?) -> Unit, retry: Boolean = false) {
        if (this.businessId == null) {
            callback(null)
            return
        }
        val url = "${this.baseUrl}/businesses/${this.businessId}/payments/stripe/connection/token"
        val headers = headers.toMutableMap()

        // With no token the request goes out without Authorization. The server's 401 then triggers
        // a refresh.
        if (this.accessToken != null)
            headers["Authorization"] = "Bearer ${this.accessToken}"

        Log.d("API", "getStripeConnectionToken: ${url}")
        url.httpGet()
            .header(headers)
            .responseString { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        Log.d("API", "getStripeConnectionToken: ${result.getException()}")

                        // Fuel treats non-2xx statuses as Failure, so a 401 normally arrives here.
                        // The first 401 refreshes and retries once. A 401 on the retry clears the
                        // token and returns null, which stops the loop.
                        if (response.statusCode == 401) {
                            Log.d("API", "unauth r: ")
                            if (retry) {
                                this.accessToken = null
                                callback(null)
                            } else {
                                loginRefresh { token ->
                                    if (token != null) {
                                        API.getInstance().getStripeConnectionToken(callback, true)
                                    } else {
                                        callback(null)
                                    }
                                }
                            }
                        } else {
                            callback(null)
                        }
                    }

                    is Result.Success -> {

                        // This applies the same one-refresh-then-give-up rule in case a 401 is
                        // reported as success.
                        if (response.statusCode == 401) {
                            Log.d("API", "unauth r: ")
                            if (retry) {
                                this.accessToken = null
                                callback(null)
                            } else {
                                loginRefresh { token ->
                                    if (token != null) {
                                        API.getInstance().getStripeConnectionToken(callback, true)
                                    } else {
                                        callback(null)
                                    }
                                }
                            }
                            return@responseString
                        }

                        val responseBody = result.get()
                        val jsonResponse = JSONObject(responseBody)
                        val status = jsonResponse.optString("result")
                        val connectionToken = jsonResponse.optString("token")


                        // A token is returned only when result is exactly "OK" and token is not
                        // empty. For example, {"result":"OK","token":""} or
                        // {"result":"ERR","token":"x"} both give null.
                        if (status.isNotEmpty() && status == "OK") {
                            if (connectionToken.isNotEmpty()) {
                                callback(connectionToken)
                                return@responseString
                            }
                        }

                        callback(null)

                    }
                }
            }
    }
}
