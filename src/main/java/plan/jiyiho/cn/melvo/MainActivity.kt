/*
 * Hosts the app's only activity: it initialises MelvoStore and PlayerController, handles launch
 * intents (audio shared to or opened with the app, or an extra asking to open the player or
 * queue), and then composes onboarding or the library inside MelvoTheme. On a plain launch a
 * splash overlay plays first, with runSplashSequence driving its progress; once splashFlying turns
 * true the splash fades while a mark and the title text fly from the bounds SplashScreen records
 * in SplashFlight.from and textFrom to the bounds read from SplashFlight.to and textTo. Finishing
 * onboarding instead starts a morph overlay that grows a solid surface out of the tapped rect.
 */
package plan.jiyiho.cn.melvo

import android.Manifest
import android.app.Activity
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.delay
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.MelvoApp
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.SplashFlight
import plan.jiyiho.cn.melvo.ui.SplashScreen
import plan.jiyiho.cn.melvo.ui.components.InkMark
import plan.jiyiho.cn.melvo.ui.components.PlayPauseMorph
import plan.jiyiho.cn.melvo.ui.motion.PlayerMorphHost
import plan.jiyiho.cn.melvo.ui.screens.OnboardingScreen
import plan.jiyiho.cn.melvo.ui.theme.MelvoTheme
import plan.jiyiho.cn.melvo.ui.theme.MvMotion
import plan.jiyiho.cn.melvo.ui.theme.MvText

/**
 * Wraps MelvoApp with a library refresh whose effect is keyed on state.onboarded, so it runs on
 * first composition and again whenever that flag changes. It refreshes only when the flag is true
 * and the audio read permission is already granted, and it never asks for the permission itself. A
 * true fromExternal selects the delayed refresh, which passes true as the second argument.
 */
@Composable
private fun SilentLibrary(fromExternal: Boolean = false) {
    val context = LocalContext.current
    val state by MelvoStore.state.collectAsState()
    LaunchedEffect(state.onboarded) {
        if (state.onboarded) {
            // From API 33 (TIRAMISU) audio access is checked through READ_MEDIA_AUDIO; older
            // releases check READ_EXTERNAL_STORAGE instead.
            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_AUDIO
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                if (!fromExternal) {
                    MelvoStore.refreshOnLaunch(context)
                } else {
                    // Give an externally launched start some time before rescanning the library
                    delay(4000L)
                    MelvoStore.refreshOnLaunch(context, true)
                }
            }
        }
    }
    MelvoApp()
}

/**
 * Runs after every successful composition and sets the status bar icon contrast from the palette:
 * a dark palette sets isAppearanceLightStatusBars to false, which gives light icons. It does
 * nothing when the context is not an Activity or the window is null.
 */
@Composable
private fun SystemBarTuner() {
    val palette = LocalMelvoPalette.current
    val context = LocalContext.current
    val activity = context as? Activity
    SideEffect {
        if (activity != null) {
            val window = activity.window ?: return@SideEffect
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.isAppearanceLightStatusBars = !palette.isDark
        }
    }
}

