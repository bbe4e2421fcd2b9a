// Stands in for TFLite Task Audio's AudioClassifier (org.tensorflow.lite:tensorflow-lite-task-audio),
// whose native runtime does not load on this JVM; the YAMNet model it would read is not in the
// tree either. It loads no model: it scores four labels (Music, Techno, Speech, Silence) from the
// loudness, bass share and pulsing of the audio it is given. Only the members MusicClassifier uses.
package org.tensorflow.lite.task.audio.classifier

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.sqrt
import org.tensorflow.lite.support.audio.TensorAudio
import org.tensorflow.lite.support.label.Category

class AudioClassifier private constructor() {

    val requiredTensorAudioFormat = TensorAudio.TensorAudioFormat(1, RATE)
    val requiredInputBufferSize: Long get() = INPUT.toLong()

    fun createInputTensorAudio(): TensorAudio = TensorAudio.create(requiredTensorAudioFormat, INPUT)

    fun createAudioRecord() = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT, INPUT * 2)

    fun classify(tensor: TensorAudio): List<Classifications> {
        val x = tensor.samples
        val a = 1f - exp(-2f * Math.PI.toFloat() * 150f / RATE)
        var lp = 0f; var low = 0f; var all = 0f
        val frames = FloatArray(x.size / FRAME)
        for (i in x.indices) {
            lp += a * (x[i] - lp)
            low += lp * lp; all += x[i] * x[i]
            if (i / FRAME < frames.size) frames[i / FRAME] += x[i] * x[i]
        }
        val loud = ((10f * log10(all / x.size + 1e-10f) + 60f) / 40f).coerceIn(0f, 1f)
        val bass = if (all > 0f) low / all else 0f
        val mean = frames.average().toFloat()
        val sd = sqrt(frames.map { (it - mean) * (it - mean) }.average()).toFloat()
        val pulse = if (mean > 0f) (sd / mean / 2f).coerceIn(0f, 1f) else 0f
        val raw = mapOf(
            "Music" to loud * maxOf(bass, 1f - pulse),
            "Techno" to loud * bass * pulse,
            "Speech" to loud * (1f - bass) * pulse,
            "Silence" to 1f - loud,
        )
        val sum = raw.values.sum().coerceAtLeast(1e-6f)
        return listOf(Classifications.create(raw.map { (k, v) -> Category(k, v / sum) }, 0, "scores"))
    }

    companion object {
        private const val RATE = 16_000
        private const val INPUT = 15_600
        private const val FRAME = 320

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun createFromFile(context: Context, modelPath: String) = AudioClassifier()
    }
}
