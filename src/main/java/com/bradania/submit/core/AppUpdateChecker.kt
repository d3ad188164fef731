package com.bradania.submit.core

/**
 * Asks [source] for the update manifest when the last check went stale, keeps the answer in
 * [store] and decides from it for this [platform], [version] and [build].
 */
class AppUpdateChecker(
    private val store: Store,
    private val platform: String,
    private val version: String,
    private val build: Int?,
    private val source: suspend () -> String?,
) {
    /** What the checker keeps between runs. */
    interface Store {
        var checkedAtMillis: Long?
        var answer: String?
        var dismissed: String?
        var answeredAtMillis: Long?
    }

    /** The kept manifest's entry for this platform, if any. */
    val cachedInfo: AppUpdateInfo?
        get() = store.answer?.let { AppUpdateInfo.parse(it, platform) }

    /** The decision from the kept answer; NONE without one. */
    val decision: AppUpdatePolicy.Decision
        get() = cachedInfo?.let { AppUpdatePolicy.decide(version, build, it) } ?: AppUpdatePolicy.Decision.NONE

    /** A recommended update whose notice was not dismissed. */
    val notice: AppUpdatePolicy.Decision?
        get() = decision.takeIf { it.kind == AppUpdatePolicy.Kind.RECOMMENDED && it.noticeKey != store.dismissed }

    /** Asks the source only when the last check is stale; an answer without an entry for this platform is not kept. */
    suspend fun checkIfStale() {
        val now = System.currentTimeMillis()
        if (!AppUpdatePolicy.isStale(store.checkedAtMillis, now)) return
        store.checkedAtMillis = now
        val answer = source() ?: return
        if (AppUpdateInfo.parse(answer, platform) == null) return
        store.answer = answer
        store.answeredAtMillis = now
    }

    /** Hides [notice] until a different version or build is recommended. */
    fun dismiss(notice: AppUpdatePolicy.Decision) {
        store.dismissed = notice.noticeKey
    }
}
