/*
 * Chooses between the sign-in screen and the main game shell based on the Firebase user, then
 * builds a per-user view model and renders a tabbed layout around it. AppNavigation holds the
 * current user in Compose state, fed both by an auth-state listener and by the sign-in callback,
 * and passes the uid to MainFeatureScreen under key(uid) so a different account gets a fresh
 * subtree. MainFeatureScreen creates PulseBlitzViewModel through a factory keyed on that uid,
 * collects its state flows with lifecycle awareness, and starts loaders and event collectors in
 * LaunchedEffects tied to the view-model instance. It shows a bottom bar or a side rail depending
 * on width; the selected tab and the Ranks sub-tab survive configuration changes, and each tab's
 * screen gets slices of view-model state plus callbacks that route back into the view model.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.R
import com.example.auth.signOut
import com.example.data.model.UiState
import com.example.data.repository.GameRepository
import com.example.ui.viewmodel.PulseBlitzViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch

/**
 * Root gate of the UI: renders AuthScreen while no Firebase user exists and MainFeatureScreen once
 * one does, and switches between them on its own when the auth state changes.
 */
@Composable
fun AppNavigation() {
    // Firebase may fail to initialise; runCatching keeps the entry point from
    // crashing so the user still sees the AuthScreen.
    val auth = remember { runCatching { Firebase.auth }.getOrNull() }

    // Returning early here means the listener below is never registered, so with no Firebase
    // instance the screen stays on sign-in for the whole composition.
    if (auth == null) {
        // Firebase unavailable — show the auth screen with a no-op callback
        AuthScreen(onAuthSuccess = { /* Firebase unavailable in this context */ })
        return
    }

    // Seeded from auth.currentUser so a user still signed in from an earlier session goes straight
    // to the main flow instead of seeing the sign-in screen until the listener first fires.
    var currentUser by remember { mutableStateOf(auth.currentUser) }

    // Keyed on Unit, the listener is added once when this composable enters composition and
    // removed when it leaves, so nothing writes into this state after it is gone. Because the
    // listener also fires on sign-out, signing out from any screen sets currentUser to null and
    // brings back AuthScreen.
    DisposableEffect(Unit) {
        val listener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            currentUser = firebaseAuth.currentUser
        }
        // Add and remove both go through the same Firebase.auth accessor, so the pair stays
        // matched.
        Firebase.auth.addAuthStateListener(listener)
        onDispose { Firebase.auth.removeAuthStateListener(listener) }
    }

    // Copying the delegated state into a local val lets the compiler smart-cast it to non-null in
    // the else branch, which a delegated var does not allow.
    val user = currentUser

    // The sign-in callback and the listener may both set the same user; the second write stores an
    // equal value, so the duplicate does no harm.
    if (user == null) {
        // Not signed in — show the sign-in screen
        AuthScreen(onAuthSuccess = { 
            // refresh the user from Firebase after sign-in
            currentUser = Firebase.auth.currentUser
        })
    } else {
        // Authenticated flow — render main feature screens, keyed by user id
        key(user.uid) {
            // When the uid changes, key discards the whole subtree, including remembered and
            // rememberSaveable values and running effects, so tab choice and collectors never
            // carry over from one account to the next.
            MainFeatureScreen(currentUserId = user.uid)
        }
    }
}

/**
 * Main signed-in shell for one user id; all data and actions come from a PulseBlitzViewModel
 * scoped to that id, and navigation between tabs is purely local state.
 */
