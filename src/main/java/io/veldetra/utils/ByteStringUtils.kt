/*
 * Text helpers that accept null, plus conversions from bytes to text.
 */
package io.veldetra.utils

object ByteStringUtils {
    fun nullToEmpty(text: String?): String = text ?: ""

    fun isNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()

    /**
     * null and "" are not numeric; "0123" is.
     */
    fun isNumeric(text: String?): Boolean = !text.isNullOrEmpty() && text.all { it.isDigit() }

    /**
     * Moves the first n characters of the text to its end.
     */
    fun rotate(text: String, n: Int): String {
        if (text.isEmpty()) return text
        // n is reduced modulo the length, so rotate("abcde", 7) shifts by 2 to "cdeab". n must be
        // 0 or more, since a negative shift fails in substring.
        val shift = n % text.length
        return text.substring(shift) + text.substring(0, shift)
    }

    fun toUtf8String(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)

    /**
     * Each byte gives two lowercase hex digits: 10 gives "0a", and -1 gives "ff".
     */
    fun toHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
