/*
 * Keeps a desktop user's Pro status by holding a server session and licence token in a key-value
 * store, asking the server for entitlement and family-price eligibility, opening a web checkout
 * through openUrl and polling until the bought licence arrives. All mutable fields are read and
 * changed on the single-threaded main dispatcher: the public calls that touch state hop there
 * through onMain or launch on it. Each change ends with publish(), which rebuilds the whole
 * StoreState from the fields. publish() then mirrors a bought, verified licence into the family
 * folder on a one-at-a-time IO dispatcher. Folder writes only begin after start() has run.
 */
package com.bradania.submit.desktop.store

import com.bradania.submit.desktop.family.DesktopFamilyFolder
import com.bradania.submit.store.BuyResult
import com.bradania.submit.store.FamilyAnswer
import com.bradania.submit.app.FamilyCode
import com.bradania.submit.store.FamilyCodeAcceptance
import com.bradania.submit.store.FamilyCodeKeeper
import com.bradania.submit.store.FamilyCodeResult
import com.bradania.submit.store.IssuedCode
import com.bradania.submit.store.KeyValueStore
import com.bradania.submit.store.LicenceVerifier
import com.bradania.submit.store.LinkResult
import com.bradania.submit.store.Offer
import com.bradania.submit.store.ProDecision
import com.bradania.submit.store.ProRules
import com.bradania.submit.store.PurchaseRoute
import com.bradania.submit.store.BradaniaServer
import com.bradania.submit.store.BradaniaSession
import com.bradania.submit.store.RestoreResult
import com.bradania.submit.store.ServerError
import com.bradania.submit.store.SignInProblem
import com.bradania.submit.store.SignedInAccount
import com.bradania.submit.store.StoreActivity
import com.bradania.submit.store.StoreNotice
import com.bradania.submit.store.StoreSignals
import com.bradania.submit.store.StoreState
import com.bradania.submit.store.SubmitStore

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * The desktop [SubmitStore].
 *
 * Purchases open a web checkout in the browser; the licence then arrives through
 * the account sync. A family price is offered through a family answer from the
 * server, a family folder on this device, or an accepted family code.
 */
