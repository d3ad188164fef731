package com.bradania.submit.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.submit.core.AppUpdate
import com.bradania.submit.core.AppUpdateChecker
import com.bradania.submit.core.AppUpdateInfo
import com.bradania.submit.core.AppUpdatePolicy
import com.bradania.submit.core.ClientInfo
import com.bradania.submit.core.UrlConnectionHttp
import com.bradania.submit.store.BradaniaServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Holds an optional [AppUpdateChecker] and exposes its decision and notice
 * as observable state for the screens. Without a checker nothing is ever
 * asked and the decision stays [AppUpdatePolicy.Decision.NONE].
 */
class AppUpdateModel(
    val checker: AppUpdateChecker?,
    private val target: (asked: String?) -> String,
    private val openUrl: (url: String) -> Unit,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * The update decision currently in effect. Observable state, so screens
     * recompose when the answer changes mid-session.
     */
    var decision by mutableStateOf(checker?.decision ?: AppUpdatePolicy.Decision.NONE)
        private set

    /** What to tell the user about right now, if anything. */
    var notice by mutableStateOf(checker?.notice)
        private set

    /** Whether a required update is pending. */
    val blocks: Boolean get() = decision.kind == AppUpdatePolicy.Kind.REQUIRED

    /**
     * Lets the checker ask again if its last answer went stale, in the
     * background; failures are ignored and the state is refreshed either way.
     */
    fun checkIfStale() {
        val checker = checker ?: return
        scope.launch {
            // runCatching keeps a failed check from skipping refresh, so the state still shows
            // whatever the checker holds afterwards.
            runCatching { checker.checkIfStale() }
            refresh()
        }
    }

    /**
     * Copies the checker's current decision and notice into observable state. Without a checker,
     * the initial values stay.
     */
    fun refresh() {
        val checker = checker ?: return
        decision = checker.decision
        notice = checker.notice
    }

    /** The cached update message for [language], or [fallback] when there is none. */
    fun message(language: String, fallback: String): String =
        checker?.cachedInfo?.messageFor(language) ?: fallback

    /**
     * Tells the checker which notice was dismissed before clearing it locally. Does nothing when
     * no notice is shown.
     */
    fun dismissNotice() {
        val notice = notice ?: return
        checker?.dismiss(notice)
        this.notice = null
    }

    /** Opens this platform's page for [decision], as resolved by [target]. */
    fun update(decision: AppUpdatePolicy.Decision = this.decision) {
        // The decision's URL goes through target, so the page opened depends on the os, sideload
        // and arch captured in of.
        openUrl(target(decision.url))
    }

    companion object {
        /** A model without a checker: every screen renders, nothing is ever asked. */
        val NONE: AppUpdateModel = AppUpdateModel(null, { "" }, {})

        /**
         * The model for [client] and [store]. It has no checker when [enabled]
         * is false or the client's version is not a valid version. A [server] is asked in place of
         * the vendor's address.
         */
        fun of(
            client: ClientInfo,
            sideload: Boolean,
            store: SmallStore,
            openUrl: (url: String) -> Unit,
            enabled: Boolean,
            server: String? = null,
        ): AppUpdateModel {
            // An invalid version gives no checker, so the decision stays NONE and nothing is ever
            // asked.
            val checker = if (enabled && AppUpdateInfo.isVersion(client.version)) {
                AppUpdateChecker(
                    store = Kept(store),
                    platform = AppUpdate.platform(client.os),
                    version = client.version,
                    build = client.build.toIntOrNull(),
                    source = AppUpdate.source(UrlConnectionHttp(), AppUpdate.endpoint(server ?: BradaniaServer.API_BASE), client),
                )
            } else {
                null
            }
            return AppUpdateModel(checker, { url -> AppUpdate.target(url, client.os, sideload, client.arch) }, openUrl)
        }
    }

    /** Persists the checker's state in this client's own [SmallStore]. */
    private class Kept(private val store: SmallStore) : AppUpdateChecker.Store {

        /**
         * Timestamps are kept as strings. A stored value that is not a number reads back as null.
         */
        override var checkedAtMillis: Long?
            get() = store.string(CHECKED_AT)?.toLongOrNull()
            set(value) { store.putString(CHECKED_AT, value?.toString()) }

        override var answer: String?
            get() = store.string(ANSWER)
            set(value) { store.putString(ANSWER, value) }

        override var dismissed: String?
            get() = store.string(DISMISSED)
            set(value) { store.putString(DISMISSED, value) }

        override var answeredAtMillis: Long?
            get() = store.string(ANSWERED_AT)?.toLongOrNull()
            set(value) { store.putString(ANSWERED_AT, value?.toString()) }

        /**
         * These keys name persisted data. Renaming one loses whatever was stored under the old
         * key.
         */
        companion object {
            const val CHECKED_AT = "submit.appUpdate.checkedAt"
            const val ANSWER = "submit.appUpdate.body"
            const val ANSWERED_AT = "submit.appUpdate.bodyAt"
            const val DISMISSED = "submit.appUpdate.dismissedLatest"
        }
    }
}
