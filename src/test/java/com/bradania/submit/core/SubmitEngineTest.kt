package com.bradania.submit.core

import com.bradania.submit.desktop.Resources
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The jobs of the program, through SubmitModel and SubmitEngine over the real submit-core.js. */
class SubmitEngineTest {

    private class Host(var file: ByteArray? = null) : SubmitHost {
        override suspend fun read(ref: DocumentRef): ByteArray? = file
        override fun sample(): ByteArray? = Resources.sample()
        override val signals = SubmitSignals { _, _ -> }
        override fun passStart() {}
    }

    private val host = Host()

    private fun model(limit: Long = SubmitEngine.TEXT_LIMIT) =
        SubmitModel(SubmitEngine(limit) { QuickJsScript.load(Resources.core()) }, host)

    private fun SubmitModel.checked() = state.value as SubmitModel.State.Checked

    private fun SubmitModel.keys() = checked().result.sections.flatMap { s -> s.groups.map { it.key } }

    @Test
    fun `start loads the words for the system language`() = runBlocking {
        val model = model()
        model.loadWords("en-US")
        assertEquals("en", model.language)
        assertEquals("Bradania Submit", model.t("title"))
    }

    @Test
    fun `the sample shows every group, the leftovers first`() = runBlocking {
        val model = model()
        model.loadWords("en")
        model.openSample()
        assertEquals(listOf("highlighted", "broken", "noSuchCaption", "changes", "comments"), model.keys())
        val leftovers = model.checked().result.sections.first { it.title != null }
        assertEquals(listOf("highlighted", "broken", "noSuchCaption"), leftovers.groups.map { it.key })
        assertTrue(model.checked().result.sections.all { s -> s.groups.all { g -> g.lines.all { it.paragraph != null } } })
    }

    @Test
    fun `check again reads the file once more, and a gone file fails`() = runBlocking {
        val model = model()
        model.loadWords("en")
        host.file = docx("<w:p><w:r><w:t>Clean.</w:t></w:r></w:p>")
        model.open(host.file, "thesis.docx", DocumentRef("thesis"))
        assertEquals(emptyList<String>(), model.keys())
        host.file = docx("""<w:p><w:r><w:rPr><w:highlight w:val="yellow"/></w:rPr><w:t>Marked.</w:t></w:r></w:p>""")
        model.checkAgain()
        assertEquals(listOf("highlighted"), model.keys())
        host.file = null
        model.checkAgain()
        assertEquals(SubmitModel.State.Failed(model.t("documentMissing")), model.state.value)
    }

    @Test
    fun `unreadable, empty and too large documents fail with their words`() = runBlocking {
        val model = model(limit = 100)
        model.loadWords("en")
        for (bytes in listOf("not a zip".toByteArray(), ByteArray(0), zipOf("word/styles.xml" to "<w:styles/>"))) {
            model.open(bytes, "a.docx", null)
            assertEquals(SubmitModel.State.Failed(model.t("documentUnreadable")), model.state.value)
        }
        model.open(docx("<w:p>${"<w:r><w:t>Long text.</w:t></w:r>".repeat(10)}</w:p>"), "a.docx", null)
        assertEquals(SubmitModel.State.Failed(model.t("documentTooLarge")), model.state.value)
    }

    @Test
    fun `a line opens its paragraph`() = runBlocking {
        val model = model()
        model.openSample()
        val line = model.checked().result.sections.flatMap { it.groups }.first { it.key == "noSuchCaption" }.lines.first()
        assertTrue(model.paragraph(line.paragraph!!)!!.contains("(Figure 3)"))
        assertEquals(null, model.paragraph(9999))
    }

    @Test
    fun `names find the sample's author in the file and the text`() = runBlocking {
        val model = model()
        model.loadWords("en")
        model.openSample()
        model.names.value = "Alex Morgan\n\n"
        model.search(pressed = true)
        val identity = model.identity.value!!
        assertTrue(identity.file.any { "Alex Morgan" in it.values })
        assertTrue(identity.text.isNotEmpty() && identity.text.all { "Alex Morgan" in model.paragraph(it.paragraph!!)!! })
        assertEquals(null, identity.nothing)
        model.names.value = "Nobody Here"
        model.search()
        assertEquals(model.t("idNothing"), model.identity.value!!.nothing)
    }

    @Test
    fun `the sample's copy is made, kept and is a docx without changes or comments`() = runBlocking {
        val model = model()
        model.loadWords("en")
        model.openSample()
        model.setCopyChoices(CopyChoices(acceptChanges = true, removeComments = true, lineNumbers = true, anonymous = true))
        model.makeCopy(isPro = false)
        val made = model.copyState.value as SubmitModel.CopyState.Made
        assertTrue(made.kept)
        assertEquals(CopyReport(2, 1, 1, 2, 2, 4, 1), made.report)
        val bytes = model.copyBytes!!
        val names = ZipInputStream(ByteArrayInputStream(bytes)).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        assertTrue("word/document.xml" in names && "word/comments.xml" !in names)
        val again = SubmitEngine { QuickJsScript.load(Resources.core()) }.use { it.check(bytes, "en") as SubmitEngine.Outcome.Checked }
        assertEquals(listOf("highlighted", "broken", "noSuchCaption"), again.result.sections.flatMap { s -> s.groups.map { it.key } })
        assertEquals(emptyList<FileLeak>(), again.result.identity.file)
    }
}
