/*
 * Wraps one shared TextToSpeech engine for spoken prompts. getInstance hands out a single
 * controller bound to the application context, and init creates the engine once. onInit switches
 * the engine to Chinese when it reports success, and speak queues text behind anything still
 * playing. Calls to speak before init do nothing because the engine is still null.
 */
package cn.map.amaplib.util

import android.annotation.SuppressLint
import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Speaks navigation and order prompts through the system TextToSpeech. */
class TTSController private constructor(private val context: Context) : TextToSpeech.OnInitListener {
    private var tts: TextToSpeech? = null

    fun init() {
        // A second init keeps the existing engine, so the language is set only once.
        if (tts == null) tts = TextToSpeech(context, this)
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) tts?.language = Locale.CHINA
    }

    fun speak(text: String) {
        tts?.speak(text, TextToSpeech.QUEUE_ADD, null, null)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: TTSController? = null

        @JvmStatic
        fun getInstance(ctx: Context): TTSController =
            instance ?: TTSController(ctx.applicationContext).also { instance = it }
    }
}
