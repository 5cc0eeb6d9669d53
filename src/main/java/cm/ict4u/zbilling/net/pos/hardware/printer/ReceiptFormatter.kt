/*
 * Builds plain-text layouts, WIDTH columns wide, for four printed documents: invoice, pro forma,
 * cash voucher and Z session report. Each public builder fills a StringBuilder through shared
 * helpers. wrap splits text on word boundaries, center, alignRight and twoColumns pad lines to
 * WIDTH, and appendLabelValue falls back to a wrapped label with the value right-aligned beneath
 * it. The invoice, pro forma and voucher outputs are passed whole through stripAccents, while
 * zReport output is not. The object keeps no mutable state, only constants, so the builders can be
 * called in any order.
 */
package cm.ict4u.zbilling.net.pos.hardware.printer

import cm.ict4u.zbilling.net.pos.domain.model.PaymentBreakdown
import cm.ict4u.zbilling.net.pos.domain.model.SessionReport
import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/**
 * Met en forme les tickets en texte brut sur [WIDTH] colonnes.
 *
 * Les accents sont retirés ([stripAccents]) en sortie des factures, pro forma et bons de caisse.
 */
object ReceiptFormatter {
    // Largeur du ticket en colonnes.
    private const val WIDTH = 32
    /**
     * Currency suffix appended after some amounts only: for example the invoice's taxed TOTAL line
     * shows none, while the pro forma's does.
     */
    private const val CURRENCY = "FCFA"
    /** Libellé de la ligne opérateur. */
    private const val OPERATOR_LABEL = "Operateur"

    // Lignes vides ajoutées sous le ticket avant la coupe.
    private const val CUT_MARGIN_LINES = 5

    // Pied de ticket des factures.
    private val DEFAULT_FOOTER = listOf(
        "Merci pour votre achat et votre reglement.",
        "Les marchandises vendues ne sont ni reprises ni echangees"
    )

    private fun formatAmount(value: Double): String {
        // Math.round returns a Long, with halves rounded toward positive infinity: 1249.5 becomes
        // 1250 and -1249.5 becomes -1249. A NaN input gives 0.
        val n = Math.round(value)
        // Séparateur de milliers en espace simple : 1250000 → "1 250 000"
        return String.format(Locale.US, "%,d", n).replace(',', ' ')
    }

    /** Quantité sans ".0" pour les valeurs entières, virgule décimale sinon : "3", "2,5". */
    private fun formatQuantity(quantity: Double): String {
        // Exact comparison with floor: 3.0 prints "3", while 2.5 goes through toString to "2.5"
        // and then becomes "2,5".
        if (quantity == floor(quantity)) return quantity.toLong().toString()
        return quantity.toString().replace('.', ',')
    }

    private fun stripAccents(text: String): String {
        // NFD splits an accented letter into its base letter plus combining marks (é becomes e +
        // U+0301), and the regex then removes every nonspacing mark. Letters with no decomposition
        // pass through unchanged.
        val decomposed = Normalizer.normalize(text, Normalizer.Form.NFD)
        return decomposed.replace(Regex("\\p{Mn}+"), "")
    }

    /**
     * Null or any unlisted mode falls to "Inconnu". The labels are already accent-free, so
     * stripAccents leaves them as they are.
     */
    private fun paymentLabel(mode: String?): String = when (mode) {
        "cash" -> "Especes"
        "bank" -> "Cheque/Virement bancaire"
        "wallet" -> "Portefeuille client"
        "mobile" -> "Paiement mobile"
        else -> "Inconnu"
    }

    /**
     * Feeds blank lines so the last printed line clears the cutter.
     */
    private fun StringBuilder.appendCutMargin() {
        repeat(CUT_MARGIN_LINES) { append('\n') }
    }

    private fun center(text: String): String {
        // Text as wide as WIDTH or wider is returned untouched, not truncated. Only left padding
        // is added, and an odd remainder is left unpadded on the right: "FACTURE" (7) gets 12
        // spaces.
        if (text.length >= WIDTH) return text
        val pad = (WIDTH - text.length) / 2
        return " ".repeat(pad) + text
    }

    /**
     * padStart never truncates, so a value longer than WIDTH is printed as is.
     */
    private fun alignRight(text: String): String = text.padStart(WIDTH)

    private fun rule(): String = "-".repeat(WIDTH)

