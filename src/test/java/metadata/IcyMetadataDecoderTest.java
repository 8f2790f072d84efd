/*
 * Feeds raw ICY metadata bytes to IcyMetadataDecoder through a MetadataInputBuffer and reads the
 * first entry as IcyInfo. The tests check that a semicolon inside a quoted value does not end the
 * field and that streamurl fills url. They also check that bytes not valid as UTF-8 are read as
 * ISO-8859-1, while rawMetadata keeps every input byte.
 */
package metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcyMetadataDecoderTest {
    private static IcyInfo decode(byte[] bytes) {
        MetadataInputBuffer buffer = new MetadataInputBuffer();
        buffer.data = ByteBuffer.allocate(bytes.length).put(bytes);
        // flip sets the limit to the bytes written and the position to zero, so the decoder reads
        // them from the start.
        buffer.data.flip();
        Metadata metadata = new IcyMetadataDecoder().decode(buffer);
        return (IcyInfo) metadata.get(0);
    }

    @Test
    public void readsTitleAndUrl() {
        IcyInfo info = decode("StreamTitle='Live; show';streamurl='https://radio.test';"
                .getBytes(StandardCharsets.UTF_8));
        assertEquals("Live; show", info.title);
        assertEquals("https://radio.test", info.url);
    }

    @Test
    public void fallsBackToLatin1AndKeepsTheRawBytes() {
        // In ISO-8859-1 the é is one byte that is not valid UTF-8 when followed by a quote, so
        // decoding must fall back to Latin-1.
        byte[] bytes = "StreamTitle='Caf\u00e9';".getBytes(StandardCharsets.ISO_8859_1);
        IcyInfo info = decode(bytes);
        assertEquals("Caf\u00e9", info.title);
        assertNull(info.url);
        assertEquals(bytes.length, info.rawMetadata.length);
    }
}
