package cm.ict4u.zbilling.net.pos.hardware.printer

/**
 * Encodage texte brut → octets ESC/POS.
 * ESC @ (init) + corps + GS V 1 (découpe partielle).
 * Les accents passent en ISO-8859-1.
 */
object EscPosEncoder {

    private val ESC_INIT = byteArrayOf(0x1B, 0x40)
    private val CUT_PARTIAL = byteArrayOf(0x1D, 0x56, 0x01)

    fun encode(text: String): ByteArray {
        // Characters outside ISO-8859-1 cannot be encoded and are replaced.
        val body = text.toByteArray(Charsets.ISO_8859_1)
        // Order matters: init resets the printer before the body, and the cut comes last.
        return ESC_INIT + body + CUT_PARTIAL
    }

    /** Saut de papier : [lines] sauts de ligne bruts (aucun si négatif). */
    fun feed(lines: Int): ByteArray = "\n".repeat(lines.coerceAtLeast(0)).toByteArray(Charsets.ISO_8859_1)
}
