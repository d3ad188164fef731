package com.bradania.submit.desktop.store

import com.bradania.submit.app.FamilyCode
import com.bradania.submit.app.PurchaseActivity
import com.bradania.submit.app.PurchaseState
import com.bradania.submit.app.PurchaseStore
import com.bradania.submit.app.RestoreOutcome
import com.bradania.submit.app.StorePurchases
import com.bradania.submit.desktop.family.DesktopFamilyFolder
import com.bradania.submit.store.BradaniaServer
import com.bradania.submit.store.KeyValueStore
import com.bradania.submit.store.LicenceVerifier
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The store's rules through DesktopSubmitStore and StorePurchases, against a server on loopback. */
class DesktopSubmitStoreTest {

    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    // What the loopback server answers.
    @Volatile private var paidFor: String? = null
    @Volatile private var codeAnswer = 200 to "{}"
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private val calls = CopyOnWriteArrayList<String>()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val opened = CopyOnWriteArrayList<String>()
    private val prefs = object : KeyValueStore {
        val values = mutableMapOf<String, String>()
        override fun get(key: String) = values[key]
        override fun put(key: String, value: String?) { if (value == null) values.remove(key) else values[key] = value }
    }

    @AfterEach
    fun stop() {
        scope.cancel()
        http.stop(0)
    }

    /** A licence for [userId], signed by the test's own key. */
    private fun licence(userId: String): String {
        val claims = """{"userId":"$userId","bought":true}""".toByteArray()
        val signature = Signature.getInstance("Ed25519").apply { initSign(keys.private); update(claims) }.sign()
        val b64 = Base64.getUrlEncoder().withoutPadding()
        return b64.encodeToString(claims) + "." + b64.encodeToString(signature)
    }

