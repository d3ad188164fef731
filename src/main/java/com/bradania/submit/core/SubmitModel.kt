package com.bradania.submit.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Everything the Submit screens show. */
class SubmitModel(
    private val engine: SubmitEngine,
    private val host: SubmitHost,
) {
    val signals: SubmitSignals get() = host.signals

    /** Where the reader is, as far as the screen needs to know. */
    sealed interface State {
        /** Nothing chosen yet. */
        data object Start : State

        /** A document is being read and checked. */
        data class Checking(val name: String) : State

        /** Checked. [result] is the finding. */
        data class Checked(val name: String, val result: CheckResult) : State

        /** It would not open or check. [message] says why, plainly. */
        data class Failed(val message: String) : State
    }

    /** Where the trimmed copy of the checked document stands. */
    sealed interface CopyState {
        /** Nothing made yet, or the last copy was dropped. */
        data object Idle : CopyState

        /** Being made. */
        data object Making : CopyState

        /** Made. [kept] says whether its bytes are held in [copyBytes]. */
        data class Made(val report: CopyReport, val kept: Boolean) : CopyState

        /** No copy could be had. [key] names the words that say why. */
        data class Refused(val key: String) : CopyState
    }

    private val _state = MutableStateFlow<State>(State.Start)
    val state: StateFlow<State> = _state.asStateFlow()

    /** Where the checked document came from, kept in memory for this session
     *  so it can be read and checked again. */
    sealed interface Source {
        data class File(val ref: DocumentRef, val name: String) : Source
        data object Copy : Source
        data object Sample : Source
    }

    private val _source = MutableStateFlow<Source?>(null)
    val source: StateFlow<Source?> = _source.asStateFlow()

    // The words on the screen, held for the language loaded now. Empty until
    // loadWords has brought them across.
    private val _words = MutableStateFlow<Map<String, String>>(emptyMap())
    val words: StateFlow<Map<String, String>> = _words.asStateFlow()
    var language: String = "en"
        private set

    /** The names of the people to look up in the document, one a line. See
     *  [search]. */
    val names = MutableStateFlow("")

    private val _identity = MutableStateFlow<IdentityResult?>(null)
    val identity: StateFlow<IdentityResult?> = _identity.asStateFlow()

    /** The reader's choices for the trimmed copy. */
    private val _copyChoices = MutableStateFlow(CopyChoices())
    val copyChoices: StateFlow<CopyChoices> = _copyChoices.asStateFlow()

    private val _copyState = MutableStateFlow<CopyState>(CopyState.Idle)
    val copyState: StateFlow<CopyState> = _copyState.asStateFlow()

    /** The kept copy's bytes, in memory: set by [keepCopy], cleared by
     *  [dropCopy]. */
    var copyBytes: ByteArray? = null

    /** Put up the words for the language the whole app is in. Called once it is
     *  known, and again should the reader change it while a document is open. */
    suspend fun loadWords(tag: String) {
        val wanted = engine.language(tag)
        // The first call always loads, since the words start empty; later calls load only when the
        // language really changes.
        if (_words.value.isNotEmpty() && wanted == language) return
        // Worked out before the words are replaced: true only when some words were on the screen
        // already, so the very first load never re-checks.
        val changed = _words.value.isNotEmpty()
        val read = engine.words(wanted)
        language = wanted
        _words.value = read
        // A check worded in the old language would otherwise stay on the
        // screen. Check it again, so it is worded in the new one.
        if (changed && _state.value is State.Checked) {
            val source = _source.value
            if (source == Source.Sample) {
                // The re-check passes no signal, so a language change is not counted as a new
                // check. A missing sample ends loadWords here.
                check(host.sample() ?: return, t("sampleName"), Source.Sample, signal = null)
            } else if (source is Source.File) {
                host.read(source.ref)?.let { check(it, source.name, source, signal = null) }
            }
        }
    }

    /** The words for [key] in the language that is current now, or the key
     *  itself when there are none. */
    fun t(key: String): String = _words.value[key] ?: key

    val isRightToLeft: Boolean
        get() = setOf("ar", "he", "ur").contains(language)

    /**
     * Only a check in progress counts as busy; making or keeping a copy does not.
     */
    val isBusy: Boolean get() = _state.value is State.Checking

    /** A document has arrived, chosen from the system's picker or shared into
     *  the app. [bytes] is null when it could not be read. [name] is only for
     *  showing on the screen. [ref] is the handle to the file when the system
     *  offered one, held only to re-read it this session; null for a shared
     *  document. */
    suspend fun open(bytes: ByteArray?, name: String, ref: DocumentRef?) {
        if (isBusy) return
        // A handle is present only for a document chosen from the picker; that decides the wording
        // of a failure and the signal.
        val chosen = ref != null
        host.passStart()
        host.signals.documentOpened(picked = chosen)
        if (bytes == null) {
            // As when a check fails: the earlier document's source and copy go with it.
            dropCopy()
            _source.value = null
            _state.value =
                State.Failed(t(if (chosen) "documentMissing" else "documentUnreadable"))
            host.signals.declined(if (chosen) "missing" else "unreadable")
            return
        }
        // A shared document has no handle, so it is remembered as Copy, which checkAgain cannot
        // re-read.
        check(bytes, name, ref?.let { Source.File(it, name) } ?: Source.Copy, signal = if (chosen) "files" else "share")
    }

    /** The worked example, so the reader can see the whole thing with no file
     *  of their own. */
    suspend fun openSample() {
        if (isBusy) return
        val bytes = host.sample() ?: return
        host.passStart()
        host.signals.sampleOpened()
        check(bytes, t("sampleName"), Source.Sample, signal = "sample")
    }

    /** Read the file chosen from the picker again and check it once more: the
     *  reader may have changed it since. The opening is not signalled again. */
    suspend fun checkAgain() {
        // Only a picked file can be read again; Copy and Sample sources return here.
        val source = _source.value as? Source.File ?: return
        if (isBusy) return
        val bytes = host.read(source.ref)
        if (bytes == null) {
            // The file was deleted or access to it revoked since.
            _state.value = State.Failed(t("documentMissing"))
            _source.value = null
            host.signals.declined("missing")
            return
        }
        check(bytes, source.name, source, signal = "again")
    }

    /** Lay the document down and start on the next. */
    fun startOver() {
        if (isBusy) return
        _state.value = State.Start
        _source.value = null
        _identity.value = null
        dropCopy()
    }

    /** Read, check, and say what the check found. [source] is what came in,
     *  remembered so it can be checked again. */
    private suspend fun check(bytes: ByteArray, name: String, source: Source, signal: String?) {
        // A copy belongs to the previous document; the next one starts clean.
        dropCopy()
        _state.value = State.Checking(name)
        val verdict = try {
            engine.check(bytes, language)
        } catch (e: Throwable) {
            // Any failure of the check counts as an unreadable document.
            SubmitEngine.Outcome.Unreadable
        }
        when (verdict) {
            is SubmitEngine.Outcome.Checked -> {
                // The source is recorded only when the check succeeds; failures below clear it, so
                // checkAgain has nothing to re-read.
                _source.value = source
                _identity.value = verdict.result.identity
                _state.value = State.Checked(name, verdict.result)
                if (signal != null) host.signals.checked(verdict.result, signal)
                // Names already on the list are looked up in the document that
                // just became current, so [identity] never speaks of the last one.
                if (nameList.isNotEmpty()) search()
            }
            SubmitEngine.Outcome.Unreadable -> {
                _source.value = null
                _state.value = State.Failed(t("documentUnreadable"))
                host.signals.declined("unreadable")
            }
            is SubmitEngine.Outcome.TooLarge -> {
                // Drop the source so the reader picks another document rather
                // than checking the same one again.
                _source.value = null
                _state.value = State.Failed(t("documentTooLarge"))
                host.signals.declined("too_large")
            }
        }
    }

    /** The names, one a line, trimmed, with the blanks taken out. */
    val nameList: List<String>
        get() = names.value.lines().map { it.trim() }.filter { it.isNotEmpty() }

    /** Look the named people up in the open document. [pressed] is the reader's
     *  own gesture, which alone is signalled. A failure is dropped, not
     *  explained. */
    suspend fun search(pressed: Boolean = false) {
        if (_state.value !is State.Checked) return
        // The list is taken once, so the signal's count matches the names that were actually
        // looked up.
        val looked = nameList
        val result = try {
            engine.identity(looked)
        } catch (e: Throwable) {
            return
        }
        _identity.value = result
        // An empty list still replaces the identity result, but only a pressed search with names
        // is signalled.
        if (pressed && looked.isNotEmpty()) {
            host.signals.namesLooked(names = looked.size, found = result?.text.orEmpty().isNotEmpty())
        }
    }

    /** The text of the paragraph at [index], or null if it could not be had. */
    suspend fun paragraph(index: Int): String? {
        return try {
            engine.paragraph(index)
        } catch (e: Throwable) {
            // A paragraph that cannot be had is reported as null, never as an exception.
            null
        }
    }

    /** A choice just moved: the copy on the screen is the old choice's, and
     *  must not answer to the new one. */
    fun setCopyChoices(choices: CopyChoices) {
        // Setting the same choices again keeps the current copy.
        if (choices == _copyChoices.value) return
        _copyChoices.value = choices
        dropCopy()
    }

    /** Whether a made version may be kept. Pro may keep any; the sample stays
     *  free. */
    fun mayKeepCopy(isPro: Boolean): Boolean =
        isPro || _source.value == Source.Sample

    /** Trim the middle, into memory. A refusal says why, with nothing invented. */
    suspend fun makeCopy(isPro: Boolean) {
        val checked = _state.value as? State.Checked ?: return
        // A second make while one runs is ignored.
        if (_copyState.value == CopyState.Making) return
        // The old copy and its bytes go before the new one is begun.
        dropCopy()
        _copyState.value = CopyState.Making
        val choices = _copyChoices.value
        val outcome = try {
            engine.copy(choices)
        } catch (e: Throwable) {
            CopyOutcome.Failed
        }
        // The copy, the choices or the document may have changed while the copy
        // was made; a stale result is dropped.
        val now = _state.value as? State.Checked
        // The result is kept only if no other make or drop ran meanwhile (the state is still
        // Making), the choices are the ones it was made from, and a document with the same name is
        // still checked.
        if (_copyState.value != CopyState.Making || choices != _copyChoices.value || now?.name != checked.name) return
        when (outcome) {
            is CopyOutcome.Made -> {
                _copyState.value = CopyState.Made(outcome.report, kept = false)
                host.signals.copyMade(choices, sample = _source.value == Source.Sample, pro = isPro)
                // Keep it at once where it may be kept.
                keepCopy(isPro)
            }
            CopyOutcome.Words -> {
                _copyState.value = CopyState.Refused("copyRefusedWords")
                host.signals.copyDeclined("words")
            }
            // Nothing chosen is shown to the reader but not signalled.
            CopyOutcome.NothingChosen ->
                _copyState.value = CopyState.Refused("copyNothingChosen")
            CopyOutcome.Failed -> {
                _copyState.value = CopyState.Refused("copyFailed")
                host.signals.copyDeclined("failed")
            }
        }
    }

    /** Take the made copy's bytes into memory, when the reader may keep it. */
    suspend fun keepCopy(isPro: Boolean) {
        if (!mayKeepCopy(isPro)) return
        val made = _copyState.value as? CopyState.Made ?: return
        if (made.kept || _state.value !is State.Checked) return
        val bytes = try { engine.takeCopy() } catch (e: Throwable) { null }
        // The copy may have changed while the taking ran.
        if (_copyState.value != made) return
        if (bytes == null) {
            _copyState.value = CopyState.Refused("copyFailed")
            return
        }
        // The bytes are stored before the state says kept, so anything that sees kept = true finds
        // them there.
        copyBytes = bytes
        _copyState.value = made.copy(kept = true)
    }

    /** The name the trimmed copy travels under, built from the checked
     *  document's name. */
    fun copyFileName(): String {
        // With no checked document the name is empty, and the template alone makes the name.
        val name = (_state.value as? State.Checked)?.name.orEmpty()
        return copyFileName(name)
    }

    /** The copy's file name for [name]: characters a file name cannot hold
     *  become spaces, and "Manuscript" stands in when nothing is left. */
    fun copyFileName(name: String): String {
        // The anonymous name ignores the document's name; otherwise "{name}" in the template takes
        // it.
        val base = if (_copyChoices.value.anonymous) t("copyAnonymousName")
            else t("copyName").replace("{name}", name)
        // With a template of "{name}", "Draft: v2?" becomes "Draft  v2" and then "Draft  v2.docx".
        // The cap of 120 applies before ".docx", so the whole name is at most 125 characters.
        val safe = base
            .map { if (it !in "/\\:*?\"<>|" && !it.isISOControl()) it else ' ' }
            .joinToString("")
            .trim()
            .ifEmpty { "Manuscript" }
            .take(120)
        return "$safe.docx"
    }

    /** Nothing of the copy outlives its use: back to idle, and the bytes are
     *  gone. */
    fun dropCopy() {
        copyBytes = null
        _copyState.update { CopyState.Idle }
    }
}
