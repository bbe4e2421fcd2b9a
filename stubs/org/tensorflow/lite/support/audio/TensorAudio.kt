// Stands in for TFLite Support's TensorAudio (org.tensorflow.lite:tensorflow-lite-support), which
// goes with the task-audio classifier stand-in: a ring of the latest samples read from an
// AudioRecord, with only the members MusicClassifier and that stand-in use.
package org.tensorflow.lite.support.audio

import android.media.AudioRecord

class TensorAudio private constructor(val format: TensorAudioFormat, sampleCount: Int) {

    class TensorAudioFormat(val channels: Int, val sampleRate: Int)

    /** The latest samples, oldest first, as fractions of full scale. */
    internal val samples = FloatArray(sampleCount)

    /** Reads up to one ring's worth of 16-bit samples; returns how many arrived. */
    fun load(record: AudioRecord): Int {
        val pcm = ShortArray(samples.size)
        val got = record.read(pcm, 0, pcm.size)
        if (got <= 0) return got
        System.arraycopy(samples, got, samples, 0, samples.size - got)
        for (i in 0 until got) samples[samples.size - got + i] = pcm[i] / 32768f
        return got
    }

    companion object {
        @JvmStatic
        fun create(format: TensorAudioFormat, sampleCount: Int) = TensorAudio(format, sampleCount)
    }
}