    private fun answer(exchange: HttpExchange) {
        val route = exchange.requestMethod + " " + exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        calls += route
        val (status, text) = when {
            route == "POST /api/auth/code" -> if ("@" in body) codeAnswer else 400 to """{"error":"invalid_email"}"""
            route == "POST /api/auth/sign-in" ->
                if ("\"123456\"" in body) { sessions += "t1"; 200 to """{"token":"t1","userId":"u1","email":"a@b.example"}""" }
                else 401 to """{"error":"code_invalid"}"""
            token !in sessions -> 401 to """{"error":"session_ended"}"""
            route == "GET /api/entitlement" -> 200 to
                """{"userId":"u1","proOwned":${paidFor != null},"licence":${paidFor?.let { "\"${licence(it)}\"" }}}"""
            route == "POST /api/checkout" -> 200 to """{"url":"https://checkout.example/pay/1"}"""
            route == "POST /api/family/check" -> 200 to """{"eligible":false,"reason":"code_invalid"}"""
            route == "POST /api/family/code" -> 403 to """{"error":"not_pro"}"""
            route == "POST /api/auth/sign-out" || route == "DELETE /api/account" -> { sessions.clear(); 200 to "{}" }
            else -> 404 to """{"error":"not_found"}"""
        }
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun store(
        licences: LicenceVerifier = LicenceVerifier(keys.public),
        browser: Boolean = true,
        base: String = "http://127.0.0.1:${http.address.port}",
        family: DesktopFamilyFolder? = null,
    ) = DesktopSubmitStore(
        server = BradaniaServer(BradaniaServer.clientHeader("1.0.0", 1, "linux"), "test", base),
        prefs = prefs,
        scope = scope,
        openUrl = { url -> opened += url; browser },
        family = family,
        licences = licences,
        pollIntervalMillis = 50,
        pollLimitMillis = 400,
    )

    private fun purchases(store: DesktopSubmitStore) = StorePurchases(store, scope) { "en" }

    private suspend fun PurchaseStore.until(check: (PurchaseState) -> Boolean): PurchaseState =
        withTimeout(5_000) { state.first(check) }

    @Test
    fun signInWithTheMailedCode() = runBlocking<Unit> {
        val p = purchases(store())
        assertEquals("storeEmailInvalid", p.requestSignInCode("nobody"))
        assertNull(p.requestSignInCode("a@b.example"))
        assertEquals("storeCodeWrong", p.redeemSignInCode("a@b.example", "000000"))
        assertNull(p.redeemSignInCode("a@b.example", "123456"))
        p.until { it.signedInEmail == "a@b.example" }
    }

    @Test
    fun buyLeadsToSignInThenCheckoutThenTheWaitUntilItTimesOut() = runBlocking<Unit> {
        val p = purchases(store())
        assertEquals(PurchaseStore.BuyStep.SIGN_IN, p.buy("com.bradania.submit.pro"))
        p.until { it.notice == "storeNeedsSignIn" }
        assertTrue(opened.isEmpty())

        // The parked offer goes to checkout once signed in.
        assertNull(p.redeemSignInCode("a@b.example", "123456"))
        p.until { it.activity == PurchaseActivity.AwaitingPayment }
        assertEquals(listOf("https://checkout.example/pay/1"), opened)
        p.checkPaymentNow()
        assertEquals(PurchaseActivity.AwaitingPayment, p.state.value.activity)
        p.stopWaiting()
        p.until { it.activity == null }

        assertEquals(PurchaseStore.BuyStep.DONE, p.buy("com.bradania.submit.pro"))
        assertNull(p.until { it.notice == "storeTimedOut" }.activity)
    }

    @Test
    fun checkoutThatCannotOpenIsNotWaitedFor() = runBlocking<Unit> {
        val p = purchases(store(browser = false))
        p.redeemSignInCode("a@b.example", "123456")
        assertEquals(PurchaseStore.BuyStep.DONE, p.buy("com.bradania.submit.pro"))
        assertNull(p.until { it.notice == "storeCheckoutFailed" }.activity)
    }

    @Test
    fun unpaidAccountRestoresNothingAndGetsNoFamilyCode() = runBlocking<Unit> {
        val store = store()
        val p = purchases(store)
        p.restore()
        p.until { it.restoreOutcome == RestoreOutcome.NEEDS_SIGN_IN }
        p.redeemSignInCode("a@b.example", "123456")
        p.restore()
        p.until { it.restoreOutcome == RestoreOutcome.NOTHING_TO_RESTORE }

        val refused = FamilyCode.Outcome.Rejected(FamilyCode.Rejection.INVALID)
        assertEquals(refused, p.checkFamilyCode("ABCD-EFGH-JK"))
        val asked = calls.count { it == "POST /api/family/check" }
        // Not the shape of a code: refused without asking.
        assertEquals(refused, p.checkFamilyCode("abc"))
        assertEquals(asked, calls.count { it == "POST /api/family/check" })

        assertNull(store.issueFamilyCode())
        p.until { it.notice == "purchaseUnavailable" }
    }

    @Test
    fun signOutAndDeleteClearTheAccount() = runBlocking<Unit> {
        val p = purchases(store())
        p.redeemSignInCode("a@b.example", "123456")
        p.signOut()
        p.until { it.signedInEmail == null }
        assertNull(prefs.get(DesktopSubmitStore.KEY_SESSION))

        p.redeemSignInCode("a@b.example", "123456")
        p.until { it.signedInEmail != null }
        assertTrue(p.deleteAccount())
        p.until { it.signedInEmail == null }
        assertTrue("DELETE /api/account" in calls)
        assertTrue(prefs.values.isEmpty())
    }

    @Test
    fun onlyAVerifiedLicenceOfThisUserMakesPro() = runBlocking<Unit> {
        paidFor = "u1"
        val p = purchases(store())
        p.redeemSignInCode("a@b.example", "123456")
        assertTrue(p.until { it.isPro }.ownsPro)
        p.restore()
        p.until { it.restoreOutcome == RestoreOutcome.RESTORED }

        // The production key is a placeholder here: it verifies nothing.
        prefs.values.clear()
        val production = store(LicenceVerifier.PRODUCTION)
        assertNull(production.signIn("a@b.example", "123456"))
        assertFalse(production.state.value.isPro)

        prefs.values.clear()
        paidFor = "someone-else"
        val other = store()
        assertNull(other.signIn("a@b.example", "123456"))
        assertFalse(other.state.value.isPro)
    }

    @Test
    fun theFamilyFolderHoldsTheAnnouncementTheBoughtLicenceAndTheOthersProofs(@TempDir dir: File) = runBlocking<Unit> {
        val folder = DesktopFamilyFolder(dir)
        folder.writeApp("1.0.0")
        dir.resolve("com.bradania.check.licence").writeText(licence("u9"))
        dir.resolve("com.bradania.scout.licence").writeText(licence("u9").replaceAfter('.', "forged"))
        paidFor = "u1"
        val store = store(family = folder)
        store.start()
        val p = purchases(store)
        p.redeemSignInCode("a@b.example", "123456")
        p.until { it.isPro }
        withTimeout(5_000) { while (!dir.resolve("com.bradania.submit.licence").exists()) delay(20) }
        assertTrue(dir.resolve("com.bradania.submit.json").readText().contains("\"1.0.0\""))
        assertEquals(listOf("com.bradania.check"), folder.deviceProofs(LicenceVerifier(keys.public)).map { it.first })
    }

    @Test
    fun serverErrorsBecomeTheirProblems() = runBlocking<Unit> {
        val store = store()
        val p = purchases(store)
        codeAnswer = 429 to """{"error":"rate_limited"}"""
        assertEquals("storeRateLimited", p.requestSignInCode("a@b.example"))
        codeAnswer = 503 to """{"error":"mail_unavailable"}"""
        assertEquals("storeMailUnavailable", p.requestSignInCode("a@b.example"))
        codeAnswer = 503 to "<html>down</html>"
        assertEquals("storeOffline", p.requestSignInCode("a@b.example"))
        assertEquals("storeOffline", purchases(store(base = "http://127.0.0.1:1")).requestSignInCode("a@b.example"))

        // A session the server no longer knows signs out.
        p.redeemSignInCode("a@b.example", "123456")
        sessions.clear()
        store.resumed()
        assertNull(p.until { it.notice == "storeSignedOut" }.signedInEmail)
    }
}
