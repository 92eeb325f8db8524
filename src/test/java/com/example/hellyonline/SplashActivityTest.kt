/*
 * The launcher intent leads to SplashActivity, whose only content is an image made from the logo
 * drawable; at 1400 ms nothing has started, and at 1500 ms it has started MainActivity and is
 * finishing.
 */
package com.example.hellyonline

import android.content.ComponentName
import android.os.Looper
import android.widget.ImageView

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

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun launcherShowsLogoThenStartsMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        // Null, and so a failure here, when the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(ComponentName(app, SplashActivity::class.java), launch.component)

        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        val logo = splash.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ImageView
        assertEquals(R.drawable.helly_logo, shadowOf(logo.drawable).createdFromResId)

        // 1400 ms of looper time: MainActivity not yet started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(splash.isFinishing)

        // 100 ms more, 1500 ms in all: the start and finish are both due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