    /**
     * Pointillé ("- - - …", WIDTH - 1 colonnes) : séparateur discret.
     */
    private fun dottedRule(): String = "- ".repeat(WIDTH / 2).trimEnd()

    /** Coupe un texte sur les mots pour tenir dans les WIDTH colonnes. */
    private fun wrap(text: String): List<String> {
        // Trimming first avoids a leading empty token. Blank input splits to a single empty word,
        // which is skipped below, so the result is an empty list.
        val words = text.trim().split(Regex("\\s+"))
        val out = mutableListOf<String>()
        var line = ""
        for (word in words) {
            if (word.isEmpty()) continue
            var token = word
            // Un mot plus long que la largeur est coupé net
            while (token.length > WIDTH) {
                // The pending line is flushed before the chunks so output keeps the original word
                // order. A 70-character word yields chunks of 32 and 32, and its last 6 characters
                // carry on as an ordinary token.
                if (line.isNotEmpty()) {
                    out.add(line)
                    line = ""
                }
                out.add(token.take(WIDTH))
                token = token.drop(WIDTH)
            }
            // A token always starts a fresh line when nothing is pending, even though it may be
            // the remainder of a split word.
            if (line.isEmpty()) {
                line = token
            } else if (line.length + 1 + token.length <= WIDTH) {
                line = "$line $token"
            } else {
                // The token would overflow, so the current line is emitted and the token starts
                // the next one.
                out.add(line)
                line = token
            }
        }
        // Flushes the last partial line, which the loop never emits itself.
        if (line.isNotEmpty()) out.add(line)
        return out
    }

    /** Ligne « gauche    droite » sur WIDTH colonnes (troncature à gauche si besoin). */
    private fun twoColumns(left: String, right: String): String {
        // A positive gap guarantees at least one space: "TOTAL" (5) plus "1 250 000" (9) leaves 18
        // spaces.
        val gap = WIDTH - left.length - right.length
        return if (gap > 0) {
            left + " ".repeat(gap) + right
        } else {
            // Libellé trop long : on tronque la gauche, la droite (montant) reste entière
            val keep = (WIDTH - 1 - right.length).coerceAtLeast(0)
            // If right alone is 31 characters or more, keep is 0 and the result is a space plus
            // right, which can exceed WIDTH.
            left.take(keep) + " " + right
        }
    }

    /**
     * Ligne libellé/valeur : si elle ne tient pas sur WIDTH colonnes, le libellé est coupé
     * sur une ou plusieurs lignes et la valeur est alignée à droite en dessous.
     */
    private fun StringBuilder.appendLabelValue(label: String, value: String) {
        // Same test as twoColumns' positive gap. For example, "Point de vente" (14) plus a
        // 20-character shop needs 35 columns, so the label goes on its own line and the shop is
        // right-aligned below it.
        if (label.length + 1 + value.length <= WIDTH) {
            append(twoColumns(label, value)).append('\n')
            return
        }
        wrap(label).forEach { append(it).append('\n') }
        wrap(value).forEach { valueLine ->
            append(alignRight(valueLine)).append('\n')
        }
    }

    /**
     * Ligne « Operateur   NOM ». Null si le nom est vide ; un nom trop long est coupé à la
     * limite de mot, sinon remplacé par le login, sinon tronqué.
     */
    private fun operatorLine(name: String?, login: String?): String? {
        // Runs of whitespace collapse to single spaces. A null or blank name returns null, so the
        // caller prints no operator line at all.
        val display = name?.trim()?.replace(Regex("\\s+"), " ")
            ?.takeIf { it.isNotEmpty() } ?: return null
        // Largeur maximale du nom dans la colonne droite
        val maxName = 22
        // With OPERATOR_LABEL at 9 characters, a name of up to 22 leaves a gap of at least 1 in
        // twoColumns, so the label is never truncated.
        val shown = if (display.length <= maxName) display else {
            // Couper à la limite du dernier mot qui tient, sinon le login, sinon tronquer brut
            val acc = buildString {
                for (word in display.split(' ')) {
                    // Inside buildString, this is the builder, so candidate is the text so far
                    // plus the next word. Words of 10, 8 and 12 characters build 10, then 19, and
                    // stop at 32, keeping 19 characters.
                    val candidate = if (isEmpty()) word else "$this $word"
                    if (candidate.length <= maxName) append(if (isEmpty()) word else " $word") else break
                }
            }
            // acc is empty only when the first word alone exceeds 22. The login is then used, cut
            // to 22, or failing that the raw name cut to 22.
            acc.ifEmpty {
                login?.trim()?.takeIf { it.isNotEmpty() }?.take(maxName) ?: display.take(maxName)
            }
        }
        return twoColumns(OPERATOR_LABEL, shown)
    }

