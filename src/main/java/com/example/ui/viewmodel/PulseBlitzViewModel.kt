/*
 * Runs a timed nine-tile tap game against a server-issued challenge, mirrors repository data
 * streams as UiState flows, and performs one user action at a time. A run goes startRun →
 * repository.startRun for a RunChallenge → a 30 ms loop that redraws tiles from the challenge plan
 * while onTileTapped logs RunTap entries → finishRound, which submits the tap log to completeRun
 * and reloads rewards. Actions share _busyActionId as a single-slot gate and report outcomes as
 * one-line messages on events. Profile updates drive wallet balance fetches through
 * refreshWalletBalance, which keeps only the newest fetch alive.
 */
package com.example.ui.viewmodel

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.CryptoPayoutTier
import com.example.data.model.DailyChallengeDefinition
import com.example.data.model.DailyProgress
import com.example.data.model.GameCatalog
import com.example.data.model.LeaderboardEntry
import com.example.data.model.PayoutFeedItem
import com.example.data.model.PayoutRequest
import com.example.data.model.RewardClaim
import com.example.data.model.RewardsDashboard
import com.example.data.model.RunChallenge
import com.example.data.model.RunTap
import com.example.data.model.SeasonBoard
import com.example.data.model.SkillzBoard
import com.example.data.model.SocialData
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.model.VaultRewardItem
import com.example.data.model.formatUtcHour
import com.example.data.model.formatXl1
import com.example.data.repository.GameRepository
import com.example.data.web3.RewardNetwork
import com.example.data.web3.WalletProvider
import com.example.data.web3.Web3WalletClient
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * currentUserId scopes the observed per-user streams; the action methods below pass no user id to
 * the repository.
 */
