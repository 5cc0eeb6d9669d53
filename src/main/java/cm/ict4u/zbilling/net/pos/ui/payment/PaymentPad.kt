/*
 * Renders a point-of-sale payment panel whose display comes entirely from a PaymentPadState. The
 * panel shows a scrollable row of payment-method tiles, the selected method's amount beside a
 * balance status, quick-amount chips and a numeric keypad. Every tap is forwarded to a state
 * method, and the panel redraws from the state's fields; its only state of its own is the two
 * remembered scroll positions. The order total is passed in, handed only to select and exact, and
 * compared with state.paid to choose the status. The keypad and quick chips call typeDigit,
 * backspace, clear and addQuick, none of which receive the total.
 */
package cm.ict4u.zbilling.net.pos.ui.payment

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.domain.model.PaymentMethod
import cm.ict4u.zbilling.net.pos.ui.pos.PosIcons
import cm.ict4u.zbilling.net.pos.ui.pos.formatAmount
import cm.ict4u.zbilling.net.pos.ui.pos.withCurrency
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccentDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbBorder
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerLight
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenMid
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenPale
import cm.ict4u.zbilling.net.pos.ui.theme.ZbInfo
import cm.ict4u.zbilling.net.pos.ui.theme.ZbText
import cm.ict4u.zbilling.net.pos.ui.theme.ZbTextMuted

/**
 * Panneau de paiement : sélecteur de modes, montant et statut, chips rapides, pavé numérique.
 */
@Composable
fun PaymentPad(
    state: PaymentPadState,
    total: Long,
    modifier: Modifier = Modifier,
) {
    // Read once and used only by the status branch below, which compares it with total.
    val paid = state.paid

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Sélecteur de mode (scroll horizontal) ──────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Draws one tile per method, in the order of state.methods. A method with no entry in
            // amounts is shown as 0, which ModeTile renders as a dash. A tap hands the current
            // total to select together with the method.
            state.methods.forEach { method ->
                val amount = state.amounts[method.uuid] ?: 0L
                ModeTile(
                    method = method,
                    amount = amount,
                    selected = method.uuid == state.selectedUuid,
                    onClick = { state.select(method, total) },
                )
            }
        }

        // ── Montant + statut côte à côte ───────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column all the width left over, so the status column keeps its
            // natural size at the right edge.
            Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                // Shows an empty string when no method is selected, rather than failing on a null.
                Text(
                    text = state.selected?.name ?: "",
                    color = ZbGreenDark,
                    fontSize = 11.5.sp, fontWeight = FontWeight.Bold, lineHeight = 14.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
                // Uses the muted colour while state.proposed is true and the normal text colour
                // otherwise. The amount is formatted and passed through withCurrency with a 12 sp
                // size argument.
                Text(
                    text = withCurrency(formatAmount(state.selectedAmount), 12.sp),
                    color = if (state.proposed) ZbTextMuted else ZbText,
                    fontSize = 24.sp, fontWeight = FontWeight.Black, lineHeight = 27.sp,
                    maxLines = 1,
                )
            }
            when {
                // Example: with total 12 500 and paid 10 000, this shows "Reste à payer" with
                // formatAmount(2 500). With paid 15 000, it shows "À rendre" with formatAmount(2
                // 500). Equal values, including both zero, fall to "Soldé".
                paid < total  -> PaymentStatus("Reste à payer", "${formatAmount(total - paid)} FCFA", ZbInfo)
                paid > total  -> PaymentStatus("À rendre",      "${formatAmount(paid - total)} FCFA",  ZbAccentDark)
                else          -> PaymentStatus("Soldé",         "✓",                                   ZbGreenMid)
            }
        }

        // ── Chips rapides ──────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The outlined "Exact" chip is the only chip that receives the total. Each of the
            // following chips calls addQuick with one fixed value, in QuickAmounts order.
            Chip("Exact", icon = PosIcons.checkCircle, outlined = true,
                onClick = { state.exact(total) })
            QuickAmounts.forEach { value ->
                Chip("+${formatAmount(value)}", icon = null, outlined = false,
                    onClick = { state.addQuick(value) })
            }
        }

        // ── Pavé numérique ─────────────────────────────────────────────────
        Keypad(
            onDigit = { state.typeDigit(it) },
            onBackspace = { state.backspace() },
            onClear = { state.clear() },
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
        )
    }
}

