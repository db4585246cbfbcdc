package com.garletro.clone.util

import android.content.Context
import android.speech.tts.TextToSpeech

/**
 * Reads replies aloud with Android's TextToSpeech. Text that the engine refuses before it is ready
 * is kept and read once it reports ready.
 */
class ReadAloudHelper(context: Context) {

    private var pending: String? = null

    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        if (status == TextToSpeech.SUCCESS) pending?.let { pending = null; speak(it) }
    }

    /** Stops whatever is being read and reads [text] instead. */
    fun speak(text: String) {
        if (text.isBlank()) return
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "read_aloud") != TextToSpeech.SUCCESS) pending = text
    }

    fun destroy() {
        tts.stop()
        tts.shutdown()
    }
}
