// Stand-in for the Flutter engine's TextureRegistry: the engine, a host, implements SurfaceProducer.
package io.flutter.view

import android.view.Surface

interface TextureRegistry {
    /**
     * Declares only these members; the engine's SurfaceProducer also has others, such as
     * setCallback.
     */
    interface SurfaceProducer {
        fun id(): Long

        fun setSize(width: Int, height: Int)

        fun getWidth(): Int

        fun getHeight(): Int

        fun getSurface(): Surface

        fun scheduleFrame()

        fun release()
    }
}
