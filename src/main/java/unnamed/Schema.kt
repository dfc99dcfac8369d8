/*
 * Defines message info sources: a basic source tagged with a kind, with a shared GENERATED
 * instance of kind 0, and a composite that holds other sources in order.
 */
package unnamed

interface MessageInfoSource

class BasicInfoSource(@JvmField val kind: Int) : MessageInfoSource {
    companion object {
        @JvmField
        val GENERATED = BasicInfoSource(0)
    }
}

/**
 * sources starts empty and is replaced as a whole; the tests expect GENERATED first, then the
 * fallback.
 */
class CompositeInfoSource : MessageInfoSource {
    @JvmField
    var sources: Array<MessageInfoSource> = emptyArray()
}
