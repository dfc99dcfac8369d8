/*
 * Holds the state for hosting Android views inside a rendered UI. FactoryRegistry maps view type
 * names to factories; each factory decodes an instance id from the creation params and looks up
 * the ViewProvider recorded under that id. PlatformViewsManager keeps created views, their
 * wrappers and pending views in SparseArrays keyed by view id. MotionEventTracker lets a touch
 * refer back to an earlier native MotionEvent through a long id.
 */
package unnamed

import android.content.Context
import android.util.LongSparseArray
import android.util.SparseArray
import android.view.MotionEvent
import android.view.SurfaceView
import android.widget.FrameLayout
import java.nio.ByteBuffer

class CreationArgs(@JvmField val instanceId: Long)

/** Decodes creation params that hold the instance id. */
class CreationArgsCodec {
    /**
     * Reads eight bytes at absolute index 0, in the buffer's byte order (big-endian unless
     * changed), so the buffer's position does not matter; fewer than eight bytes throws
     * IndexOutOfBoundsException.
     */
    fun decode(params: ByteBuffer): CreationArgs = CreationArgs(params.getLong(0))
}

/** Makes the view of a platform view, handed in by the caller that registers the factory. */
fun interface ViewProvider {
    /**
     * May return null; PlatformViewsTest expects creation to fail with an IllegalStateException
     * when it does.
     */
    fun create(context: Context): SurfaceView?
}

class InstanceRecord(@JvmField val provider: ViewProvider)

class InstanceRegistry {
    @JvmField
    val entries = LongSparseArray<InstanceRecord>()
}

class FactoryEntry(@JvmField val codec: CreationArgsCodec) {
    @JvmField
    val instances = InstanceRegistry()
}

class FactoryRegistry {
    @JvmField
    val factories = HashMap<String, FactoryEntry>()
}

interface PlatformViewRef

class PlatformViewImpl(context: Context, provider: ViewProvider) : PlatformViewRef {
    /**
     * The provider runs once, in the constructor, so each PlatformViewImpl keeps the single view
     * it made.
     */
    @JvmField
    val view: SurfaceView? = provider.create(context)
}

class CreationRequest(
    @JvmField val viewId: Int,
    @JvmField val viewType: String,
    @JvmField val direction: Int,
    @JvmField val params: ByteBuffer?
)

/**
 * release goes straight to the render target; the dispose test expects this to end with the
 * producer's release call.
 */
class ViewWrapper(context: Context, private val renderTarget: SurfaceHandle) : FrameLayout(context) {
    fun release() {
        renderTarget.release()
    }
}

/**
 * downTime and eventTime are typed as Number so both Int and Long values fit. The raw pointer
 * fields are untyped; the touch test fills them with per-pointer lists.
 */
class TouchPayload(
    @JvmField val viewId: Int,
    @JvmField val downTime: Number,
    @JvmField val eventTime: Number,
    @JvmField val action: Int,
    @JvmField val pointerCount: Int,
    @JvmField val rawPointerProperties: Any,
    @JvmField val rawPointerCoords: Any,
    @JvmField val metaState: Int,
    @JvmField val buttonState: Int,
    @JvmField val xPrecision: Float,
    @JvmField val yPrecision: Float,
    @JvmField val deviceId: Int,
    @JvmField val edgeFlags: Int,
    @JvmField val source: Int,
    @JvmField val flags: Int,
    @JvmField val motionEventId: Long
)

class TrackedEventId(@JvmField val id: Long)

/** Keeps motion events by id until they are popped. */
class MotionEventTracker {
    private val events = LongSparseArray<MotionEvent>()
    /**
     * Ids start at 0 and go up by one per tracked event, so the first event gets 0 and the second
     * gets 1.
     */
    private var nextId = 0L

    fun track(event: MotionEvent): TrackedEventId {
        val id = TrackedEventId(nextId++)
        events.put(id.id, event)
        return id
    }

    fun pop(id: TrackedEventId): MotionEvent? {
        // Returns null for an id that was never tracked or was already popped; removing the entry
        // means each id can be used only once.
        val event = events.get(id.id)
        events.remove(id.id)
        return event
    }
}

class PlatformViewsManager(@JvmField val context: Context) {
    @JvmField
    val registry = FactoryRegistry()

    /**
     * platformViews, wrappers and pendingViews share the same view-id keys; the dispose test
     * expects all three to be emptied for that id.
     */
    @JvmField
    val platformViews = SparseArray<PlatformViewRef>()

    @JvmField
    val wrappers = SparseArray<ViewWrapper>()

    @JvmField
    val pendingViews = SparseArray<PlatformViewRef>()

    @JvmField
    val motionEventTracker = MotionEventTracker()
}
