package com.bradania.submit.core

/** What a copy attempt produced; `Made` carries the report, the rest are skips. */
sealed interface CopyOutcome {
    /**
     * The only case with a payload; the others are singletons with no data.
     */
    data class Made(val report: CopyReport) : CopyOutcome

    data object Words : CopyOutcome

    /** Nothing was chosen. */
    data object NothingChosen : CopyOutcome

    data object Failed : CopyOutcome
}
