/*
 * Shared Compose pieces for the finance screens: fixed-text lambdas, colour and label helpers for
 * an operation's direction and an account's mode, ISO date and time slicing, and styled widgets
 * such as cards, fields, chips, buttons, pills, an amount keypad and toasts. Most widgets keep no
 * state. They draw the values passed in and report taps through callbacks. AmountEntry is
 * different: it drives the AmountState it is given through set, doubleZero, backspace and digit.
 * FinanceToastBar starts its own timer and calls onDismiss when the toast's duration runs out.
 */
package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cm.ict4u.zbilling.net.pos.domain.model.OpType
import cm.ict4u.zbilling.net.pos.ui.pos.formatAmount
import cm.ict4u.zbilling.net.pos.ui.pos.frDay
import cm.ict4u.zbilling.net.pos.ui.theme.SpaceMono
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccent
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccentDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccentLight
import cm.ict4u.zbilling.net.pos.ui.theme.ZbBorder
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDanger
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerLight
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenLight
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenMid
import cm.ict4u.zbilling.net.pos.ui.theme.ZbInfo
import cm.ict4u.zbilling.net.pos.ui.theme.ZbText
import cm.ict4u.zbilling.net.pos.ui.theme.ZbTextMuted

import kotlinx.coroutines.delay

/**
 * Kept as values, so the same composable lambda can be passed straight into a placeholder or label
 * slot.
 */
val searchPlaceholder: @Composable () -> Unit = { Text("Rechercher…") }

val namePlaceholder: @Composable () -> Unit = { Text("Nom ou téléphone…") }

/**
 * The LazyItemScope receiver means this lambda fits only as an item's content inside a lazy list,
 * for example item(content = typeHint).
 */
val typeHint: @Composable LazyItemScope.() -> Unit = {
  Text(
      "Tapez un nom ou un numéro de téléphone.",
      modifier = Modifier.padding(vertical = 18.dp),
      color = ZbTextMuted,
      fontSize = 13.sp,
  )
}

val newContactTitle: @Composable () -> Unit = { Text("Nouveau contact", fontWeight = FontWeight.Bold) }

/**
 * The RowScope receiver matches the content slot of Material buttons such as TextButton.
 */
val cancelLabel: @Composable RowScope.() -> Unit = { Text("Annuler") }

/** Couleurs de texte des écrans Finances, prises dans le thème. */
object QeTokens {
    /**
     * Ink colours QeSectionTitle and the background of a normal QeToast; Danger is the background
     * of an error QeToast.
     */
    val Ink = ZbText
    val Danger = ZbDangerDark
}

/** Couleur du sens : vert pour une entrée, rouge pour une sortie. */
fun directionColor(type: OpType): Color = if (type == OpType.Credit) ZbGreenMid else ZbDanger

/** Flèche du sens, comme sur les onglets (↓ recettes, ↑ dépenses). */
fun directionArrow(type: OpType): String = if (type == OpType.Credit) "↓" else "↑"

/** Nature d'un compte selon son mode ; un mode inconnu s'affiche tel quel. */
fun accountModeLabel(mode: String?): String = when (mode) {
    "cash" -> "Espèces"
    "mobile" -> "Mobile money"
    "bank" -> "Banque"
    "wallet" -> "Portefeuille"
    else -> mode ?: "Compte"
}

/** Heure « HH:mm » d'une date ISO (`2026-05-16T10:15:00+01:00`) ; vide si elle n'en a pas. */
fun frTime(iso: String?): String =
    iso?.takeIf { it.length >= 16 && (it[10] == 'T' || it[10] == ' ') }?.substring(11, 16) ?: ""

/** Date et heure « 16/05/2026 10:15 » d'une date ISO ; null si la date est illisible. */
fun frDateTime(iso: String?): String? =
    frDay(iso)?.let { day -> listOf(day, frTime(iso)).filter { it.isNotEmpty() }.joinToString(" ") }

