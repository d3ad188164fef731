package com.bradania.submit.core

import com.bradania.submit.desktop.DesktopPlatform
import com.bradania.submit.desktop.Resources
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A zip of the named texts. */
internal fun zipOf(vararg parts: Pair<String, String>): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        for ((name, text) in parts) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.toByteArray())
            zip.closeEntry()
        }
    }
    return out.toByteArray()
}

/** A .docx whose body is [body], with more [parts]. */
internal fun docx(body: String, vararg parts: Pair<String, String>): ByteArray = zipOf(
    "word/document.xml" to
        """<w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"><w:body>$body</w:body></w:document>""",
    *parts,
)

/** The rules submit-core.js checks and copies by, each on a small document. */
class SubmitRulesTest {

    private fun <T> engine(block: suspend SubmitEngine.() -> T): T =
        runBlocking { SubmitEngine { QuickJsScript.load(Resources.core()) }.use { it.block() } }

    private fun p(runs: String, style: String? = null) =
        "<w:p>${style?.let { """<w:pPr><w:pStyle w:val="$it"/></w:pPr>""" } ?: ""}$runs</w:p>"

    private fun r(text: String, props: String = "") = "<w:r><w:rPr>$props</w:rPr><w:t>$text</w:t></w:r>"

    private fun field(code: String, result: String) =
        """<w:r><w:fldChar w:fldCharType="begin"/></w:r><w:r><w:instrText>$code</w:instrText></w:r>""" +
            """<w:r><w:fldChar w:fldCharType="separate"/></w:r>${r(result)}<w:r><w:fldChar w:fldCharType="end"/></w:r>"""

    private suspend fun SubmitEngine.groups(bytes: ByteArray): Map<String, List<CheckLine>> =
        (check(bytes, "en") as SubmitEngine.Outcome.Checked).result.sections.flatMap { it.groups }.associate { it.key to it.lines }

    private fun entry(zip: ByteArray, name: String): String = ZipInputStream(ByteArrayInputStream(zip)).use { z ->
        generateSequence { z.nextEntry }.first { it.name == name }.let { z.readBytes().decodeToString() }
    }

    @Test
    fun `highlights, broken cross-references and references to missing captions are found where they stand`() = engine {
        val groups = groups(docx(
            p(r("Marked", """<w:highlight w:val="yellow"/>""") + r(" plain ") + r("unmarked", """<w:highlight w:val="none"/>""")) +
            p("""<w:bookmarkStart w:id="1" w:name="_Ref1"/>""" + r("Figure 1: Pots."), "Caption") +
            p(field("REF _Ref1 \\h", "Figure 1") + field("REF _Ref2 \\h", "section 2") + field("PAGEREF _Ref1", "Error! Bookmark not defined.")) +
            p(r("See Fig. 1, Figure 1 and Table 2.")),
        ))
        assertEquals(listOf("highlighted", "broken", "noSuchCaption"), groups.keys.toList())
        assertEquals(listOf(CheckLine("\u201cMarked\u201d", 0)), groups["highlighted"])
        assertEquals(listOf(2, 2), groups.getValue("broken").map { it.paragraph })
        assertTrue("_Ref2" in groups.getValue("broken")[0].text && "Error!" in groups.getValue("broken")[1].text)
        assertEquals(listOf(3), groups.getValue("noSuchCaption").map { it.paragraph })
        assertTrue(groups.getValue("noSuchCaption")[0].text.startsWith("\u201cTable 2\u201d"))
    }

    @Test
    fun `tracked changes, comments and the file's people are listed with their authors`() = engine {
        val bytes = docx(
            p("""<w:ins w:id="1" w:author="Ann">${r("new")}</w:ins><w:del w:id="2" w:author="Bob"><w:r><w:delText>old</w:delText></w:r></w:del>""") +
                p("""<w:commentRangeStart w:id="0"/>${r("bold", """<w:b/><w:rPrChange w:id="3" w:author="Cy"><w:rPr/></w:rPrChange>""")}""" +
                    """<w:commentRangeEnd w:id="0"/><w:r><w:commentReference w:id="0"/></w:r>"""),
            "word/comments.xml" to """<w:comments xmlns:w="x"><w:comment w:id="0" w:author="Dee"><w:p>${r("Why?")}</w:p></w:comment></w:comments>""",
            "docProps/core.xml" to """<cp:coreProperties xmlns:cp="c" xmlns:dc="d"><dc:creator>Ann</dc:creator><cp:lastModifiedBy> </cp:lastModifiedBy></cp:coreProperties>""",
            "docProps/app.xml" to """<Properties><Company>Uni</Company></Properties>""",
        )
        val groups = groups(bytes)
        assertEquals(listOf("changes", "comments"), groups.keys.toList())
        assertEquals(listOf(0 to "Ann", 0 to "Bob", 1 to "Cy"), groups.getValue("changes").map { it.paragraph to it.text.substringAfter(" by ").substringBefore(":") })
        assertTrue("\u201cold\u201d" in groups.getValue("changes")[1].text && "\u201cbold\u201d" in groups.getValue("changes")[2].text)
        assertEquals(1, groups.getValue("comments").single().paragraph)
        assertTrue(groups.getValue("comments").single().text.startsWith("Dee"))
        val file = (check(bytes, "en") as SubmitEngine.Outcome.Checked).result.identity.file
        assertEquals(listOf(listOf("Ann"), listOf("Uni"), listOf("Dee"), listOf("Ann", "Bob", "Cy")), file.map { it.values })
    }

    @Test
    fun `a clean document says so, and that it carries no author properties`() = engine {
        val result = (check(docx(p(r("Clean."))), "en") as SubmitEngine.Outcome.Checked).result
        assertEquals(emptyList<CheckSection>(), result.sections)
        assertTrue(result.nothing != null && result.identity.noProperties != null && result.identity.file.isEmpty())
    }

    @Test
    fun `the copy accepts every change, unlinks citations and numbers every section`() = engine {
        check(docx(
            """<w:p><w:pPr><w:rPr><w:del w:id="1" w:author="A"/></w:rPr></w:pPr>${r("One ")}</w:p>""" +
                p(r("two") + """<w:ins w:id="2" w:author="A">${r(" three")}</w:ins><w:del w:id="3" w:author="A"><w:r><w:delText> four</w:delText></w:r></w:del>""") +
                """<w:p><w:pPr><w:sectPr/></w:pPr></w:p>""" +
                p(field("ADDIN ZOTERO_ITEM CSL_CITATION {}", "(Lee, 2020)") + """<w:fldSimple w:instr="CITATION Lee20"><w:r><w:t>[1]</w:t></w:r></w:fldSimple>""") +
                "<w:sectPr><w:cols/></w:sectPr>",
        ), "en")
        val made = copy(CopyChoices(acceptChanges = true, removeComments = true, lineNumbers = true, anonymous = true)) as CopyOutcome.Made
        assertEquals(CopyReport(insertionsAccepted = 1, deletionsAccepted = 2, citationsUnlinked = 2, sectionsNumbered = 2), made.report)
        val bytes = takeCopy()!!
        val xml = entry(bytes, "word/document.xml")
        assertTrue("ZOTERO" !in xml && "CITATION" !in xml && "fldSimple" !in xml && "(Lee, 2020)" in xml)
        assertEquals(2, xml.split("<w:lnNumType ").size - 1)
        assertEquals(emptyMap<String, List<CheckLine>>(), groups(bytes))
        assertEquals("One two three", paragraph(0))
    }

    @Test
    fun `the copy refuses when nothing is chosen or its words would differ`() = engine {
        check(docx(p(r("A")) + """<w:p><w:pPr><w:rPr><w:del w:id="1" w:author="A"/></w:rPr></w:pPr>${r("End")}</w:p>"""), "en")
        assertEquals(CopyOutcome.NothingChosen, copy(CopyChoices(false, false, false, false)))
        assertEquals(CopyOutcome.Words, copy(CopyChoices(acceptChanges = true, removeComments = false)))
        assertEquals(null, takeCopy())
        assertTrue(copy(CopyChoices(acceptChanges = false, removeComments = false, lineNumbers = true)) is CopyOutcome.Made)
    }

    @Test
    fun `the word table holds every key the sources read`() = engine {
        val words = words(language("en-GB"))
        val keys = File("src/main/java").walk().filter { it.extension == "kt" }.flatMap { file ->
            val text = file.readText()
            val path = file.invariantSeparatorsPath
            // Keys handed around as values (messages, labels, refusals) are the ui's, app's and model's camelCase strings.
            val held = if ("/ui/" in path || "/app/" in path || file.name == "SubmitModel.kt") Regex(""""([a-z]+[A-Z]\w*)"""").findAll(text) else emptySequence()
            Regex("""\bt\("(\w+)"\)""").findAll(text) + held
        }.map { it.groupValues[1] }.toSet() - "noSuchCaption" +
            DesktopPlatform.FAMILY.flatMap { (id, _) -> listOf("family${id}Name", "family${id}Line") }
        assertEquals(emptyList<String>(), keys.filter { it !in words }.sorted())
        assertTrue(listOf("copyReportChanges", "copyReportComments", "copyReportIdentity", "copyReportCitations").all { "{count}" in words.getValue(it) })
        assertTrue("{name}" in words.getValue("copyName") && "{version}" in words.getValue("updateAvailableBody"))
    }
}