class PulseBlitzViewModel(
    private val repository: GameRepository,
    private val currentUserId: String,
    internal val web3Client: Web3WalletClient = Web3WalletClient()
) : ViewModel() {

    private companion object {
        const val TAG = "PulseBlitzVM"
        /**
         * Upstreams of the stateIn flows stay collected this long after the last subscriber
         * leaves, so a brief unsubscribe such as a configuration change doesn't restart them.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }

    /**
     * Computed once at construction; daily progress stays keyed to this UTC date for the life of
     * the view model, even if the date rolls over.
     */
    val todayDateKey: String = GameCatalog.currentUtcDateKey()

    var isRelayerConfigured: Boolean = false
        private set

    /**
     * Each stream starts as Loading and wraps every emission in Success. An upstream failure
     * becomes one final Error via mapFlowError; after catch the flow completes, so that stream
     * gets no further updates.
     */
    val profileState: StateFlow<UiState<UserProfile>> =
        repository.observeUserProfile(currentUserId)
            .map<UserProfile, UiState<UserProfile>> { UiState.Success(it) }
            .catch { emit(mapFlowError("profile", it)) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), UiState.Loading)

    val dailyProgressState: StateFlow<UiState<DailyProgress>> =
        repository.observeDailyProgress(currentUserId, todayDateKey)
            .map<DailyProgress, UiState<DailyProgress>> { UiState.Success(it) }
            .catch { emit(mapFlowError("daily progress", it)) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), UiState.Loading)

    /**
     * Top 25 entries; the only stream here not scoped to the current user.
     */
    val leaderboardState: StateFlow<UiState<List<LeaderboardEntry>>> =
        repository.observeLeaderboard(25L)
            .map<List<LeaderboardEntry>, UiState<List<LeaderboardEntry>>> { UiState.Success(it) }
            .catch { emit(mapFlowError("leaderboard", it)) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), UiState.Loading)

    val claimsState: StateFlow<UiState<List<RewardClaim>>> =
        repository.observeRewardClaims(currentUserId)
            .map<List<RewardClaim>, UiState<List<RewardClaim>>> { UiState.Success(it) }
            .catch { emit(mapFlowError("reward claims", it)) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), UiState.Loading)

    val payoutsState: StateFlow<UiState<List<PayoutRequest>>> =
        repository.observePayoutRequests(currentUserId)
            .map<List<PayoutRequest>, UiState<List<PayoutRequest>>> { UiState.Success(it) }
            .catch { emit(mapFlowError("payout history", it)) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), UiState.Loading)

    /**
     * Idle whenever there is no verified wallet; Loading, Ready or Error reflect one
     * refreshWalletBalance fetch.
     */
    internal val _walletBalanceState = MutableStateFlow<WalletBalanceUiState>(WalletBalanceUiState.Idle)
    val walletBalanceState: StateFlow<WalletBalanceUiState> = _walletBalanceState.asStateFlow()

    private val _gameState = MutableStateFlow(ArenaGameState())
    val gameState: StateFlow<ArenaGameState> = _gameState.asStateFlow()

    /**
     * Id of the action in flight, or null. Every action below returns early while it is set, so a
     * second press of any action is ignored until the first finishes; the id lets the UI mark
     * which control is busy.
     */
    internal val _busyActionId = MutableStateFlow<String?>(null)
    val busyActionId: StateFlow<String?> = _busyActionId.asStateFlow()

    /**
     * tryEmit into this buffer never suspends. A message is dropped when nothing is collecting at
     * that moment or when all 8 slots are full.
     */
    internal val _events = MutableSharedFlow<String>(
        extraBufferCapacity = 8
    )
    val events: SharedFlow<String> = _events.asSharedFlow()

    // One-shot wallet verification links for the host to open.
    private val _walletVerificationLinks = MutableSharedFlow<String>(
        extraBufferCapacity = 1
    )
    /**
     * With no replay, a link emitted while nothing collects is lost.
     */
    val walletVerificationLinks: SharedFlow<String> = _walletVerificationLinks.asSharedFlow()

    init {
        viewModelScope.launch {
            // Runs alongside the profile stream; a failure only surfaces as a message and doesn't
            // stop the other streams.
            repository.ensurePlayerProfile().onFailure { throwable ->
                Log.w(TAG, "Profile initialization failed", throwable)
                _events.tryEmit(throwable.localizedMessage ?: "Failed to sync player profile")
            }
        }

        viewModelScope.launch {
            // Reduces the profile stream to its data, or null for Loading and Error.
            // distinctUntilChanged skips equal snapshots, so a repeated emission doesn't start
            // another balance fetch.
            profileState
                .map { state -> (state as? UiState.Success<UserProfile>)?.data }
                .distinctUntilChanged()
                .collect { snapshot ->
                    val profile = snapshot ?: run {
                        // No profile: stop any fetch in flight before resetting to Idle.
                        balanceFetchJob?.cancel()
                        _walletBalanceState.value = WalletBalanceUiState.Idle
                        return@collect
                    }

                    // Balances are fetched only for a wallet whose ownership is verified and whose
                    // address is non-blank.
                    if (!profile.walletOwnershipVerified || profile.walletAddress.isBlank()) {
                        balanceFetchJob?.cancel()
                        _walletBalanceState.value = WalletBalanceUiState.Idle
                        return@collect
                    }

                    // Any change to the profile reaches here, not only its wallet fields, and each
                    // one refetches on the preferred network.
                    val network = RewardNetwork.fromId(profile.preferredNetwork)
                    refreshWalletBalance(profile.walletAddress, network)
                }
        }
    }

    // region Arena Gameplay

    private var gameLoopJob: Job? = null
    /**
     * Only the newest balance fetch is kept; refreshWalletBalance cancels this before launching
     * another.
     */
    internal var balanceFetchJob: Job? = null
    /**
     * Server-issued challenge for the current run. Its plan schedules every tile spawn, and its
     * sessionId identifies the run to completeRun.
     */
    private var challenge: RunChallenge? = null
    /**
     * elapsedRealtime at run start. All run timing is measured from here on the monotonic clock,
     * which wall-clock changes don't move.
     */
    private var runStartedAt = 0L
    /**
     * spawnIds already hit this run; refreshTiles hides them even while their window is still
     * open.
     */
    private val consumed = mutableSetOf<Int>()
    /**
     * Ordered log of every accepted tap, empty-tile misses included, submitted as-is to
     * completeRun.
     */
    private val runTaps = mutableListOf<RunTap>()

    fun startRound() = startRun("blitz", level = null)

    fun startSkillz(level: Int) = startRun("skillz", level)

    private fun startRun(mode: String, level: Int?) {
        // Blocks a second run while the loop is active or a result is still syncing. The loop job
        // ends as soon as finishRound launches the sync, so isSyncingResult is what blocks a
        // restart during that sync.
        if (gameLoopJob?.isActive == true || _gameState.value.isSyncingResult) return
        gameLoopJob = viewModelScope.launch {
            // isSyncingResult doubles as a busy flag while the profile is ensured and the run is
            // requested.
            _gameState.update { it.copy(isSyncingResult = true) }
            val profileResult = repository.ensurePlayerProfile()
            if (profileResult.isFailure) {
                _gameState.update { it.copy(isSyncingResult = false) }
                _events.tryEmit(profileResult.exceptionOrNull()?.message ?: "Service unavailable")
                return@launch
            }

            // Either failure clears the flag and reports a message, leaving the arena in its
            // previous phase.
            val issued = repository.startRun(mode, level).getOrElse { error ->
                _gameState.update { it.copy(isSyncingResult = false) }
                _events.tryEmit(error.message ?: "Could not start a verified run")
                return@launch
            }
            // Per-run state is reset before the phase flips to PLAYING, because onTileTapped reads
            // runTaps, consumed and runStartedAt as soon as PLAYING is visible.
            challenge = issued
            consumed.clear()
            runTaps.clear()
            runStartedAt = SystemClock.elapsedRealtime()
            // A fresh state replaces the old one, discarding the previous summary, score and
            // counters.
            _gameState.value = ArenaGameState(
                phase = GamePhase.PLAYING,
                timeRemainingMs = issued.durationMs,
                totalDurationMs = issued.durationMs,
                mode = issued.mode,
                level = issued.level
            )

            // The end is decided by elapsed clock time, not by a tick count, so a slow tick never
            // lengthens the run.
            while (true) {
                val elapsed = SystemClock.elapsedRealtime() - runStartedAt
                if (elapsed >= issued.durationMs) break
                refreshTiles(elapsed)
                delay(30)
            }
            finishRound()
        }
    }

    // Tiles are derived from the challenge's precomputed schedule against the
    // run clock.
    private fun refreshTiles(elapsed: Long) {
        // Without a challenge there is nothing to draw, and the state is left unchanged.
        val plan = challenge?.plan ?: return
        // For each of the nine indices, takes the first plan entry at that index whose window
        // [atMs, expiresAtMs) contains elapsed and whose spawnId is unconsumed. Example: an entry
        // at index 4 with atMs 1000 and expiresAtMs 1800 shows at elapsed 1500 and is gone at
        // 1800.
        val tiles = List(9) { index ->
            val spawn = plan.firstOrNull {
                it.index == index && elapsed >= it.atMs &&
                    elapsed < it.expiresAtMs && it.spawnId !in consumed
            }
            if (spawn == null) {
                PulseTile(index)
            } else {
                PulseTile(
                    index = index,
                    kind = TileKind.valueOf(spawn.kind),
                    spawnId = spawn.spawnId,
                    expiresAtMs = runStartedAt + spawn.expiresAtMs
                )
            }
        }
        _gameState.update { state ->
            state.copy(
                timeRemainingMs = (state.totalDurationMs - elapsed).coerceAtLeast(0L),
                totalTargets = plan.count { it.atMs <= elapsed && it.kind != "HAZARD" },
                tiles = tiles
            )
        }
    }

    fun onTileTapped(index: Int) {
        val total = _gameState.value.totalDurationMs
        // Taps outside PLAYING, including during SUMMARY, are ignored.
        if (_gameState.value.phase != GamePhase.PLAYING) return
        // Tap cap scales with run length: 512 taps per 20-second round, rounded up.
        if (runTaps.size >= (512L * total + ArenaGameState.ROUND_DURATION_MS - 1) / ArenaGameState.ROUND_DURATION_MS) return
        // Rejects indices outside the nine tiles before tiles[index] is read.
        if (index !in 0 until 9) return
        val elapsed = SystemClock.elapsedRealtime() - runStartedAt
        // A tap after the deadline but before the loop's next tick is dropped.
        if (elapsed >= total) return
        // A tile that spawned or expired since the last 30 ms tick is judged by its true state.
        refreshTiles(elapsed) // resolve against the run clock

        val current = _gameState.value
        val tile = current.tiles[index]
        runTaps += RunTap(
            atMs = elapsed,
            index = index,
            // Only real targets carry their spawn reference.
            spawnId = if (tile.kind == TileKind.EMPTY) 0 else tile.spawnId
        )
        // Consume the spawn so it can't be hit twice.
        if (tile.kind != TileKind.EMPTY) consumed += tile.spawnId
        // taps counts misses too, so it stays equal to the size of runTaps.
        _gameState.update { it.copy(taps = it.taps + 1) }

        // A miss breaks the combo but leaves the score unchanged.
        if (tile.kind == TileKind.EMPTY) {
            if (current.combo > 0) {
                _gameState.update { state -> state.copy(combo = 0) }
            }
            return
        }
        _gameState.update { state ->
            val existing = state.tiles[index]
            if (existing.kind == TileKind.EMPTY) {
                state
            } else {
                val clearedTiles = state.tiles.toMutableList().also { tileList ->
                    tileList[index] = existing.copy(kind = TileKind.EMPTY)
                }
                when (existing.kind) {
                    TileKind.PULSE, TileKind.STAR_GEM -> {
                        val nextCombo = state.combo + 1
                        // The multiplier rises every two hits and caps at 5: combo 1–2 gives 1,
                        // 3–4 gives 2, and 9 or more gives 5. A PULSE at combo 9 scores 10 × 5 =
                        // 50.
                        val multiplier = ((nextCombo - 1) / 2 + 1).coerceAtMost(5)
                        val baseValue = if (existing.kind == TileKind.PULSE) 10 else 25
                        state.copy(
                            score = state.score + (baseValue * multiplier),
                            combo = nextCombo,
                            maxCombo = maxOf(state.maxCombo, nextCombo),
                            hits = state.hits + 1,
                            bonusGemsCollected = if (existing.kind == TileKind.STAR_GEM) {
                                state.bonusGemsCollected + 2
                            } else {
                                state.bonusGemsCollected
                            },
                            tiles = clearedTiles
                        )
                    }
                    TileKind.HAZARD -> {
                        // A hazard subtracts a flat 15, floored at 0, and resets the combo; it
                        // doesn't count as a hit.
                        val penalty = 15
                        state.copy(
                            score = (state.score - penalty).coerceAtLeast(0),
                            combo = 0,
                            hazardHits = state.hazardHits + 1,
                            tiles = clearedTiles
                        )
                    }
                    // Unreachable given the EMPTY check above, but needed for an exhaustive when.
                    TileKind.EMPTY -> state
                }
            }
        }
    }

    private fun finishRound() {
        // Without a challenge there is nothing to submit.
        val session = challenge ?: return
        // The tap log is copied before the launch, so the submitted list is fixed at the moment
        // the run ended.
        val taps = runTaps.toList()
        // SUMMARY stops onTileTapped from accepting taps. The grid is blanked and isSyncingResult
        // is set, which keeps startRun from starting a new run until the sync settles.
        _gameState.update {
            it.copy(phase = GamePhase.SUMMARY, timeRemainingMs = 0L, tiles = List(9) { index -> PulseTile(index) }, isSyncingResult = true)
        }

        // One retry after a short delay covers transient failures.
        viewModelScope.launch {
            // Both attempts send the same sessionId and tap list.
            var result = repository.completeRun(session.sessionId, taps)
            if (result.isFailure) {
                delay(1_000)
                result = repository.completeRun(session.sessionId, taps)
            }

            // The server's score and maxCombo replace the locally computed ones shown during play.
            result.onSuccess { summary ->
                _gameState.update { it.copy(score = summary.score, maxCombo = summary.maxCombo, isSyncingResult = false, lastSummary = summary) }
                _events.tryEmit("+${summary.gemsEarned} Pulse Points validated and saved!")
                // Rewards reload after every validated run. The Skillz board reloads only for
                // skillz runs, using the last-used filters.
                loadRewards()
                if (summary.mode == "skillz") loadSkillz()
            }.onFailure { throwable ->
                _gameState.update { it.copy(isSyncingResult = false) }
                _events.tryEmit(throwable.localizedMessage ?: "Could not sync round score")
            }
        }
    }

    /** Leaves a round's summary for the idle arena. */
    fun leaveArena() {
        // isSyncingResult carries over, so a result still syncing keeps blocking startRun after
        // the summary is left. In any other phase nothing changes.
        _gameState.update { if (it.phase == GamePhase.SUMMARY) ArenaGameState(isSyncingResult = it.isSyncingResult) else it }
    }

    // endregion
    // region Actions

    fun claimChallenge(challenge: DailyChallengeDefinition) {
        // Same gate pattern as the other actions: set the busy id, await the repository call,
        // report a message, then clear the id.
        if (_busyActionId.value != null) return
        _busyActionId.value = challenge.id
        viewModelScope.launch {
            repository.claimDailyChallenge(challenge.id)
                .onSuccess {
                    _events.tryEmit("Claimed +${challenge.gemReward} Pulse Points!")
                }
                .onFailure { throwable ->
                    _events.tryEmit(throwable.localizedMessage ?: "Unable to claim challenge reward")
                }
            _busyActionId.value = null
        }
    }

    fun connectWallet(rawAddress: String, provider: WalletProvider, network: RewardNetwork) {
        if (_busyActionId.value != null) return
        _busyActionId.value = "connect_wallet"
        viewModelScope.launch {
            repository.connectWallet(rawAddress, provider, network)
                .onSuccess {
                    // The message and the balance fetch use the locally normalized address rather
                    // than the raw input.
                    val normalized = web3Client.normalizeXl1Address(rawAddress)
                    _events.tryEmit("Wallet ${web3Client.shortAddress(normalized)} linked on ${network.displayName}")
                    // The profile collector in init also resets or refetches when the stored
                    // profile changes; refreshWalletBalance cancels whichever fetch is older.
                    refreshWalletBalance(normalized, network)
                }
                .onFailure { throwable ->
                    _events.tryEmit(throwable.localizedMessage ?: "Failed to connect wallet")
                }
            _busyActionId.value = null
        }
    }

    fun selectNetwork(network: RewardNetwork) {
        if (_busyActionId.value != null) return
        _busyActionId.value = "network_${network.id}"
        viewModelScope.launch {
            repository.updatePreferredNetwork(network)
                .onSuccess {
                    // Reads the last profile snapshot, whose preferredNetwork may still be the old
                    // one, so the new network is passed explicitly.
                    val profile = (profileState.value as? UiState.Success<UserProfile>)?.data
                    // Unlike the collector in init, this checks only the address format, not
                    // ownership verification.
                    if (profile != null && web3Client.isValidXl1Address(profile.walletAddress)) {
                        refreshWalletBalance(profile.walletAddress, network)
                    }
                }
                .onFailure { throwable ->
                    _events.tryEmit(throwable.localizedMessage ?: "Failed to switch network")
                }
            _busyActionId.value = null
        }
    }

    fun disconnectWallet() {
        if (_busyActionId.value != null) return
        _busyActionId.value = "disconnect_wallet"
        viewModelScope.launch {
            repository.disconnectWallet()
                .onSuccess {
                    // Stops any fetch in flight so its result can't replace Idle.
                    balanceFetchJob?.cancel()
                    _walletBalanceState.value = WalletBalanceUiState.Idle
                    _events.tryEmit("Wallet disconnected")
                }
                .onFailure { throwable ->
                    _events.tryEmit(throwable.localizedMessage ?: "Failed to disconnect wallet")
                }
            _busyActionId.value = null
        }
    }

    // Starts wallet ownership verification; the issued link is handed to the
    // host through walletVerificationLinks.
    fun verifyWalletOwnership() {
        if (_busyActionId.value != null) return
        _busyActionId.value = "verify_wallet"
        viewModelScope.launch {
            // try/finally clears the busy id even if the coroutine is cancelled while emit is
            // waiting.
            try {
                repository.startWalletVerification()
                    .onSuccess { link ->
                        _walletVerificationLinks.emit(link)
                    }
                    .onFailure { throwable ->
                        _events.tryEmit(throwable.localizedMessage ?: "Unable to start wallet verification")
                    }
            } finally {
                _busyActionId.value = null
            }
        }
    }

    /**
     * Polling job started by startRewardsUpdates.
     */
    private var rewardsPoll: Job? = null

    fun refreshWalletBalance(address: String, network: RewardNetwork) {
        // Cancels the previous fetch so a result for an older address or network never lands after
        // a newer one.
        balanceFetchJob?.cancel()
        balanceFetchJob = viewModelScope.launch {
            // Loading is set even when a Ready balance is already shown.
            _walletBalanceState.value = WalletBalanceUiState.Loading
            web3Client.fetchOnChainBalance(address, network)
                .onSuccess { snapshot ->
                    _walletBalanceState.value = WalletBalanceUiState.Ready(snapshot)
                }
                .onFailure { throwable ->
                    _walletBalanceState.value = WalletBalanceUiState.Error(
                        throwable.localizedMessage ?: "Unable to reach ${network.displayName} RPC"
                    )
                }
        }
    }

    fun requestCryptoPayout(tier: CryptoPayoutTier, network: RewardNetwork) {
        if (_busyActionId.value != null) return
        _busyActionId.value = "payout_${tier.id}"
        viewModelScope.launch {
            repository.requestCryptoPayout(tier, network)
                .onSuccess { request ->
                    val message = if (request.status == "settled" && request.txHash.isNotBlank()) {
                        "Payout settled: ${tier.displayXl1} (${web3Client.shortAddress(request.txHash)})"
                    } else {
                        "${tier.displayXl1} payout queued on ${network.displayName}. Awaiting settlement."
                    }
                    _events.tryEmit(message)
                }
                .onFailure { throwable ->
                    _events.tryEmit(throwable.localizedMessage ?: "Payout request failed")
                }
            _busyActionId.value = null
        }
    }

    fun redeemReward(reward: VaultRewardItem) {
        if (_busyActionId.value != null) return
        _busyActionId.value = reward.id
        viewModelScope.launch {
            repository.redeemVaultReward(reward)
                .onSuccess {
                    _events.tryEmit("Unlocked & equipped ${reward.title}!")
                }
                .onFailure { throwable ->
                    _events.tryEmit(throwable.localizedMessage ?: "Unable to redeem reward")
                }
            _busyActionId.value = null
        }
    }

    fun equipBadge(badgeId: String) {
        if (_busyActionId.value != null) return
        _busyActionId.value = badgeId
        viewModelScope.launch {
            repository.equipBadge(badgeId)
                .onSuccess {
                    _events.tryEmit("Equipped badge!")
                }
                .onFailure { throwable ->
                    _events.tryEmit(throwable.localizedMessage ?: "Failed to equip badge")
                }
            _busyActionId.value = null
        }
    }

    fun updateDisplayName(newName: String) {
        if (_busyActionId.value != null) return
        _busyActionId.value = "rename"
        viewModelScope.launch {
            repository.updateDisplayName(newName)
                .onSuccess {
                    _events.tryEmit("Player tag updated!")
                }
                .onFailure { throwable ->
                    _events.tryEmit(throwable.localizedMessage ?: "Failed to update tag")
                }
            _busyActionId.value = null
        }
    }

    fun deleteAccount(onDeleted: () -> Unit) {
        if (_busyActionId.value != null) return
        _busyActionId.value = "delete_account"
        viewModelScope.launch {
            repository.deleteAccount()
                .onSuccess { outcome ->
                    _events.tryEmit(
                        if (outcome == "deleted") {
                            "Your account and its data were deleted."
                        } else {
                            "Deletion requested. It will be completed within 30 days."
                        }
                    )
                    // onDeleted runs only on success, before the busy id is cleared.
                    onDeleted()
                }
                .onFailure { throwable ->
                    _events.tryEmit(
                        throwable.localizedMessage
                            ?: "Couldn't delete your account. Try again or email support@app.example."
                    )
                }
            _busyActionId.value = null
        }
    }

    fun reportPlayerTag(reportedUserId: String, reason: String) {
        if (_busyActionId.value != null) return
        // The busy id includes the reported user, so only that player's control shows as busy.
        _busyActionId.value = "report_$reportedUserId"
        viewModelScope.launch {
            repository.reportPlayerTag(reportedUserId, reason)
                .onSuccess { outcome ->
                    _events.tryEmit(
                        if (outcome == "already_reported") {
                            "You already reported this tag today."
                        } else {
                            "Thanks. We'll review this tag."
                        }
                    )
                }
                .onFailure { throwable ->
                    _events.tryEmit(throwable.localizedMessage ?: "Couldn't send the report")
                }
            _busyActionId.value = null
        }
    }

    /**
     * Loading until the first load succeeds or fails. Later failures keep the last Success.
     */
    private val _rewardsState = MutableStateFlow<UiState<RewardsDashboard>>(UiState.Loading)
    val rewardsState: StateFlow<UiState<RewardsDashboard>> = _rewardsState.asStateFlow()

    private val _payoutFeed = MutableStateFlow<List<PayoutFeedItem>>(emptyList())
    val payoutFeed: StateFlow<List<PayoutFeedItem>> = _payoutFeed.asStateFlow()

    fun loadRewards() {
        viewModelScope.launch {
            // The cash-out as it was before this load, compared afterwards to detect a status
            // change.
            val before = (_rewardsState.value as? UiState.Success<RewardsDashboard>)?.data?.lastCashout
            repository.loadRewards()
                .onSuccess { dashboard ->
                    _rewardsState.value = UiState.Success(dashboard)
                    // Announce status changes of the same cash-out.
                    val latest = dashboard.lastCashout
                    // Announces only a status change of the same cash-out. Example: before, id X
                    // is in_review, and after, id X is paid, which gives the paid message. A new
                    // cash-out id or the first load announces nothing, and unlisted statuses are
                    // ignored.
                    if (before != null && latest != null &&
                        before.id == latest.id && before.status != latest.status
                    ) {
                        val amount = formatXl1(latest.amountMillionths)
                        when (latest.status) {
                            "paid" -> _events.tryEmit("Paid! $amount is in your wallet.")
                            "declined" -> _events.tryEmit(
                                "Your $amount cash-out was declined. Contact support@app.example."
                            )
                            "sending" -> _events.tryEmit("Your $amount cash-out is being sent now.")
                            "in_review" -> _events.tryEmit(
                                "Your $amount cash-out is waiting for a moderator."
                            )
                        }
                    }
                }
                .onFailure {
                    // A failed refresh keeps the dashboard already shown; Error appears only if
                    // nothing has loaded yet.
                    if (_rewardsState.value !is UiState.Success) {
                        _rewardsState.value = UiState.Error(it.localizedMessage ?: "Couldn't load rewards")
                    }
                }
        }
    }

    // Polls rewards and the payout feed until the job is cancelled.
    fun startRewardsUpdates() {
        // One poller at a time.
        if (rewardsPoll?.isActive == true) return
        rewardsPoll = viewModelScope.launch {
            while (true) {
                // loadRewards launches its own coroutine, so the openRequest check below reads
                // whatever dashboard is in place at that moment, possibly the one from the
                // previous pass.
                loadRewards()
                // Payout feed failures are ignored, and the previous feed stays.
                repository.loadPayoutFeed().onSuccess { _payoutFeed.value = it }
                val openRequest =
                    (_rewardsState.value as? UiState.Success<RewardsDashboard>)?.data?.hasOpenCashout == true
                // Fast while a cash-out is in flight, slow otherwise.
                delay(if (openRequest) 60_000L else 300_000L)
            }
        }
    }

    fun cashOut() {
        if (_busyActionId.value != null) return
        _busyActionId.value = "cash_out"
        viewModelScope.launch {
            try {
                repository.cashOut()
                    .onSuccess { amount ->
                        val nextRun = (_rewardsState.value as? UiState.Success<RewardsDashboard>)?.data?.nextPayoutRunMs
                        val whenText = if (nextRun != null) {
                            " for the ${formatUtcHour(nextRun)} payout run."
                        } else {
                            "."
                        }
                        _events.tryEmit(
                            "Cash-out of ${formatXl1(amount)} queued$whenText"
                        )
                        // The reload shows the new cash-out, and later loads announce its status
                        // changes.
                        loadRewards()
                    }
                    .onFailure { throwable ->
                        _events.tryEmit(throwable.localizedMessage ?: "Cash-out failed")
                    }
            } finally {
                _busyActionId.value = null
            }
        }
    }

    private val _skillzState = MutableStateFlow<UiState<SkillzBoard>>(UiState.Loading)
    val skillzState: StateFlow<UiState<SkillzBoard>> = _skillzState.asStateFlow()

    // Last requested Skillz board filters, reused as defaults on reload.
    private var skillzLevel = 1
    private var skillzPeriod = "all"

    /**
     * Defaults come from the previous call, so a bare loadSkillz() refreshes the board last
     * viewed. The filters are saved before the request, even if it fails.
     */
    fun loadSkillz(level: Int = skillzLevel, period: String = skillzPeriod) {
        skillzLevel = level
        skillzPeriod = period
        viewModelScope.launch {
            repository.loadSkillzBoard(level, period)
                .onSuccess { _skillzState.value = UiState.Success(it) }
                .onFailure {
                    if (_skillzState.value !is UiState.Success) {
                        _skillzState.value = UiState.Error(it.localizedMessage ?: "Couldn't load Skillz")
                    }
                }
        }
    }

    private val _seasonState = MutableStateFlow<UiState<SeasonBoard>>(UiState.Loading)
    val seasonState: StateFlow<UiState<SeasonBoard>> = _seasonState.asStateFlow()

    fun loadSeason() {
        viewModelScope.launch {
            repository.loadSeason()
                .onSuccess { season ->
                    _seasonState.value = UiState.Success(season)
                    // A non-null awardPlace is announced on every load that returns it.
                    season.awardPlace?.let { place ->
                        _events.tryEmit(
                            "You finished last week's season #$place. Season Top 10 badge unlocked!"
                        )
                    }
                }
                .onFailure {
                    // Same as the other loaders: a failure keeps an already loaded board.
                    if (_seasonState.value !is UiState.Success) {
                        _seasonState.value = UiState.Error(
                            it.localizedMessage ?: "Couldn't load this week's season"
                        )
                    }
                }
        }
    }

    private val _socialState = MutableStateFlow<UiState<SocialData>>(UiState.Loading)
    val socialState: StateFlow<UiState<SocialData>> = _socialState.asStateFlow()

    fun loadSocial() {
        viewModelScope.launch {
            repository.loadSocial()
                .onSuccess { _socialState.value = UiState.Success(it) }
                .onFailure {
                    // Unlike the other loaders, a failure here replaces any loaded social data
                    // with Error.
                    _socialState.value = UiState.Error(it.localizedMessage ?: "Couldn't load friends")
                }
        }
    }

    /**
     * Sets the busy gate but never clears it itself. block, this view model and doneMessage go to
     * SocialActionTask, which is invoked with the launched coroutine's scope.
     */
    private fun socialAction(actionId: String, doneMessage: String, block: suspend () -> Result<*>) {
        if (_busyActionId.value != null) return
        _busyActionId.value = actionId
        viewModelScope.launch { SocialActionTask(block, this@PulseBlitzViewModel, doneMessage)(this) }
    }

    fun addFriend(code: String) = socialAction("friend_add", "Friend added.") {
        repository.addFriend(code)
    }

    fun removeFriend(userId: String) = socialAction("friend_remove_$userId", "Friend removed.") {
        repository.removeFriend(userId)
    }

    fun blockPlayer(userId: String) = socialAction(
        "block_$userId",
        "Player blocked. You won't see them on your leaderboard."
    ) { repository.setBlocked(userId, true) }

    fun unblockPlayer(userId: String) = socialAction("unblock_$userId", "Player unblocked.") {
        repository.setBlocked(userId, false)
    }

    /**
     * The message is chosen from the requested value when the call is made, not from the result.
     */
    fun setFriendsOnly(enabled: Boolean) = socialAction(
        "friends_only",
        if (enabled) {
            "Friends-only is on: your tag is hidden on the global leaderboard."
        } else {
            "Friends-only is off: your tag is public again."
        }
    ) { repository.setFriendsOnly(enabled) }

    /**
     * Walks the cause chain for the first FirebaseFirestoreException and reports that instead of
     * its wrapper.
     */
    private fun mapFlowError(label: String, error: Throwable): UiState.Error {
        // Firestore failures can arrive as a cause beneath a generic wrapper.
        val firestoreError = generateSequence(error) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
        // A plain cancellation is rethrown, so stopping the collection isn't reported as an error.
        // A cancellation that wraps a Firestore failure is reported.
        if (firestoreError == null && error is CancellationException) throw error
        val rootError = firestoreError ?: error
        Log.w(TAG, "Error observing $label", rootError)
        // label feeds both the log and the fallback text, for example "Failed to load
        // leaderboard".
        return UiState.Error(rootError.localizedMessage ?: "Failed to load $label")
    }

    // endregion
    override fun onCleared() {
        super.onCleared()
        // Cancels the run loop and balance fetch explicitly; viewModelScope is also cancelled when
        // the view model is cleared.
        gameLoopJob?.cancel()
        balanceFetchJob?.cancel()
    }
}