public class DesktopSubmitStore(
    private val server: BradaniaServer,
    private val prefs: KeyValueStore,
    private val scope: CoroutineScope,
    private val openUrl: (String) -> Boolean,
    private val family: DesktopFamilyFolder? = null,
    /** Checks a licence against a user id. */
    private val licences: LicenceVerifier = LicenceVerifier.PRODUCTION,
    /**
     * Debug-only developer override, handed to [ProRules]. While it is on, the
     * family folder is left untouched.
     */
    private val debugUnlocked: Boolean = false,
    /** Where measurements go. [StoreSignals.NONE] by default. */
    private val signals: StoreSignals = StoreSignals.NONE,
    /** Where state is touched. A single-threaded dispatcher by default. */
    private val main: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1),
    /** Family folder reads and writes and opening the browser, off [main]. */
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /** The current time in milliseconds. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val pollIntervalMillis: Long = 5_000,
    private val pollLimitMillis: Long = 20 * 60_000,
) : SubmitStore {

    // Holds the accepted family code in the same prefs. It is read again in init and
    // refreshOffers, and forgotten when the server refuses the code.
    private val keeper = FamilyCodeKeeper(prefs)

    /** One write to the family folder at a time, so the writes land in order. */
    private val familyWrites = io.limitedParallelism(1)

    // Set once by start(). Until it is set, syncFamilyFolder writes nothing, and a second start()
    // returns early.
    private var started = false
    // The signed-in account, mirrored in prefs under KEY_SESSION. Null means signed out, which
    // also makes verifiedLicence null.
    private var session: BradaniaSession? = null
    // The licence token from the last entitlement sync, stored under KEY_LICENCE. It counts only
    // while it verifies against the current session's user id.
    private var licence: String? = null
    // Proofs read from the family folder. Only the second value of the first pair is sent to the
    // server, but any non-empty list makes familyVia report "device".
    private var deviceProofs: List<Pair<String, String>> = emptyList()
    // The server's family answer, paired with the user id it was asked for, or null if it was
    // asked while signed out. answer() ignores it once the session's user id differs.
    private var familyAnswer: Pair<String?, FamilyAnswer>? = null
    // Set when the family checkout said it is not open yet. It hides both the family price and the
    // code line until an eligible answer or a newly accepted code clears it.
    private var familyCheckoutUnavailable = false
    // The accepted family code, kept until checkout presents it or the server refuses it. It is
    // not cleared by leave().
    private var acceptance: FamilyCodeAcceptance? = null

    // BUYING, RESTORING or AWAITING_PAYMENT. buy and restore refuse to start while it is BUYING or
    // RESTORING.
    private var activity: StoreActivity? = null
    // Shown to the user until clearNotice runs, or until buy or restore resets it at their start.
    private var notice: StoreNotice? = null
    // The offer chosen while signed out. signedIn buys it only if it still matches what would be
    // offered.
    private var buyAfterSignIn: Offer? = null
    // The poll job started by beginWaiting. It is cancelled and nulled by stopWaitingNow.
    private var waiting: Job? = null

    /**
     * The licence last written to the family folder, and whether anything was
     * written yet, so the first sync always writes.
     */
    private var familySynced: String? = null
    // Without this flag, a first sync that wants null would match the initial null in familySynced
    // and skip the clear.
    private var familyToldOnce = false

    // Only a placeholder: init publishes the real state before the constructor returns.
    private val mutableState = MutableStateFlow(
        StoreState(route = PurchaseRoute.Route.WEB),
    )

    override val state: StateFlow<StoreState> = mutableState.asStateFlow()

    // Emits only when the flag flips, so the many publish calls that leave isPro unchanged stay
    // silent here.
    override val isPro: Flow<Boolean> =
        state.map { it.isPro }.distinctUntilChanged()

    // Reads the stored session, licence and code acceptance synchronously on the constructing
    // thread. started is still false here, so this publish writes nothing to the family folder.
    init {
        session = loadSession()
        licence = prefs.get(KEY_LICENCE)
        acceptance = keeper.current(clock())
        publish()
    }

    /** The stored licence, checked against the stored session's user id. */
    private fun verifiedLicence(): LicenceVerifier.Verified? {
        // Both a session and a licence are needed. After sign-out the stored licence stops
        // counting, even before it is cleared.
        val current = session ?: return null
        val token = licence ?: return null
        // Verifying against the session's user id means a licence issued to another account yields
        // null.
        return licences.verify(token, userId = current.userId)
    }

    // The route is always WEB. Pro comes only from the debug override or a licence that verifies
    // for the current session.
    private fun decision(): ProDecision =
        ProRules.decide(
            route = PurchaseRoute.Route.WEB,
            debugOverride = debugUnlocked,
            verifiedLicence = verifiedLicence(),
            emptyList(),
        )

    /** The family answer, but only while it was given for the session we still hold. */
    private fun answer(): FamilyAnswer? {
        val held = familyAnswer ?: return null
        // Example: an answer kept under "u1" while the session is now "u2" gives null. An answer
        // asked for signed out (null) still applies while signed out.
        return if (held.first == session?.userId) held.second else null
    }

    private fun familyVia(): String? {
        // An answer from the server decides alone: eligible gives its proof or "account", and a
        // refusal returns null without looking at device proofs or the code.
        answer()?.let { return if (it.eligible) it.proof ?: "account" else null }
        if (deviceProofs.isNotEmpty()) return "device"
        val code = acceptance
        // A kept code counts only while isValid at the current clock, so an expired acceptance
        // drops out without being forgotten.
        if (code != null && code.isValid(clock())) return "code"
        return null
    }

    // The same test publish uses for offersFamilyPrice, recomputed on demand for buy and the
    // parked offer in signedIn.
    private fun offersFamilyPrice(): Boolean =
        !decision().isPro && familyVia() != null && !familyCheckoutUnavailable

    /** The proof from the first family folder found on this device, if any. */
    private fun deviceProof(): String? = deviceProofs.firstOrNull()?.second

    // Recomputes every field of StoreState from the private fields, so callers change fields first
    // and call this afterwards. It ends by syncing the family folder.
    private fun publish() {
        val decision = decision()
        // Skipped while Pro, so a Pro user never shows a familyVia.
        val via = if (decision.isPro) null else familyVia()
        val familyOffered = !decision.isPro && via != null && !familyCheckoutUnavailable
        val refusal = answer()?.reason
        // With no answer the refusal is null, so the code line is hidden by a refusal only when
        // the server's reason is one of the silent ones.
        val quietRefusal = refusal in FamilyCode.SILENT_REASONS
        // The code line appears only when not Pro, no family price is offered, the refusal is not
        // silent and the family checkout is not marked unavailable.
        mutableState.value = StoreState(
            route = PurchaseRoute.Route.WEB,
            isPro = decision.isPro,
            proSource = decision.source,
            prices = mapOf(Offer.PRO to "US$19.99", Offer.PRO_FAMILY to "US$9.99"),
            offersFamilyPrice = familyOffered,
            offersCodeLine = !decision.isPro && !familyOffered && !quietRefusal && !familyCheckoutUnavailable,
            familyVia = if (familyOffered) via else null,
            activity = activity,
            account = session?.let { SignedInAccount(id = it.userId, email = it.email) },
            buyAfterSignIn = buyAfterSignIn,
            notice = notice,
        )
        // Runs on every publish; the familySynced check below keeps repeated publishes from
        // rewriting the folder.
        syncFamilyFolder()
    }

    /**
     * Writes the bought licence into the family folder whenever it changes, or
     * clears it. Only the licence is written, never the email.
     *
     * Does nothing without a folder, before [start], or while debug-unlocked.
     */
    private fun syncFamilyFolder() {
        val folder = family ?: return
        // With debug unlocked, Pro may come from the override, so the folder is neither written
        // nor cleared.
        if (!started || debugUnlocked) return

        val held = verifiedLicence()
        // Only a verified licence marked bought is written. Example: a verified licence with
        // bought false gives null, which clears the folder.
        val wantThis = if (held?.bought == true) licence else null
        // Skips the write when the wanted value equals the last one asked for.
        if (familyToldOnce && wantThis == familySynced) return
        familyToldOnce = true
        // Recorded before the write runs, so a failed write is not retried until the wanted value
        // changes.
        familySynced = wantThis

        scope.launch(familyWrites) {
            // Folder errors are swallowed and never reach the state or the caller.
            runCatching {
                if (wantThis != null) folder.saveVouchingKey(wantThis)
                else folder.clearVouchingKey()
            }
        }
    }

    // Runs the block on the state dispatcher and suspends the caller until it returns.
    private suspend fun <T> onMain(block: suspend () -> T): T = withContext(main) { block() }

    override fun start() {
        scope.launch(main) {
            // The check runs inside the coroutine on main, so two start calls cannot both pass it.
            if (started) return@launch
            started = true
            // The first publish after started is set lets the folder sync run with the stored
            // licence before any network call.
            publish()
            refreshDeviceProofs()
            syncAccount()
            publish()
        }
    }

    override suspend fun resumed() {
        onMain {
            refreshDeviceProofs()
            syncAccount()
            // Checks for the payment at once on returning to the app instead of waiting for the
            // next poll.
            if (activity == StoreActivity.AWAITING_PAYMENT) paymentLanded()
            publish()
        }
    }

    override suspend fun refreshOffers() {
        onMain {
            // Reloads the acceptance with the current time before asking the server again.
            acceptance = keeper.current(clock())
            askFamily()
            publish()
        }
    }

    private suspend fun refreshDeviceProofs() {
        val folder = family ?: return
        // The folder is read on io; the result is assigned back on the caller's dispatcher.
        deviceProofs = withContext(io) { folder.deviceProofs(licences) }
    }

    /** Ask the server for the entitlement and keep the answer. */
    private suspend fun syncAccount(): Sync {
        // Without a session nothing is asked and nothing changes.
        val current = session ?: return Sync.NO_SESSION
        return try {
            val answer = server.entitlement(current)
            // A response for another user id is not this session's entitlement and
            // cannot grant Pro.
            if (answer.userId == current.userId && session?.userId == current.userId) {
                val fresh = answer.licence
                // The licence is replaced only when it is owned, present and verifies. Owned but
                // failing verification keeps the old licence unchanged.
                if (answer.proOwned && fresh != null && licences.verify(fresh, current.userId) != null) {
                    if (licence != fresh) {
                        licence = fresh
                        prefs.put(KEY_LICENCE, fresh)
                    }
                } else if (!answer.proOwned) {
                    licence = null
                    prefs.put(KEY_LICENCE, null)
                }
                publish()
            }
            // ANSWERED is returned even when a mismatched response was ignored.
            Sync.ANSWERED
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that the catch-all below cannot turn it into OFFLINE.
            throw cancelled
        } catch (expired: ServerError) {
            // Only an ended session signs out. Other server errors leave the licence in place and
            // report OFFLINE.
            if (expired.sessionEnded) {
                leave(StoreNotice.SIGNED_OUT)
                Sync.SIGNED_OUT
            } else {
                Sync.OFFLINE
            }
        } catch (other: Exception) {
            Sync.OFFLINE
        }
    }

    /**
     * Drop the session and everything learnt with it. The stored copies and the
     * live state are cleared together.
     */
    private fun leave(why: StoreNotice?) {
        // Stops the payment poll first; stopWaitingNow also publishes.
        stopWaitingNow()
        session = null
        licence = null
        prefs.put(KEY_SESSION, null)
        prefs.put(KEY_LICENCE, null)
        // Device proofs and the code acceptance are kept, since neither depends on the account.
        familyAnswer = null
        buyAfterSignIn = null
        // A null reason keeps whatever notice is already showing.
        if (why != null) notice = why
        publish()
    }

    private fun loadSession(): BradaniaSession? =
        runCatching {
            // These returns leave loadSession itself, since runCatching is inline. Any parse
            // failure also ends in null.
            val text = prefs.get(KEY_SESSION) ?: return null
            val parsed = json.parseToJsonElement(text) as? JsonObject ?: return null
            // A missing or non-string token or userId gives no session; a missing email becomes
            // empty.
            BradaniaSession(
                token = parsed.text("token") ?: return null,
                userId = parsed.text("userId") ?: return null,
                email = parsed.text("email").orEmpty(),
            )
        }.getOrNull()

    // Writes the same three keys that loadSession reads back.
    private fun saveSession(current: BradaniaSession) {
        prefs.put(
            KEY_SESSION,
            buildJsonObject {
                put("token", current.token)
                put("userId", current.userId)
                put("email", current.email)
            }.toString(),
        )
    }

    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private suspend fun askFamily() {
        // Pro users are never asked about the family price.
        if (decision().isPro) return
        refreshDeviceProofs()
        val current = session
        val code = acceptance?.code
        val device = deviceProof()
        // With no session, code or device proof there is nothing to ask, so the old answer is
        // dropped without a server call.
        if (current == null && code == null && device == null) {
            familyAnswer = null
            return
        }
        try {
            val answer = server.familyCheck(current, code = code, deviceProof = device)
            // The answer is dropped if the session changed while the check was in flight.
            if (session?.userId != current?.userId) return
            familyAnswer = current?.userId to answer
            // An eligible answer reopens the family checkout that an earlier "not yet" had closed.
            if (answer.eligible) familyCheckoutUnavailable = false
            // A code that died must not be presented again.
            if (!answer.eligible && code != null && answer.reason in CODE_REASONS) {
                keeper.forget()
                acceptance = null
            }
            // They own Pro already, so fetch the licence.
            if (answer.reason == "already_owned") syncAccount()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (expired: ServerError) {
            // Other server errors only drop the answer, which hides the family price until the
            // next ask.
            if (expired.sessionEnded) leave(StoreNotice.SIGNED_OUT) else familyAnswer = null
        } catch (other: Exception) {
            familyAnswer = null
        }
    }

    // -- buying ----------------------------------------------------------------

    override suspend fun checkFamilyCode(typed: String): FamilyCodeResult = onMain {
        // Signalled before validation, so malformed entries are counted too.
        signals.signal("Family.code", mapOf("step" to "entered"))

        // Malformed input returns INVALID without a server call or a publish.
        val code = FamilyCode.canonical(typed) ?: return@onMain FamilyCodeResult.INVALID
        val current = session
        val result = try {
            val answer = server.familyCheck(current, code = code, deviceProof = deviceProof())
            // Stored under the asking user id, so answer() applies it only while that session is
            // held.
            familyAnswer = current?.userId to answer
            when {
                answer.eligible -> {
                    // Kept until checkout presents it to the server.
                    val kept = FamilyCodeAcceptance(code, clock(), answer.sourceEdition)
                    // Persisted through the keeper as well as kept in memory, so the code survives
                    // until checkout.
                    keeper.keep(kept)
                    acceptance = kept
                    // A new code changes the question, so an earlier refusal no
                    // longer applies to it.
                    familyCheckoutUnavailable = false
                    FamilyCodeResult.ACCEPTED
                }

                // "no_upgrade" and "already_owned" report UNAVAILABLE rather than a rejected code.
                answer.reason == "no_upgrade" -> FamilyCodeResult.UNAVAILABLE
                answer.reason == "already_owned" -> {
                    syncAccount()
                    FamilyCodeResult.UNAVAILABLE
                }
                else -> FamilyCode.rejection(answer.reason).let { FamilyCodeResult.of(it) }
            }.also { result ->
                val step = when (result) {
                    // Every result other than ACCEPTED or UNAVAILABLE is reported as "rejected".
                    FamilyCodeResult.ACCEPTED -> "accepted"
                    FamilyCodeResult.UNAVAILABLE -> "unavailable"
                    else -> "rejected"
                }
                signals.signal("Family.code", buildMap {
                    put("step", step)
                    // A reason is attached only to rejections, mapped through
                    // FamilyCode.reportedReason.
                    if (step == "rejected") put("reason", FamilyCode.reportedReason(answer.reason))
                })
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (expired: Exception) {
            // An ended session signs out here too, yet the result is still UNAVAILABLE.
            if (expired is ServerError && expired.sessionEnded) leave(StoreNotice.SIGNED_OUT)
            // The reason is the server's error code, or "offline" for any other failure.
            signals.signal("Family.code", mapOf("step" to "unavailable", "reason" to (if (expired is ServerError) expired.code else "offline")))
            FamilyCodeResult.UNAVAILABLE
        }
        // Publishes after every path, including failures, so the state reflects the new answer or
        // sign-out.
        publish()
        result
    }

    override suspend fun buy(offer: Offer): BuyResult = onMain {
        // A second buy or restore while one is running returns FAILED at once, with no notice.
        if (activity == StoreActivity.BUYING || activity == StoreActivity.RESTORING) {
            return@onMain BuyResult.FAILED
        }
        // Already Pro: no checkout is opened and no signal is sent.
        if (decision().isPro) return@onMain BuyResult.ALREADY_OWNED
        // An earlier notice is cleared, so any notice left afterwards comes from this attempt.
        notice = null
        signals.signal("Purchase.buyTapped", mapOf("product" to offer.analyticsName))

        // The family offer is refused up front unless the same test publish uses currently offers
        // it.
        if (offer == Offer.PRO_FAMILY && !offersFamilyPrice()) {
            notice = StoreNotice.FAMILY_REFUSED
            publish()
            return@onMain BuyResult.FAILED
        }
        val current = session
        if (current == null) {
            // The offer is parked, and signedIn may buy it once an account exists.
            buyAfterSignIn = offer
            notice = StoreNotice.NEEDS_SIGN_IN
            publish()
            return@onMain BuyResult.NEEDS_SIGN_IN
        }
        // Any earlier payment poll is stopped before a new checkout opens.
        stopWaitingNow()
        val result = buyOnWeb(offer, current)
        if (result == BuyResult.FAILED) {
            // The reason is read from the notice that buyOnWeb set on failure.
            signals.signal("Purchase.failed", mapOf("product" to offer.analyticsName, "reason" to failureReason()))
        }
        publish()
        result
    }

    /** The measurement's word for the notice that was set. */
    private fun failureReason(): String = when (notice) {
        // The family and code refusal notices all report as "upgrade_not_eligible".
        StoreNotice.OFFLINE -> "offline"
        StoreNotice.FAMILY_REFUSED, StoreNotice.CODE_EXPIRED,
        StoreNotice.CODE_USED, StoreNotice.CODE_SAME_EDITION -> "upgrade_not_eligible"
        StoreNotice.WEB_NOT_YET, StoreNotice.WEB_FAMILY_NOT_YET -> "checkout_unavailable"
        else -> "error"
    }

    /** Open the web checkout in the browser and start waiting for the payment. */
    private suspend fun buyOnWeb(offer: Offer, current: BradaniaSession): BuyResult {
        val family = offer == Offer.PRO_FAMILY
        // BUYING is published before the server call, so the UI can show progress while it runs.
        activity = StoreActivity.BUYING
        publish()
        return try {
            val checkout = if (family) {
                // The acceptance code is presented once more, because nothing is
                // trusted from the eligibility check made earlier.
                val code = acceptance?.takeIf { it.isValid(clock()) }?.code
                server.upgradeCheckout(current, code = code, deviceProof = deviceProof())
            } else {
                server.checkout(current)
            }
            signals.signal("Purchase.checkoutOpened", mapOf("product" to offer.analyticsName))
            // The browser is opened on io. A false return counts as a failed checkout.
            if (!withContext(io) { openUrl(checkout.url) }) {
                notice = StoreNotice.CHECKOUT
                BuyResult.FAILED
            } else {
                // beginWaiting switches activity to AWAITING_PAYMENT, so the finally block below
                // leaves it in place.
                beginWaiting()
                BuyResult.AWAITING_PAYMENT
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (expired: ServerError) {
            when {
                expired.code == "already_owned" -> {
                    syncAccount()
                    // If the sync brought a valid licence, no notice is needed. Otherwise the user
                    // is told they already own it.
                    notice = if (decision().isPro) null else StoreNotice.ALREADY_OWNED
                    BuyResult.ALREADY_OWNED
                }

                expired.code == "upgrade_not_eligible" -> {
                    // Each rejection kind maps to its own notice; INVALID falls back to the
                    // general family refusal.
                    notice = when (FamilyCode.rejection(expired.reason)) {
                        FamilyCode.Rejection.EXPIRED -> StoreNotice.CODE_EXPIRED
                        FamilyCode.Rejection.USED -> StoreNotice.CODE_USED
                        FamilyCode.Rejection.SAME_EDITION -> StoreNotice.CODE_SAME_EDITION
                        FamilyCode.Rejection.INVALID -> StoreNotice.FAMILY_REFUSED
                    }
                    // Recording a refusal makes familyVia return null, which hides the family
                    // price. The reason falls back to the error code.
                    familyAnswer = current.userId to FamilyAnswer(
                        eligible = false,
                        reason = expired.reason ?: expired.code,
                    )
                    // The server just refused it, so keeping it would be wrong.
                    keeper.forget()
                    acceptance = null
                    BuyResult.FAILED
                }

                // Checkout is not open for this offer yet.
                expired.code == "checkout_unavailable" ||
                    (family && (expired.status == 400 || expired.status == 404)) -> {
                    if (family) {
                        familyCheckoutUnavailable = true
                        notice = StoreNotice.WEB_FAMILY_NOT_YET
                    } else {
                        notice = StoreNotice.WEB_NOT_YET
                    }
                    BuyResult.FAILED
                }

                expired.code == "session_required" -> {
                    notice = StoreNotice.NEEDS_SIGN_IN
                    BuyResult.FAILED
                }

                // Checked after the specific codes above, so those codes win even when the session
                // has ended.
                expired.sessionEnded -> {
                    leave(StoreNotice.SIGNED_OUT)
                    BuyResult.FAILED
                }

                // Server-side failures are shown as offline, not as a checkout error.
                expired.status >= 500 -> {
                    notice = StoreNotice.OFFLINE
                    BuyResult.FAILED
                }

                else -> {
                    notice = StoreNotice.CHECKOUT
                    BuyResult.FAILED
                }
            }
        } catch (other: Exception) {
            // Any non-server exception, such as a network failure, is shown as offline.
            notice = StoreNotice.OFFLINE
            BuyResult.FAILED
        } finally {
            // Clears BUYING on every path, but leaves AWAITING_PAYMENT or a state that leave()
            // set.
            if (activity == StoreActivity.BUYING) activity = null
        }
    }

    /** Polls the account until the payment shows up, giving up after [pollLimitMillis]. */
    private fun beginWaiting() {
        // Only one poll runs at a time.
        waiting?.cancel()
        activity = StoreActivity.AWAITING_PAYMENT
        publish()

        waiting = scope.launch(main) {
            var elapsed = 0L
            while (isActive) {
                // Waits before the first check, and elapsed counts intervals only. Example: 5,000
                // ms and a 20-minute limit give at most 240 checks.
                delay(pollIntervalMillis)
                elapsed += pollIntervalMillis
                // Stops polling once the licence is found; paymentLanded has already cleared the
                // wait.
                if (paymentLanded()) return@launch
                if (elapsed >= pollLimitMillis) {
                    // Gives up with a notice, and the licence can still arrive later through
                    // resumed or checkPaymentNow.
                    stopWaitingNow()
                    notice = StoreNotice.PAYMENT_TIMED_OUT
                    publish()
                    return@launch
                }
            }
        }
    }

    /** Confirm that Pro is active for the installed licence and the session's user id. */
    private suspend fun paymentLanded(): Boolean {
        // The sync result is ignored; only whether a licence now verifies counts.
        syncAccount()
        if (verifiedLicence() == null) return false
        // Captured before stopWaitingNow resets the activity.
        val waiting = activity == StoreActivity.AWAITING_PAYMENT
        stopWaitingNow()
        // Reported only when it was being waited for, so a mere check-up does not
        // count as a purchase.
        if (waiting) signals.signal("Purchase.completed", mapOf("product" to "pro"))
        publish()
        return true
    }

    override suspend fun checkPaymentNow() {
        // Lets the user check at once; if it finds nothing, the poll keeps going.
        onMain { paymentLanded() }
    }

    override fun stopWaiting() {
        // Fire-and-forget: the call returns before the poll is stopped.
        scope.launch(main) { stopWaitingNow() }
    }

    private fun stopWaitingNow() {
        waiting?.cancel()
        waiting = null
        // Only the waiting activity is cleared, so BUYING or RESTORING is left alone.
        if (activity == StoreActivity.AWAITING_PAYMENT) activity = null
        publish()
    }

    override fun clearNotice() {
        scope.launch(main) {
            // Runs on main like every other state change, then publishes.
            notice = null
            publish()
        }
    }

    // -- restore ---------------------------------------------------------------

    override suspend fun linkPlayPurchase(): LinkResult = LinkResult.NOTHING_TO_LINK

    override suspend fun restore(): RestoreResult = onMain {
        // A restore during a buy or restore reports NOTHING_FOUND without syncing.
        if (activity == StoreActivity.BUYING || activity == StoreActivity.RESTORING) {
            return@onMain RestoreResult.NOTHING_FOUND
        }
        notice = null
        // Without a session there is nothing to restore, so the user is asked to sign in.
        if (session == null) {
            notice = StoreNotice.NEEDS_SIGN_IN
            publish()
            return@onMain RestoreResult.NEEDS_SIGN_IN
        }
        activity = StoreActivity.RESTORING
        publish()
        // The finally block resets the activity even when the sync is cancelled.
        val syncOutcome = try {
            syncAccount()
        } finally {
            activity = null
        }
        // A valid licence counts as RESTORED, whatever the sync reported.
        val result = if (decision().isPro) RestoreResult.RESTORED
        else when (syncOutcome) {
            Sync.OFFLINE -> RestoreResult.OFFLINE
            Sync.SIGNED_OUT -> RestoreResult.NEEDS_SIGN_IN
            else -> RestoreResult.NOTHING_FOUND
        }

        // Measured after the sync, so finds and misses are both counted.
        signals.signal("Purchase.restored", mapOf("found" to if (decision().isPro) "yes" else "no"))
        // Publishes after the activity was reset, so the UI drops the restoring state.
        publish()
        result
    }

    // -- account ---------------------------------------------------------------

    override suspend fun requestSignInCode(email: String, locale: String): SignInProblem? =
        onMain {
            // A null result means the code was sent.
            try {
                server.requestSignInCode(email, locale)
                null
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failed: Exception) {
                // Server errors at this step are read with the email meaning of 400.
                signInProblem(failed, atEmail = true)
            }
        }

    override suspend fun signIn(email: String, code: String): SignInProblem? =
        onMain {
            try {
                val next = server.signIn(email, code)
                // The session is adopted before returning, so the parked purchase may start from
                // here.
                signedIn(next)
                null
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failed: Exception) {
                signInProblem(failed, atEmail = false)
            }
        }

    /** What a failed sign-in step means to the user. */
    private fun signInProblem(e: Exception, atEmail: Boolean): SignInProblem {
        // Any non-server failure counts as offline.
        if (e !is ServerError) return SignInProblem.OFFLINE
        return when {
            // Example: 400 while requesting the code gives INVALID_EMAIL; 400 while signing in
            // gives CODE_INVALID.
            e.status == 400 -> if (atEmail) SignInProblem.INVALID_EMAIL else SignInProblem.CODE_INVALID
            e.status == 401 -> SignInProblem.CODE_INVALID
            e.status == 429 -> SignInProblem.RATE_LIMITED
            // A 503 with any other error code falls through to OFFLINE.
            e.status == 503 && (e.code == "mail_unavailable" || e.code == "account_unavailable") ->
                SignInProblem.MAIL_UNAVAILABLE
            else -> SignInProblem.OFFLINE
        }
    }

    /** Adopt a new session and run the sign-in work. */
    private suspend fun signedIn(next: BradaniaSession) {
        // Keeps the licence when the signed-in user is unchanged. Clear it only when
        // the identity changes; the sync then proves ownership from the server.
        if (session?.userId != next.userId) {
            // A licence from another user id would not verify anyway; it is also wiped from prefs
            // so it is never offered again.
            licence = null
            prefs.put(KEY_LICENCE, null)
        }
        session = next
        saveSession(next)
        // An answer from the previous account no longer applies, so the family check is asked
        // again below.
        familyAnswer = null
        notice = null
        // Published first so the UI shows the account before the network calls finish.
        publish()

        // The entitlement comes first, so askFamily can skip the family check when the user
        // already owns Pro.
        syncAccount()
        askFamily()
        publish()

        // The offer that was parked until sign-in.
        val parked = buyAfterSignIn ?: return
        // Cleared and published before deciding, so a parked offer is tried once at most.
        buyAfterSignIn = null
        publish()
        // Only buy it if it is still the offer they would be shown now.
        val offerStillTheirs = if (parked == Offer.PRO_FAMILY) offersFamilyPrice() else !offersFamilyPrice()
        if (!decision().isPro && offerStillTheirs) {
            // Launched separately so signIn returns without waiting for checkout. buy runs all of
            // its own checks again.
            scope.launch(main) { buy(parked) }
        }
    }

    override suspend fun signOut() = onMain {
        // Signing out with no session does nothing.
        val current = session ?: return@onMain
        // Local sign-out goes ahead even if the server call fails.
        runCatching { server.signOut(current) }
        leave(null)
    }

    override suspend fun deleteAccount(): Boolean = onMain {
        val current = session ?: return@onMain false
        try {
            // Nothing local is cleared until the server confirms the deletion.
            server.deleteAccount(current)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (expired: ServerError) {
            // An ended session signs out; other server errors keep the session and show offline.
            if (expired.sessionEnded) leave(StoreNotice.SIGNED_OUT)
            else {
                notice = StoreNotice.OFFLINE
                publish()
            }
            return@onMain false
        } catch (other: Exception) {
            notice = StoreNotice.OFFLINE
            publish()
            return@onMain false
        }
        // Gone for good, so clear everything that knew about them.
        leave(null)
        // The session, licence and stored copies are all gone by the time true is returned.
        true
    }

    // -- family ----------------------------------------------------------------

    override suspend fun issueFamilyCode(): IssuedCode? = onMain {
        val current = session
        // Issuing a code needs an account, so the user is asked to sign in.
        if (current == null) {
            notice = StoreNotice.NEEDS_SIGN_IN
            publish()
            return@onMain null
        }
        try {
            val issued = server.familyCode(current)
            // Signalled only on success, after the server returned a code.
            signals.signal("Family.code", mapOf("step" to "issued"))
            issued
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (expired: ServerError) {
            if (expired.sessionEnded) {
                leave(StoreNotice.SIGNED_OUT)
            } else {
                // A 403 means this account cannot issue codes; other server errors are shown as
                // offline.
                notice = if (expired.status == 403) StoreNotice.CODE_ISSUE_UNAVAILABLE else StoreNotice.OFFLINE
            }
            publish()
            null
        } catch (other: IOException) {
            // Only IO failures are handled here; other exceptions reach the caller.
            notice = StoreNotice.OFFLINE
            publish()
            null
        }
    }

    companion object {
        /**
         * Prefs keys shared by loadSession, saveSession and leave.
         */
        const val KEY_SESSION = "submit.purchase.session"
        const val KEY_LICENCE = "submit.purchase.licence"

        /**
         * Refusal reasons tied to the code itself. askFamily forgets the kept code when one of
         * them comes back.
         */
        private val CODE_REASONS = setOf(
            "code_invalid", "code_expired", "code_same_edition",
            "family_purchase_used", "family_purchase_revoked",
        )

        /**
         * Unknown keys in the stored session are ignored; missing fields are handled by
         * loadSession.
         */
        private val json = Json { ignoreUnknownKeys = true }
    }

    /** What one account sync managed. */
    private enum class Sync { ANSWERED, OFFLINE, SIGNED_OUT, NO_SESSION }
}
