/*
 * Decodes ICY stream metadata blocks for media3. The bytes are decoded as text, first as UTF-8 and
 * then as ISO-8859-1. The text is scanned for key='value'; pairs, StreamTitle and StreamUrl are
 * picked out without regard to case, and both are wrapped in an IcyInfo with a copy of the raw
 * bytes. When neither charset decodes, the IcyInfo carries the raw bytes and null title and URL.
 * The two CharsetDecoder fields are reused on every call and reset after each attempt, which
 * decodeText relies on for the next call.
 */
package metadata;

import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.SimpleMetadataDecoder;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import androidx.media3.common.Metadata;

import com.google.common.base.Ascii;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IcyMetadataDecoder extends SimpleMetadataDecoder {
    /**
     * Flag 32 is Pattern.DOTALL, so keys and values may span line breaks. The lazy groups end at
     * the first =' and the first ';, so "StreamTitle='A';StreamUrl='B';" gives two matches.
     */
    public static final Pattern METADATA_PATTERN = Pattern.compile("(.+?)='(.*?)';", 32);
    public final CharsetDecoder latin1Decoder = StandardCharsets.ISO_8859_1.newDecoder();
    public final CharsetDecoder utf8Decoder = StandardCharsets.UTF_8.newDecoder();

    // Decodes as UTF-8, falls back to ISO-8859-1 and returns null if neither works.
    public final String decodeText(ByteBuffer byteBuffer) {
        String text;
        try {
            text = this.utf8Decoder.decode(byteBuffer).toString();
        } catch (CharacterCodingException notUtf8) {
            this.utf8Decoder.reset();
            // Decoding consumes the buffer. It is rewound before the retry and on every exit
            // because decode reads the raw bytes afterwards.
            byteBuffer.rewind();
            try {
                return this.latin1Decoder.decode(byteBuffer).toString();
            } catch (CharacterCodingException notLatin1) {
                return null;
            } finally {
                this.latin1Decoder.reset();
                byteBuffer.rewind();
            }
        } catch (Throwable th) {
            this.utf8Decoder.reset();
            byteBuffer.rewind();
            throw th;
        }
        this.utf8Decoder.reset();
        byteBuffer.rewind();
        return text;
    }

    @Override
    protected Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer byteBuffer) {
        String text = decodeText(byteBuffer);
        // decodeText has rewound the buffer, so this copies every byte from position 0 up to the
        // limit.
        byte[] rawMetadata = new byte[byteBuffer.limit()];
        byteBuffer.get(rawMetadata);
        if (text == null) {
            return new Metadata(new Metadata.Entry[]{new IcyInfo(rawMetadata, null, null)});
        }
        Matcher matcher = METADATA_PATTERN.matcher(text);
        String streamTitle = null;
        String streamUrl = null;
        int i = 0;
        // find(i) resets the matcher and searches from index i, and i moves to the end of each
        // match so scanning continues after it.
        while (matcher.find(i)) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            if (key != null) {
                String lowerKey = Ascii.toLowerCase(key);
                // When a key repeats, the last matching value is the one kept.
                if (lowerKey.equals("streamurl")) {
                    streamUrl = value;
                } else if (lowerKey.equals("streamtitle")) {
                    streamTitle = value;
                }
            }
            i = matcher.end();
        }
        return new Metadata(new Metadata.Entry[]{new IcyInfo(rawMetadata, streamTitle, streamUrl)});
    }
}
