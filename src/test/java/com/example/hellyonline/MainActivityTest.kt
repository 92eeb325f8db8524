/*
 * Robolectric tests that drive MainActivity through its two permission prompts, its choice and
 * setup of a speech engine, and the page bridge in its WebView. Each test builds a fresh activity
 * with launch() and moves the main looper's clock with idle() so the activity's delayed work runs.
 * engineInit stands in for the engine binding and always reaches whichever TextToSpeech was
 * created last, so the order of launches and init calls decides which instance is hit. Dialogs,
 * toasts, TTS instances and overlay and battery states are read from Robolectric's process-wide
 * shadow state, so later steps see what earlier steps left behind.
 */
package com.example.hellyonline

import android.app.AlertDialog
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.ViewGroup
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Application context whose package manager, system services and shadows the tests change
     * before or after a launch.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Locale used both for the test voices and for the language the engine is told it can speak.
     */
    private val estonian = Locale("et", "EE")

    /**
     * setup() takes the activity through create, start and resume, so every call yields a new
     * instance that runs its start-up work again.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * idleFor advances the looper clock by ms and runs every task due by then; idle(0) runs only
     * tasks that are already due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** What the TTS engine does when it has bound: calls onInit of the newest TextToSpeech. */
    private fun engineInit(status: Int) =
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(status)

    /**
     * Test voices differ only in name; all are Estonian, normal quality and latency, need no
     * network and list no features.
     */
    private fun voice(name: String) = Voice(name, estonian, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet())

    /**
     * Sets the PowerManager shadow's answer for this app's package, which is what the activity
     * sees when it checks battery optimisation.
     */
    private fun setBatteryOptimizationIgnored(ignored: Boolean) =
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, ignored)

    /** The dialog on top has [title]; its "Ava seaded" button opens the settings for a result. */
    private fun openSettingsFromDialog(activity: MainActivity, title: String): ShadowActivity.IntentForResult {
        // Latest dialog shown; asserting its title checks which prompt is on top and so the order
        // of prompts.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(title, shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs anything the click posted before the started activity is read.
        idle(0)
        // Reading the next started activity removes it from the queue, so each started request can
        // be checked only once.
        return shadowOf(activity).nextStartedActivityForResult
    }

    @Test
    fun permissionPromptsOpenSettingsAndReportTheResult() {
        val activity = launch()
        val overlaySettings = openSettingsFromDialog(activity, "Ekraani äratamise õigus")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.intent.action)
        assertEquals("package:com.example.hellyonline", overlaySettings.intent.dataString)
        assertEquals(1, overlaySettings.requestCode)

        // Lets the delayed second prompt appear before the latest dialog is read.
        idle(2000)
        val batterySettings = openSettingsFromDialog(activity, "Aku optimeerimise seaded")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, batterySettings.intent.action)
        assertEquals(2, batterySettings.requestCode)
        // where that request cannot be opened: the general battery optimisation settings
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "BatterySettings" } })
        // The battery prompt is still the latest dialog, so its button is pressed a second time
        // under the new conditions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // coming back: still denied, then granted
        shadowOf(activity).receiveResult(overlaySettings.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Ekraani äratamine ei pruugi töötada", ShadowToast.getTextOfLatestToast())
        shadowOf(activity).receiveResult(batterySettings.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Teenus võib mõnikord peatuda", ShadowToast.getTextOfLatestToast())
        // Granted state is set before each RESULT_OK, so the activity sees it granted on return.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity).receiveResult(overlaySettings.intent, Activity.RESULT_OK, null)
        assertEquals("Tänan! Ekraani äratamine on nüüd lubatud", ShadowToast.getTextOfLatestToast())
        setBatteryOptimizationIgnored(true)
        shadowOf(activity).receiveResult(batterySettings.intent, Activity.RESULT_OK, null)
        assertEquals("Suurepärane! Teenus töötab nüüd usaldusväärselt", ShadowToast.getTextOfLatestToast())

        // all granted: no prompt at all
        val shown = ShadowAlertDialog.getShownDialogs().size
        launch()
        idle(2000)
        assertEquals(shown, ShadowAlertDialog.getShownDialogs().size)
    }

    @Test
    fun speechEngineIsChosenAndSetUpForEstonian() {
        // engine choice: the old Neurokõne package, then the new one before it
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "ee.ut.cs.nlp.neurokone" })
        launch()
        assertTrue(ShadowLog.getLogsForTag("NLP_TTS").any { it.msg == "Init TTS, engine=ee.ut.cs.nlp.neurokone" })
        // not up within 3 s: Neurokõne is made anew
        val slow = ShadowTextToSpeech.getLastTextToSpeechInstance()
        idle(3000)
        assertTrue(shadowOf(slow).isShutdown)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tartunlp.neurokone" })
        val neuroActivity = launch()
        assertTrue(ShadowLog.getLogsForTag("NLP_TTS").any { it.msg == "Init TTS, engine=com.tartunlp.neurokone" })
        // Neurokõne fails to start (the device's default engine is another): Google TTS in its place
        val neuro = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // ERROR from the preferred engine: it is shut down and a default-engine TextToSpeech
        // replaces it.
        engineInit(TextToSpeech.ERROR)
        assertTrue(shadowOf(neuro).isShutdown)
        // installed but not the engine in use: onInit makes a new TextToSpeech with Neurokõne, then sets that one up
        val google = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // SUCCESS on the default engine while a preferred package is installed shuts it down and
        // creates one more instance, which the next call reaches.
        engineInit(TextToSpeech.SUCCESS)
        assertTrue(shadowOf(google).isShutdown)
        engineInit(TextToSpeech.SUCCESS)
        // No Estonian is on offer, so setup of that instance ends by opening the TTS data
        // installer.
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(neuroActivity).nextStartedActivity.action)
        // Removing both packages makes every later launch in this test use the default engine.
        shadowOf(app.packageManager).deletePackage("com.tartunlp.neurokone")
        shadowOf(app.packageManager).deletePackage("ee.ut.cs.nlp.neurokone")

        // Google TTS: a failed init opens the accessibility settings
        val activity = launch()
        engineInit(TextToSpeech.ERROR)
        assertEquals("TTS ei tööta. Palun kontrollige TTS seadeid.", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // no Estonian at all: the TTS data installer
        engineInit(TextToSpeech.SUCCESS)
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).nextStartedActivity.action)

        // Estonian missing, but an Estonian voice: that voice
        ShadowTextToSpeech.addVoice(voice("et-ee-x-plain"))
        engineInit(TextToSpeech.SUCCESS)
        // Last instance is still this activity's, since no launch has happened since.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertEquals("et-ee-x-plain", tts.voice.name)
        // Null here also shows no installer opened; the earlier one was already taken off the
        // queue.
        assertNull(shadowOf(activity).nextStartedActivity)

        // Estonian: et-EE, the neural voice before the others
        ShadowTextToSpeech.addVoice(voice("et-ee-x-neural"))
        ShadowTextToSpeech.addLanguageAvailability(estonian)
        engineInit(TextToSpeech.SUCCESS)
        assertEquals(estonian, shadowOf(tts).currentLanguage)
        assertEquals("et-ee-x-neural", tts.voice.name)
    }

    @Test
    fun webAppSpeaksThroughTheBridge() {
        val activity = launch()
        val web = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        assertFalse(web.settings.mediaPlaybackRequiresUserGesture)
        assertEquals("https://www.webapp.example/", shadowOf(web).lastLoadedUrl)

        // The bridge is fetched by the JavaScript name the page uses and cast to its Kotlin class
        // so its methods can be called directly.
        val page = shadowOf(web).getJavascriptInterface("AndroidTTS") as MainActivity.TtsBridge
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        page.speak("Tere tulemast!")
        assertNull(tts.lastSpokenText)
        ShadowTextToSpeech.addLanguageAvailability(estonian)
        engineInit(TextToSpeech.SUCCESS)
        // Exactly one entry: the held text is spoken once after init and not twice.
        assertEquals(listOf("Tere tulemast!"), tts.spokenTextList)

        page.speak("Head aega")
        assertEquals("Head aega", tts.lastSpokenText)
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
        page.stop()
        assertTrue(tts.isStopped)
        // No engine package is installed in this test, so the default engine is in use and the
        // check is false.
        assertFalse(page.isNeurokoeneActive())
    }
}