class MainActivity : ComponentActivity() {

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity reaches the STARTED state.
     */
    private val notifLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* the result is not used */ }

    override fun onPause() {
        super.onPause()
        // Saves player state each time the activity is paused, so the state is written before the
        // process can be killed in the background.
        PlayerController.saveNow()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the new intent rather than the launch
        // intent. Both handlers run, so an intent that carries both a VIEW uri and an open target
        // does both things.
        setIntent(intent)
        handleExternalIntent(intent)
        handleOpenTargetIntent(intent)
    }

    /** Plays the audio of a share / open-with intent; returns true if one was handled. */
    @Suppress("DEPRECATION")
    private fun handleExternalIntent(intent: Intent?): Boolean {
        // Only ACTION_VIEW (uri in data) and ACTION_SEND (uri in EXTRA_STREAM) are recognised. Any
        // other action, a null intent or a missing uri returns false without touching the player.
        // API 33 uses the typed getParcelableExtra overload, and older releases use the deprecated
        // one, which is why the warning is suppressed.
        val uri = when (intent?.action) {
            Intent.ACTION_VIEW -> intent?.data
            Intent.ACTION_SEND -> if (Build.VERSION.SDK_INT >= 33)
                intent?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else intent?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            else -> null
        } ?: return false
        PlayerController.playExternal(this, uri)
        return true
    }

    private fun handleOpenTargetIntent(intent: Intent?): Boolean {
        // The queue target requests the player first and then the queue. An unknown or missing
        // extra returns false.
        return when (intent?.getStringExtra(EXTRA_OPEN_TARGET)) {
            OPEN_TARGET_QUEUE -> {
                PlayerController.requestOpenPlayer()
                PlayerController.requestOpenQueue()
                true
            }
            OPEN_TARGET_PLAYER -> {
                PlayerController.requestOpenPlayer()
                true
            }
            else -> false
        }
    }

    // window background shown before Compose draws, matching the theme setting
    private fun launchScrimColor(): Int {
        // themeMode 1 forces light, 2 forces dark, and any other value follows the system night
        // flag. For example, mode 0 on a phone in dark mode returns the dark colour.
        val dark = when (MelvoStore.state.value.settings.themeMode) {
            1 -> false
            2 -> true
            else -> (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
        }
        return if (dark) 0xFF171917.toInt() else 0xFFF4F5F3.toInt()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // On API 33 and later, notification permission is requested only if it is not yet granted.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)

        // Both singletons are initialised before the intent handlers run, because those handlers
        // call PlayerController and launchScrimColor reads MelvoStore.state.
        MelvoStore.init(this)
        PlayerController.init(this)

        // If either handler returns true, the splash is skipped. An external launch also paints
        // the window background with the theme colour so the frame before Compose draws matches
        // the theme.
        val externalLaunch = handleExternalIntent(intent)
        val openTargetLaunch = handleOpenTargetIntent(intent)
        if (externalLaunch) {
            window.setBackgroundDrawable(ColorDrawable(launchScrimColor()))
        }
        setContent {
            val state by MelvoStore.state.collectAsState()
            MelvoTheme(themeMode = state.settings.themeMode) {
                SystemBarTuner()
                // the splash only plays on a plain launch
                var introDone by rememberSaveable {
                    // rememberSaveable keeps the flag across recreation, so a rotation after the
                    // splash does not replay it.
                    mutableStateOf(externalLaunch || openTargetLaunch)
                }
                val coverScope = rememberCoroutineScope()
                // morphProgress (0 to 1) drives the PlayerMorphHost growth and morphAlpha fades
                // the overlay. morphRectState is passed as a State object so that
                // playEnterAnimation can reset it to null when it finishes.
                val morphProgress = remember { Animatable(0f) }
                val morphAlpha = remember { Animatable(1f) }
                val morphRectState = remember { mutableStateOf<Rect?>(null) }
                var morphRect by morphRectState

                Box(Modifier.fillMaxSize()) {
                    if (!state.onboarded) {
                        OnboardingScreen { rect ->
                            // the morph runs only once
                            if (morphRect != null) return@OnboardingScreen
                            morphRect = rect
                            // The order matters. The morph grows to full, onboarding is marked
                            // done, the overlay fades out, and only then is the rect cleared so the
                            // overlay leaves composition.
                            coverScope.launch {
                                playEnterAnimation(morphProgress, morphAlpha, this@MainActivity, morphRectState)
                            }
                        }
                    } else {
                        // Passing externalLaunch makes an open-with or share start wait before
                        // rescanning.
                        SilentLibrary(externalLaunch)
                    }
                    // The splash is drawn after the main content in the same Box, so it sits on
                    // top of it.
                    if (!introDone) {
                        val splashLaunchProgress = remember { Animatable(0f) }
                        val splashFlying = remember { mutableStateOf(false) }
                        var splashReplaceLibrary by splashFlying
                        val density = LocalDensity.current.density
                        val palette = LocalMelvoPalette.current
                        // A keyless remember runs this block once each time the splash enters
                        // composition. It clears the shared SplashFlight bounds before this splash
                        // records new ones.
                        remember {
                            SplashFlight.from.value = null
                            SplashFlight.to.value = null
                            SplashFlight.textFrom.value = null
                            SplashFlight.textTo.value = null
                        }
                        // Runs the sequence once. Setting introDone afterwards removes this whole
                        // branch, which also disposes the splash state remembered here.
                        LaunchedEffect(Unit) {
                            runSplashSequence(splashLaunchProgress, splashFlying, mutableStateOf(true))
                            introDone = true
                        }
                        val splashProgress = splashLaunchProgress.value
                        val windowFrom = SplashFlight.from.value
                        val windowTo = SplashFlight.to.value
                        // Before the flight, the splash fades linearly with progress (0.3 gives
                        // 0.7). During the flight it is gone by 55% progress: 0.275 gives 0.5, and
                        // 0.55 or more gives 0.
                        val splashAlpha = if (!splashReplaceLibrary) {
                            1f - splashProgress
                        } else {
                            (1f - splashProgress / 0.55f).coerceIn(0f, 1f)
                        }
                        Box(Modifier.fillMaxSize()) {
                            // At zero alpha the layer and its tap blocker leave composition, so
                            // taps reach the content underneath.
                            if (splashAlpha > 0f) {
                                Box(
                                    Modifier
                                        .fillMaxSize()
                                        // swallows touches while the splash is visible
                                        .pointerInput(Unit) { detectTapGestures { } }
                                        .graphicsLayer { alpha = splashAlpha },
                                ) {
                                    // During the flight the logo fades over the first 20% of
                                    // progress: 0.1 gives 0.5, and 0.2 or more gives 0.
                                    val logoAlpha = if (!splashReplaceLibrary) {
                                        1f
                                    } else {
                                        (1f - splashProgress / 0.2f).coerceIn(0f, 1f)
                                    }
                                    SplashScreen(
                                        hideHero = splashReplaceLibrary,
                                        contentAlpha = logoAlpha,
                                        onMarkBounds = { bounds -> SplashFlight.from.value = bounds },
                                        onTitleBounds = { bounds -> SplashFlight.textFrom.value = bounds },
                                    )
                                }
                            }
                            if (splashReplaceLibrary && windowFrom != null && windowTo != null) {
                                // Bounds are interpolated with the eased openT from
                                // MvMotion.standard. Offsets stay in pixels and sizes are divided
                                // by density to get dp. The mark goes from 28% of the start width
                                // to 50% of the target width. Example: a start width of 300px, a
                                // target width of 120px, density 3 and openT 0.5 give w = 210px
                                // (70dp) and markSize = (84 + (60 - 84) × 0.5) / 3 = 24dp.
                                val openT = MvMotion.standard.transform(splashProgress)
                                val w = windowFrom.width + (windowTo.width - windowFrom.width) * openT
                                val h = windowFrom.height + (windowTo.height - windowFrom.height) * openT
                                val left = windowFrom.left + (windowTo.left - windowFrom.left) * openT
                                val top = windowFrom.top + (windowTo.top - windowFrom.top) * openT
                                val markSize = (windowFrom.width * 0.28f +
                                    (windowTo.width * 0.5f - windowFrom.width * 0.28f) * openT) / density
                                Box(
                                    Modifier
                                        .offset { IntOffset(left.toInt(), top.toInt()) }
                                        .size(
                                            width = (w / density).dp,
                                            height = (h / density).dp,
                                        ),
                                ) {
                                    // wipeT stays 0 until progress 0.5 and then reaches 1 at
                                    // progress 1.0, crossfading the ink mark out and the
                                    // play/pause icon in. At progress 0.75, wipeT is 0.5.
                                    val wipeT = ((splashProgress - 0.5f) / 0.5f).coerceIn(0f, 1f)
                                    InkMark(
                                        size = (w / density).dp,
                                        glyphSize = markSize.dp,
                                        alpha = 1f - wipeT,
                                        modifier = Modifier.align(Alignment.Center),
                                    )
                                    // The icon is composed only once it has started to become
                                    // visible.
                                    if (wipeT > 0f) {
                                        PlayPauseMorph(
                                            playing = SplashFlight.targetPlaying.value, color = Color.White,
                                            modifier = Modifier.align(Alignment.Center).size(20.dp).graphicsLayer { alpha = wipeT },
                                        )
                                    }
                                }
                            }
                            val textFrom = SplashFlight.textFrom.value
                            val textTo = SplashFlight.textTo.value
                            if (splashReplaceLibrary && textFrom != null && textTo != null) {
                                // The title uses the same eased interpolation. Its font size
                                // shrinks from 26sp to 20sp and its letter spacing widens from 0
                                // to 3sp; at textT 0.5 these are 23sp and 1.5sp.
                                val textT = MvMotion.standard.transform(splashProgress)
                                val w = textFrom.width + (textTo.width - textFrom.width) * textT
                                val h = textFrom.height + (textTo.height - textFrom.height) * textT
                                val left = textFrom.left + (textTo.left - textFrom.left) * textT
                                val top = textFrom.top + (textTo.top - textFrom.top) * textT
                                Box(
                                    Modifier
                                        .offset { IntOffset(left.toInt(), top.toInt()) }
                                        .size(
                                            width = (w / density).dp,
                                            height = (h / density).dp,
                                        ),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        "予声",
                                        color = palette.onSurface,
                                        style = MvText.hero.copy(
                                            fontSize = (-6f * textT + 26f).sp,
                                            letterSpacing = (textT * 3f).sp,
                                        ),
                                    )
                                }
                            }
                        }
                    }
                    // Declared last so it draws above both onboarding and the splash. It exists
                    // only while morphRect is non-null, swallows taps, and follows morphAlpha.
                    morphRect?.let { rect ->
                        val palette = LocalMelvoPalette.current
                        Box(
                            Modifier
                                .fillMaxSize()
                                .pointerInput(Unit) { detectTapGestures { } }
                                .graphicsLayer { alpha = morphAlpha.value },
                        ) {
                            // grows a solid surface out of the onboarding rect
                            PlayerMorphHost(
                                morphProgress,
                                false,
                                rect,
                                null,
                                null,
                                palette.onSurface,
                                palette.onSurface,
                                0.dp,
                                0.dp,
                                null,
                            ) {
                                Box(
                                    Modifier
                                        .fillMaxSize()
                                        .background(palette.onSurface),
                                )
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * These are the extra key and values that handleOpenTargetIntent recognises. They are public
     * constants, so callers can build matching intents.
     */
    companion object {
        const val EXTRA_OPEN_TARGET = "plan.jiyiho.cn.melvo.extra.OPEN_TARGET"
        const val OPEN_TARGET_PLAYER = "player"
        const val OPEN_TARGET_QUEUE = "queue"
    }
}