    /** Texte découpé puis chaque ligne centrée. */
    private fun StringBuilder.appendCentered(text: String) {
        for (line in wrap(text)) {
            append(center(line)).append('\n')
        }
    }

    /**
     * The whole text is built first and accents are stripped from it at the end, so names,
     * references and labels all print without diacritics.
     */
    fun saleReceipt(receipt: SaleReceipt): String = buildString {
        appendCentered(receipt.companyName)
        append('\n')

        // Reste dû : signalé en tête si rien n'a été payé.
        val unpaid = receipt.total - receipt.paid
        append(center("FACTURE")).append('\n')
        // The 0.5 thresholds match whole-unit rounding. The banner appears only when nothing at
        // all was paid, while partial payment shows just the balance further down.
        if (unpaid > 0.5 && receipt.paid < 0.5) {
            // rappel de non-paiement
            append(center("*** IMPAYEE ***")).append('\n')
        }
        // A null or blank reference is skipped. A long reference is wrapped, and each piece is
        // centered.
        receipt.reference?.takeIf { it.isNotBlank() }?.let { appendCentered(it) }
        appendLabelValue("Date", receipt.dateLabel)
        appendLabelValue("Point de vente", receipt.shopName)
        receipt.terminalName?.takeIf { it.isNotBlank() }?.let { appendLabelValue("Terminal", it) }
        operatorLine(receipt.operatorName, receipt.operatorLogin)?.let { append(it).append('\n') }
        if (!receipt.customerName.isNullOrBlank()) {
            appendLabelValue("Client", receipt.customerName)
        }
        append('\n')
        append("Articles factures").append('\n')
        // Items are numbered from 1. The name wraps freely, while the quantity × price = total
        // detail sits right-aligned on its own line.
        receipt.lines.forEachIndexed { index, line ->
            val numbered = "${index + 1}. ${line.name}"
            wrap(numbered).forEach { append(it).append('\n') }
            val detail = "${formatQuantity(line.quantity)} x " +
                "${formatAmount(line.unitPrice)} = ${formatAmount(line.lineTotal)}"
            append(alignRight(detail)).append('\n')
        }
        append(dottedRule()).append('\n')
        // In the taxed layout, the subtotal is recomputed as the sum of the line totals rather
        // than read from the receipt.
        if (receipt.taxTotal > 0.0) {
            val subtotal = receipt.lines.sumOf { it.lineTotal }
            appendLabelValue("Sous-total", formatAmount(subtotal))
            appendLabelValue("TVA", formatAmount(receipt.taxTotal))
            appendLabelValue("TOTAL", formatAmount(receipt.total))
        } else {
            appendLabelValue("Montant total", "${formatAmount(receipt.total)} $CURRENCY")
        }
        append(dottedRule()).append('\n')

        append('\n')
        // The header row reuses appendLabelValue so that the column titles align with the payment
        // rows below.
        if (receipt.payments.isNotEmpty()) {
            appendLabelValue("Paiement", "Montant verse")
            for (payment in receipt.payments) {
                appendLabelValue(
                    paymentLabel(payment.mode),
                    "${formatAmount(payment.amount)} $CURRENCY",
                )
            }
        }
        // Shown whenever more than 0.5 is still owed, including after a partial payment. A
        // non-null due date is printed even when it is blank.
        if (unpaid > 0.5) {
            appendCentered("Reste a payer : ${formatAmount(unpaid)}")
            receipt.dueDateLabel?.let { appendCentered("A payer avant le $it") }
        }

        append('\n')
        append(dottedRule()).append('\n')
        for (line in DEFAULT_FOOTER) appendCentered(line)
        appendCutMargin()
    }.let { stripAccents(it) }

