/*
 * Tests PickupService from its start by MainActivity to its teardown. startFromMainActivity adds
 * the accelerometer and the significant-motion sensor before the activity launches, takes the
 * service intent the activity started and creates the service from it. A large accelerometer
 * change or the significant-motion trigger starts WakeActivity only when the screen is off and no
 * wake happened in the last 3 s. WakeActivity turns the screen on over the lock screen with its
 * own wake lock, finishes after 500 ms and releases the lock after 3000 ms. Destroying the
 * service, MainActivity and WakeActivity releases sensors, wake locks and speech.
 */
package com.example.hellyonline

import android.app.ActivityManager
import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEventListener
import android.os.Looper
import android.os.PowerManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PickupServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadows of the real system services, so sensors, listeners, wake locks and screen state can
     * be set and read.
     */
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    private val power = shadowOf(app.getSystemService(PowerManager::class.java))
    /**
     * New sensors are unknown to the manager until added, which startFromMainActivity does before
     * launching.
     */
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val significantMotion = ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION)

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** On a device with both motion sensors, MainActivity starts the service; the host creates it from the started intent. */
    private fun startFromMainActivity(): Pair<ActivityController<MainActivity>, ServiceController<PickupService>> {
        // Both sensors must exist before setup, as the activity checks for them when deciding to
        // start the service.
        sensors.addSensor(accelerometer)
        sensors.addSensor(significantMotion)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Taking the next started service removes it from the queue; the component check shows it
        // is PickupService.
        val intent = shadowOf(app).nextStartedService
        assertEquals(PickupService::class.java.name, intent.component!!.className)
        // Only create() runs, so onCreate alone does the registration and foreground setup the
        // tests check.
        return activity to Robolectric.buildService(PickupService::class.java, intent).create()
    }

    /** The accelerometer moves by [change] on x; the service times events by the wall clock. */
    private fun shake(change: Float) {
        // Baseline reading: flat, gravity on z.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, 9.8f)).build())
        // Real sleep, so the second event comes at least 150 ms later by the clock the service
        // reads.
        Thread.sleep(150)
        // Second reading changes only x by [change]; 200 gives a jump far beyond gravity.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(change, 0f, 9.8f)).build())
    }

    /**
     * Reads the private field named trigger by reflection and fires it with a null event, as the
     * significant-motion sensor would; renaming the field breaks this helper.
     */
    private fun trigger(service: PickupService) =
        ReflectionHelpers.getField<TriggerEventListener>(service, "trigger").onTrigger(null)

    @Test
    fun serviceWatchesForPickupInTheForeground() {
        val service = startFromMainActivity().second.get()

        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        // A wake lock's flags are read from its private mFlags field by reflection.
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, ReflectionHelpers.getField<Int>(wakeLock, "mFlags"))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("pickup", notification.channelId)
        assertEquals("Äratus valves", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Võta seade kätte, ekraan süttib", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(ShadowLog.getLogsForTag("PickupService").any { it.msg.startsWith("Significant motion registration result") })
        assertTrue(sensors.hasListener(service, accelerometer))
        // START_STICKY asks the system to recreate the service after it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(Intent(), 0, 1))

        // a second later MainActivity asks the host whether the service runs
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(
            listOf(ActivityManager.RunningServiceInfo().apply { this.service = ComponentName(app, PickupService::class.java) }))
        // Runs the activity's check, which is due within 1000 ms of launch.
        idle(1000)
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg == "✅ PickupService is running!" })

        // no significant-motion sensor: the accelerometer alone
        sensors.removeSensor(significantMotion)
        val alone = Robolectric.buildService(PickupService::class.java).create().get()
        assertTrue(sensors.hasListener(alone, accelerometer))
    }

    @Test
    fun pickupWithTheScreenOffStartsWakeActivity() {
        val (started, created) = startFromMainActivity()
        val activity = started.get()
        val service = created.get()
        // Screen off, so the shake below is allowed to wake.
        power.setIsInteractive(false)
        shake(200f)
        val wake = shadowOf(activity).nextStartedActivity
        assertEquals(WakeActivity::class.java.name, wake.component!!.className)
        // Flags must be exactly these three, compared as one value.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP, wake.flags)

        // within the 3 s cooldown, nothing
        trigger(service)
        assertNull(shadowOf(activity).nextStartedActivity)
        // after it, the significant-motion trigger wakes too, but not a screen that is on
        Thread.sleep(3000)
        // Screen on: the trigger is past the cooldown but starts nothing.
        power.setIsInteractive(true)
        trigger(service)
        assertNull(shadowOf(activity).nextStartedActivity)
        power.setIsInteractive(false)
        trigger(service)
        assertEquals(WakeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // WakeActivity turns the screen on over the lock screen, for 3 s, and is gone after 500 ms
        val woken = Robolectric.buildActivity(WakeActivity::class.java, wake).setup().get()
        assertTrue(shadowOf(woken).showWhenLocked)
        assertTrue(shadowOf(woken).turnScreenOn)
        // The newest wake lock is WakeActivity's, picked out by its tag.
        val screenLock = ShadowPowerManager.getLatestWakeLock()
        assertEquals("HelliApp:WakeActivity", shadowOf(screenLock).tag)
        assertTrue(screenLock.isHeld)
        idle(500)
        assertTrue(woken.isFinishing)
        // 500 + 2500 = 3000 ms after setup the screen lock is released.
        idle(2500)
        assertFalse(screenLock.isHeld)
    }

    @Test
    fun destroyingReleasesSensorsWakeLocksAndSpeech() {
        val (activity, service) = startFromMainActivity()
        val serviceLock = ShadowPowerManager.getLatestWakeLock()
        service.destroy()
        // hasListener without a sensor checks every sensor, so no listener of the service is left.
        assertFalse(sensors.hasListener(service.get()))
        assertTrue(ShadowLog.getLogsForTag("PickupService").any { it.msg == " Significant motion sensor unregistered" })
        assertFalse(serviceLock.isHeld)

        // TTS created by MainActivity at setup; destroying the activity must shut it down.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        activity.destroy()
        assertTrue(shadowOf(tts).isShutdown)

        // WakeActivity destroyed before its 3000 ms have passed must still release its screen
        // lock.
        val wake = Robolectric.buildActivity(WakeActivity::class.java).setup()
        val screenLock = ShadowPowerManager.getLatestWakeLock()
        wake.destroy()
        assertFalse(screenLock.isHeld)
    }
}
