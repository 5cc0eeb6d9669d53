/*
 * Turns a held sale into a ProFormaReceipt and shows that receipt full-screen as monospaced text
 * from ReceiptFormatter.proForma, with close and print buttons. heldProForma reorders the stored
 * date by fixed substring ranges, end exclusive: 8..10 for the day, 5..7 for the month, 0..4 for
 * the year and 11..16 for the time. It falls back to the current time when the date is null or
 * shorter than 16 characters. The withheld amount is clamped at zero: a subtotal of 10000 with
 * 9500 to pay gives 500, while a to-pay above the subtotal gives 0. The preview keeps no state of
 * its own; print progress comes in through isPrinting and the caller handles both callbacks.
 */
package cm.ict4u.zbilling.net.pos.ui.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.domain.model.HeldSaleDetail
import cm.ict4u.zbilling.net.pos.hardware.printer.ProFormaReceipt
import cm.ict4u.zbilling.net.pos.hardware.printer.ReceiptFormatter
import cm.ict4u.zbilling.net.pos.hardware.printer.ReceiptLine
import cm.ict4u.zbilling.net.pos.hardware.terminalName
import cm.ict4u.zbilling.net.pos.ui.theme.SpaceMono
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Pro forma d'une facture en attente. La retenue (IR) est l'écart entre le HT et le « à payer »
 * d'un client en mode retenue ; elle vaut 0 sinon (le « à payer » est alors le TTC).
 */
fun heldProForma(
    companyName: String,
    shopName: String,
    operatorName: String?,
    detail: HeldSaleDetail,
): ProFormaReceipt = ProFormaReceipt(
    companyName = companyName,
    shopName = shopName,
    terminalName = terminalName(),
    operatorName = operatorName,
    reference = detail.ref.reference,
    // Date de la mise en attente (`aaaa-mm-jjThh:mm…`), à défaut l'heure de l'aperçu.
    dateLabel = detail.date?.takeIf { it.length >= 16 }
        ?.let { "${it.substring(8, 10)}/${it.substring(5, 7)}/${it.substring(0, 4)} ${it.substring(11, 16)}" }
        ?: SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date()),
    customerName = detail.customer?.fullname,
    lines = detail.lines.map { ReceiptLine(it.name, it.quantity, it.unitPrice, it.lineTotal) },
    subtotal = detail.subtotal,
    taxTotal = detail.taxTotal,
    total = detail.total,
    withheld = (detail.subtotal - detail.toPay).coerceAtLeast(0.0),
    validUntilLabel = frDay(detail.ref.validUntil),
)

/** Aperçu plein écran du pro forma, tel qu'il sera imprimé, avec impression et fermeture. */
@Composable
fun ProFormaPreview(
    receipt: ProFormaReceipt,
    isPrinting: Boolean,
    onPrint: () -> Unit,
    onClose: () -> Unit,
) {
    // Fills the whole screen with the theme background, so nothing behind the preview shows
    // through.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Pro forma", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // weight(1f) gives the receipt card all the height left between the title and the
            // button row, so the buttons stay on screen however long the receipt is.
            Surface(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = 12.dp),
                color = Color.White,
                shadowElevation = 2.dp,
            ) {
                // The formatter's string is shown as is, minus trailing whitespace, so the card
                // does not end in blank lines. The monospaced font gives every character the same
                // width, which keeps the text's alignment. The inner vertical scroll handles
                // receipts taller than the card.
                Text(
                    ReceiptFormatter.proForma(receipt).trimEnd(),
                    modifier = Modifier.verticalScroll(rememberScrollState()).padding(12.dp),
                    fontFamily = SpaceMono,
                    fontSize = 12.sp,
                )
            }
            // Both buttons take weight 1f, so they share the row width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onClose, modifier = Modifier.weight(1f)) { Text("Fermer") }
                // Disabled while isPrinting is true, so a second tap cannot start another print;
                // the caller sets and clears that flag.
                Button(
                    onClick = onPrint,
                    enabled = !isPrinting,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = ZbGreenDark),
                ) {
                    // The small spinner is placed before the label inside the button only while a
                    // print is running.
                    if (isPrinting) {
                        CircularProgressIndicator(Modifier.padding(end = 8.dp).size(16.dp), color = Color.White, strokeWidth = 2.dp)
                    }
                    Text("Imprimer", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
