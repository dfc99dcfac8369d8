/*
 * Drives a TaggedHolder built with 0 as the platform view controller over a real
 * PlatformViewsManager. It covers creating a view from a registered factory, setting its layout
 * direction, clearing focus, disposing it with its wrapper, dispatching touches, and reporting bad
 * ids or types through logs and exceptions.
 */
package unnamed

import android.content.pm.ApplicationInfo
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import java.nio.ByteBuffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PlatformViewsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = PlatformViewsManager(context)
    /**
     * Every test shares this manager, so the maps it inspects are the ones the holder changed.
     */
    private val holder = TaggedHolder(0, manager)

    private fun create(viewId: Int, viewType: String, provider: ViewProvider) {
        val factory = FactoryEntry(CreationArgsCodec())
        // Registers instance 7 under the web type; the params buffer below holds the long 7, so
        // the codec finds this entry.
        factory.instances.entries.put(7L, InstanceRecord(provider))
        manager.registry.factories["web"] = factory
        // putLong at index 0 leaves the buffer's position at 0; the codec reads by absolute index
        // either way.
        val params = ByteBuffer.allocate(8).putLong(0, 7L)
        holder.createPlatformView(CreationRequest(viewId, viewType, View.LAYOUT_DIRECTION_RTL, params))
    }

    /**
     * The coords list follows orientation, pressure, size, tool major and minor, touch major and
     * minor, then x and y, as the scaled assertions below show.
     */
    private fun touch(viewId: Int, eventId: Long) = TouchPayload(
        viewId, 100, 200, MotionEvent.ACTION_DOWN, 1, listOf(listOf(0, MotionEvent.TOOL_TYPE_FINGER)),
        listOf(listOf(0.5, 0.25, 0.125, 2.0, 1.0, 4.0, 3.0, 10.0, 20.0)), 0, 0, 1f, 1f, 0, 0, 0, 0, eventId
    )

    @Test
    fun createsDirectsAndDisposesAView() {
        // Without the RTL support flag, a view's resolved layout direction stays LTR, so the flag
        // must be set before creating the view.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_SUPPORTS_RTL
        create(3, "web") { SurfaceView(it) }
        val view = (manager.platformViews.get(3) as PlatformViewImpl).view!!
        // The creation request's direction is applied to the new view.
        assertEquals(View.LAYOUT_DIRECTION_RTL, view.layoutDirection)
        holder.setDirection(3, View.LAYOUT_DIRECTION_LTR)
        assertEquals(View.LAYOUT_DIRECTION_LTR, view.layoutDirection)
        // A focusable parent takes the focus back, so the view keeps none.
        FrameLayout(context).apply { isFocusableInTouchMode = true }.addView(view)
        view.isFocusableInTouchMode = true
        view.requestFocus()
        holder.clearFocus(3)
        assertFalse(view.isFocused)
        val producer = RecordingProducer()
        val wrapper = ViewWrapper(context, TaggedHolder(0, producer))
        wrapper.addView(View(context))
        FrameLayout(context).addView(wrapper)
        manager.wrappers.put(3, wrapper)
        // The same view is also pending, so dispose must clear it from all three arrays.
        manager.pendingViews.put(3, manager.platformViews.get(3))
        // Dispose removes view 3's entries, empties and detaches its wrapper, detaches the view,
        // and releases the wrapper's render target.
        holder.dispose(3)
        val sizes = listOf(manager.pendingViews, manager.platformViews, manager.wrappers).map { it.size() }
        assertEquals(listOf(0, 0, 0, 0), sizes + wrapper.childCount)
        assertEquals(listOf(null, null, "release"), listOf(view.parent, wrapper.parent, producer.calls.last()))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun touchIsScaledAndTrackedEventsAreShifted() {
        val events = ArrayList<MotionEvent>()
        val view = SurfaceView(context)
        view.setOnTouchListener { _, event -> events.add(event) }
        manager.platformViews.put(1, PlatformViewImpl(context) { view })
        holder.onTouch(touch(1, 0L))
        val e = events.single()
        // Positions and tool and touch sizes scale by 2, while orientation, pressure and size pass
        // through unscaled.
        assertEquals(listOf(20f, 40f, 4f, 2f, 8f, 6f, 0.5f, 0.25f, 0.125f),
            listOf(e.x, e.y, e.toolMajor, e.toolMinor, e.touchMajor, e.touchMinor, e.orientation, e.pressure, e.size))
        // A tracked event id makes onTouch reuse that native event instead of building one from
        // the payload.
        val tracked = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5f, 5f, 0)
        val id = manager.motionEventTracker.track(tracked)
        holder.onTouch(touch(1, id.id))
        assertSame(tracked, events[1])
        // The tracked event's 5, 5 is moved to the payload's scaled 20, 40.
        assertEquals(listOf(20f, 40f), listOf(tracked.x, tracked.y))
        // Using the id popped it, so a second lookup finds nothing.
        assertNull(manager.motionEventTracker.pop(id))
    }

    @Test
    fun unknownTypesIdsAndNullViewsAreReported() {
        // The type name is checked before any provider runs.
        val unregistered = assertThrows(IllegalStateException::class.java) { create(1, "map") { null } }
        assertEquals("Trying to create a platform view of unregistered type: map", unregistered.message)
        // A provider returning null makes creation throw and leaves no entry for the id.
        val noView = assertThrows(IllegalStateException::class.java) { create(1, "web") { null } }
        val message = "PlatformView#getView() returned null, but an Android view reference was expected."
        assertEquals(message, noView.message)
        assertNull(manager.platformViews.get(1))
        manager.platformViews.put(2, PlatformViewImpl(context) { null })
        // Id 5 has no view and id 2 wraps a null view; for both ids, each of the three calls logs
        // instead of throwing.
        for (viewId in listOf(5, 2)) {
            holder.setDirection(viewId, View.LAYOUT_DIRECTION_RTL)
            holder.clearFocus(viewId)
            holder.onTouch(touch(viewId, 0L))
        }
        holder.dispose(5)
        // Three calls for each of two ids, plus disposing the unknown id, give 7 log entries.
        assertEquals(7, ShadowLog.getLogsForTag("PlatformViewsController2").size)
    }
}