// ── Composants ───────────────────────────────────────────────────────────────

@Composable
private fun ModeTile(method: PaymentMethod, amount: Long, selected: Boolean, onClick: () -> Unit) {
    // The fixed 124 dp width makes extra tiles overflow into the horizontal scroll instead of
    // shrinking. A selected tile gets a pale green fill and a 2 dp dark green border; an
    // unselected one is white with a 1 dp neutral border.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        color = if (selected) ZbGreenPale else Color.White,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) ZbGreenDark else ZbBorder),
        modifier = Modifier.width(124.dp),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        ) {
            Text(
                text = method.name,
                color = if (selected) ZbGreenDark else ZbTextMuted,
                fontSize = 11.5.sp, fontWeight = FontWeight.Bold, lineHeight = 14.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // A positive amount is formatted in the normal text colour; zero or below shows a
            // muted dash.
            Text(
                text = if (amount > 0L) formatAmount(amount) else "—",
                color = if (amount > 0L) ZbText else ZbTextMuted,
                fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 20.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * Stacks the label over the value, right-aligned, with both drawn in the colour the caller picked
 * for the balance case.
 */
@Composable
private fun PaymentStatus(label: String, value: String, color: Color) {
    Column(horizontalAlignment = Alignment.End) {
        Text(
            label, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold, lineHeight = 14.sp,
        )
        Text(
            value, color = color, fontSize = 17.sp, fontWeight = FontWeight.Black, lineHeight = 22.sp,
            maxLines = 1,
        )
    }
}

/**
 * Draws a rounded pill, white in both styles. An outlined chip gets a dark green border and label,
 * while the others use the neutral border and normal text colour.
 */
@Composable
private fun Chip(label: String, icon: ImageVector? = null, outlined: Boolean = false, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        border = BorderStroke(1.5.dp, if (outlined) ZbGreenDark else ZbBorder),
    ) {
        Row(
            modifier = Modifier
                .height(34.dp)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is drawn only when one is given. Its contentDescription is null, so
            // accessibility services announce only the label.
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 5.dp).size(14.dp),
                    tint = ZbGreenDark,
                )
            }
            Text(
                text = label,
                color = if (outlined) ZbGreenDark else ZbText,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/**
 * Lays out a 4×3 grid. Each row has weight(1f), so the rows share the keypad's height equally.
 * Each key has weight(1f) plus fillMaxHeight, so it takes an equal share of its row's width and
 * the full row height.
 */
@Composable
private fun Keypad(
    onDigit: (Int) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Labels double as actions. "del" and "C" are matched by string in onClick, and every other
    // label is parsed with toInt. A new non-digit label must therefore be added to that when, or
    // toInt throws NumberFormatException on tap.
    val rows = listOf(
        listOf("7", "8", "9"),
        listOf("4", "5", "6"),
        listOf("1", "2", "3"),
        listOf("del", "0", "C"),
    )
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { key ->
                    Surface(
                        onClick = {
                            when (key) {
                                "del" -> onBackspace()
                                "C"   -> onClear()
                                else  -> onDigit(key.toInt())
                            }
                        },
                        shape = RoundedCornerShape(12.dp),
                        color = if (key == "C") ZbDangerLight else Color.White,
                        border = BorderStroke(1.5.dp, if (key == "C") ZbDangerDark.copy(alpha = 0.25f) else ZbBorder),
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // "del" is drawn as the backspace icon with a spoken description.
                            // Every other key shows its text, and "C" uses the danger colour on a
                            // light danger background.
                            if (key == "del") {
                                Icon(
                                    PosIcons.backspace,
                                    contentDescription = "Effacer un chiffre",
                                    modifier = Modifier.size(22.dp),
                                    tint = ZbText,
                                )
                            } else {
                                Text(
                                    text = key,
                                    color = if (key == "C") ZbDangerDark else ZbText,
                                    fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

internal const val MaxAmount = 999_999_999L
/**
 * These are the quick-chip values, shown left to right in this order. Example: tapping "+1 000"
 * twice and then "+500" calls addQuick with 1 000, 1 000 and 500.
 */
private val QuickAmounts = listOf(500L, 1_000L, 2_000L, 5_000L, 10_000L)
