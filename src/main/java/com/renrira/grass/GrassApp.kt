/*
 * Builds the app's single-activity Compose shell. The shell creates the session store, API client,
 * repositories and launchers once and hands them to every screen of a string-routed NavHost. It
 * also draws a shared back button and the app-wide popup, toast, offline and update hosts above
 * the screens. The current back-stack entry drives the back button's visibility and style, and it
 * restarts the account sync. Every dependency is built inside remember, so all destinations share
 * the same instances for as long as GrassApp stays in composition.
 */
package com.renrira.grass

import android.app.Activity
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.renrira.grass.core.design.GlobalGrassBackButton
import com.renrira.grass.core.design.GrassBottomSheetHost
import com.renrira.grass.core.design.GrassNoInternetConnectionHost
import com.renrira.grass.core.design.GrassRightTopPopupHost
import com.renrira.grass.core.design.GrassToastHost
import com.renrira.grass.core.design.GrassTopPopupHost
import com.renrira.grass.core.design.grassDismissKeyboardOnTap
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.payment.PaymentManager
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.common.AuthRepository
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.customerService.CustomerServiceRepository
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.feature.login.LoginSheetLauncher
import com.renrira.grass.feature.pay.PayCenterLauncher
import com.renrira.grass.feature.user.AppUpdateController
import com.renrira.grass.feature.user.AppUpdateHost

/**
 * Root composable that needs an Activity as its LocalContext, because the payment manager below
 * casts the context to Activity.
 */
