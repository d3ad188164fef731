/*
 * Runs AppUpdateChecker over an in-memory store and stubbed sources, checking the HTTP request it
 * makes, that it asks only when stale, that bad answers leave the kept one, that a dismissed
 * notice stays hidden until a newer version, and how versions compare. A new checker over the same
 * store stands for a fresh start of the app.
 */
package com.bradania.submit.core

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AppUpdateCheckerTest {

    /**
     * Plain fields stand in for the persistent store, so several checkers can share one state.
     */
    private class Memory : AppUpdateChecker.Store {
        override var checkedAtMillis: Long? = null
        override var answer: String? = null
        override var dismissed: String? = null
        override var answeredAtMillis: Long? = null
    }

    /**
     * The checker runs as 1.0.0 build 1, so the default minimum "1.0.0" gives a recommended
     * update, while a minimum above it (as in "1.1.0") is expected to give a required one.
     */
    private fun manifest(latest: String, minimum: String = "1.0.0") =
        """{"submit-linux": {"latestVersion": "$latest", "latestBuild": 1, "minimumVersion": "$minimum",
            "url": "https://vendor.example/download/linux/submit", "messages": {"en": "Please update."}}}"""

    private fun checker(store: Memory, source: suspend () -> String?) =
        AppUpdateChecker(store, AppUpdate.platform("linux"), "1.0.0", 1, source)

    @Test
    fun requiredUpdateComesThroughTheHttpSource() = runBlocking {
        var asked: String? = null
        val http = object : Http {
            override suspend fun send(method: String, url: String, headers: Map<String, String>): HttpResponse {
                asked = "$method $url ${headers["X-Bradania-Client"]}"
                return HttpResponse(200, manifest("1.2.0", "1.1.0").encodeToByteArray())
            }
        }
        val client = ClientInfo("linux", "1.0.0", "1")
        // The endpoint's trailing slash must not double up: the expected URL has a single slash
        // before api/app-update.
        val checker = checker(Memory(), AppUpdate.source(http, AppUpdate.endpoint("http://127.0.0.1:8787/"), client))
        checker.checkIfStale()
        assertEquals("GET http://127.0.0.1:8787/api/app-update submit-linux/1.0.0 (1)", asked)
        assertEquals(AppUpdatePolicy.Kind.REQUIRED, checker.decision.kind)
        assertEquals("1.2.0", checker.decision.version)
        assertEquals("https://vendor.example/download/linux/submit", checker.decision.url)
        assertEquals("Please update.", checker.cachedInfo?.messageFor("en"))
        assertNull(checker.cachedInfo?.messageFor("de"))
        // A required update gives no notice, since notice only passes recommended decisions.
        assertNull(checker.notice)
    }

    @Test
    fun asksOnlyWhenStaleAndKeepsTheAnswer() = runBlocking {
        val store = Memory()
        var asks = 0
        // asks counts source calls; the second check finds checkedAtMillis fresh and returns
        // before asking.
        val checker = checker(store) { asks++; manifest("1.1.0") }
        checker.checkIfStale()
        checker.checkIfStale()
        assertEquals(1, asks)
        assertEquals(manifest("1.1.0"), store.answer)
        assertNotNull(store.answeredAtMillis)
        // A new start reads the kept answer without asking.
        assertEquals(AppUpdatePolicy.Kind.RECOMMENDED, checker(store) { error("not stale") }.decision.kind)
        // Moving the last check back one full interval makes it stale again, so the third check
        // asks.
        store.checkedAtMillis = System.currentTimeMillis() - AppUpdatePolicy.CHECK_INTERVAL_MILLIS
        checker.checkIfStale()
        assertEquals(2, asks)
    }

    @Test
    fun unreachableOrMalformedAnswersKeepWhatWasThere() = runBlocking {
        val store = Memory().apply { answer = manifest("1.1.0") }
        // Unreachable, not JSON, no entry for this platform, and a version that fails isVersion:
        // each parses to null, so the kept answer is not replaced; checkedAtMillis is cleared each
        // time so every run asks.
        for (answer in listOf(null, "{broken", """{"submit-windows": {}}""", manifest("latest"))) {
            store.checkedAtMillis = null
            checker(store) { answer }.checkIfStale()
            assertEquals(manifest("1.1.0"), store.answer)
        }
        // A JSON array is not an object, so parse gives null and a fresh store keeps no answer.
        assertNull(checker(Memory()) { "[]" }.apply { checkIfStale() }.cachedInfo)
    }

    @Test
    fun dismissedNoticeStaysHiddenUntilANewerVersion() = runBlocking {
        val store = Memory()
        val checker = checker(store) { manifest("1.1.0") }
        checker.checkIfStale()
        checker.dismiss(checker.notice!!)
        assertNull(checker(store) { null }.notice)
        assertEquals(AppUpdatePolicy.Kind.RECOMMENDED, checker.decision.kind)
        store.checkedAtMillis = null
        checker(store) { manifest("1.2.0") }.checkIfStale()
        // The original checker reads the store on each access, so it sees the newer answer, whose
        // different noticeKey shows the notice again.
        assertEquals("1.2.0", checker.notice?.version)
    }

    @Test
    fun versionsCompareByNumberPerPart() {
        assertTrue(AppUpdateInfo.compareVersions("1.10.0", "1.9.9") > 0)
        assertTrue(AppUpdateInfo.compareVersions("1.0.0", "1.0.1") < 0)
        assertEquals(0, AppUpdateInfo.compareVersions("1.0", "1.0.0"))
        assertTrue(AppUpdateInfo.isVersion("2.10.3"))
        // Only dot-separated digit groups match, so an empty string, a trailing dot, a prefix or a
        // suffix all fail.
        for (bad in listOf("", "1.", "v1.0", "1.0-beta")) assertTrue(!AppUpdateInfo.isVersion(bad), bad)
    }
}
