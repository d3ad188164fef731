/*
 * Checks a licence token: the vendor's signature over its claims, and the user it was made for.
 */
package com.bradania.submit.store

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A token is `base64url(claims JSON).base64url(Ed25519 signature of those bytes)`; the claims hold
 * `userId` and `bought`. Without a key nothing verifies.
 */
class LicenceVerifier(private val publicKey: PublicKey?) {

    data class Verified(val userId: String, val bought: Boolean)

    /** The claims when the signature holds and the token is [userId]'s; a null [userId] takes any user. */
    fun verify(token: String, userId: String?): Verified? {
        val key = publicKey ?: return null
        val parts = token.split('.')
        if (parts.size != 2) return null
        return runCatching {
            val claims = Base64.getUrlDecoder().decode(parts[0])
            val signature = Signature.getInstance(ALGORITHM)
            signature.initVerify(key)
            signature.update(claims)
            if (!signature.verify(Base64.getUrlDecoder().decode(parts[1]))) return null
            val fields = Json.parseToJsonElement(claims.decodeToString()).jsonObject
            val owner = fields["userId"]?.jsonPrimitive?.contentOrNull ?: return null
            if (userId != null && owner != userId) return null
            Verified(owner, fields["bought"]?.jsonPrimitive?.booleanOrNull == true)
        }.getOrNull()
    }

    companion object {
        const val ALGORITHM = "Ed25519"

        /** The vendor's public key (X.509, base64), put in by the release build like DesktopBuild's ids. */
        const val PUBLIC_KEY = "LICENCE_PUBLIC_KEY_PLACEHOLDER"

        /** Verifies with [PUBLIC_KEY]; while it is the placeholder, it verifies nothing. */
        val PRODUCTION = LicenceVerifier(publicKey(PUBLIC_KEY))

        /** The key, or null when [x509] is not one. */
        fun publicKey(x509: String): PublicKey? = runCatching {
            KeyFactory.getInstance(ALGORITHM).generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(x509)))
        }.getOrNull()
    }
}
