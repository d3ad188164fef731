/*
 * The client of the vendor's store API: JSON over HTTP.
 *
 *   POST   /api/auth/code        {email, locale}               -> {}   (the code is mailed)
 *   POST   /api/auth/sign-in     {email, code}                 -> {token, userId, email}
 *   POST   /api/auth/sign-out    (session)                     -> {}
 *   DELETE /api/account          (session)                     -> {}
 *   GET    /api/entitlement      (session)                     -> {userId, proOwned, licence}
 *   POST   /api/family/check     (session?) {code?, deviceProof?} -> {eligible, reason?, proof?, sourceEdition?}
 *   POST   /api/family/code      (session)                     -> {code}
 *   POST   /api/checkout         (session)                     -> {url}
 *   POST   /api/checkout/upgrade (session) {code?, deviceProof?} -> {url}
 *
 * A session goes as `Authorization: Bearer <token>`. An answer that is not 2xx carries
 * `{error, reason?}` and becomes a [ServerError].
 */
package com.bradania.submit.store

import com.bradania.submit.core.ClientInfo
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class BradaniaServer(
    /** The `X-Bradania-Client` header, from [clientHeader]. */
    private val clientHeader: String,
    private val userAgent: String,
    /** The API host; a developer run may point it elsewhere (BRADANIA_SUBMIT_SERVER). */
    private val base: String = API_BASE,
    private val http: OkHttpClient = OkHttpClient(),
) {

    class Entitlement(val userId: String, val proOwned: Boolean, val licence: String?)

    class Checkout(val url: String)

    suspend fun requestSignInCode(email: String, locale: String) {
        send("POST", "/api/auth/code", null, buildJsonObject { put("email", email); put("locale", locale) })
    }

    suspend fun signIn(email: String, code: String): BradaniaSession {
        val answer = send("POST", "/api/auth/sign-in", null, buildJsonObject { put("email", email); put("code", code) })
        return BradaniaSession(
            token = answer.need("token"),
            userId = answer.need("userId"),
            email = answer.text("email") ?: email,
        )
    }

    suspend fun signOut(session: BradaniaSession) {
        send("POST", "/api/auth/sign-out", session)
    }

    suspend fun deleteAccount(session: BradaniaSession) {
        send("DELETE", "/api/account", session)
    }

    suspend fun entitlement(session: BradaniaSession): Entitlement {
        val answer = send("GET", "/api/entitlement", session)
        return Entitlement(
            userId = answer.need("userId"),
            proOwned = (answer["proOwned"] as? JsonPrimitive)?.booleanOrNull == true,
            licence = answer.text("licence"),
        )
    }

    suspend fun familyCheck(session: BradaniaSession?, code: String?, deviceProof: String?): FamilyAnswer {
        val answer = send("POST", "/api/family/check", session, proofs(code, deviceProof))
        return FamilyAnswer(
            eligible = (answer["eligible"] as? JsonPrimitive)?.booleanOrNull == true,
            reason = answer.text("reason"),
            proof = answer.text("proof"),
            sourceEdition = answer.text("sourceEdition"),
        )
    }

    suspend fun familyCode(session: BradaniaSession): IssuedCode =
        IssuedCode(send("POST", "/api/family/code", session).need("code"))

    suspend fun checkout(session: BradaniaSession): Checkout =
        Checkout(send("POST", "/api/checkout", session).need("url"))

    suspend fun upgradeCheckout(session: BradaniaSession, code: String?, deviceProof: String?): Checkout =
        Checkout(send("POST", "/api/checkout/upgrade", session, proofs(code, deviceProof)).need("url"))

    private fun proofs(code: String?, deviceProof: String?) = buildJsonObject {
        code?.let { put("code", it) }
        deviceProof?.let { put("deviceProof", it) }
    }

    /** One call; the answer's JSON object, or a [ServerError] for a status that is not 2xx. */
    private suspend fun send(method: String, path: String, session: BradaniaSession?, body: JsonObject? = null): JsonObject =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(base.trimEnd('/') + path)
                .header("Accept", "application/json")
                .header("X-Bradania-Client", clientHeader)
                .header("User-Agent", userAgent)
                .apply { session?.let { header("Authorization", "Bearer ${it.token}") } }
                .method(method, if (method == "POST") (body ?: JsonObject(emptyMap())).toString().toRequestBody(JSON) else null)
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body.string()
                if (!response.isSuccessful) {
                    // An error page that is not JSON still gives its status.
                    val answer = runCatching { parse(text) }.getOrDefault(JsonObject(emptyMap()))
                    throw ServerError(
                        status = response.code,
                        code = answer.text("error") ?: response.code.toString(),
                        reason = answer.text("reason"),
                        // A 401 to a call that carried a session means the server no longer knows it.
                        sessionEnded = session != null && response.code == 401,
                    )
                }
                parse(text)
            }
        }

    private fun parse(text: String): JsonObject =
        if (text.isBlank()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrElse { throw IOException("not a JSON object") }

    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private fun JsonObject.need(key: String): String = text(key) ?: throw IOException("answer without $key")

    companion object {
        /** The vendor's API host (the update check asks the same one). */
        const val API_BASE = "https://app.example"

        private val JSON = "application/json".toMediaType()

        /** "submit-{os}/{version} ({build})", as ClientInfo.header writes it. */
        fun clientHeader(versionName: String, appBuild: Long, os: String): String =
            ClientInfo(os, versionName, appBuild.toString()).header
    }
}
