/*
 * Parses manifests through a TaggedHolder built with 18 and used as a UriStreamParser. It checks
 * that the result carries the URI and attribute maps, that malformed XML becomes a ParseFailure
 * with the XML error as its cause, and that stream read failures reach the caller as the original
 * IOException.
 */
package unnamed

import android.net.Uri
import java.io.IOException
import java.io.InputStream
import java.io.SequenceInputStream
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParserException

@RunWith(RobolectricTestRunner::class)
class ManifestTest {
    private val uri = "https://example.test/media/Manifest"

    /**
     * The URI string becomes the manifest's baseUri unchanged.
     */
    private fun parse(input: InputStream) = TaggedHolder(18).parse(Uri.parse(uri), DataSourceStream(input))

    @Test
    fun readsTheRootAndItsStreams() {
        // Root attributes plus two StreamIndex children, video then audio, which must appear in
        // that order in streams.
        val xml = "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"600000000\">" +
            "<StreamIndex Type=\"video\" Name=\"v\"/><StreamIndex Type=\"audio\" Name=\"a\"/></SmoothStreamingMedia>"
        val manifest = parse(xml.byteInputStream()) as StreamingManifest
        assertEquals(uri, manifest.baseUri)
        val root = mapOf("MajorVersion" to "2", "MinorVersion" to "0", "Duration" to "600000000")
        assertEquals(root, manifest.attributes)
        val streams = listOf(mapOf("Type" to "video", "Name" to "v"), mapOf("Type" to "audio", "Name" to "a"))
        assertEquals(streams, manifest.streams)
    }

    @Test
    fun malformedXmlAndReadFailures() {
        val malformed = assertThrows(ParseFailure::class.java) {
            // The StreamIndex tag is never closed, so parsing fails at the mismatched end tag.
            parse("<SmoothStreamingMedia><StreamIndex></SmoothStreamingMedia>".byteInputStream())
        }
        // The pull parser's own exception is kept as the cause rather than dropped.
        assertTrue(malformed.cause is XmlPullParserException)
        val gone = IOException("gone")
        val failing = object : InputStream() {
            override fun read(): Int = throw gone
        }
        // At once, the parser wraps the failure as its exception's detail; later, it hands it on directly.
        for (prefix in listOf("", "<SmoothStreamingMedia MajorVersion=")) {
            val input = SequenceInputStream(prefix.byteInputStream(), failing)
            // assertSame demands the original instance, not a ParseFailure wrapping it, in both
            // cases.
            assertSame(gone, assertThrows(IOException::class.java) { parse(input) })
        }
    }
}
