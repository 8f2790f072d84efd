/*
 * Tests HeaderReader on an okio Buffer: it reads lines up to the blank line and leaves the body
 * unread, and it fails with EOFException past its remaining byte budget.
 */
package app.headers

import java.io.EOFException
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class HeaderReaderTest {
    @Test
    fun readsTheBlockUpToTheBlankLine() {
        // The padded value and the folded line check trimming, and that a continuation adds no
        // third header.
        val source = Buffer().writeUtf8("Content-Type: text/plain\r\nX-Odd:  spaced \r\n folded line\r\n\r\nbody")
        val headers = HeaderReader(source).readHeaders()
        assertEquals("text/plain", headers["Content-Type"])
        assertEquals("spaced", headers["X-Odd"])
        assertEquals(2, headers.size)
        assertEquals("body", source.readUtf8())
    }

    @Test
    fun aBlockPastTheByteBudgetFails() {
        val reader = HeaderReader(Buffer().writeUtf8("A: " + "x".repeat(300) + "\r\n\r\n"))
        reader.remaining = 100
        assertThrows(EOFException::class.java) { reader.readHeaders() }
    }
}
