/*
 * Runs an audio classification model on live microphone input in a background coroutine and
 * reports the five highest-scoring categories to a listener. start() first stops any earlier run,
 * then opens a recording from the classifier and launches a loop. Each pass loads the recording
 * into a shared input tensor, classifies it, ranks the categories and passes them to
 * onClassification, with a 950 ms pause between passes. stop() cancels the loop and releases the
 * recorder under the same lock the loop holds while classifying, so the recorder is not released
 * mid-load.
 */
package ca.evratec.wlednativeandroid.suit.audio

import android.content.Context
import android.media.AudioRecord
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.tensorflow.lite.support.audio.TensorAudio
import org.tensorflow.lite.task.audio.classifier.AudioClassifier

/**
 * Wrapper around the YAMNet audio classifier (org.tensorflow.lite.task.audio).
 * Classifies the microphone input in a loop and emits the top-5 class labels via callback.
 */
class MusicClassifier(context: Context) {

    data class Label(val name: String, val score: Float)

    private val classifier: AudioClassifier = AudioClassifier.createFromFile(context, "yamnet.tflite")
    private val tensor: TensorAudio = classifier.createInputTensorAudio()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null
    private var audioRecord: AudioRecord? = null

    /** Callback fired after each classification that produced labels. */
    var onClassification: (List<Label>) -> Unit = {}

    val requiredFormat: TensorAudio.TensorAudioFormat get() = classifier.requiredTensorAudioFormat
    val requiredInputSize: Long get() = classifier.requiredInputBufferSize

    fun start() {
        // Calling stop() first means a repeated start() replaces the loop and recorder rather than
        // running two of them.
        stop()
        val rec = classifier.createAudioRecord()
        rec.startRecording()
        audioRecord = rec

        job = scope.launch {
            while (isActive) {
                try {
                    // The lock keeps a loop that stop() cancelled mid-classification from sharing
                    // the tensor and the classifier with the next start()'s loop.
                    val results = synchronized(tensor) { tensor.load(rec); classifier.classify(tensor) }
                    // Only the first result head is used. For example, scores 0.1, 0.8 and 0.3
                    // become 0.8, 0.3, 0.1 before the cut to five. No head gives an empty list, so
                    // no callback fires.
                    val top = results.firstOrNull()?.categories
                        ?.sortedByDescending { it.score }
                        ?.take(5)
                        ?.map { Label(it.label, it.score) } ?: emptyList()
                    if (top.isNotEmpty()) {
                        Log.d(TAG, "top5: " + top.joinToString(", ") { "${it.name}=${(it.score * 100).toInt()}%" })
                        // This callback runs on the Default dispatcher, not the main thread.
                        onClassification(top)
                    }
                } catch (e: Exception) {
                    // Catching here keeps one failed pass from ending the loop.
                    Log.w(TAG, "classify fail: ${e.message}")
                }
                // Nothing inside the try suspends, so a cancelled loop exits only here or at the
                // isActive check.
                delay(950)
            }
        }
    }

    fun stop() {
        job?.cancel(); job = null
        // A failing recorder stop() is ignored so that release() still runs.
        synchronized(tensor) { audioRecord?.run { try { stop() } catch (ignored: Throwable) {}; release() } }
        audioRecord = null
    }

    companion object { private const val TAG = "MusicClassifier" }
}
