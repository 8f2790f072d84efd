package app.headers;

import okhttp3.Headers;

import java.io.EOFException;

import okio.BufferedSource;

internal class HeaderReader
internal constructor(private val source: BufferedSource) {
  // Byte budget shared by all header lines read from the source.
  internal var remaining = 262144L

  @Throws(EOFException::class)
  fun readHeaders(): Headers {
    val headers = Headers.Builder()
    while (true) {
      val line = readLine()

      // A blank line ends the header block.
      if (line.isEmpty()) {
        break
      }

      headers.addLenient(line)
    }

    return headers.build()
  }

  @Throws(EOFException::class)
  fun readLine(): String {
    // A line that doesn't end within the remaining budget throws EOFException instead of buffering
    // without bound.
    val line = source.readUtf8LineStrict(remaining)
    // Subtracts the character count, without the line ending.
    remaining -= line.length.toLong()
    return line
  }

  companion object {
    // Splits at the first colon after the first character, as okhttp's lenient parser does, and
    // trims the value. A line without a name (a folded or odd line) can't be kept in Headers.
    private fun Headers.Builder.addLenient(line: String) {
      val index = line.indexOf(':', 1)
      if (index != -1) addUnsafeNonAscii(line.substring(0, index), line.substring(index + 1).trim())
    }
  }
}
