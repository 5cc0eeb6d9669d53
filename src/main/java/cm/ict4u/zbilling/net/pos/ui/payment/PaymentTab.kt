package cm.ict4u.zbilling.net.pos.ui.payment

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.ui.pos.formatAmount
import cm.ict4u.zbilling.net.pos.ui.pos.withCurrency
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccent
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccentDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccentLight
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbText
import cm.ict4u.zbilling.net.pos.ui.theme.ZbTextMuted
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Onglet Paiement : pavé de saisie, date de la vente, encaissement (après confirmation) ou
 * paiement à crédit (« Payer plus tard »). [saleDay] est le jour choisi (minuit UTC, en ms) ou
 * null pour la date du moment.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentTab(
    state: PaymentPadState,
    total: Long,
    saleDay: Long?,
    onSaleDayChange: (Long?) -> Unit,
    canPayLater: Boolean,
    isPaying: Boolean,
    error: String?,
    onValidate: (credit: Boolean) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The credit flag of the sale waiting for confirmation (null = no dialog) and of the last try.
    var confirm by remember { mutableStateOf<Boolean?>(null) }
    var lastCredit by remember { mutableStateOf(false) }
    var pickDate by remember { mutableStateOf(false) }
    // Only a full payment can be cashed; a shortfall goes through « Payer plus tard ».
    val canCash = state.paid >= total && total > 0 && !isPaying

    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, enabled = !isPaying) { Text("‹", fontSize = 26.sp, fontWeight = FontWeight.Bold) }
            Text("Paiement", Modifier.weight(1f), color = ZbText, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            Text(withCurrency(formatAmount(total), 11.sp), Modifier.padding(end = 12.dp), color = ZbGreenDark, fontSize = 20.sp, fontWeight = FontWeight.Black)
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Date : " + (saleDay?.let { dayLabel(it) } ?: "maintenant"),
                Modifier.weight(1f).clickable(enabled = !isPaying) { pickDate = true }.padding(vertical = 8.dp),
                color = ZbText, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
            if (saleDay != null) {
                TextButton(onClick = { onSaleDayChange(null) }) {
                    Text(text = "Revenir \u00e0 la date du moment", color = ZbGreenDark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        PaymentPad(state, total, Modifier.weight(1f))

        if (error != null) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(error, Modifier.weight(1f), color = ZbDangerDark, fontSize = 13.sp)
                TextButton(onClick = { onValidate(lastCredit) }, enabled = !isPaying) {
                    Text(text = "R\u00e9essayer", fontWeight = FontWeight.Bold)
                }
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Surface(
                onClick = { confirm = true },
                enabled = canPayLater && !isPaying,
                modifier = Modifier.weight(1f).height(52.dp).alpha(if (canPayLater) 1f else 0.45f),
                shape = RoundedCornerShape(12.dp),
                color = ZbAccentLight,
                border = BorderStroke(1.dp, ZbAccent.copy(alpha = 0.45f)),
            ) {
                // softWrap off and maxLines 1 keep the label on a single line, so text that does
                // not fit is cut instead of wrapped.
                Box(modifier = Modifier, contentAlignment = Alignment.Center) {
                    Text(
                        text = "Payer plus tard",
                        color = ZbAccentDark,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
            Button(
                onClick = { confirm = false },
                enabled = canCash,
                modifier = Modifier.weight(1.6f).height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ZbGreenDark, contentColor = Color.White),
            ) {
                Text(if (isPaying) "Encaissement…" else "Encaisser", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }

    confirm?.let { credit ->
        val paid = state.paid
        AlertDialog(
            onDismissRequest = { confirm = null },
            // fillMaxWidth gives the text the full width, so TextAlign.Center centres it across
            // the container.
            title = {
                Text(
                    text = "Valider l'encaissement ?",
                    modifier = Modifier.fillMaxWidth(),
                    color = ZbText,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            },
            text = {
                Column {
                    Text("Total : ${formatAmount(total)} FCFA", color = ZbText)
                    Text("Versé : ${formatAmount(paid)} FCFA", color = ZbTextMuted)
                    if (credit && paid < total) {
                        Text("Reste à payer : ${formatAmount(total - paid)} FCFA", color = ZbAccentDark, fontWeight = FontWeight.Bold)
                    } else if (paid > total) {
                        Text("À rendre : ${formatAmount(paid - total)} FCFA", color = ZbAccentDark, fontWeight = FontWeight.Bold)
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = { confirm = null; lastCredit = credit; onValidate(credit) },
                    colors = ButtonDefaults.buttonColors(containerColor = ZbGreenDark),
                ) { Text(text = "OK", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold) }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }) { Text(text = "Annuler", fontWeight = FontWeight.Bold) }
            },
        )
    }

    if (pickDate) {
        val picker = rememberDatePickerState(initialSelectedDateMillis = saleDay ?: System.currentTimeMillis())
        DatePickerDialog(
            onDismissRequest = { pickDate = false },
            confirmButton = {
                TextButton(onClick = { pickDate = false; onSaleDayChange(picker.selectedDateMillis) }) {
                    Text(text = "OK", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                }
            },
            dismissButton = {
                TextButton(onClick = { pickDate = false }) { Text(text = "Annuler", fontWeight = FontWeight.Bold) }
            },
        ) { DatePicker(picker) }
    }
}

/** Jour choisi au calendrier (minuit UTC) écrit jj/mm/aaaa. */
private fun dayLabel(utcMidnight: Long): String =
    SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(utcMidnight))
