/*
 * Keeps one host's page stack and sample-scene flags in Compose snapshot state, so UI reading them
 * recomposes when they change. show, close and closeAll edit the stack, where the last element is
 * the visible page. launch runs work in the supplied scope. openScene is suspending and must be
 * awaited: it loads sample data, may push one page, then marks the scene settled.
 */
package com.bradania.submit.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.submit.core.SubmitModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Android(および Compose Multiplatform Desktop)ホスト1つぶんのシーン + 状態機械。
 */
class SubmitUi(
    val model: SubmitModel,
    val platform: SubmitPlatform,
    /** [launch] が使うスコープ。 */
    val scope: CoroutineScope,
    /** アップデートの状態。既定は [AppUpdateModel.NONE]。 */
    val updates: AppUpdateModel = AppUpdateModel.NONE,
) {
    /** ページスタック。末尾が一番上。 */
    val pages = mutableStateListOf<Page>()

    /** サンプルアプリのシーンID。[openScene] が設定する。 */
    var scene by mutableStateOf<String?>(null)

    /** サンプルアプリのシーン適用が完了済みかどうか。 */
    var sceneSettled: Boolean by mutableStateOf(false)
        private set

    /** ページをスタックの一番上に push する。一番上と同じページなら何もしない。 */
    fun show(page: Page) {
        // Only the top is compared, so the same page can still sit lower in the stack.
        if (pages.lastOrNull() == page) return
        pages.add(page)
    }

    /** ページを削除する。 */
    fun close(page: Page) {
        pages.remove(page)
    }

    /** すべてのページを閉じる。 */
    fun closeAll() {
        pages.clear()
    }

    /** [scope] でブロックを起動する。 */
    fun launch(block: suspend CoroutineScope.() -> Unit) {
        scope.launch(block = block)
    }

    /** model の翻訳。 */
    fun t(key: String): String = model.t(key)

    /** 空白でない部分を連結する。ja / zh-Hans / zh-Hant ではスペースを挟まない。 */
    fun sentences(vararg parts: String): String {
        // Example: parts "A", " ", "B" give "AB" for ja and "A B" for other languages.
        val sep = if (model.language in setOf("ja", "zh-Hans", "zh-Hant")) "" else " "
        return parts.filter { it.isNotBlank() }.joinToString(sep)
    }

    /** サンプルアプリのシーンを適用する。"start" ではサンプルデータを読み込まない。 */
    suspend fun openScene(scene: String) {
        this.scene = scene
        // Returning here leaves sceneSettled unchanged.
        if (scene == "start") return
        model.openSample()
        val page = when (scene) {
            "paywall" -> Page.Paywall(from = "settings")
            "copy" -> Page.Copy
            "names" -> {
                // This scene runs a search instead of opening a page.
                model.names.value = "Alex Morgan"; model.search()
                null
            }
            "paragraph" -> sceneParagraph()
            "settings" -> Page.Settings
            else -> null
        }
        if (page != null) show(page)
        sceneSettled = true
    }

    /** "noSuchCaption" グループの行を優先して、最初に段落番号を持つ行の段落ページを作る。 */
    private fun sceneParagraph(): Page.Paragraph? {
        // With no Checked state there is no result to build from, so no page is pushed.
        val checked = model.state.value as? SubmitModel.State.Checked
        val result = checked?.result ?: return null
        val groups = result.sections.flatMap { it.groups }
        val captioned = groups.firstOrNull { it.key == "noSuchCaption" }
        // Captioned lines come first and reappear in the full list; firstOrNull makes the repeat
        // harmless.
        val all = (captioned?.lines ?: emptyList()) + groups.flatMap { it.lines }
        val paragraph = all.firstOrNull { it.paragraph != null }?.paragraph ?: return null
        // The label comes from the first group holding that paragraph, which need not be the
        // captioned group.
        val group = groups.firstOrNull { g -> g.lines.any { it.paragraph == paragraph } }
        return Page.Paragraph(paragraph, group?.label)
    }

}
