/*
 * Wraps one object in payload and serves each interface method by casting that payload to the type
 * the method needs, so one class acts as surface handle, manifest parser, task and latch listener,
 * flow source, binder caller and platform-view controller. The secondary constructors pick a kind
 * and build the matching payload. The kind is read only by the kind-taking constructor, collect
 * and accept. A method called on an instance whose payload has another type fails at the cast, so
 * each instance must only receive the calls its payload supports. The companion keeps one lazily
 * created shared instance built from a Context.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.view.MotionEvent
import android.view.Surface
import android.view.ViewGroup
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.identitycredentials.GetCredentialRequest
import com.google.android.gms.location.LocationResult
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry.SurfaceProducer
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.coroutineContext
import org.json.JSONException
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Multi-purpose adapter: [kind] selects the behaviour and [payload] holds the wrapped object.
 */
class TaggedHolder(
    val kind: Int, var payload: Any?
) : SurfaceHandle, UriStreamParser, ActivityResultHandler, LoaderCallback<SampleQueuePeriod>, FlowSource,
    ListenerNotifier, FrameScheduler, ClientCall, SignalReceiver, SuccessListener, FailureListener, CancelListener,
    ChangeObserver, TaskCallback, CompleteListener {

    /**
     * Runs after the primary constructor has set a null payload. Kinds 4, 8, 18, 20 and 23 get a
     * new linked map, hash map, pull-parser factory, sparse array or one-count latch, and kind 19
     * keeps null. Every other kind gets a composite message-info source. For example, kind 23
     * yields the latch that the success, failure and cancel listeners count down.
     */
    constructor(kind: Int) : this(kind, null) {
        when (kind) {
            4 -> payload = LinkedHashMap<Any?, Any?>()
            8 -> payload = HashMap<Any?, Any?>()
            18 -> try {
                payload = XmlPullParserFactory.newInstance()
            } catch (e: XmlPullParserException) {
                // The creation failure goes to Checks.rethrow with its cause attached; if that
                // call returns, payload stays null.
                Checks.rethrow("Couldn't create XmlPullParserFactory instance", e)
            }
            19 -> {
            }
            20 -> payload = SparseArray<Any?>()
            23 -> payload = CountDownLatch(1)
            else -> {
                // Any exception in the reflective lookup, including a missing class or method or a
                // failed cast, selects the shared fallbackInfoSource instead.
                var descriptorSource: MessageInfoSource
                try {
                    // Descriptor support is optional and only present when that class is on the classpath.
                    descriptorSource = Class.forName("androidx.datastore.preferences.protobuf.DescriptorMessageInfoFactory")
                        .getDeclaredMethod("getInstance").invoke(null) as MessageInfoSource
                } catch (e: Exception) {
                    descriptorSource = fallbackInfoSource
                }
                // The generated source is listed first and the descriptor or fallback source
                // second.
                val sources = arrayOf<MessageInfoSource>(BasicInfoSource.GENERATED, descriptorSource)
                val composite = CompositeInfoSource()
                composite.sources = sources
                payload = composite
            }
        }
    }

    /**
     * Calls the primary constructor directly with kind 0, so the kind-based setup above does not
     * run. The store becomes the payload, and its saved account is loaded before any key is read.
     */
    constructor(context: Context) : this(0, null) {
        val store = SignInStore.getInstance(context)
        payload = store
        store.loadSavedAccount()
        // A null or empty account id skips the options lookup; otherwise the options key is built
        // from the prefix and that id through SignInStore.keyOf.
        val accountId = store.getValue("defaultGoogleSignInAccount")
        if (!TextUtils.isEmpty(accountId)) {
            val optionsJson = store.getValue(SignInStore.keyOf("googleSignInOptions", accountId))
            if (optionsJson != null) {
                try {
                    GoogleSignInOptions.fromJson(optionsJson)
                } catch (e: JSONException) {
                    // Stored options that cannot be parsed are ignored.
                }
            }
        }
    }

    /**
     * Routes calls on the navigation method channel, which uses the JSON call codec, to a new
     * NavigationHandler; the channel, not the handler, is kept as payload.
     */
    constructor(messenger: ChannelMessenger) : this(13, null) {
        val handler = NavigationHandler()
        val channel = MethodChannel(messenger, "flutter/navigation", JsonCallCodec.INSTANCE, null)
        payload = channel
        channel.setMethodCallHandler(handler)
    }

    /**
     * Kind 11 holds a JSON message channel for key events; no handler is attached here.
     */
    constructor(messenger: MessengerEndpoint) : this(
        11, JsonMessageChannel(messenger, "flutter/keyevent", JsonMessageFormat.INSTANCE, null)
    )

    /**
     * Kind 15 keeps only the system UUID as payload.
     */
    constructor(systemId: UUID, version: Int, data: ByteArray?, keyIds: Array<UUID>?) : this(15, systemId)

    /**
     * With the kind 23 latch at count one, the first of the failure, success or cancel callbacks
     * releases any thread awaiting it, and further countDown calls have no effect.
     */
    override fun onFailure(exception: Exception) {
        (this.payload as CountDownLatch).countDown()
    }

    /**
     * Kind 16 treats payload as a suspending block and runs it against a collector checked against
     * the caller's coroutine context; any other kind delegates to a wrapped FlowSource through a
     * SinkAdapter.
     */
    override suspend fun collect(collector: FlowSink) {
        when (kind) {
            16 -> {
                // Runs the stored block against a collector bound to the caller's context.
                val checked = CheckedCollector(collector, coroutineContext)
                try {
                    (payload as suspend (CheckedCollector) -> Unit)(checked)
                } finally {
                    // Sits in finally, so releaseIntercepted runs whether the block returns,
                    // throws or is cancelled.
                    checked.releaseIntercepted()
                }
            }
            else -> (payload as FlowSource).collect(SinkAdapter(collector, 1))
        }
    }

    /**
     * Forwards a child period's request to the parent's callback, passing the merged parent rather
     * than the child as the source.
     */
    override fun onContinueLoadingRequested(source: SampleQueuePeriod) {
        val parent = payload as MergedPeriod
        parent.callback.onContinueLoadingRequested(parent)
    }

    /**
     * Makes one binder call per kind: kind 25 sends a credential-state request with transaction
     * code 9, kind 26 a get-credential request with code 1, and any other kind a string with code
     * 5 to a different service. In each branch the completion source is wrapped in a callback that
     * is written into the parcel as a binder.
     */
    override fun accept(client: Any?, source: Any?) {
        val completion = source as CompletionSource
        when (kind) {
            25 -> {
                val request = payload as CredentialStateRequest
                val serviceClient = client as IdentityCredentialClient
                val callback = CredentialCallback(0, completion)
                val metadata = RequestMetadata(-1, -1, 0, true)
                val options = CallOptions(metadata, false)
                options.enabled = false
                val proxy = serviceClient.getService() as IdentityCredentialServiceProxy
                // Fields are written as interface token, callback binder, request, then options;
                // the receiving side reads a parcel in the order it was written, so this order
                // must not change.
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService")
                parcel.writeStrongBinder(callback)
                ParcelWriter.writeParcelable(parcel, request)
                ParcelWriter.writeParcelable(parcel, options)
                // The transaction code selects the service method.
                proxy.transact(parcel, 9)
            }
            26 -> {
                val request = payload as GetCredentialRequest
                val serviceClient = client as IdentityCredentialClient
                val callback = CredentialCallback(1, completion)
                val metadata = RequestMetadata(-1, -1, 0, true)
                val options = CallOptions(metadata, false)
                options.enabled = false
                val proxy = serviceClient.getService() as IdentityCredentialServiceProxy
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService")
                parcel.writeStrongBinder(callback)
                ParcelWriter.writeParcelable(parcel, request)
                ParcelWriter.writeParcelable(parcel, options)
                proxy.transact(parcel, 1)
            }
            else -> {
                val serviceClient = client as PlayServiceClient
                val callback = StatusCallback(completion)
                val proxy = serviceClient.getService() as PlayServiceProxy
                val value = payload as String
                // This branch takes its parcel from the proxy and writes only the callback and the
                // string into it.
                val parcel = proxy.obtainParcel()
                ParcelHelper.writeStrongInterface(parcel, callback)
                parcel.writeString(value)
                proxy.sendTransaction(parcel, 5)
            }
        }
    }

    override fun onSuccess(result: Any?) {
        (this.payload as CountDownLatch).countDown()
    }

    override fun deliver(signal: Signal) {
        (payload as SignalTarget).receive(signal)
    }

    /**
     * The size, dimension, surface and id accessors all forward to the wrapped SurfaceProducer;
     * getId maps to its id().
     */
    override fun setSize(width: Int, height: Int) {
        (payload as SurfaceProducer).setSize(width, height)
    }

    @Throws(IOException::class)
    override fun parse(uri: Uri, input: DataSourceStream): Any? {
        try {
            // Each parse takes a new pull parser from the kind 18 factory; a null encoding in
            // setInput lets the parser detect the encoding from the stream.
            val parser = (payload as XmlPullParserFactory).newPullParser()
            parser.setInput(input, null)
            return ManifestXmlParser(uri.toString()).parse(parser)
        } catch (e: XmlPullParserException) {
            // An XML error caused by a read failure is rethrown as that IOException, so I/O
            // problems stay distinct from bad content; every other XML error becomes a
            // malformed-manifest failure.
            if (e.detail is IOException) {
                throw e.detail as IOException
            }
            throw ParseFailure.malformedManifest(null, e)
        }
    }

    override fun onCanceled() {
        (this.payload as CountDownLatch).countDown()
    }

    override fun getHeight(): Int {
        return (payload as SurfaceProducer).getHeight()
    }

    override fun getId(): Long {
        return (payload as SurfaceProducer).id()
    }

    override fun getSurface(): Surface {
        return (payload as SurfaceProducer).getSurface()
    }

    override fun getWidth(): Int {
        return (payload as SurfaceProducer).getWidth()
    }

    /**
     * Copies a finished task into the future, checking cancellation first, then success with its
     * result, then failure with its exception. A task that matches none of these ends in
     * IllegalStateException.
     */
    override fun onComplete(task: TaskHandle) {
        val future = payload as TaskFuture
        if ((task as TaskImpl).canceled) {
            future.cancel(false)
            return
        }
        if (task.isSuccessful()) {
            future.complete(task.getResult())
            return
        }
        val exception = task.getException()
        if (exception != null) {
            future.completeExceptionally(exception)
            return
        }
        throw IllegalStateException()
    }

    override fun onChanged(value: Any?) {
        // Throws only when the owner becomes non-null while the fragment shows a dialog and has no
        // view; a null owner or a non-dialog fragment passes silently.
        val owner = value as LifecycleHolder?
        val fragment = payload as DialogFragmentHost
        // Reports a fragment that shows a dialog but has no view once its owner is set.
        if (owner != null && fragment.showsDialog && fragment.view == null) {
            throw IllegalStateException(
                "Fragment $fragment did not return a View from onCreateView() or this was called before onCreateView()."
            )
        }
    }

    /**
     * Indexes an entry under its first key in insertion order. An entry with no keys is ignored,
     * and the first entry stored for a key wins, so a later duplicate does not replace it.
     */
    fun register(entry: KeyedEntry) {
        val map = payload as LinkedHashMap<Long, KeyedEntry>
        val keys = entry.keys
        if (keys.size > 0 && !map.containsKey(keys[0])) {
            map[entry.keys[0]] = entry
        }
    }

    /**
     * Turns a permission-to-granted map into the arrays the fragment callback expects. For
     * example, {CAMERA=true, RECORD_AUDIO=false} gives grant results [GRANTED, DENIED]. Keys and
     * values come from the same map, so index i in both arrays names the same permission.
     */
    override fun onActivityResult(result: Any?) {
        val map = result as Map<*, *>
        val host = payload as FragmentHost
        val permissions = (map.keys as Set<String>).toTypedArray()
        val grants = ArrayList<Any?>(map.values)
        val grantResults = IntArray(grants.size)
        for (i in 0 until grants.size) {
            grantResults[i] =
                if (grants[i] as Boolean) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        // Results are matched to requests first in, first out. A result with no pending request,
        // or whose fragment can no longer be found by its who id, is logged and dropped.
        val request = host.pendingRequests.pollFirst()
        if (request == null) {
            Log.w("FragmentManager", "No permissions were requested for $this")
            return
        }
        val who = request.who
        val fragment = host.fragmentStore.findByWho(who)
        if (fragment == null) {
            Log.w("FragmentManager", "Permission request result delivered for unknown Fragment $who")
            return
        }
        fragment.onRequestPermissionsResult(request.requestCode, permissions, grantResults)
    }

    /**
     * An unknown id or a null view is logged and ignored rather than thrown; setDirection and
     * onTouch handle these cases the same way.
     */
    fun clearFocus(viewId: Int) {
        val ref = (payload as PlatformViewsManager).platformViews.get(viewId)
        if (ref == null) {
            Log.e("PlatformViewsController2", "Clearing focus on an unknown view with id: $viewId")
            return
        }
        val view = (ref as PlatformViewImpl).view
        if (view == null) {
            Log.e("PlatformViewsController2", "Clearing focus on a null view with id: $viewId")
            return
        }
        view.clearFocus()
    }

    /**
     * Looks up the factory for the view type, decodes the creation params with that factory's
     * codec and uses the decoded instance id to choose the provider. The new view gets the
     * requested layout direction before it is stored under its id.
     */
    fun createPlatformView(request: CreationRequest) {
        val manager = payload as PlatformViewsManager
        val registry = manager.registry
        val viewType = request.viewType
        val viewId = request.viewId
        val factory = registry.factories[viewType]
        if (factory != null) {
            val params = request.params
            val decoded = if (params != null) factory.codec.decode(params) else null
            val context = manager.context
            val args = decoded as CreationArgs
            val instanceId = args.instanceId
            val provider = factory.instances.entries.get(instanceId).provider
            val platformView = PlatformViewImpl(context, provider)
            val view = platformView.view
            if (view != null) {
                view.layoutDirection = request.direction
                manager.platformViews.put(viewId, platformView)
                return
            }
            // Reached only for a registered type whose view is null; the failure helper below runs
            // only when no factory is registered for the type.
            error("PlatformView#getView() returned null, but an Android view reference was expected.")
        }
        Failures.failWith("Trying to create a platform view of unregistered type: ", viewType)
    }

    /**
     * Tears down in order: drops any pending entry, detaches the view from its parent, forgets it,
     * releases its surface, then empties, releases and detaches the wrapper. An error while
     * releasing the surface is logged, so the wrapper cleanup still runs.
     */
    fun dispose(viewId: Int) {
        val manager = payload as PlatformViewsManager
        val wrappers = manager.wrappers
        manager.pendingViews.remove(viewId)
        val views = manager.platformViews
        val ref = views.get(viewId)
        if (ref == null) {
            Log.e("PlatformViewsController2", "Disposing unknown platform view with id: $viewId")
            return
        }
        val view = (ref as PlatformViewImpl).view
        if (view != null) {
            val parent = view.parent as ViewGroup?
            parent?.removeView(view)
        }
        views.remove(viewId)
        try {
            ref.view!!.holder.surface.release()
        } catch (e: RuntimeException) {
            Log.e("PlatformViewsController2", "Disposing platform view threw an exception", e)
        }
        val wrapper = wrappers.get(viewId)
        if (wrapper != null) {
            wrapper.removeAllViews()
            wrapper.release()
            val parent = wrapper.parent as ViewGroup?
            parent?.removeView(wrapper)
            wrappers.remove(viewId)
        }
    }

    fun onAudioSinkError(error: Exception) {
        LogUtil.logError("MediaCodecAudioRenderer", "Audio sink error", error)
        val dispatcher = (payload as AudioCodecRenderer).eventDispatcher
        val handler = dispatcher.handler
        // With no handler on the dispatcher, the error is only logged and no event is posted.
        if (handler != null) {
            handler.post(AudioEventTask(dispatcher, error, 8))
        }
    }

    /**
     * Called once per child; only the call that brings pendingChildren to zero builds the merged
     * list. The first pass counts every child's groups and the second copies them in child order.
     * For example, children with 2 and 3 groups give 5 slots, 0–1 from the first child and 2–4
     * from the second, before the parent callback is told.
     */
    fun onChildPrepared() {
        val parent = payload as MergedPeriod
        if (--parent.pendingChildren > 0) {
            return
        }
        var total = 0
        for (child in parent.children) {
            child.ensurePrepared()
            total += child.trackGroups.length
        }
        val groups = arrayOfNulls<TrackGroupInfo>(total)
        var index = 0
        for (child in parent.children) {
            child.ensurePrepared()
            val count = child.trackGroups.length
            var i = 0
            while (i < count) {
                child.ensurePrepared()
                groups[index] = child.trackGroups.get(i)
                i++
                index++
            }
        }
        parent.trackGroups = TrackGroupList(*groups)
        parent.callback.onPrepared(parent)
    }

    /**
     * Rebuilds a touch event for a platform view. If the tracker still holds the original event
     * for this id, that event is reused and shifted so its first pointer lands on the sent
     * position; otherwise a new MotionEvent is built from the sent pointer properties and
     * coordinates.
     */
    fun onTouch(touch: TouchPayload) {
        val viewId = touch.viewId
        val manager = payload as PlatformViewsManager
        val density = manager.context.resources.displayMetrics.density
        val ref = manager.platformViews.get(viewId)
        if (ref == null) {
            Log.e("PlatformViewsController2", "Sending touch to an unknown view with id: $viewId")
            return
        }
        val view = (ref as PlatformViewImpl).view
        if (view == null) {
            Log.e("PlatformViewsController2", "Sending touch to a null view with id: $viewId")
            return
        }
        val motionEventId = touch.motionEventId
        val pointerCount = touch.pointerCount
        val trackedId = TrackedEventId(motionEventId)
        var event = manager.motionEventTracker.pop(trackedId)
        val rawCoords = touch.rawPointerCoords as List<*>
        val coordsList = ArrayList<MotionEvent.PointerCoords>()
        for (raw in rawCoords) {
            val values = raw as List<*>
            val coords = MotionEvent.PointerCoords()
            // Each raw pointer is a list of nine doubles: orientation, pressure, size, tool major,
            // tool minor, touch major, touch minor, x and y. The first three are copied as they
            // are and the rest are scaled.
            coords.orientation = (values[0] as Double).toFloat()
            coords.pressure = (values[1] as Double).toFloat()
            coords.size = (values[2] as Double).toFloat()
            val toolMajor = values[3] as Double
            val scale = density.toDouble()
            // Sizes and positions arrive in logical pixels and are scaled to physical ones.
            coords.toolMajor = (toolMajor * scale).toFloat()
            coords.toolMinor = ((values[4] as Double) * scale).toFloat()
            coords.touchMajor = ((values[5] as Double) * scale).toFloat()
            coords.touchMinor = ((values[6] as Double) * scale).toFloat()
            // With a density of 2.0, a logical x of 10.0 becomes 20.0 physical pixels.
            coords.x = ((values[7] as Double) * scale).toFloat()
            coords.y = ((values[8] as Double) * scale).toFloat()
            coordsList.add(coords)
        }
        // The array has length pointerCount, or the list size if that is larger; slots past the
        // list's end stay null.
        val coordsArray = coordsList.toArray(arrayOfNulls<MotionEvent.PointerCoords>(pointerCount))
        if (event != null) {
            if (coordsArray.size >= 1) {
                // Shifts by the difference between positions; for example, an event x of 5 and a
                // sent x of 20 move the event by 15.
                event.offsetLocation(coordsArray[0]!!.x - event.x, coordsArray[0]!!.y - event.y)
            }
        } else {
            val rawProperties = touch.rawPointerProperties as List<*>
            val propertiesList = ArrayList<MotionEvent.PointerProperties>()
            for (raw in rawProperties) {
                val values = raw as List<*>
                val properties = MotionEvent.PointerProperties()
                properties.id = values[0] as Int
                properties.toolType = values[1] as Int
                propertiesList.add(properties)
            }
            val propertiesArray = propertiesList.toArray(arrayOfNulls<MotionEvent.PointerProperties>(pointerCount))
            event = MotionEvent.obtain(
                touch.downTime.toLong(), touch.eventTime.toLong(), touch.action, touch.pointerCount, propertiesArray,
                coordsArray, touch.metaState, touch.buttonState, touch.xPrecision, touch.yPrecision, touch.deviceId,
                touch.edgeFlags, touch.source, touch.flags
            )
        }
        view.dispatchTouchEvent(event)
    }

    fun setDirection(viewId: Int, direction: Int) {
        val ref = (payload as PlatformViewsManager).platformViews.get(viewId)
        if (ref == null) {
            Log.e("PlatformViewsController2", "Setting direction to an unknown view with id: $viewId")
            return
        }
        val view = (ref as PlatformViewImpl).view
        if (view == null) {
            Log.e("PlatformViewsController2", "Setting direction to a null view with id: $viewId")
            return
        }
        view.layoutDirection = direction
    }

    /**
     * Releases the producer and drops the reference, so later surface calls on this instance fail
     * at the cast.
     */
    override fun release() {
        (payload as SurfaceProducer).release()
        payload = null
    }

    /**
     * Under the adapter's lock, passes the newest location, the last one in the result, to the
     * location listener and then to the position callback, first marking its extras with the
     * altitude option when options are set. With no position callback it logs, stops updates and
     * reports an error if an error callback exists; an empty result with a callback returns
     * without doing anything.
     */
    override fun notifyListener(listener: Any?) {
        val adapter = listener as LocationCallbackAdapter
        val result = payload as LocationResult
        synchronized(adapter) {
            if (adapter.manager.positionCallback != null) {
                val locations = result.locations
                var size = locations.size
                val location: Location?
                if (size == 0) {
                    location = null
                } else {
                    size--
                    location = locations[size]
                }
                if (location == null) {
                    return
                }
                if (location.extras == null) {
                    location.extras = Bundle.EMPTY
                }
                if (adapter.options != null) {
                    location.extras!!.putBoolean("geolocator_use_mslAltitude", adapter.options!!.useMslAltitude)
                }
                adapter.manager.locationListener.onLocation(location)
                adapter.manager.positionCallback!!.onPositionChanged(location)
                return
            }
            Log.e(
                "FlutterGeolocator",
                "LocationCallback was called with empty locationResult or no positionChangedCallback was registered."
            )
            val manager = adapter.manager
            manager.fusedClient.stopUpdates(manager.locationCallback)
            val errorCallback = adapter.manager.errorCallback
            if (errorCallback != null) {
                errorCallback.onError(ErrorCode.errorWhileAcquiringPosition)
            }
        }
    }

    override fun scheduleFrame() {
        (payload as SurfaceProducer).scheduleFrame()
    }

    /**
     * Clears every preference under both this instance's monitor and the store's own lock, so the
     * clear cannot interleave with other code that holds that lock.
     */
    @Synchronized
    fun clearStore() {
        val store = payload as SignInStore
        val lock = store.lock
        lock.lock()
        try {
            store.preferences.edit().clear().apply()
        } finally {
            lock.unlock()
        }
    }

    companion object {
        @JvmField
        var instance: TaggedHolder? = null

        @JvmField
        var secondaryInstance: TaggedHolder? = null

        /**
         * One shared fallback used by every kind-based construction that cannot load descriptor
         * support.
         */
        @JvmField
        val fallbackInfoSource = BasicInfoSource(1)

        /**
         * Returns the process-wide holder, creating it on the first call from the application
         * context rather than the given context. The companion's monitor and the class lock both
         * guard creation, so concurrent first calls build only one holder.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): TaggedHolder {
            val applicationContext = context.applicationContext
            synchronized(TaggedHolder::class.java) {
                var holder = instance
                if (holder == null) {
                    holder = TaggedHolder(applicationContext)
                    instance = holder
                }
                return holder
            }
        }
    }
}
