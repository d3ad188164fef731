/*
 * Turns app events into named signals with small string parameter maps and hands each to the
 * injected send function, which alone decides whether anything leaves. The class does no gating or
 * buffering, so every call reaches send at once. The companion builds the heavier maps for the
 * checkup and copy signals and reduces counts to bands, so the same maps can be built without an
 * instance. Booleans always travel as the strings "true" or "false".
 */
package com.bradania.submit.core

/**
 * The signals, spelled out once.
 *
 * Names are lower case with dots; parameters are small, fixed vocabularies.
 * Counts are reported in bands so a value cannot quietly become identifying.
 */
class SubmitSignals(private val send: (String, Map<String, String>) -> Unit) {

    fun launched(): Unit = send("launched", emptyMap())
    fun sampleOpened(): Unit = send("sample.opened", emptyMap())

    fun documentOpened(picked: Boolean): Unit =
        send("document.opened", mapOf("from" to if (picked) "files" else "share"))

    fun checked(result: CheckResult, from: String): Unit =
        send("checked", checkedParameters(result, from))

    /**
     * The reason is passed through exactly as given, with no lowercasing or banding.
     */
    fun declined(reason: String): Unit =
        send("declined", mapOf("reason" to reason))

    fun namesLooked(names: Int, found: Boolean) {
        // One name or fewer is always reported as "1".
        send(
            "names.looked",
            mapOf("names" to if (names <= 1) "1" else band(names), "found" to yes(found))
        )
    }

    fun paragraphOpened(): Unit = send("paragraph.opened", emptyMap())
    fun startCopied(): Unit = send("start.copied", emptyMap())
    fun wordOpened(): Unit = send("word.opened", emptyMap())
    fun updateShown(required: Boolean): Unit =
        send("update.shown", mapOf("kind" to if (required) "required" else "recommended"))
    /**
     * Lowercasing makes differently cased spellings of one app report as a single value.
     */
    fun familyOpened(app: String): Unit =
        send("family.opened", mapOf("app" to app.lowercase()))

    fun copyMade(choices: CopyChoices, sample: Boolean, pro: Boolean): Unit =
        send("copy.made", copyParameters(choices, sample, pro))

    fun copyDeclined(reason: String): Unit =
        send("copy.declined", mapOf("reason" to reason))

    fun copyKept(how: String): Unit =
        send("copy.kept", mapOf("how" to how))

    fun proShown(from: String): Unit =
        send("pro.shown", mapOf("from" to from))

    fun purchaseCompleted(product: String): Unit =
        send("purchase.completed", mapOf("product" to product))

    fun purchaseRestored(found: Boolean): Unit =
        send("purchase.restored", mapOf("found" to yes(found)))

    companion object {
        /** The checkup's signal. */
        fun checkedParameters(result: CheckResult, from: String): Map<String, String> {
            // Keys are collected from every group across all sections, and duplicates are kept.
            // For example, keys a, b, a give a groups value of "2-3" and a kinds value of "a,b",
            // because the sorted set removes the repeat and orders the rest.
            val keys = result.sections.flatMap { section -> section.groups.map { it.key } }
            // Identity counts as found when either its file or its text part is non-empty.
            val identityFound = result.identity.file.isNotEmpty() || result.identity.text.isNotEmpty()
            return mapOf(
                "from" to from,
                "groups" to band(keys.size),
                "kinds" to keys.toSortedSet().joinToString(","),
                "identity" to yes(identityFound),
            )
        }

        /** The four copy choices, the source and the PRO state. */
        fun copyParameters(
            choices: CopyChoices,
            sample: Boolean,
            pro: Boolean,
        ): Map<String, String> =
            mapOf(
                "changes" to yes(choices.acceptChanges),
                "comments" to yes(choices.removeComments),
                "lines" to yes(choices.lineNumbers),
                "anonymous" to yes(choices.anonymous),
                "from" to if (sample) "sample" else "document",
                "pro" to yes(pro),
            )

        /** Count bands, coarse by design. */
        fun band(count: Int): String = when {
            // Negative counts are clamped to "0", so 0 gives "0" and 1 gives "1".
            count <= 1 -> count.coerceAtLeast(0).toString()
            count <= 3 -> "2-3"
            // For example, 5 gives "4-9" and 12 falls through to "10+".
            count <= 9 -> "4-9"
            else -> "10+"
        }

        private fun yes(value: Boolean): String = if (value) "true" else "false"
    }

}
