/*
 * Runs as a foreground service that watches motion sensors and, when the device moves while the
 * screen is off, launches WakeActivity to turn the screen on. onCreate takes a partial wake lock
 * and posts the notification before it touches any sensor. It then arms the one-shot
 * significant-motion trigger if that sensor exists, and it also registers the accelerometer
 * listener if that sensor exists. The trigger callback and onSensorChanged both lead to
 * wakeUpDevice, which uses lastWakeTime as a shared 3 s cooldown and does nothing while the screen
 * is interactive. onDestroy cancels both sensor registrations and releases the wake lock if it is
 * still held.
 */
package com.example.hellyonline

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import kotlin.math.abs

class PickupService : Service(), SensorEventListener {

    /**
     * Assigned in onCreate before any sensor is registered; the trigger, the fallback and
     * onDestroy all read it afterwards.
     */
    private lateinit var sm: SensorManager
    /**
     * Stays null when the device lacks that sensor type, and a null value disables both the
     * matching registration and its cleanup in onDestroy; accelerometer below follows the same
     * rule.
     */
    private var significant: Sensor? = null
    private var accelerometer: Sensor? = null
    private lateinit var wakeLock: PowerManager.WakeLock

    // Lihtne accelerometer tuvastus
    private var lastUpdate = 0L
    /**
     * Previous sample, refreshed only when a check runs, so it holds the reading from the last
     * check rather than from the last event.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var lastZ = 0f
    /**
     * Limit for the scaled speed value computed in onSensorChanged, not an acceleration in m/s².
     */
    private val shakeThreshold = 500.0f
    /**
     * Set just before the accelerometer is registered; while it is false, onSensorChanged ignores
     * events and onDestroy skips unregisterListener.
     */
    private var isUsingAccelerometer = false

    // SPAMMIMISE VASTANE MEHHANISM
    private var lastWakeTime = 0L
    /**
     * Minimum gap in ms between two accepted wake requests, shared by both sensor paths through
     * lastWakeTime.
     */
    private val wakeCooldown = 3000L // 3 sekundit cooldown