@Composable
fun MainFeatureScreen(currentUserId: String) {
            val context = LocalContext.current
            // This scope belongs to the composition and is cancelled when it leaves; it runs
            // snackbar messages from the wallet screen and the sign-out calls.
            val scope = rememberCoroutineScope()
            // Credential Manager used for signing out, remembered per context.
            val credentialManager = remember(context) {
                CredentialManager.create(context)
            }
            
            // ViewModel is keyed by the signed-in user id
            val factory = viewModelFactory {
                initializer {
                    // checkNotNull throws IllegalStateException with this message when the owner
                    // did not supply the Application in its CreationExtras.
                    val app = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]) {
                        "APPLICATION_KEY missing from CreationExtras"
                    }
                    val configuredDatabaseId = app.getString(R.string.firestore_database_id)
                    // getInstance with a database id selects that named Firestore database instead
                    // of the default one, so the value in the string resource decides which
                    // database every repository call hits.
                    val db = FirebaseFirestore.getInstance(configuredDatabaseId)
                    val authService = Firebase.auth
                    // currentUserId is captured from the parameter, so the instance is bound to
                    // the user it was created for.
                    PulseBlitzViewModel(GameRepository(db, authService), currentUserId)
                }
            }
            // The store keeps one instance per key: the same user reuses it across recompositions
            // and configuration changes, while a new user id gets a new instance; one made for an
            // earlier id stays in the owner's store under its own key.
            val viewModel: PulseBlitzViewModel = viewModel(key = currentUserId, factory = factory)
            
            // Each flow is collected only while the lifecycle is at least STARTED; while stopped,
            // the last collected value stays in place.
            val profileState by viewModel.profileState.collectAsStateWithLifecycle()
            val dailyProgressState by viewModel.dailyProgressState.collectAsStateWithLifecycle()
            val leaderboardState by viewModel.leaderboardState.collectAsStateWithLifecycle()
            val claimsState by viewModel.claimsState.collectAsStateWithLifecycle()
            val payoutState by viewModel.payoutsState.collectAsStateWithLifecycle()
            val walletBalanceState by viewModel.walletBalanceState.collectAsStateWithLifecycle()
            val gameState by viewModel.gameState.collectAsStateWithLifecycle()
            val busyActionId by viewModel.busyActionId.collectAsStateWithLifecycle()
            val socialState by viewModel.socialState.collectAsStateWithLifecycle()
            
            // Ranks sub-view: 0 = global leaderboard, 1 = season, 2 = friends, 3 = skillz.
            var ranksTabIndex by rememberSaveable { mutableStateOf(0) }
            val seasonState by viewModel.seasonState.collectAsStateWithLifecycle()
            val rewardsDashboardState by viewModel.rewardsState.collectAsStateWithLifecycle()
            val skillzState by viewModel.skillzState.collectAsStateWithLifecycle()
            // Runs once per view-model instance, loading level 1 with period "all" so the Play
            // tab's ladder and the Skillz sub-tab have data before the user opens them.
            LaunchedEffect(viewModel) { viewModel.loadSkillz(1, "all") }

            // Recent payouts feed
            val payoutFeed by viewModel.payoutFeed.collectAsStateWithLifecycle()

            // Live reward-rate updates
            LaunchedEffect(viewModel) { viewModel.startRewardsUpdates() }

            // Hook up Android Scaffold snackbar alerts
            val snackbarHost = remember { SnackbarHostState() }
            // showSnackbar suspends until the snackbar is dismissed or times out, so messages from
            // events are shown one after another rather than replacing each other.
            LaunchedEffect(viewModel) {
                viewModel.events.collect { message ->
                    snackbarHost.showSnackbar(message)
                }
            }

            // Open wallet verification links in the browser
            LaunchedEffect(viewModel, context) {
                // Keyed on context as well, so a new context restarts this collector with a
                // handler built from it.
                viewModel.walletVerificationLinks.collect(WalletLinkHandoffCollector(context, snackbarHost))
            }

            // Bottom bar selection state
            var selectedTab by rememberSaveable { mutableStateOf(AppTab.PLAY) }
            // On any tab other than PLAY, back returns to PLAY; on PLAY the handler is disabled
            // and the system's default back action applies.
            BackHandler(enabled = selectedTab != AppTab.PLAY) { selectedTab = AppTab.PLAY }

            val profileStateData = profileState
            // Loading and error states both become null here, so the Play screen only sees a
            // profile once it has loaded successfully.
            val userProfileData = if (profileStateData is UiState.Success) profileStateData.data else null

            // BoxWithConstraints exposes maxWidth to the lambda, so the layout switches between
            // bar and rail as soon as the width crosses the threshold, for example on rotation.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Widths of 640dp and more get the side rail instead of the bottom bar.
                val useRail = maxWidth >= 640.dp

                Scaffold(
                    containerColor = MaterialTheme.colorScheme.background,
                    contentWindowInsets = WindowInsets.safeDrawing,
                    bottomBar = {
                        if (!useRail) {
                            // Both the bar and the rail iterate AppTab.entries, so the declaration
                            // order of the enum constants is the order shown to the user.
                            NavigationBar(
                                containerColor = MaterialTheme.colorScheme.surface,
                                tonalElevation = 0.dp
                            ) {
                                AppTab.entries.forEach { tab ->
                                    val isSelected = selectedTab == tab
                                    // The bar and the rail use the same test tag per tab; since
                                    // only one of them is shown at a time, each tag appears once
                                    // on screen.
                                    NavigationBarItem(
                                        selected = isSelected,
                                        onClick = { selectedTab = tab },
                                        icon = {
                                            Icon(
                                                imageVector = if (isSelected) tab.selectedIcon else tab.unselectedIcon,
                                                contentDescription = tab.label
                                            )
                                        },
                                        label = {
                                            Text(
                                                text = tab.label,
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                        },
                                        modifier = Modifier.testTag(tab.testTag),
                                        colors = NavigationBarItemDefaults.colors(
                                            selectedIconColor = MaterialTheme.colorScheme.primary,
                                            selectedTextColor = MaterialTheme.colorScheme.primary,
                                            indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                                            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    )
                                }
                            }
                        }
                    },
                    snackbarHost = { SnackbarHost(snackbarHost) }
                ) { paddingValues ->
                    Row(
                        modifier = Modifier.fillMaxSize().padding(paddingValues),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The rail is the first child of the Row, so tab content sits to its
                        // right; in rail mode the bottom bar slot is empty, so paddingValues
                        // reserve no room for it.
                        if (useRail) {
                            NavigationRail(
                                containerColor = MaterialTheme.colorScheme.surface
                            ) {
                                AppTab.entries.forEach { tab ->
                                    val isSelected = selectedTab == tab
                                    NavigationRailItem(
                                        selected = isSelected,
                                        onClick = { selectedTab = tab },
                                        icon = {
                                            Icon(
                                                imageVector = if (isSelected) tab.selectedIcon else tab.unselectedIcon,
                                                contentDescription = tab.label
                                            )
                                        },
                                        label = {
                                            Text(
                                                text = tab.label,
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                        },
                                        modifier = Modifier.testTag(tab.testTag),
                                        colors = NavigationRailItemDefaults.colors(
                                            selectedIconColor = MaterialTheme.colorScheme.primary,
                                            selectedTextColor = MaterialTheme.colorScheme.primary,
                                            indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                                            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    )
                                }
                            }
                        }
                        // Every branch gets Modifier.weight(1f), so the content fills whatever row
                        // width is left beside the rail, or the full width when there is none.
                        when (selectedTab) {
                            // Dashboard and ladder are narrowed to their Success data, with null
                            // and an empty list as fallbacks, so the Play screen never handles
                            // loading or error states for them. The rewards and how-to links only
                            // change selectedTab.
                            AppTab.PLAY -> ArenaGameScreen(
                                profileState = userProfileData,
                                gameState = gameState,
                                onPlayRound = StartRoundFunction(viewModel),
                                onTileTap = OnTileTappedFunction(viewModel),
                                onDismissResult = viewModel::leaveArena,
                                modifier = Modifier.weight(1f),
                                rewardsDashboardState = (rewardsDashboardState as? UiState.Success)?.data,
                                onOpenRewards = { selectedTab = AppTab.WALLET },
                                payoutFeed = payoutFeed,
                                onOpenHowTo = { selectedTab = AppTab.HOWTO },
                                skillzLadder = (skillzState as? UiState.Success)?.data?.ladder.orEmpty(),
                                onPlaySkillz = StartSkillzFunction(viewModel)
                            )
                            
                            // todayDateKey is read from the view model on each recomposition of
                            // this branch rather than collected as state.
                            AppTab.DAILY -> DailyChallengesScreen(
                                todayKey = viewModel.todayDateKey,
                                dailyProgressState = dailyProgressState,
                                busyActionId = busyActionId,
                                onClaim = ClaimChallengeFunction(viewModel),
                                modifier = Modifier.weight(1f)
                            )
                            
                            // The ranks column takes the row's remaining width, and each board
                            // inside gets weight(1f) so it fills the height below the TabRow.
                            AppTab.RANKS -> Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // 4-tab Ranks view: Global · This week · Friends · Skillz.
                                TabRow(selectedTabIndex = ranksTabIndex) {
                                    // The list order defines the tab indices. The checks on
                                    // ranksTabIndex below depend on it: 1 season, 2 friends,
                                    // 3 skillz, anything else global.
                                    listOf(
                                        "Global" to "ranks_tab_global",
                                        "This week" to "ranks_tab_season",
                                        "Friends" to "ranks_tab_friends",
                                        "Skillz" to "ranks_tab_skillz"
                                    ).forEachIndexed { index, (label, tag) ->
                                        Tab(
                                            selected = ranksTabIndex == index,
                                            onClick = { ranksTabIndex = index },
                                            text = { Text(label) },
                                            modifier = Modifier.testTag(tag)
                                        )
                                    }
                                }
                                // Blocked players are filtered out of every ranking board.
                                val blockedRankIds =
                                    (profileState as? UiState.Success)?.data?.blockedUserIds
                                        ?.toSet() ?: emptySet()
                                if (ranksTabIndex == 3) {
                                    // The onLoad lambda forwards level and period to the same
                                    // loadSkillz call the LaunchedEffect above made with its
                                    // starting values.
                                    SkillzRanksScreen(
                                        state = skillzState,
                                        currentUserId = currentUserId,
                                        blockedUserIds = blockedRankIds,
                                        onLoad = { level, period -> viewModel.loadSkillz(level, period) },
                                        modifier = Modifier.weight(1f)
                                    )
                                } else if (ranksTabIndex == 1) {
                                    // SeasonScreen receives a loader object built from the view
                                    // model and decides itself when to call it.
                                    SeasonScreen(
                                        seasonState = seasonState,
                                        currentUserId = currentUserId,
                                        blockedUserIds = blockedRankIds,
                                        onLoad = LoadSeasonFunction(viewModel),
                                        modifier = Modifier.weight(1f)
                                    )
                                } else if (ranksTabIndex == 2) {
                                    // The friends view gets the global leaderboard list, empty
                                    // while loading or on error; its actions are method references
                                    // bound to this view-model instance.
                                    FriendsScreen(
                                        socialState = socialState,
                                        leaderboard = (leaderboardState as? UiState.Success)?.data ?: emptyList(),
                                        busyActionId = busyActionId,
                                        onRefresh = viewModel::loadSocial,
                                        onAddFriend = viewModel::addFriend,
                                        onRemoveFriend = viewModel::removeFriend,
                                        onUnblock = viewModel::unblockPlayer,
                                        onSetFriendsOnly = viewModel::setFriendsOnly,
                                        modifier = Modifier.weight(1f)
                                    )
                                } else {
                                    // Fallback branch for index 0 and any other value; blocking a
                                    // player here affects blockedRankIds on every board only once
                                    // the profile state reflects the change.
                                    LeaderboardScreen(
                                        currentUserId = currentUserId,
                                        leaderboardState = leaderboardState,
                                        modifier = Modifier.weight(1f),
                                        blockedIds = blockedRankIds,
                                        busyActionId = busyActionId,
                                        onBlockPlayer = BlockPlayerFunction(viewModel),
                                        onReportTag = viewModel::reportPlayerTag
                                    )
                                }
                            }
                            
                            // isRelayerConfigured is read on every recomposition of this
                            // branch, not from collected state.
                            AppTab.WALLET -> VaultRewardsScreen(
                                profileState = profileState,
                                claimsState = claimsState,
                                payoutsState = payoutState,
                                walletBalanceState = walletBalanceState,
                                isRelayerConfigured = viewModel.isRelayerConfigured,
                                busyActionId = busyActionId,
                                onConnectWallet = ConnectWalletFunction(viewModel),
                                onSelectNetwork = SelectNetworkFunction(viewModel),
                                onDisconnectWallet = DisconnectWalletFunction(viewModel),
                                onVerifyWallet = VerifyWalletOwnershipFunction(viewModel),
                                onRefreshWalletBalance = RefreshWalletBalanceFunction(viewModel),
                                onRequestCryptoPayout = RequestCryptoPayoutFunction(viewModel),
                                rewardsState = rewardsDashboardState,
                                onCashOut = CashOutFunction(viewModel),
                                onOpenHowTo = { selectedTab = AppTab.HOWTO },
                                onRedeemReward = RedeemRewardFunction(viewModel),
                                onEquipBadge = EquipBadgeFunction(viewModel),
                                onUpdateDisplayName = UpdateDisplayNameFunction(viewModel),
                                onShowMessage = { msg ->
                                    scope.launch { snackbarHost.showSnackbar(msg) }
                                },
                                onSignOutClicked = { signOut(
                                    credentialManager = credentialManager,
                                    scope = scope
                                ) },
                                modifier = Modifier.weight(1f),
                                onDeleteAccount = {
                                    // Delete the account, then sign out.
                                    viewModel.deleteAccount {
                                        // Sign-out runs only when the view model invokes this
                                        // callback after its delete step. If that sign-out clears
                                        // the Firebase user, the listener in AppNavigation sets
                                        // currentUser to null and this whole screen leaves
                                        // composition.
                                        signOut(
                                            credentialManager = credentialManager,
                                            scope = scope
                                        )
                                    }
                                }
                            )

                            // The back action here matches the system back handler: both return to
                            // PLAY.
                            AppTab.HOWTO -> HowToScreen(
                                onBack = { selectedTab = AppTab.PLAY },
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                }
            }
}
