// Stand-in for the Flutter engine's MethodChannel: keeps what it is given and the handler attached to it.
package io.flutter.plugin.common

import unnamed.ChannelMessenger
import unnamed.JsonCallCodec
import unnamed.NavigationHandler

class MethodChannel(
    @JvmField val messenger: ChannelMessenger,
    @JvmField val name: String,
    @JvmField val codec: JsonCallCodec,
    @JvmField val taskQueue: Any?
) {
    @JvmField
    var handler: NavigationHandler? = null

    /**
     * Only stores the handler. The Flutter MethodChannel registers it with the messenger, or
     * removes it on null, so here no message ever reaches it.
     */
    fun setMethodCallHandler(handler: NavigationHandler?) {
        this.handler = handler
    }
}
