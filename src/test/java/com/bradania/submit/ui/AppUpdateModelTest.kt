package com.bradania.submit.ui

import com.bradania.submit.core.ClientInfo
import com.bradania.submit.desktop.DesktopSettings
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AppUpdateModelTest {

    private class Memory : SmallStore {
        val values = mutableMapOf<String, String?>()
        override fun string(key: String) = values[key]
        override fun putString(key: String, value: String?) { values[key] = value }
    }

    private val client = ClientInfo("linux", "1.0.0", "1")

    private fun kept(latest: String, minimum: String, url: String) = Memory().apply {
        putString("submit.appUpdate.checkedAt", System.currentTimeMillis().toString())
        putString("submit.appUpdate.body", """{"submit-linux": {"latestVersion": "$latest", "minimumVersion": "$minimum", "url": "$url"}}""")
    }

    @Test
    fun requiredUpdateBlocksAndOpensThePlatformsPage() {
        val opened = mutableListOf<String>()
        for (url in listOf("https://vendor.example/download/linux/submit?v=2", "https://elsewhere.example/x")) {
            val model = AppUpdateModel.of(client, false, kept("2.0.0", "2.0.0", url), { opened += it }, true)
            assertTrue(model.blocks)
            model.update()
        }
        assertEquals(listOf("https://vendor.example/download/linux/submit?v=2", "https://vendor.example/download/linux/submit"), opened)
    }

    @Test
    fun laterHidesTheNoticeOnTheNextStartToo() {
        val store = kept("1.1.0", "1.0.0", "https://vendor.example/")
        val model = AppUpdateModel.of(client, false, store, {}, true)
        assertNotNull(model.notice)
        model.dismissNotice()
        assertNull(model.notice)
        assertNull(AppUpdateModel.of(client, false, store, {}, true).notice)
    }

    @Test
    fun theKeptMessageReadsTheSameAfterARestart(@TempDir dir: File) {
        val file = dir.resolve("settings.properties")
        val message = "Bitte aktualisieren – Größe ändern ✓"
        DesktopSettings(file).apply {
            putString("submit.appUpdate.checkedAt", System.currentTimeMillis().toString())
            putString("submit.appUpdate.body", """{"submit-linux": {"latestVersion": "2.0.0", "minimumVersion": "2.0.0", "url": "https://vendor.example/", "messages": {"de": "$message"}}}""")
        }
        assertEquals(message, AppUpdateModel.of(client, false, DesktopSettings(file), {}, true).message("de", ""))
    }
}