    /**
     * Order matters here: the wake lock and the foreground notification come before the sensors.
     * Any exception stops the service through stopSelf.
     */
    override fun onCreate() {
        Log.d("PickupService", " PickupService onCreate() ENTRY POINT")
        super.onCreate()
        Log.d("PickupService", " PickupService onCreate() started after super.onCreate()")

        try {
            // Acquire wake lock - pikemat kestust
            Log.d("PickupService", " Getting PowerManager...")
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            Log.d("PickupService", " PowerManager obtained: $powerManager")

            // A partial lock keeps the CPU running with the screen off, so sensor callbacks are
            // still processed; the acquire timeout makes it lapse on its own after 10 * 60 * 1000
            // = 600000 ms.
            @Suppress("DEPRECATION")
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "HelliApp:PickupService"
            )
            Log.d("PickupService", " WakeLock created: $wakeLock")

            // Acquire wake lock - PIKEM KESTUS
            wakeLock.acquire(10 * 60 * 1000L) // 10 minutit
            Log.d("PickupService", " Wake lock acquired")

            // Teavitus
            Log.d("PickupService", " Creating notification...")
            val notification = notif()
            Log.d("PickupService", " Notification created: $notification")

            Log.d("PickupService", " Starting foreground service...")
            // Puts the service in the foreground under notification id 1, using the notification
            // from notif().
            startForeground(1, notification)
            Log.d("PickupService", " Foreground service started")

            // Sensori initsialiseerimine
            Log.d("PickupService", " Getting SensorManager...")
            sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            Log.d("PickupService", " SensorManager obtained: $sm")

            // Proovime esmalt SIGNIFICANT_MOTION
            significant = sm.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
            accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

            Log.d("PickupService", " Available sensors:")
            Log.d("PickupService", "  - Significant Motion: ${significant?.name ?: "NOT AVAILABLE"}")
            Log.d("PickupService", "  - Accelerometer: ${accelerometer?.name ?: "NOT AVAILABLE"}")

            // Both branches call startAccelerometerFallback, so the accelerometer listener is
            // registered whenever that sensor exists, with or without significant motion.
            if (significant != null) {
                Log.d("PickupService", "🎯 Registering significant motion sensor")
                // Significant motion is a one-shot trigger: it fires once and then disarms, which
                // is why onTrigger arms it again.
                val result = sm.requestTriggerSensor(trigger, significant)
                Log.d("PickupService", "Significant motion registration result: $result")

                // LISAME KA ACCELEROMETER FALLBACK KUI TAHETAKSE
                Log.d("PickupService", "🔄 Also adding accelerometer for better sensitivity (with cooldown protection)")
                startAccelerometerFallback()
            } else {
                Log.w("PickupService", "⚠️ SIGNIFICANT_MOTION puudub, kasutan accelerometer fallback'i")
                startAccelerometerFallback()
            }

            Log.d("PickupService", " PickupService onCreate() completed successfully")

        } catch (e: Exception) {
            Log.e("PickupService", " Error in onCreate(): ${e.message}", e)
            // Stops the service if any setup step throws; sensors registered before the failure
            // are left for onDestroy to cancel.
            stopSelf()
        }
    }

    /**
     * isUsingAccelerometer is set only when an accelerometer exists, and it is set even if
     * registerListener returns false.
     */
    private fun startAccelerometerFallback() {
        accelerometer?.let { accel ->
            Log.d("PickupService", " Starting accelerometer fallback")
            isUsingAccelerometer = true
            val result = sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_NORMAL)
            Log.d("PickupService", "Accelerometer registration result: $result")

            // Test kas accelerometer töötab
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs on the main looper 10 s after registration and only logs the counter, as a
                // check that events are arriving.
                Log.d("PickupService", " Accelerometer events received so far: $sensorEventCount")
            }, 10000)
        } ?: run {
            Log.e("PickupService", " No accelerometer available!")
        }
    }

    // SPAMMIMISE VASTANE WAKE MEHHANISM
    private fun wakeUpDevice() {
        // Guards run in order: first the 3 s cooldown, then the screen state. lastWakeTime is set
        // only after both pass, so requests made while the screen is on do not start a cooldown.
        // Example: after a wake accepted at t=10000, a request at 12000 is dropped, and one at
        // 13000 passes because 3000 is not below 3000.
        val currentTime = System.currentTimeMillis()

        // Kontrolli cooldown - ignoreeri kui liiga kiiresti
        if (currentTime - lastWakeTime < wakeCooldown) {
            Log.d("PickupService", "⏰ Wake cooldown active, ignoring wake request")
            return
        }

        // Kontrolli kas ekraan juba on sees
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // isInteractive is true while the screen is on, so motion at that time is ignored.
        if (powerManager.isInteractive) {
            Log.d("PickupService", "📱 Screen is already on, no need to wake")
            return
        }

        lastWakeTime = currentTime
        Log.d("PickupService", "🌟 WAKING UP DEVICE! (Screen was off)")

        try {
            // Käivita WakeActivity
            val wakeIntent = Intent(this, WakeActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP and
                // CLEAR_TOP reuse a WakeActivity already on top instead of stacking another one.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            }

            startActivity(wakeIntent)
            Log.d("PickupService", "✅ WakeActivity started successfully")

        } catch (e: Exception) {
            // A failed launch is only logged; lastWakeTime is already set, so the next attempt
            // still waits out the cooldown.
            Log.e("PickupService", "❌ Failed to start WakeActivity: ${e.message}", e)
        }
    }

    private val trigger = object : TriggerEventListener() {
        override fun onTrigger(event: TriggerEvent?) {
            Log.d("PickupService", " SIGNIFICANT MOTION DETECTED! Event: $event")
            wakeUpDevice()

            // Registreeri sensor uuesti
            significant?.let {
                Log.d("PickupService", "Re-registering significant motion sensor")
                // Re-arms the one-shot trigger after each fire; without this call only the first
                // movement would be reported.
                sm.requestTriggerSensor(this, it)
            }
        }
    }

    /**
     * Counts accelerometer events; onSensorChanged uses it to log every 100th event, and the 10 s
     * check reads it.
     */
    private var sensorEventCount = 0

    /**
     * Motion heuristic that sums the three axes and measures how fast that sum changed since the
     * last check; a lastUpdate of 0 means no baseline exists yet.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        if (isUsingAccelerometer && event != null) {
            sensorEventCount++

            // Logi iga 100. event, et mitte spammida
            if (sensorEventCount % 100 == 0) {
                Log.d("PickupService", " Accelerometer event #$sensorEventCount - X:${event.values[0]}, Y:${event.values[1]}, Z:${event.values[2]}")
            }

            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]

            val currentTime = System.currentTimeMillis()

            // The first event only stores a baseline and returns, so no speed is ever computed
            // without a previous sample.
            if (lastUpdate == 0L) {
                lastUpdate = currentTime
                lastX = x
                lastY = y
                lastZ = z
                return
            }

            val timeDiff = currentTime - lastUpdate

            // After a detection, lastUpdate lies 2000 ms in the future, so timeDiff stays negative
            // and checks pause for about 2.1 s in total.
            if (timeDiff > 100) { // Vaid iga 100ms tagant kontroll
                // The change in the axis sum per ms, multiplied by 10000. Example: a change of 6
                // over 150 ms gives 6 / 150 * 10000 = 400, which is below 500; reaching 500 over
                // 150 ms needs a change of 7.5.
                val speed = abs(x + y + z - lastX - lastY - lastZ) / timeDiff * 10000

                // wakeUpDevice may still drop the request because of the cooldown or the screen
                // state, but the accelerometer pause applies either way.
                if (speed > shakeThreshold) { // Kontrollime threshold ületamist
                    Log.d("PickupService", " ACCELEROMETER MOTION DETECTED! Speed: $speed (threshold: $shakeThreshold)")

                    // Kasuta sama wake meetodit (SPAMMIMINE ON BLOKEERITUD)
                    wakeUpDevice()

                    // AGRESSIIVNE COOLDOWN - 2 sekundit peale tuvastust
                    lastUpdate = currentTime + 2000
                    Log.d("PickupService", " Cooldown activated for 2 seconds")
                } else {
                    lastUpdate = currentTime
                }

                // The baseline moves only when a check ran, so events that arrive within 100 ms
                // never shift it.
                lastX = x
                lastY = y
                lastZ = z
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.d("PickupService", " Sensor accuracy changed: ${sensor?.name} -> $accuracy")
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; onCreate then sets
     * everything up again, and the intent may be null.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("PickupService", " onStartCommand called - flags: $flags, startId: $startId")
        return START_STICKY
    }

    /**
     * Cancels only what was set up: the trigger when that sensor exists and the listener when
     * isUsingAccelerometer is set. The wake lock is released only if its 10 minute timeout has not
     * already let it go.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("PickupService", " PickupService onDestroy() called")

        try {
            significant?.let {
                sm.cancelTriggerSensor(trigger, it)
                Log.d("PickupService", " Significant motion sensor unregistered")
            }

            if (isUsingAccelerometer) {
                sm.unregisterListener(this)
                Log.d("PickupService", " Accelerometer unregistered")
            }
        } catch (e: Exception) {
            Log.e("PickupService", " Error canceling sensors: ${e.message}", e)
        }

        if (wakeLock.isHeld) {
            wakeLock.release()
            Log.d("PickupService", " Wake lock released")
        }
        Log.d("PickupService", " PickupService destroyed completely")
    }

    /**
     * The service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Creates the "pickup" channel only when it is missing, then builds the foreground
     * notification; IMPORTANCE_MIN keeps it as unobtrusive as possible.
     */
    private fun notif(): Notification {
        val chId = "pickup"
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(chId) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    chId,
                    "Pickup",
                    NotificationManager.IMPORTANCE_MIN
                )
            )
        }

        return NotificationCompat.Builder(this, chId)
            .setContentTitle("Äratus valves")
            .setContentText("Võta seade kätte, ekraan süttib")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .build()
    }

    companion object {
        /**
         * Runs once when the class is initialised, before any instance exists, and only logs.
         */
        init {
            // Kui see käivitatakse, laeb klass (test)
            Log.d("PickupService", " PickupService class loaded!")
        }
    }
}
