/*
 * Turns a streaming manifest's XML pull events into plain attribute maps. The first start tag
 * becomes the root attributes, and each later StreamIndex tag adds one map to streams, in document
 * order. ParseFailure extends IOException, so it travels along the same throws path as read
 * errors.
 */
package unnamed

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser

/** The data source's stream, read as an InputStream. */
class DataSourceStream(input: InputStream) : FilterInputStream(input)

class StreamingManifest(
    @JvmField val baseUri: String,
    @JvmField val attributes: Map<String, String>,
    @JvmField val streams: List<Map<String, String>>
)

class ManifestXmlParser(private val baseUri: String) {
    /** Reads the root element's attributes and those of each StreamIndex element, in document order. */
    fun parse(parser: XmlPullParser): StreamingManifest {
        var root: Map<String, String>? = null
        val streams = ArrayList<Map<String, String>>()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                // LinkedHashMap keeps each element's attributes in the order they were written.
                val attributes = LinkedHashMap<String, String>()
                for (i in 0 until parser.attributeCount) {
                    attributes[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                }
                // Only the very first start tag is the root, whatever its name; for example, a
                // document made of a lone StreamIndex gives that tag's attributes as the root and
                // an empty streams list.
                if (root == null) {
                    root = attributes
                } else if (parser.name == "StreamIndex") {
                    streams.add(attributes)
                }
            }
            // TEXT, END_TAG and other events fall through untouched; only start tags are read.
            event = parser.next()
        }
        // If no start tag was ever seen, the root is an empty map rather than null.
        return StreamingManifest(baseUri, root ?: emptyMap(), streams)
    }
}

class ParseFailure(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        @JvmStatic
        fun malformedManifest(message: String?, cause: Throwable?) = ParseFailure(message, cause)
    }
}
