/*
 * Declares the single-method contracts used for surfaces, frame scheduling, stream parsing,
 * activity results, listener notification, flows, signals and task completion. None of them holds
 * state, so any call-order rules come from whoever implements or calls them.
 */
package unnamed

import android.net.Uri
import android.view.Surface
import java.io.IOException

// The roles that TaggedHolder takes on, one interface each.

interface SurfaceHandle {
    fun setSize(width: Int, height: Int)

    fun getWidth(): Int

    fun getHeight(): Int

    fun getId(): Long

    fun getSurface(): Surface

    fun release()
}

interface FrameScheduler {
    fun scheduleFrame()
}

interface UriStreamParser {
    /**
     * ManifestTest expects a stream read failure to escape as the same IOException, and malformed
     * XML as a ParseFailure.
     */
    @Throws(IOException::class)
    fun parse(uri: Uri, input: DataSourceStream): Any?
}

interface ActivityResultHandler {
    fun onActivityResult(result: Any?)
}

interface ListenerNotifier {
    fun notifyListener(listener: Any?)
}

interface LoaderCallback<T> {
    fun onContinueLoadingRequested(source: T)
}

/**
 * collect suspends, so every emission runs inside the collecting coroutine; CheckedCollector
 * depends on this when it compares contexts.
 */
interface FlowSource {
    suspend fun collect(collector: FlowSink)
}

interface FlowSink {
    suspend fun emit(value: Any?)
}

interface ClientCall {
    fun accept(client: Any?, source: Any?)
}

interface SignalReceiver {
    fun deliver(signal: Signal)
}

interface SuccessListener {
    fun onSuccess(result: Any?)
}

interface FailureListener {
    fun onFailure(exception: Exception)
}

interface CancelListener {
    fun onCanceled()
}

interface ChangeObserver {
    fun onChanged(value: Any?)
}

/**
 * TaskCallback and CompleteListener have the same signature, so in Kotlin one onComplete override
 * satisfies both when a class implements the two.
 */
interface TaskCallback {
    fun onComplete(task: TaskHandle)
}

interface CompleteListener {
    fun onComplete(task: TaskHandle)
}
