/*
 * Declares marker types for messengers and handlers, plus two codec singletons reachable only
 * through INSTANCE because their constructors are private. JsonMessageChannel bundles a messenger,
 * a channel name, a codec and an optional task queue.
 */
package unnamed

interface ChannelMessenger

interface MessengerEndpoint

class NavigationHandler

class JsonCallCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = JsonCallCodec()
    }
}

class JsonMessageFormat private constructor() {
    companion object {
        @JvmField
        val INSTANCE = JsonMessageFormat()
    }
}

/**
 * The tests expect this type as the key-event channel payload, holding the shared
 * JsonMessageFormat.INSTANCE.
 */
class JsonMessageChannel(
    @JvmField val messenger: MessengerEndpoint,
    @JvmField val name: String,
    @JvmField val codec: JsonMessageFormat,
    @JvmField val taskQueue: Any?
)
