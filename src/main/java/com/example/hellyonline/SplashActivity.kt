/*
 * Shows the logo on a white background as the whole screen for 1.5 seconds, then starts
 * MainActivity and finishes, so the splash is removed from the back stack.
 */
package com.example.hellyonline

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val imageView = ImageView(this).apply {
            setImageResource(R.drawable.helly_logo)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setBackgroundColor(Color.WHITE)
        }

        setContentView(imageView)

        handler.postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, 1500)
    }

    override fun onDestroy() {
        super.onDestroy()
        // If the splash is destroyed within 1500 ms, removing every pending callback keeps
        // MainActivity from opening afterwards.
        handler.removeCallbacksAndMessages(null)
    }
}