    /**
     * Mirrors saleReceipt, except that the subtotal comes from the receipt's own field and the
     * output has no payment section and no invoice footer.
     */
    fun proForma(receipt: ProFormaReceipt): String = buildString {
        appendCentered(receipt.companyName)
        append('\n')
        append(center("PRO FORMA")).append('\n')
        receipt.reference?.takeIf { it.isNotBlank() }?.let { appendCentered(it) }
        appendLabelValue("Date", receipt.dateLabel)
        appendLabelValue("Point de vente", receipt.shopName)
        receipt.terminalName?.takeIf { it.isNotBlank() }
            ?.let { appendLabelValue("Terminal", it) }
        operatorLine(receipt.operatorName, receipt.operatorLogin)?.let { append(it).append('\n') }
        if (!receipt.customerName.isNullOrBlank()) {
            appendLabelValue("Client", receipt.customerName)
        }
        append('\n')
        append("Articles").append('\n')
        receipt.lines.forEachIndexed { index, line ->
            wrap("${index + 1}. ${line.name}").forEach { append(it).append('\n') }
            append(
                alignRight(
                    "${formatQuantity(line.quantity)} x " +
                        "${formatAmount(line.unitPrice)} = ${formatAmount(line.lineTotal)}",
                ),
            ).append('\n')
        }
        append(dottedRule()).append('\n')
        if (receipt.taxTotal > 0.0) {
            appendLabelValue("Sous-total", formatAmount(receipt.subtotal))
            appendLabelValue("TVA", formatAmount(receipt.taxTotal))
            appendLabelValue("TOTAL", "${formatAmount(receipt.total)} $CURRENCY")
        } else {
            appendLabelValue("Montant total", "${formatAmount(receipt.total)} $CURRENCY")
        }
        // Net a payer is the subtotal minus the withheld amount: a subtotal of 100 000 with 5 500
        // withheld prints 94 500.
        if (receipt.withheld > 0.0) {
            appendLabelValue("IR retenu", "- ${formatAmount(receipt.withheld)}")
            appendLabelValue(
                "Net a payer",
                "${formatAmount(receipt.subtotal - receipt.withheld)} $CURRENCY",
            )
        }
        append(dottedRule()).append('\n')
        append('\n')
        appendCentered("Document provisoire, ne vaut pas facture.")
        receipt.validUntilLabel?.let { appendCentered("Valable jusqu'au $it") }
        appendCutMargin()
    }.let { stripAccents(it) }

    fun cashVoucher(receipt: CashVoucherReceipt): String = buildString {
        appendCentered(receipt.companyName)
        append('\n')
        appendCentered(receipt.title)
        // A provisional voucher prefixes its number so it cannot be taken for a final one. A blank
        // number prints nothing.
        receipt.number?.takeIf { it.isNotBlank() }?.let {
            appendCentered(if (receipt.provisional) "No provisoire $it" else it)
        }
        appendLabelValue("Date", receipt.dateLabel)
        appendLabelValue("Point de vente", receipt.shopName)
        operatorLine(receipt.operatorName, receipt.operatorLogin)?.let { append(it).append('\n') }
        append('\n')
        // The free-text label is wrapped without a caption, directly under the header block.
        wrap(receipt.label).forEach { append(it).append('\n') }
        receipt.category?.takeIf { it.isNotBlank() }?.let { appendLabelValue("Categorie", it) }
        receipt.invoiceReference?.takeIf { it.isNotBlank() }
            ?.let { appendLabelValue("Facture", it) }
        receipt.accountName?.takeIf { it.isNotBlank() }?.let { appendLabelValue("Compte", it) }
        // The partner line needs both a label and a non-blank name. The label text comes from the
        // receipt itself.
        if (receipt.partnerLabel != null && !receipt.partnerName.isNullOrBlank()) {
            appendLabelValue(receipt.partnerLabel, receipt.partnerName)
        }
        receipt.note?.takeIf { it.isNotBlank() }?.let { appendLabelValue("Note", it) }
        append(dottedRule()).append('\n')
        appendLabelValue("MONTANT", "${formatAmount(receipt.amount)} $CURRENCY")
        append(dottedRule()).append('\n')
        if (receipt.awaitingValidation) {
            appendCentered("En attente de validation")
        }
        if (receipt.provisional) {
            appendCentered("Saisie hors ligne : numero definitif attribue a l'envoi.")
        }
        // Zone de signature opérateur / contact
        append('\n')
        // Signature block: two titles, two blank lines left for signing, then dotted placeholders
        // aligned under each title.
        append(twoColumns("Operateur", "Contact")).append('\n')
        append('\n')
        append('\n')
        append(twoColumns("..........", "..........")).append('\n')
        appendCutMargin()
    }.let { stripAccents(it) }

