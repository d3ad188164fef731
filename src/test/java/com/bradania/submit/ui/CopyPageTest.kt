package com.bradania.submit.ui

import com.bradania.submit.core.CopyChoices
import com.bradania.submit.core.CopyReport
import com.bradania.submit.core.DocumentRef
import com.bradania.submit.core.SubmitEngine
import com.bradania.submit.core.SubmitHost
import com.bradania.submit.core.SubmitModel
import com.bradania.submit.core.SubmitScript
import com.bradania.submit.core.SubmitSignals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class CopyPageTest {

    private val words = """{"copyName":"{name}","copyAnonymousName":"Anonymous",""" +
        """"copyReportChanges":"{count} changes","copyReportComments":"{count} comments",""" +
        """"copyReportLines":"Line numbers","copyReportIdentity":"{count} names",""" +
        """"copyReportCitations":"{count} citations"}"""

    private val model = SubmitModel(
        SubmitEngine {
            object : SubmitScript {
                override suspend fun call(name: String, vararg args: Any?): Any? =
                    if (name == "strings") words else null
                override suspend fun value(name: String): Any? = SubmitEngine.API
                override fun close() {}
            }
        },
        object : SubmitHost {
            override suspend fun read(ref: DocumentRef): ByteArray? = null
            override fun sample(): ByteArray? = null
            override val signals = SubmitSignals { _, _ -> }
            override fun passStart() {}
        },
    ).also { runBlocking { it.loadWords("en") } }

    @Test
    fun reportListsOnlyTheChosenSteps() {
        val platform = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SubmitPlatform::class.java)) { _, _, _ ->
            error("not used")
        } as SubmitPlatform
        val ui = SubmitUi(model, platform, CoroutineScope(Dispatchers.Unconfined))
        val report = CopyReport(insertionsAccepted = 1000, deletionsAccepted = 234, commentsRemoved = 2)
        assertEquals(
            listOf("1,234 changes", "2 comments", "Line numbers", "0 names"),
            reportLines(ui, CopyChoices(true, true, true, true), report),
        )
        assertEquals(
            listOf("0 names", "3 citations"),
            reportLines(ui, CopyChoices(false, false, false, true), report.copy(citationsUnlinked = 3)),
        )
    }

    @Test
    fun copyFileNameIsSafeForEveryFileSystem() {
        assertEquals("Draft  v2.docx", model.copyFileName("Draft: v2?"))
        assertEquals("Manuscript.docx", model.copyFileName(" <> "))
        assertEquals("x".repeat(120) + ".docx", model.copyFileName("x".repeat(200)))
        model.setCopyChoices(CopyChoices(anonymous = true))
        assertEquals("Anonymous.docx", model.copyFileName("Thesis"))
    }
}
