/*
 * Shows a full-screen WebView whose page can speak text aloud in Estonian through a JavaScript
 * bridge backed by Android TextToSpeech. At start-up it also asks the user for the draw-over-apps
 * and battery-optimization exemptions and starts PickupService in the foreground. TextToSpeech
 * setup is asynchronous: onCreate, the 3-second fail-safe, onInit and the bridge's speak can each
 * shut the current instance down and build a new one, and every new instance reports back through
 * onInit. These paths share tts, ttsEngine, ttsReady, initRetryCount and pendingUtterances. Page
 * calls made before ttsReady is set are held in pendingUtterances, and onInit speaks them in order
 * once a usable Estonian language or voice is set.
 */
package com.example.hellyonline

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat

import java.util.Locale

/* ================= Activity ================= */

class MainActivity : ComponentActivity(), TextToSpeech.OnInitListener {

    /**
     * Request codes tell onActivityResult which settings screen has just returned; each must stay
     * distinct.
     */
    companion object {
        private const val REQUEST_OVERLAY_PERMISSION = 1
        private const val REQUEST_BATTERY_OPTIMIZATION = 2
    }
    /**
     * Reassigned whenever the engine is switched, always after shutdown() on the old instance;
     * every new instance is built with this activity as listener, so it triggers another onInit.
     */
    private lateinit var tts: TextToSpeech
    /**
     * Set to true only in onInit, once setLanguage succeeds or an Estonian voice is found; while
     * false, TtsBridge.speak queues text instead of speaking.
     */
    private var ttsReady = false
    private var ttsEngine: String? = null // engine the current TextToSpeech was made with (null: the device default)
    private var initRetryCount = 0        // Neurokõne re-init attempts made so far
    private val ENGINE_ID_NEURO_OLD = "ee.ut.cs.nlp.neurokone"  // Old package name
    private val ENGINE_ID_NEURO = "com.tartunlp.neurokone"      // New package name
    private val ENGINE_ID_GOOGLE = "com.google.android.tts"
    private val MAX_INIT_RETRIES = 3      // Try up to three times before switching to Google TTS

    /* järjekord, kuni TTS valmis */
    private val pendingUtterances = mutableListOf<String>()

    /**
     * Order matters: the permission dialogs are raised first, then TextToSpeech is created. The
     * WebView that exposes the bridge is built only after tts is assigned, so a page call to
     * stop() cannot reach an uninitialized lateinit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /* täisekraan, peida süsteemiribad */
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        
        // Check overlay permission after creating window
        checkSystemAlertWindowPermission()
        
        // Check battery optimization settings
        checkBatteryOptimization()

        /* ---- TTS init ---- */
        val neuroInstalled = hasEngine(ENGINE_ID_NEURO) || hasEngine(ENGINE_ID_NEURO_OLD)
        // neuroInstalled is used only for this log line; the engine choice below checks each
        // package again.
        Log.d("NLP_TTS", "Neurokõne installed: $neuroInstalled")
        
        // Preference order is the new neural package, then the old one, then ENGINE_ID_GOOGLE. For
        // example, with only the old package installed the result is ENGINE_ID_NEURO_OLD.
        val neuroEngine = when {
            hasEngine(ENGINE_ID_NEURO) -> ENGINE_ID_NEURO
            hasEngine(ENGINE_ID_NEURO_OLD) -> ENGINE_ID_NEURO_OLD
            else -> ENGINE_ID_GOOGLE
        }
        Log.d("NLP_TTS", "Init TTS, engine=$neuroEngine")
        // ttsEngine is recorded only after the constructor returns. If it throws, the catch builds
        // an instance on the device default engine and leaves ttsEngine null, so later checks
        // treat that instance as not neural.
        try {
            tts = TextToSpeech(this, this, neuroEngine)
            ttsEngine = neuroEngine
        } catch (e: Exception) {
            Log.e("NLP_TTS", "Error initializing TTS: ${e.message}", e)
            tts = TextToSpeech(this, this)
        }

