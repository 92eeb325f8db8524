/*
 * Short-lived activity that turns the screen on over the lock screen when PickupService's
 * wakeUpDevice launches it. onCreate sets show-when-locked and turn-screen-on through the API 27
 * methods or through the older window flags, then adds further window flags. It also takes a
 * bright wake lock that wakes the device, asks for the keyguard to be dismissed and schedules
 * finish after 500 ms. onDestroy releases the wake lock if it is still held, so the lock normally
 * ends before its 3 s timeout.
 */
package com.example.hellyonline

import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log

import androidx.activity.ComponentActivity

class WakeActivity : ComponentActivity() {

    /**
     * Nullable because it is created only inside the try block of onCreate; onDestroy copes with a
     * null lock when setup failed earlier.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d("WakeActivity", " WakeActivity onCreate() started")

        try {
            // KRIITILINE OSA: Ekraani äratamine
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                Log.d("WakeActivity", " Using modern wake methods (API 27+)")

                // API 27+ - KRIITILINE JÄRJEKORD
                setShowWhenLocked(true)   // ON ESIMESENA
                setTurnScreenOn(true)     // ON TEISENA
            } else {
                Log.d("WakeActivity", " Using legacy wake methods (API < 27)")

                @Suppress("DEPRECATION")
                window.addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                            android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }

            Log.d("WakeActivity", " Setting additional window flags")
            // Added on every API level; FLAG_KEEP_SCREEN_ON holds the display on while this window
            // is visible.
            @Suppress("DEPRECATION")
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        android.view.WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
            )

            // Wake Lock
            Log.d("WakeActivity", " Acquiring wake lock")
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager

            // ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment of acquiring, rather than
            // only keeping an already lit screen on; both flags are deprecated, hence the
            // suppression.
            @Suppress("DEPRECATION")
            val flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP

            wakeLock = powerManager.newWakeLock(flags, "HelliApp:WakeActivity")
            // The timeout releases the lock after 3000 ms even if onDestroy never runs.
            wakeLock?.acquire(3000) // 3 sekundit
            Log.d("WakeActivity", " Wake lock acquired for 3 seconds")

            // Kontrolli ekraani olekut
            if (powerManager.isInteractive) {
                Log.d("WakeActivity", " Screen is already interactive")
            } else {
                Log.d("WakeActivity", " Screen was not interactive, should wake up now")
            }

            // Ürita lukustusekraan ära
            try {
                // Keyguard handling has its own try block, so a failure here is only logged and
                // the finish timer below is still posted.
                val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.d("WakeActivity", " Attempting to dismiss keyguard")
                    // With a null callback, the outcome of the dismissal is not observed; the
                    // isKeyguardLocked check below only logs the state.
                    keyguardManager.requestDismissKeyguard(this, null)
                } else {
                    Log.d("WakeActivity", " Keyguard dismiss not available on this API level")
                }

                // Kontrolli kas on lukustatud
                if (keyguardManager.isKeyguardLocked) {
                    Log.d("WakeActivity", " Keyguard is currently locked")
                } else {
                    Log.d("WakeActivity", " Keyguard is not locked")
                }
            } catch (e: Exception) {
                Log.w("WakeActivity", " Could not dismiss keyguard: ${e.message}")
            }

            // Sulge aktivaatsioon peale lühikest delay
            Log.d("WakeActivity", " Setting 500ms timer to finish activity")
            // Posted on the decor view, so finish runs 500 ms later on the UI thread; onDestroy
            // then releases the wake lock, normally before its 3 s timeout.
            window.decorView.postDelayed({
                Log.d("WakeActivity", " Timer expired, finishing WakeActivity")
                finish()
            }, 500)

            Log.d("WakeActivity", " WakeActivity onCreate() completed successfully")

        } catch (e: Exception) {
            // Any setup failure finishes the activity at once; onDestroy still runs and handles a
            // lock that is null or no longer held.
            Log.e("WakeActivity", " Error in WakeActivity onCreate(): ${e.message}", e)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d("WakeActivity", " WakeActivity onResume()")
    }

    override fun onPause() {
        super.onPause()
        Log.d("WakeActivity", " WakeActivity onPause()")
    }

    /**
     * The isHeld check avoids releasing a lock that the 3 s timeout has already released.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("WakeActivity", " WakeActivity onDestroy() called")

        wakeLock?.let {
            if (it.isHeld) {
                it.release()
                Log.d("WakeActivity", " Wake lock released in onDestroy")
            } else {
                Log.d("WakeActivity", " Wake lock was already released")
            }
        }

        Log.d("WakeActivity", " WakeActivity destroyed completely")
    }
}