/** Carte blanche arrondie ; [color] teinte bord et fond, [onClick] la rend cliquable. */
@Composable
fun QeCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    color: Color? = null,
    borderColor: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The tint colour at 7% alpha is composited over white to give an opaque pale fill. For pure
    // red, green and blue each become about 0.93 × 255 ≈ 237, so the fill is near (255, 237, 237).
    // Without a colour the fill is plain white.
    val fill = color?.copy(alpha = 0.07f)?.compositeOver(Color.White) ?: Color.White
    // Border precedence is the explicit borderColor first, then the tint colour at full opacity,
    // then ZbBorder.
    val border = BorderStroke(1.dp, borderColor ?: color ?: ZbBorder)
    val shape = RoundedCornerShape(14.dp)
    // Full width and a 10dp bottom gap are added after the caller's modifier, so stacked cards are
    // spaced evenly without extra spacers.
    val cardModifier = modifier.fillMaxWidth().padding(bottom = 10.dp)
    // Two Surface calls are needed because only the onClick overload is clickable, so a card
    // without onClick gives no touch feedback.
    if (onClick != null) {
        Surface(onClick = onClick, modifier = cardModifier, shape = shape, color = fill, border = border) { Column(content = content) }
    } else {
        Surface(modifier = cardModifier, shape = shape, color = fill, border = border) { Column(content = content) }
    }
}

/**
 * Bold 15sp heading in QeTokens.Ink, inset 14dp at the sides and 12dp on top. It has no bottom
 * padding, so the content that follows sets the gap below.
 */
@Composable
fun QeSectionTitle(text: String) {
    Text(
        text,
        color = QeTokens.Ink,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 12.dp),
    )
}

/** Petit titre de section. */
@Composable
fun Eyebrow(text: String) {
    Text(
        text,
        color = ZbTextMuted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
        modifier = Modifier.padding(top = 6.dp, bottom = 8.dp),
    )
}

/**
 * Muted 13sp line with 14dp of space above and below.
 */
@Composable
fun EmptyNotice(text: String) {
    Text(text, color = ZbTextMuted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 14.dp))
}

/** Champ de choix : libellé, valeur choisie (ou [placeholder]) ; un appui ouvre la liste. */
@Composable
fun SelectField(label: String, value: String?, placeholder: String, onClick: () -> Unit) {
    // Uses the same 10dp bottom gap as TextInput and QeCard, so mixed fields stack evenly.
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        Text(label, color = ZbTextMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Surface(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color.White,
            border = BorderStroke(1.dp, ZbBorder),
        ) {
            Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the value take the remaining width and pushes the ▾ to the end.
                // A null value shows the placeholder in the muted colour. An empty string is not
                // null, so it shows as blank text in ZbText.
                Text(value ?: placeholder, color = if (value != null) ZbText else ZbTextMuted, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Text("▾", color = ZbTextMuted)
            }
        }
    }
}

/**
 * keyboardNumeric only asks for a number keyboard. The input is not filtered, so onValueChange can
 * still receive non-digit text, such as pasted text, and callers must parse it themselves.
 */
@Composable
fun TextInput(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    keyboardNumeric: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        keyboardOptions = if (keyboardNumeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        shape = RoundedCornerShape(12.dp),
    )
}

/**
 * When selected the chip is filled with color and shows white text. When not selected it is white
 * with coloured text. The border is always color, so both states keep the same outline. maxLines =
 * 1 cuts long labels rather than wrapping them.
 */
@Composable
fun ToggleChip(text: String, selected: Boolean, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = if (selected) color else Color.White,
        border = BorderStroke(1.dp, color),
    ) {
        Text(
            text,
            color = if (selected) Color.White else color,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 9.dp),
        )
    }
}