        /* Fail-safe: kui 3 s jooksul pole TTS valmis, proovime Neurokõnet uuesti või kasutame Google TTS-i */
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs once, 3000 ms after onCreate, and only if onInit has not yet marked TTS ready.
            // With a neural engine and initRetryCount 0, the test 0 < 3 holds: the old instance is
            // shut down, the count becomes 1 and a new neural instance is built.
            if (!ttsReady) {
                Log.w("NLP_TTS", "⚠️  Init võtab üle 3 sekundi …")
                if (ttsEngine == ENGINE_ID_NEURO || ttsEngine == ENGINE_ID_NEURO_OLD) {
                    if (initRetryCount < MAX_INIT_RETRIES) {
                        Log.w("NLP_TTS", "Reinitializing with Neurokõne again (attempt ${initRetryCount+1}/$MAX_INIT_RETRIES)")
                        tts.shutdown()
                        initRetryCount += 1
                        // Re-creates with neuroEngine as chosen in onCreate; ttsEngine is left as
                        // it was, because the engine does not change.
                        tts = TextToSpeech(this, this, neuroEngine)
                        return@postDelayed
                    }
                }

                // Reached only when the engine is neural and initRetryCount has already reached
                // MAX_INIT_RETRIES (3); the engine is then replaced with ENGINE_ID_GOOGLE and the
                // user gets a toast.
                if ((ttsEngine == ENGINE_ID_NEURO || ttsEngine == ENGINE_ID_NEURO_OLD) &&
                    initRetryCount >= MAX_INIT_RETRIES) {
                    Log.w("NLP_TTS", "Neurokõne initialization failed after $MAX_INIT_RETRIES attempts, switching to Google TTS")
                    tts.shutdown()
                    tts = TextToSpeech(this, this, ENGINE_ID_GOOGLE)
                    ttsEngine = ENGINE_ID_GOOGLE
                    Toast.makeText(this, "Neurokõne ei käivitunud, kasutan Google TTS-i", Toast.LENGTH_LONG).show()
                }
            }
        }, 3000)

        /* ---- WebView init ---- */
        val wv = WebView(this)
        // The page needs JavaScript and DOM storage. With mediaPlaybackRequiresUserGesture false,
        // the page's media can play without a tap.
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }
        wv.webChromeClient = WebChromeClient()
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing URLs to an external browser.
        wv.webViewClient = WebViewClient()       // jäta kõik ühes WebView'is
        // The bridge becomes window.AndroidTTS in the page; only its @JavascriptInterface methods
        // can be called from script.
        wv.addJavascriptInterface(TtsBridge(), "AndroidTTS")
        wv.loadUrl("https://www.webapp.example/")
        // The WebView is the whole content view, with no native layout around it.
        setContentView(wv)
        
        // Start PickupService
        Log.d("MainActivity", "🚀 Starting PickupService...")
        Log.d("MainActivity", "📋 Package name: $packageName")
        Log.d("MainActivity", "📋 Service class: ${PickupService::class.java.name}")
        
        try {
            val serviceIntent = Intent(this, PickupService::class.java)
            Log.d("MainActivity", "📋 Service intent created: $serviceIntent")
            
            // On Android 8 and later, a service started this way must call startForeground itself
            // within a short time limit, or the system stops it. The returned ComponentName is
            // only logged.
            val result = ContextCompat.startForegroundService(this, serviceIntent)
            Log.d("MainActivity", "✅ PickupService start result: $result")
            
            // Check if service is running after 1 second
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs 1000 ms later and only writes log output; it does not restart the service.
                checkServiceStatus()
            }, 1000)
            
        } catch (e: Exception) {
            Log.e("MainActivity", "❌ Failed to start PickupService: ${e.message}", e)
        }
    }
    
    /**
     * Diagnostic only. It scans the running services for PickupService's fully qualified class
     * name and, on a miss, logs this package's running services. On Android 8 and later,
     * getRunningServices returns only the caller's own services, which is enough here.
     */
    private fun checkServiceStatus() {
        Log.d("MainActivity", "🔍 Checking if PickupService is running...")
        try {
            // Check if service is running using ActivityManager
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Integer.MAX_VALUE removes any cap on how many service entries are returned.
            val services = activityManager.getRunningServices(Integer.MAX_VALUE)
            
            var isRunning = false
            for (service in services) {
                if (service.service.className == "com.example.hellyonline.PickupService") {
                    isRunning = true
                    break
                }
            }
            
            if (isRunning) {
                Log.d("MainActivity", "✅ PickupService is running!")
            } else {
                Log.w("MainActivity", "❌ PickupService is NOT running!")
                // Log running services for debugging
                Log.d("MainActivity", "📋 Running services:")
                // Filters by packageName so only this app's services are listed.
                for (service in services) {
                    if (service.service.packageName == packageName) {
                        Log.d("MainActivity", "  - ${service.service.className}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "❌ Failed to check service status: ${e.message}", e)
        }
    }

    /* ================= Permissions ================= */

    private fun checkSystemAlertWindowPermission() {
        Log.d("MainActivity", "🔍 Checking SYSTEM_ALERT_WINDOW permission...")
        
        // If the overlay permission is already granted, no dialog is shown; otherwise the user is
        // prompted at every onCreate.
        if (!Settings.canDrawOverlays(this)) {
            Log.w("MainActivity", "❌ SYSTEM_ALERT_WINDOW permission not granted")
            showPermissionDialog()
        } else {
            Log.d("MainActivity", "✅ SYSTEM_ALERT_WINDOW permission granted")
        }
    }
    
    /**
     * Non-cancelable, so the user has to press one of the two buttons. The positive button's
     * outcome comes back through onActivityResult under REQUEST_OVERLAY_PERMISSION.
     */
    private fun showPermissionDialog() {
        AlertDialog.Builder(this)
            .setTitle("Ekraani äratamise õigus")
            .setMessage("HelliApp vajab õigust ekraani süütamiseks, kui seadet raputatakse.\n\n" +
                    "See võimaldab äppil:\n" +
                    "• Süüdata ekraani, kui võtate seadme kätte\n" +
                    "• Töötada ka lukustatud ekraaniga\n\n" +
                    "Palun lubage 'Kuva teiste äppide kohal' õigus.")
            .setPositiveButton("Ava seaded") { _, _ ->
                try {
                    // The package: URI opens this app's own entry on the overlay permission screen
                    // instead of the full list of apps.
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                    startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION)
                } catch (e: Exception) {
                    Log.e("MainActivity", "Failed to open overlay permission settings: ${e.message}")
                    Toast.makeText(this, "Ei saanud seadeid avada", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Hiljem") { dialog, _ ->
                dialog.dismiss()
                Toast.makeText(this, "Ekraani äratamine ei pruugi töötada", Toast.LENGTH_LONG).show()
            }
            .setCancelable(false)
            .show()
    }
    
    /**
     * If both exemptions are missing, both dialogs appear: this one 2000 ms after the overlay
     * dialog. Unlike that dialog, it can be dismissed with back.
     */
    private fun checkBatteryOptimization() {
        Log.d("MainActivity", "🔍 Checking battery optimization settings...")
        
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName)
        
        if (!isIgnoringBatteryOptimizations) {
            Log.w("MainActivity", "⚠️ Battery optimization is enabled for this app")
            // Show dialog after a short delay
            Handler(Looper.getMainLooper()).postDelayed({
                showBatteryOptimizationDialog()
            }, 2000)
        } else {
            Log.d("MainActivity", "✅ Battery optimization is disabled for this app")
        }
    }
    
    private fun showBatteryOptimizationDialog() {
        AlertDialog.Builder(this)
            .setTitle("Aku optimeerimise seaded")
            .setMessage("Ekraani äratamise teenuse töös hoidmiseks on soovitatav keelata aku optimeerimine.\n\n" +
                    "See tagab, et:\n" +
                    "• Teenus jääb tööle ka taustal\n" +
                    "• Raputuse tuvastamine toimib usaldusväärselt\n" +
                    "• Äpp reageerib kiiresti liikumisele\n\n" +
                    "Palun valige 'Ära optimeeri' või 'Luba'.")
            .setPositiveButton("Ava seaded") { _, _ ->
                try {
                    // This action asks about this one package directly. If it cannot be launched,
                    // the catch opens the general optimization list with plain startActivity, so
                    // that route produces no onActivityResult call.
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    intent.data = Uri.parse("package:$packageName")
                    startActivityForResult(intent, REQUEST_BATTERY_OPTIMIZATION)
                } catch (e: Exception) {
                    Log.e("MainActivity", "Failed to open battery optimization settings: ${e.message}")
                    // Fallback to general battery optimization settings
                    try {
                        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        startActivity(intent)
                        Toast.makeText(this, "Otsige üles HelliApp ja keelake optimeerimine", Toast.LENGTH_LONG).show()
                    } catch (e2: Exception) {
                        Toast.makeText(this, "Ei saanud seadeid avada", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Hiljem") { dialog, _ ->
                dialog.dismiss()
                Toast.makeText(this, "Teenus võib taustal peatuda", Toast.LENGTH_LONG).show()
            }
            .setCancelable(true)
            .show()
    }
    
    /**
     * resultCode is ignored; each branch queries the current permission or optimization state,
     * because that state is what counts.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_OVERLAY_PERMISSION -> {
                if (Settings.canDrawOverlays(this)) {
                    Log.d("MainActivity", "Overlay permission granted!")
                    Toast.makeText(this, "Tänan! Ekraani äratamine on nüüd lubatud", Toast.LENGTH_SHORT).show()
                } else {
                    Log.w("MainActivity", "Overlay permission denied")
                    Toast.makeText(this, "Ekraani äratamine ei pruugi töötada", Toast.LENGTH_LONG).show()
                }
            }
            REQUEST_BATTERY_OPTIMIZATION -> {
                val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    Log.d("MainActivity", "Battery optimization disabled!")
                    Toast.makeText(this, "Suurepärane! Teenus töötab nüüd usaldusväärselt", Toast.LENGTH_SHORT).show()
                } else {
                    Log.w("MainActivity", "Battery optimization still enabled")
                    Toast.makeText(this, "Teenus võib mõnikord peatuda", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /* ================= Cleanup ================= */

    override fun onDestroy() {
        super.onDestroy()
        // Guards against UninitializedPropertyAccessException when tts was never assigned because
        // both constructors in onCreate threw.
        if (::tts.isInitialized) {
            tts.shutdown()
        }
    }

    /* ================= TTS init callback ================= */

    override fun onInit(status: Int) {
        // On failure, a neural engine is replaced with ENGINE_ID_GOOGLE. Any other engine gets a
        // toast and opens accessibility settings. Either way the method returns with ttsReady
        // still false.
        if (status != TextToSpeech.SUCCESS) {
            Log.e("NLP_TTS", "❌ init failed ($status)")
            // If Neurokõne failed to initialize, try with Google TTS
            if (ttsEngine == ENGINE_ID_NEURO || ttsEngine == ENGINE_ID_NEURO_OLD) {
                Log.w("NLP_TTS", "Neurokõne initialization failed, trying Google TTS")
                tts.shutdown()
                // The new instance calls onInit again, and that call takes the non-neural path if
                // it fails as well.
                tts = TextToSpeech(this, this, ENGINE_ID_GOOGLE)
                ttsEngine = ENGINE_ID_GOOGLE
            } else {
                // Open accessibility settings if the non-Neurokõne engine fails
                Toast.makeText(this, "TTS ei tööta. Palun kontrollige TTS seadeid.", Toast.LENGTH_LONG).show()
                try {
                    startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                } catch (e: Exception) {
                    Log.e("NLP_TTS", "Failed to open TTS settings: ${e.message}")
                }
            }
            return
        }

        // defaultEngine is the user's default engine setting, not necessarily the engine this
        // instance was built with; ttsEngine tracks the latter.
        Log.d("NLP_TTS", "TTS initialized successfully with engine: ${tts.defaultEngine}")
        
        // Make sure we're using Neurokõne if it's installed
        if (ttsEngine != ENGINE_ID_NEURO && ttsEngine != ENGINE_ID_NEURO_OLD) {
            // A successful non-neural instance is replaced if a neural package is installed. The
            // method returns at once, and the rest of the setup runs in the new instance's onInit.
            if (hasEngine(ENGINE_ID_NEURO) || hasEngine(ENGINE_ID_NEURO_OLD)) {
                Log.w("NLP_TTS", "Not using Neurokõne despite it being installed. Current engine: ${tts.defaultEngine}")
                
                // Try to force Neurokõne engine
                try {
                    // Prefers the new package name whenever both are installed, matching the order
                    // used in onCreate.
                    val neuroEngine = if (hasEngine(ENGINE_ID_NEURO)) ENGINE_ID_NEURO else ENGINE_ID_NEURO_OLD
                    Log.d("NLP_TTS", "Forcing engine to $neuroEngine")
                    
                    tts.shutdown()
                    tts = TextToSpeech(this, this, neuroEngine)
                    ttsEngine = neuroEngine
                    // This will recall onInit, so we return here to avoid duplicate processing
                    return
                } catch (e: Exception) {
                    Log.e("NLP_TTS", "Failed to force Neurokõne: ${e.message}")
                }
            }
        }

        // Explicitly set language to Estonian
        val res = tts.setLanguage(Locale("et", "EE"))
        // res uses the TextToSpeech codes: 0, 1 and 2 mean the language is available at increasing
        // precision; -1 means data is missing and -2 means it is not supported.
        Log.d("NLP_TTS", "default=${tts.defaultEngine}  setLanguage⇒$res")
        
        // Check available voices
        val voices = tts.voices
        // voices can be null, and then voice selection is skipped entirely.
        if (voices != null) {
            Log.d("NLP_TTS", "Available voices: ${voices.joinToString { "${it.name} (${it.locale})" }}")
            
            // Try to find an Estonian voice
            val estonianVoices = voices.filter { it.locale.language == "et" }
            if (estonianVoices.isNotEmpty()) {
                Log.d("NLP_TTS", "Estonian voices: ${estonianVoices.joinToString { it.name }}")
                
                // Try to find a neural voice
                val neuroVoice = estonianVoices.find { it.name.contains("neuro", ignoreCase = true) || it.name.contains("neural", ignoreCase = true) }
                // A voice counts as neural when its name contains "neuro" or "neural", ignoring
                // case. Otherwise the first Estonian voice in list order is used.
                if (neuroVoice != null) {
                    Log.d("NLP_TTS", "Setting neural voice: ${neuroVoice.name}")
                    tts.voice = neuroVoice
                } else {
                    // If no neural voice found, use the first Estonian voice
                    Log.d("NLP_TTS", "Setting first Estonian voice: ${estonianVoices.first().name}")
                    tts.voice = estonianVoices.first()
                }
            } else {
                Log.w("NLP_TTS", "No Estonian voices found")
            }
        }

        // LANG_AVAILABLE is 0, so any res of 0, 1 or 2 marks TTS ready; -1 or -2 falls into the
        // recovery below.
        ttsReady = res >= TextToSpeech.LANG_AVAILABLE
        if (!ttsReady) {
            Log.e("NLP_TTS", "Eesti keel puudub / pole toetatud ($res)")
            
            // Check if we have any Estonian voices that might work despite setLanguage failing
            val estonianVoice = voices?.firstOrNull { it.locale.language == "et" }
            // Even after setLanguage fails, a voice whose locale language is "et" is enough to
            // mark TTS ready and continue to the queue.
            if (estonianVoice != null) {
                Log.d("NLP_TTS", "Found Estonian voice: ${estonianVoice.name}")
                tts.voice = estonianVoice
                ttsReady = true
            } else {
                // Open language installation if no Estonian voices found
                try {
                    val installIntent = Intent()
                    installIntent.action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
                    startActivity(installIntent)
                    Toast.makeText(this, "Palun installige eesti keele tugi", Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    Log.e("NLP_TTS", "Failed to start language installation: ${e.message}")
                }
                // Returns with ttsReady false: queued text stays queued and new bridge calls keep
                // queuing until a later onInit succeeds.
                return
            }
        }

        /* ütle kõik ootel sõnumid */
        while (pendingUtterances.isNotEmpty()) {
            // Drained in FIFO order with QUEUE_ADD, so texts queued earlier play one after another
            // instead of cutting each other off. The utterance id is "q_" plus the text.
            val txt = pendingUtterances.removeFirst()
            tts.speak(txt, TextToSpeech.QUEUE_ADD, null, "q_$txt")
        }
    }

    /* ================= helpers ================= */

    private fun hasEngine(pkg: String): Boolean = try {
        // Used only for its exception: getPackageInfo throws NameNotFoundException for a package
        // that is not installed, and the returned info is discarded.
        packageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
        Log.d("NLP_TTS", "Engine $pkg is installed")
        true
    } catch (e: PackageManager.NameNotFoundException) { 
        Log.w("NLP_TTS", "Engine $pkg is not installed: ${e.message}")
        false 
    }

    /* ================= JS bridge ================= */

    inner class TtsBridge {
        /**
         * Veebileht kutsub:
         *   AndroidTTS.speak("Tere tulemast!");
         */
        @JavascriptInterface
        fun speak(text: String) {
            // speak queues the text while not ready, and also queues it when switching to a neural
            // engine. Otherwise it speaks at once and replaces any ongoing speech.
            Log.d("NLP_JS", "JS speak('$text')")
            // Queued text is replayed by onInit once setup succeeds.
            if (!ttsReady) {
                Log.w("NLP_JS", "TTS pole valmis – lisan järjekorda")
                pendingUtterances += text
                return
            }
            // Log the current engine and voice
            Log.d("NLP_JS", "Speaking with engine: ${tts.defaultEngine}, voice: ${tts.voice?.name}")
            
            // If not using Neurokõne, try to switch again
            if (ttsEngine != ENGINE_ID_NEURO && ttsEngine != ENGINE_ID_NEURO_OLD) {
                // If a neural engine is installed but not in use, the engine is rebuilt and this
                // text is queued. The new instance's onInit then speaks it.
                if (hasEngine(ENGINE_ID_NEURO) || hasEngine(ENGINE_ID_NEURO_OLD)) {
                    Log.w("NLP_JS", "Not using Neurokõne despite it being installed. Attempting to switch...")
                    try {
                        val neuroEngine = if (hasEngine(ENGINE_ID_NEURO)) ENGINE_ID_NEURO else ENGINE_ID_NEURO_OLD
                        tts.shutdown()
                        tts = TextToSpeech(this@MainActivity, this@MainActivity, neuroEngine)
                        ttsEngine = neuroEngine
                        // Add to pending utterances and return
                        pendingUtterances += text
                        return
                    } catch (e: Exception) {
                        Log.e("NLP_JS", "Failed to switch to Neurokõne: ${e.message}")
                    }
                }
            }
            
            // QUEUE_FLUSH drops whatever is playing or queued in the engine before speaking this
            // text. The utterance id is "js_" plus the text.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "js_$text")
        }

        /**
         * Returns TextToSpeech.stop()'s code, SUCCESS (0) or ERROR (-1), to the page; the queue in
         * pendingUtterances is left untouched.
         */
        @JavascriptInterface
        fun stop(): Int = tts.stop()
        
        /**
         * Returns true if Neurokõne is the active TTS engine
         */
        @JavascriptInterface
        fun isNeurokoeneActive(): Boolean {
            // Reflects the engine this activity last asked for, not the device default. It is true
            // even while that instance is still initializing.
            return ttsEngine == ENGINE_ID_NEURO || ttsEngine == ENGINE_ID_NEURO_OLD
        }
    }
}
