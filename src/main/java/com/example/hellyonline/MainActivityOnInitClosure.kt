/*
 * Function object that turns a text-to-speech Voice into its name.
 */
package com.example.hellyonline

import android.speech.tts.Voice

internal object MainActivityOnInitClosure : Function1<Voice, CharSequence> {
    override fun invoke(p1: Voice): CharSequence {
        return p1.name
    }
}