    /**
     * Rapport Z (clôture de session) sur WIDTH colonnes.
     */
    fun zReport(
        shopName: String,
        cashierName: String?,
        report: SessionReport,
        countedCash: Double?,
    ): String = buildString {
        // The shop name is not wrapped, so a name wider than WIDTH is printed unpadded on one
        // line. No accent stripping is applied in this report.
        append(center(shopName.uppercase())).append('\n')
        append(center("RAPPORT Z")).append('\n')
        append(rule()).append('\n')
        report.sessionReference?.let { append("Session: $it").append('\n') }
        append("Caissier: ${cashierName ?: "-"}").append('\n')
        // The date string is cut to its first 16 characters and any T becomes a space, so an
        // ISO-style timestamp keeps only its date, hours and minutes. A null date prints "-".
        append("Ouverture: ${report.startDate?.take(16)?.replace('T', ' ') ?: "-"}").append('\n')
        append("Fermeture: ${report.endDate?.take(16)?.replace('T', ' ') ?: "-"}").append('\n')
        append(rule()).append('\n')

        // Ventilation par mode de paiement (titre selon la présence d'impayés encaissés)
        append(if (report.debtCollectedCount > 0) "ENCAISSEMENTS PAR MODE" else "VENTES PAR MODE DE PAIEMENT").append('\n')
        if (report.paymentBreakdown.isEmpty()) {
            append("Aucune vente.").append('\n')
        } else {
            for (row: PaymentBreakdown in report.paymentBreakdown) {
                // Names are capped at 20 characters so the amount column keeps room on the same
                // line.
                val name = row.accountName.take(20)
                append(twoColumns(name, formatAmount(row.total))).append('\n')
            }
        }
        append(rule()).append('\n')
        append(twoColumns("NB VENTES", report.salesCount.toString())).append('\n')

        // Without credit activity, a single sales total is printed. Otherwise the report separates
        // invoiced amounts from collected ones.
        if (!report.hasCreditActivity) {
            // Session sans crédit : une seule ligne de total
            append(twoColumns("TOTAL VENTES", "${formatAmount(report.totalSales)} $CURRENCY")).append('\n')
        } else {
            // Activité à crédit : détail facturé / encaissé
            append(twoColumns("Ventes encaissees", formatAmount(report.totalSales))).append('\n')
            if (report.creditCount > 0) {
                append(twoColumns("Ventes a credit (${report.creditCount})", formatAmount(report.creditTotal))).append('\n')
            }
            append(twoColumns("TOTAL FACTURE", "${formatAmount(report.invoicedTotal)} $CURRENCY")).append('\n')
            if (report.debtCollectedCount > 0) {
                append(
                    twoColumns(
                        "Impayes encaisses (${report.debtCollectedCount})",
                        formatAmount(report.debtCollectedTotal),
                    ),
                ).append('\n')
            }
            append(twoColumns("TOTAL ENCAISSE", "${formatAmount(report.collectedTotal)} $CURRENCY")).append('\n')
        }

        // Contrôle du tiroir-caisse : fond, théorique, compté et écart
        val cash = report.cashBalance
        // The cash section appears if either the session balance or a counted amount is known.
        // Each part prints only the lines its own data allows.
        if (cash != null || countedCash != null) {
            append(rule()).append('\n')
            if (cash != null) {
                append(twoColumns("Fond initial", formatAmount(cash.openingAmount))).append('\n')
                append(twoColumns("Especes theoriques", formatAmount(cash.expected))).append('\n')
            }
            if (countedCash != null) {
                append(twoColumns("Montant compte", formatAmount(countedCash))).append('\n')
                if (cash != null) {
                    // A counted 52 000 against an expected 50 000 gives a gap of 2 000, labelled
                    // "Excedent" and printed as the absolute amount. A gap of 0.3 is also
                    // "Excedent" but prints as "0".
                    val gap = countedCash - cash.expected
                    val gapLabel = when {
                        // Only an exact zero is labelled "Ecart".
                        gap == 0.0 -> "Ecart"
                        gap > 0 -> "Excedent"
                        else -> "Deficit"
                    }
                    append(twoColumns(gapLabel, formatAmount(abs(gap)))).append('\n')
                }
            }
        }
        append(rule()).append('\n')
        appendCutMargin()
    }
}