/** Bouton principal ; [busy] le désactive et affiche une roue. */
@Composable
fun ActionButton(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    onClick: () -> Unit,
) {
    // busy turns the button off even when enabled is true, which blocks repeat taps while work is
    // running.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled && !busy,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color),
    ) {
        // The spinner replaces the label, so the fixed 48dp height stays the same in both states.
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(text, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

@Composable
fun SecondaryButton(text: String, onClick: () -> Unit) {
    // Same 48dp height and 12dp corners as ActionButton, so the two line up side by side.
    OutlinedButton(onClick = onClick, modifier = Modifier.height(48.dp), shape = RoundedCornerShape(12.dp)) {
        Text(text, color = ZbText)
    }
}

@Composable
fun StatusPill(text: String, kind: PillKind) {
    // Each PillKind maps to a foreground and background pair. Info has no light variant here, so
    // its background is ZbInfo at 10% alpha.
    val (fg, bg) = when (kind) {
        PillKind.Warning -> ZbAccentDark to ZbAccentLight
        PillKind.Error -> ZbDangerDark to ZbDangerLight
        PillKind.Info -> ZbInfo to ZbInfo.copy(alpha = 0.1f)
        PillKind.Ok -> ZbGreenDark to ZbGreenLight
    }
    Surface(shape = RoundedCornerShape(10.dp), color = bg) {
        Text(
            text,
            color = fg,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        )
    }
}

/** Titre d'une feuille, avec son bouton de fermeture. */
@Composable
fun SheetTitle(title: String, onDismiss: () -> Unit) {
    // The title's weight(1f) fills the row and pushes the Fermer button to the right edge.
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = ZbText, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        TextButton(onClick = onDismiss) { Text("Fermer") }
    }
}

/** Solde en FCFA, en rouge lorsqu'il est négatif. */
@Composable
fun BalanceText(balance: Double) {
    // The test is strictly below zero, so a balance of exactly 0 shows in the normal text colour.
    Text(
        "${formatAmount(balance)} FCFA",
        color = if (balance < 0) ZbDangerDark else ZbText,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = SpaceMono,
    )
}

/**
 * Montant affiché et pavé numérique qui le saisit chiffre par chiffre ; [lastAmount] (libellé,
 * valeur) propose de reprendre un montant en un appui.
 */
@Composable
fun AmountEntry(state: AmountState, lastAmount: Pair<String, Long>? = null) {
    // The large figure always reflects state.value, so every keypad tap redraws through
    // AmountState.
    Text(
        "${formatAmount(state.value)} FCFA",
        color = ZbText,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = SpaceMono,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
    )
    // The pair is destructured into a label and a value. Tapping the chip calls state.set(value),
    // which replaces the current entry rather than adding digits to it.
    lastAmount?.let { (label, value) ->
        Box(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), contentAlignment = Alignment.Center) {
            Surface(onClick = { state.set(value) }, shape = RoundedCornerShape(16.dp), color = ZbAccentLight) {
                Text(label, color = ZbAccentDark, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
            }
        }
    }
    // Four rows of three keys. The last row is "00", "0" and backspace.
    listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("00", "0", "⌫")).forEach { keys ->
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The onClick below branches on the key's text. For example, "7" calls digit(7) and
            // "00" calls doubleZero(). The else branch only ever sees "0" to "9", so toInt cannot
            // fail. A new key label would need its own branch before else.
            keys.forEach { key ->
                Surface(
                    onClick = {
                        when (key) {
                            "00" -> state.doubleZero()
                            "⌫" -> state.backspace()
                            else -> state.digit(key.toInt())
                        }
                    },
                    modifier = Modifier.weight(1f).height(50.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, ZbBorder),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(key, color = ZbText, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = SpaceMono)
                    }
                }
            }
        }
    }
}

/** Notification flottante ; un appui la ferme, [actionLabel] propose une action. */
@Composable
fun QeToast(
    message: String,
    error: Boolean,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // The whole toast is clickable and dismisses it. The background is Danger for errors and Ink
    // otherwise.
    Surface(onClick = onDismiss, modifier = modifier, shape = RoundedCornerShape(12.dp), color = if (error) QeTokens.Danger else QeTokens.Ink) {
        Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f, fill = false) lets a long message shrink to leave room for the action,
            // without stretching a short message across the row.
            Text(message, color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f, fill = false))
            // The action button appears only when both the label and the callback are given.
            if (actionLabel != null && onAction != null) {
                // The action runs first, then the toast is dismissed, so one tap does both.
                TextButton(onClick = { onAction(); onDismiss() }) { Text(actionLabel, color = ZbAccent, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/** Affiche [toast] pendant sa durée, puis le ferme. */
@Composable
fun FinanceToastBar(toast: FinanceToast, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // The effect is keyed on toast.id. A toast with a new id cancels the running timer and starts
    // a fresh one, while a recomposition with the same id keeps the timer going. If the bar leaves
    // composition before the delay ends, the coroutine is cancelled and onDismiss is not called.
    LaunchedEffect(toast.id) {
        delay(toast.durationMs)
        onDismiss()
    }
    // The 16dp padding is added after the caller's modifier, so it keeps the toast away from the
    // screen edges wherever it is placed.
    QeToast(toast.text, toast.isError, modifier.padding(16.dp), onDismiss, toast.actionLabel, toast.action)
}
