package cm.ict4u.zbilling.net.pos.hardware.printer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import kotlin.math.ceil

/**
 * TSPL bitmap encoder for 58 mm thermal printers (8 dots/mm, 384 dots wide).
 *
 * Encoding strategy:
 *  1. Render the plain-text receipt to a 384-dot wide bitmap using a bold
 *     monospace font (Canvas).
 *  2. Pack the bitmap as 1-bit rows and emit a TSPL `BITMAP` command, then `PRINT`.
 *  3. Optionally append `BACKFEED`.
 */
object TsplEncoder {

    private const val WIDTH_DOTS = 384          // 48 bytes per row
    private const val COLUMNS = 32              // characters per line
    private const val MARGIN_DOTS = 12          // small left margin so glyphs are never cut
    private const val DOTS_PER_MM = 8           // 203 dpi thermal head
    // Blank band above the first text line (and below the last).
    private const val TOP_PADDING_DOTS = 8
    // Default backfeed (80 mm at 8 dots/mm).
    const val DEFAULT_BACKFEED_DOTS = 640

    /**
     * Convert [text] into a TSPL label job.
     *
     * @param backfeedDots dots passed to the TSPL `BACKFEED` command; nothing
     * is appended when it is 0 or less.
     */
    fun encode(text: String, backfeedDots: Int): ByteArray {
        val bitmap = render(text)
        val heightDots = bitmap.height
        val widthBytes = WIDTH_DOTS / 8
        val packed = pack(bitmap, widthBytes)
        bitmap.recycle()

        // Page length in mm, rounded up.
        val heightMm = ceil(heightDots.toDouble() / DOTS_PER_MM.toDouble()).toInt()
        val bytes = ByteArrayOutputStream()
        val header = buildString {
            append("SIZE 58 mm,").append(heightMm).append(" mm\r\n")
            append("GAP 0 mm,0 mm\r\n")
            append("SET TEAR OFF\r\n")
            append("DIRECTION 0\r\n")
            append("CLS\r\n")
            // BITMAP <x>,<y>,<widthBytes>,<heightDots>,<mode:0=overwrite>,<data>
            append("BITMAP 0,0,").append(widthBytes).append(',').append(heightDots).append(",0,")
        }.toByteArray(Charsets.US_ASCII)
        bytes.write(header)
        bytes.write(packed)
        bytes.write("\r\nPRINT 1,1\r\n".toByteArray(Charsets.US_ASCII))
        if (backfeedDots > 0) {
            bytes.write("BACKFEED ${backfeedDots}\r\n".toByteArray(Charsets.US_ASCII))
        }
        return bytes.toByteArray()
    }

    /**
     * Render [text] in black bold monospace on a white bitmap. Lines longer
     * than [COLUMNS] are wrapped at word boundaries.
     */
    private fun render(text: String): Bitmap {
        val rawLines = text.trimEnd().split('\n').flatMap { raw ->
            wrap(raw.trimEnd())
        }

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            color = Color.BLACK
            // Initial estimate; refined below.
            textSize = 20f
        }
        val sampleColumns = "0".repeat(COLUMNS)
        val sampleWidth = paint.measureText(sampleColumns)
        // Scale so [COLUMNS] characters fill the width inside both margins.
        val printableWidth = (WIDTH_DOTS - MARGIN_DOTS * 2).toFloat()
        paint.textSize = paint.textSize * printableWidth / sampleWidth

        val metrics = paint.fontMetrics
        val lineHeight = ceil(metrics.descent - metrics.ascent + 2f).toInt()
        val totalHeight = lineHeight * rawLines.size + TOP_PADDING_DOTS * 2

        val bitmap = Bitmap.createBitmap(WIDTH_DOTS, totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        var y = TOP_PADDING_DOTS.toFloat() - metrics.ascent
        rawLines.forEach { line ->
            canvas.drawText(line, MARGIN_DOTS.toFloat(), y, paint)
            y += lineHeight
        }
        return bitmap
    }

    private fun wrap(line: String): List<String> {
        if (line.length <= COLUMNS) return listOf(line)
        val out = ArrayList<String>()
        var rest = line
        while (rest.length > COLUMNS) {
            val lastSpace = rest.lastIndexOf(' ', COLUMNS)
            val cut = if (lastSpace > 0) lastSpace else COLUMNS
            out += rest.substring(0, cut).trimEnd()
            rest = rest.substring(cut).trimStart()
        }
        if (rest.isNotEmpty()) out += rest
        return out
    }

    /**
     * Pack [bitmap] into 1 bit per pixel, MSB first, rows of [widthBytes]
     * bytes. Dark pixels clear their bit; all other bits stay 1.
     */
    private fun pack(bitmap: Bitmap, widthBytes: Int): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val out = ByteArray(widthBytes * h)
        // Default byte value: 0xFF. Only clear bits for pixels darker than 128.
        for (i in out.indices) out[i] = 0xFF.toByte()
        for (y in 0 until h) {
            for (x in 0 until w) {
                val c = pixels[y * w + x]
                val luma = (Color.red(c) * 299 +
                        Color.green(c) * 587 +
                        Color.blue(c) * 114) / 1000
                if (luma < 128) {
                    val byteIndex = y * widthBytes + (x / 8)
                    val bit = 0x80 shr (x % 8)
                    out[byteIndex] = (out[byteIndex].toInt() and bit.inv()).toByte()
                }
            }
        }
        return out
    }
}