@Composable
fun GrassApp() {
    val context = LocalContext.current
    val navController = rememberNavController()
    // The session store and API client are built from applicationContext, so they hold no
    // reference to the Activity; remember keeps one instance of each across recompositions.
    val sessionStore = remember { SessionStore(context.applicationContext) }
    val apiClient = remember { ApiClient(context.applicationContext) }
    // The repository gets a lambda, not the token string, so each call reads sessionStore.token at
    // that moment and sees a token set after construction.
    val planeRepo = remember { PlaneDemandRepository(apiClient, context.applicationContext) { sessionStore.token } }
    val customerServiceRepo = remember { CustomerServiceRepository(apiClient, context.applicationContext) { sessionStore.token } }
    val commonRepo = remember { CommonRepository(apiClient) { sessionStore.token } }
    // Unlike the repositories, the update controller receives the composition context itself
    // rather than applicationContext.
    val appUpdateController = remember { AppUpdateController(context, commonRepo) }
    val authRepo = remember { AuthRepository(apiClient) }
    // The keys are themselves remembered instances, so in practice the launcher is built once and
    // only rebuilt if one of them were replaced.
    val loginSheet = remember(navController, sessionStore, authRepo) {
        LoginSheetLauncher(navController, sessionStore, authRepo)
    }
    // The cast throws ClassCastException if LocalContext is not an Activity, for example when the
    // context is a wrapper. The manager is the only dependency here that holds the Activity
    // itself.
    val paymentMgr = remember { PaymentManager(context as Activity, apiClient) }
    // Payment entry points on several screens go through this shared launcher, which combines
    // navigation, the payment manager and the plane repository.
    val payCenterLauncher = remember(navController, paymentMgr, planeRepo) {
        PayCenterLauncher(navController, paymentMgr, planeRepo)
    }
    // Keyed on the remembered repository, so this runs once when GrassApp enters composition and
    // is cancelled if it leaves.
    LaunchedEffect(planeRepo) {
        planeRepo.refreshLocations()
    }
    // Observing the back stack as state makes GrassApp recompose on every navigation, which
    // refreshes currentRoute, showBack and showContactLabel.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // destination.route is the declared template, not the filled path. For example, after
    // navigating to pay/A1/99 this holds
    // "pay/{orderNo}/{amount}?kind={kind}&businessNo={businessNo}", so comparisons below must use
    // templates.
    val currentRoute = backStackEntry?.destination?.route
    // The effect is cancelled and relaunched whenever the route or the token value read at
    // recomposition differs from the previous keys. As a result, syncAccount runs on each
    // navigation as well as on token changes.
    LaunchedEffect(currentRoute, sessionStore.token) {
        commonRepo.syncAccount()
    }
    // The global back button is hidden on the main and pay screens.
    val showBack = navController.previousBackStackEntry != null &&
        currentRoute !in setOf("main", "pay/{orderNo}/{amount}?kind={kind}&businessNo={businessNo}")
    // Prefix matches cover every contact, passenger and voucher route, including voucher/select. A
    // null route gives false through the == true comparison.
    val showContactLabel = currentRoute?.startsWith("common/contact/") == true ||
        currentRoute?.startsWith("common/passenger/") == true ||
        currentRoute?.startsWith("common/voucher/") == true

    // Box children are drawn in declaration order, so the NavHost is at the bottom and each later
    // host overlays it. The keyboard-dismiss modifier wraps the whole stack.
    Box(Modifier.fillMaxSize().grassDismissKeyboardOnTap()) {
        // Forward navigation slides the new screen in from the right, offset by the full width,
        // and pushes the old one out to the left. Popping mirrors this, so the revealed screen
        // enters from the left.
        NavHost(
            navController,
            "main",
            enterTransition = { slideInHorizontally { it } },
            exitTransition = { slideOutHorizontally { -it } },
            popEnterTransition = { slideInHorizontally { -it } },
            popExitTransition = { slideOutHorizontally { it } },
        ) {
            // The start destination. Each destination builds a screen value from the shared
            // dependencies, then invokes it with the AnimatedContentScope receiver and the
            // NavBackStackEntry that carries the route's arguments.
            composable("main") {
                MainTabRoute(navController, sessionStore, planeRepo, apiClient, commonRepo, payCenterLauncher, loginSheet)(this, it)
            }
            // With BoolType, the segment is parsed as a boolean, so links must be written as
            // login/phone/true or login/phone/false.
            composable(
                "login/phone/{read}",
                arguments = listOf(navArgument("read") { type = NavType.BoolType }),
            ) {
                LoginPhoneDestination(navController, authRepo)(this, it)
            }
            composable(
                "login/code/{phone}",
                arguments = listOf(navArgument("phone") { type = NavType.StringType }),
            ) {
                LoginPhoneCodeScreen(navController, sessionStore, authRepo)(this, it)
            }
            // Settings gets the same loginSheet instance as the main tab, so login flows started
            // from either place share one launcher.
            composable("settings") { SettingsScreen(navController, sessionStore, appUpdateController, loginSheet)(this, it) }
            composable("stationMessages") { StationMessageRoute(navController, commonRepo)(this, it) }
            composable("common/info") { CommonInformationRoute(navController, commonRepo)(this, it) }
            composable("common/contact/insert") { ContactsInsertRoute(navController, commonRepo)(this, it) }
            composable(
                "common/contact/edit/{contact}",
                arguments = listOf(navArgument("contact") { type = NavType.StringType }),
            ) { ContactEditRoute(navController, commonRepo)(this, it) }
            composable("common/passenger/insert") { PassengerInsertRoute(navController, commonRepo)(this, it) }
            composable(
                "common/passenger/edit/{passenger}",
                arguments = listOf(navArgument("passenger") { type = NavType.StringType }),
            ) { PassengerEditRoute(navController, commonRepo)(this, it) }
            composable("common/voucher/insert") { VoucherInsertRoute(navController, commonRepo)(this, it) }
            composable(
                "common/voucher/edit/{voucher}",
                arguments = listOf(navArgument("voucher") { type = NavType.StringType }),
            ) { VoucherEditRoute(navController, commonRepo)(this, it) }
            composable(
                "common/voucher/select",
                arguments = emptyList(),
            ) { VoucherSelectRoute(navController, commonRepo)(this, it) }
            composable("invoice") { InvoiceRoute(navController, commonRepo)(this, it) }
            composable(
                "invoice/apply/{id}",
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
            ) { InvoiceApplyRoute(navController, commonRepo)(this, it) }
            // This route and invoice/apply/{id} differ only by segment count. For example,
            // invoice/apply/7/120 matches here with id "7" and amount "120", while invoice/apply/7
            // matches the one-argument route.
            composable(
                "invoice/apply/{id}/{amount}",
                arguments = listOf(
                    navArgument("id") { type = NavType.StringType },
                    navArgument("amount") { type = NavType.StringType },
                ),
            ) { InvoiceApplyWithAmountRoute(navController, commonRepo)(this, it) }
            composable(
                "invoice/applyInfo/{item}",
                arguments = listOf(navArgument("item") { type = NavType.StringType }),
            ) { InvoiceApplyItemRoute(navController, commonRepo)(this, it) }
            composable(
                "invoice/detail/{invoice}",
                arguments = listOf(navArgument("invoice") { type = NavType.StringType }),
            ) { InvoiceDetailRoute(navController)(this, it) }
            composable("trip/home") { TripHomeDestination(navController)(this, it) }
            composable("trip/list") { TripListDestination(navController, commonRepo, planeRepo, payCenterLauncher)(this, it) }
            composable("feedback") { FeedbackDestination(navController, commonRepo)(this, it) }
            composable("customerService") { CustomerServiceDestination(navController, customerServiceRepo, apiClient)(this, it) }
            composable("about") { AboutDestination(navController)(this, it) }
            composable("accountSafe") { AccountSafeDestination(navController, sessionStore, authRepo)(this, it) }
            composable("account/phone") { UpdatePhoneDestination(navController, authRepo)(this, it) }
            composable(
                "account/phone/code/{phone}",
                arguments = listOf(navArgument("phone") { type = NavType.StringType }),
            ) { UpdatePhoneCodeDestination(navController, sessionStore, authRepo)(this, it) }
            composable("agreement/user") { UserAgreementDestination(navController)(this, it) }
            composable("agreement/privacy") { PrivacyAgreementDestination(navController)(this, it) }
            composable("icp") { IcpRecordalDestination(navController)(this, it) }
            // A path argument cannot contain an unescaped slash, so a URL has to be encoded before
            // it is placed in this route; otherwise it splits into extra segments and matches
            // nothing.
            composable(
                "web/{url}",
                arguments = listOf(navArgument("url") { type = NavType.StringType }),
            ) { WebAnyDestination(navController)(this, it) }
            // The publish screen receives both the session store and the login launcher, alongside
            // the plane repository.
            composable("planeDemand/publish") { PlaneDemandPublishDestination(navController, planeRepo, sessionStore, loginSheet)(this, it) }
            composable("planeDemand/list") { PlaneDemandListScreen(navController, planeRepo, sessionStore, payCenterLauncher)(this, it) }
            composable(
                "planeDemand/detail/{demandNo}",
                arguments = listOf(navArgument("demandNo") { type = NavType.StringType }),
            ) { PlaneDemandDetailScreen(navController, planeRepo)(this, it) }
            composable(
                "planeDemand/quote/{demand}/{quote}",
                arguments = listOf(
                    navArgument("demand") { type = NavType.StringType },
                    navArgument("quote") { type = NavType.StringType },
                ),
            ) { PlaneDemandQuoteDetailScreen(navController, planeRepo)(this, it) }
            composable(
                "planeDemand/orderPre/{demand}/{quote}",
                arguments = listOf(
                    navArgument("demand") { type = NavType.StringType },
                    navArgument("quote") { type = NavType.StringType },
                ),
            ) { PlaneDemandOrderPreScreen(navController, planeRepo, commonRepo, payCenterLauncher)(this, it) }
            composable(
                "planeDemand/order/{orderNo}",
                arguments = listOf(navArgument("orderNo") { type = NavType.StringType }),
            ) { PlaneDemandOrderDetailScreen(navController, planeRepo, payCenterLauncher)(this, it) }
            composable(
                "planeDemand/paySuccess/{orderNo}",
                arguments = listOf(navArgument("orderNo") { type = NavType.StringType }),
            ) { PlaneDemandPaySuccessScreen(navController, planeRepo)(this, it) }
            composable(
                "planeDemand/refundApply/{orderNo}",
                arguments = listOf(navArgument("orderNo") { type = NavType.StringType }),
            ) { PlaneDemandRefundApplyScreen(navController, planeRepo)(this, it) }
            composable(
                "planeDemand/refund/{refundNo}",
                arguments = listOf(navArgument("refundNo") { type = NavType.StringType }),
            ) { PlaneDemandRefundDetailScreen(navController, planeRepo)(this, it) }
            composable(
                "planeDemand/rebookApply/{orderNo}",
                arguments = listOf(navArgument("orderNo") { type = NavType.StringType }),
            ) { PlaneDemandRebookApplyScreen(navController, planeRepo)(this, it) }
            composable(
                "planeDemand/rebook/{rebookNo}",
                arguments = listOf(navArgument("rebookNo") { type = NavType.StringType }),
            ) { PlaneDemandRebookDetailRoute(navController, planeRepo, payCenterLauncher)(this, it) }
            composable("planeDemand/help") { PlaneDemandHelpListRoute(navController, planeRepo, apiClient)(this, it) }
            composable(
                "planeDemand/help/{help}",
                arguments = listOf(navArgument("help") { type = NavType.StringType }),
            ) { PlaneDemandHelpDetailRoute(navController, planeRepo, apiClient)(this, it) }
            // kind and businessNo are optional query arguments. pay/A1/99 matches with kind
            // "generic" and businessNo "". This exact template string also appears in the showBack
            // exclusion set, so renaming it here requires the same change there.
            composable(
                route = "pay/{orderNo}/{amount}?kind={kind}&businessNo={businessNo}",
                arguments = listOf(
                    navArgument("orderNo") { type = NavType.StringType },
                    navArgument("amount") { type = NavType.StringType },
                    navArgument("kind") { type = NavType.StringType; defaultValue = "generic" },
                    navArgument("businessNo") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { PayCenterRoute(navController, paymentMgr, planeRepo)(this, it) }
        }
        // Aligned to the top-start corner above whichever screen is showing. Tapping it pops
        // exactly one back-stack entry, and closeStyle switches its look on the contact, passenger
        // and voucher routes.
        GlobalGrassBackButton(
            visible = showBack,
            onBack = { navController.popBackStack() },
            modifier = Modifier.align(Alignment.TopStart),
            closeStyle = showContactLabel,
        )
        // The popup, bottom-sheet, offline, toast and update hosts are declared after the NavHost
        // and back button, so each draws above every screen.
        GrassTopPopupHost()
        GrassRightTopPopupHost()
        GrassBottomSheetHost()
        // The offline host receives applicationContext, like the session store and API client.
        GrassNoInternetConnectionHost(context.applicationContext)
        // Toasts are pinned to the top-center of the full-screen Box.
        GrassToastHost(modifier = Modifier.align(Alignment.TopCenter))
        // Declared last, so the update host draws above everything else, driven by the same
        // controller instance that the settings screen receives.
        AppUpdateHost(appUpdateController)
    }
}
