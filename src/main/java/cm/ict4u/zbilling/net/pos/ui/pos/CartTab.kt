/*
 * Renders the point-of-sale cart column in Jetpack Compose: a customer bar, an optional held-sale
 * banner, either an empty-cart prompt or a scrolling list of cart lines, and a footer with
 * pro-forma buttons, totals and the Vider/Attente/PAYER actions. Nothing is stored here. The
 * caller passes in the cart, the computed SaleTotals and the company settings, and every tap goes
 * back out through a callback, so the screen changes only when the caller supplies new values.
 * CartLine turns each CartItem into a row, and its lambdas bind that item's Product before calling
 * CartTab's increment, decrement and remove callbacks. LineButton and FooterButton both use a
 * clickable Surface that is dimmed with alpha when disabled.
 */
package cm.ict4u.zbilling.net.pos.ui.pos

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cm.ict4u.zbilling.net.pos.domain.model.CartItem
import cm.ict4u.zbilling.net.pos.domain.model.CompanySettings
import cm.ict4u.zbilling.net.pos.domain.model.Product
import cm.ict4u.zbilling.net.pos.domain.model.SaleTotals
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccent
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccentDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccentLight
import cm.ict4u.zbilling.net.pos.ui.theme.ZbBorder
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerLight
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbText
import cm.ict4u.zbilling.net.pos.ui.theme.ZbTextMuted

/** True when a line can still be incremented within the stock cap. Lines
 *  without quantity control are always incrementable. */
fun CartItem.canIncrement(): Boolean =
  !product.controlQty || quantity + 1 <= product.stock

/**
 * Cart column.
 * Stateless: all mutations go through the provided callbacks.
 *
 * FIXED FOOTER: the totals + pro-forma buttons + PAYER action bar are pinned to
 * the bottom (a sibling column outside the scrolling [LazyColumn]) so the
 * payment action is always on-screen, even with a long cart. Only the lines
 * scroll.
 */
@Composable
fun CartTab(
  cart: List<CartItem>,
  totals: SaleTotals,
  company: CompanySettings,
  customerName: String,
  heldLabel: String?,
  canPay: Boolean,
  onPickCustomer: () -> Unit,
  onIncrement: (Product) -> Unit,
  onDecrement: (Product) -> Unit,
  onRemove: (Product) -> Unit,
  onClear: () -> Unit,
  onHold: () -> Unit,
  onPay: () -> Unit,
  onBrowse: () -> Unit,
  onShowProForma: () -> Unit,
  onPrintProForma: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The empty-state column and the LazyColumn each take weight(1f), so whichever one is shown
  // absorbs the leftover height and pushes the footer Surface to the bottom. Without that weighted
  // middle child, the footer would sit directly under the content instead of staying pinned.
  Column(modifier.fillMaxSize()) {
    // Customer bar — inline label + "Changer".
    Row(
      Modifier.fillMaxWidth().background(Color.White)
        .clickable(onClick = onPickCustomer)
        .padding(horizontal = 14.dp, vertical = 13.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The icons pass a null content description, so they are decorative; the whole row is the
      // click target and the name text carries the meaning.
      Icon(PosIcons.person, null, Modifier.size(20.dp), tint = ZbTextMuted)
      // weight(1f) gives the name all remaining width, so "Changer" and the chevron always keep
      // their space; a long name is cut to one line with an ellipsis.
      Text(
        customerName,
        Modifier.weight(1f).padding(start = 10.dp),
        color = ZbText,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      Text("Changer", color = ZbGreenDark, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
      Icon(PosIcons.chevronRight, null, Modifier.size(20.dp), tint = ZbGreenDark)
    }
    HorizontalDivider(color = ZbBorder)

    // The banner appears only when the caller passes a non-null label, which is shown after a
    // fixed prefix: a label "Table 4" displays as "Reprise · Table 4".
    if (heldLabel != null) {
      Row(
        Modifier.fillMaxWidth().background(ZbAccentLight)
          .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(PosIcons.pause, null, Modifier.padding(end = 8.dp).size(13.dp), tint = ZbAccentDark)
        Text(
          "Reprise · $heldLabel",
          color = ZbAccentDark,
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }

    // With no lines, this prompt replaces the list, but the footer below still renders: the
    // pro-forma row is hidden and all three action buttons are disabled.
    if (cart.isEmpty()) {
      Column(
        Modifier.weight(1f).fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Icon(
          PosIcons.cart,
          null,
          Modifier.size(56.dp),
          tint = ZbTextMuted.copy(alpha = 0.25f),
        )
        Text(
          "Panier vide",
          color = ZbTextMuted,
          fontSize = 15.sp,
          modifier = Modifier.padding(top = 12.dp, bottom = 14.dp),
        )
        Surface(
          onClick = onBrowse,
          shape = RoundedCornerShape(12.dp),
          color = ZbGreenDark,
        ) {
          Text(
            "Choisir des articles",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
          )
        }
      }
    } else {
      // The ONLY scrolling region: the cart lines (weight(1f)). The header
      // stays above and the totals/actions below are outside this, so they
      // never scroll away.
      LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
        // Keying rows by product.uuid ties each row's state to its product rather than its
        // position. LazyColumn rejects duplicate keys, so the same product may appear in only one
        // cart line.
        items(cart, key = { it.product.uuid }) { item ->
          CartLine(
            item = item,
            onIncrement = { onIncrement(item.product) },
            onDecrement = { onDecrement(item.product) },
            onRemove = { onRemove(item.product) },
          )
        }
      }
    }

    // FIXED footer — totals + pro-forma + PAYER, always visible at the bottom.
    Surface(color = Color.White, shadowElevation = 8.dp) {
      Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp)) {
        // The two pro-forma buttons show only when the cart has lines; their equal weights split
        // the row width in half after the 8dp gap.
        if (cart.isNotEmpty()) {
          Row(
            Modifier.fillMaxWidth().padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
          ) {
            ProFormaButton(
              label = "Montrer au client",
              icon = PosIcons.eye,
              onClick = onShowProForma,
              modifier = Modifier.weight(1f),
            )
            ProFormaButton(
              label = "Pro forma",
              icon = PosIcons.print,
              onClick = onPrintProForma,
              modifier = Modifier.weight(1f),
            )
          }
        }

        // Totals — Total HT/TVA only when the company collects VAT; the TTC
        // line is always shown.
        if (company.vatRate > 0.0) {
          // HT and TVA appear above the TTC line only for a vatRate above 0.0; with 0.0, only
          // TOTAL TTC is shown. These amounts are displayed here, not computed.
          TotalLine("Total HT", "${formatAmount(totals.subtotal)} FCFA")
          TotalLine(
            "TVA (${formatRate(company.vatRate)})",
            "${formatAmount(totals.vat)} FCFA",
          )
        }
        Row(
          Modifier.fillMaxWidth().padding(bottom = 12.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
            "TOTAL TTC",
            Modifier.weight(1f),
            color = ZbText,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.5.sp,
          )
          // The total is drawn at 26.sp, while 13.sp is passed separately to withCurrency
          // alongside the formatted amount.
          Text(
            withCurrency(formatAmount(totals.totalTtc), 13.sp),
            color = ZbGreenDark,
            fontSize = 26.sp,
            fontWeight = FontWeight.Black,
          )
        }
        // When totals.retained is set, the IR amount is shown as a deduction labelled with
        // company.trRate, followed by an emphasised "Net à payer" taken from totals.toPay. Both
        // values come from SaleTotals; no subtraction happens here.
        if (totals.retained) {
          TotalLine(
            "IR retenu (${formatRate(company.trRate)})",
            "− ${formatAmount(totals.ir)} FCFA",
          )
          // TotalLine adds its own 4dp bottom padding after the caller's modifier, so this line
          // ends up with 8 + 4 = 12dp of space below it.
          TotalLine(
            "Net à payer",
            "${formatAmount(totals.toPay)} FCFA",
            strong = true,
            modifier = Modifier.padding(bottom = 8.dp),
          )
        }

        // Action bar — Vider | Attente | PAYER.
        Row(
          Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // Weights 1 : 1.2 : 1.9 split the width left after the two 8dp gaps. For example, 410dp
          // of free width gives Vider 100dp, Attente 120dp and PAYER 190dp.
          FooterButton(
            label = "Vider",
            icon = PosIcons.trash,
            bg = ZbDangerLight,
            fg = ZbDangerDark,
            enabled = cart.isNotEmpty(),
            onClick = onClear,
            modifier = Modifier.weight(1f),
            border = ZbDangerDark.copy(alpha = 0.25f),
          )
          FooterButton(
            label = "Attente",
            icon = PosIcons.pause,
            bg = ZbAccentLight,
            fg = ZbAccentDark,
            enabled = cart.isNotEmpty(),
            onClick = onHold,
            modifier = Modifier.weight(1.2f),
            border = ZbAccent.copy(alpha = 0.45f),
          )
          // PAYER needs both a non-empty cart and the caller's canPay flag, whereas Vider and
          // Attente need only a non-empty cart.
          FooterButton(
            label = "PAYER",
            icon = PosIcons.register,
            bg = ZbGreenDark,
            fg = Color.White,
            enabled = cart.isNotEmpty() && canPay,
            onClick = onPay,
            modifier = Modifier.weight(1.9f),
            border = null,
          )
        }
      }
    }
  }
}

/** Outlined "montrer au client" / "pro forma" mini-button. */
@Composable
private fun ProFormaButton(
  label: String,
  icon: ImageVector,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The height is fixed at 34dp, and the label has softWrap off and a single line, so text in a
  // narrow half-width button does not wrap onto a second line.
  Surface(
    onClick = onClick,
    shape = RoundedCornerShape(20.dp),
    color = Color.White,
    border = BorderStroke(1.5.dp, ZbBorder),
    modifier = modifier.height(34.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
      Icon(icon, null, Modifier.padding(end = 5.dp).size(14.dp), tint = ZbGreenDark)
      Text(
        label,
        color = ZbGreenDark,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        softWrap = false,
        maxLines = 1,
      )
    }
  }
}

/**
 * Lays out the label on the left, taking the remaining width, and the value on the right. With
 * strong, the label becomes ZbText/ExtraBold and the value ExtraBold; otherwise the label is muted
 * with normal weight and the value is Bold.
 */
@Composable
private fun TotalLine(label: String, value: String, strong: Boolean = false, modifier: Modifier = Modifier) {
  Row(modifier.fillMaxWidth().padding(bottom = 4.dp)) {
    Text(
      label,
      Modifier.weight(1f),
      color = if (strong) ZbText else ZbTextMuted,
      fontSize = 12.5.sp,
      fontWeight = if (strong) FontWeight.ExtraBold else FontWeight.Normal,
    )
    Text(
      value,
      color = ZbText,
      fontSize = 13.sp,
      fontWeight = if (strong) FontWeight.ExtraBold else FontWeight.Bold,
    )
  }
}

/**
 * Shows one cart line: a swatch, the trimmed name with the line total, then "unit price ×
 * quantity" and the remove/decrease/increase controls. Only the increase button can be disabled,
 * through canIncrement. For a product with controlQty and stock 5, quantity 4 allows one more (4+1
 * ≤ 5), but quantity 5 disables it (6 > 5). Products without controlQty can always be increased.
 * Remove and decrease are always enabled, and what decrease does at quantity 1 is left to the
 * callback.
 */
@Composable
fun CartLine(
  item: CartItem,
  onIncrement: () -> Unit,
  onDecrement: () -> Unit,
  onRemove: () -> Unit,
) {
  Row(
    Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    ProductSwatch(item.product.uuid, item.product.imageUrl, 44.dp)
    Column(Modifier.weight(1f).padding(start = 10.dp)) {
      // Name + line total
      Row(verticalAlignment = Alignment.CenterVertically) {
        // The name is trimmed so leading or trailing spaces do not shift or pad the one-line,
        // ellipsized text.
        Text(
          item.product.name.trim(),
          Modifier.weight(1f).padding(end = 8.dp),
          color = ZbText,
          fontSize = 14.sp,
          fontWeight = FontWeight.Bold,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        // This row does not multiply price by quantity itself; it shows item.lineTotal as provided
        // by the CartItem.
        Text(
          withCurrency(formatAmount(item.lineTotal), 9.sp),
          color = ZbGreenDark,
          fontSize = 14.sp,
          fontWeight = FontWeight.ExtraBold,
        )
      }
      // Unit price × quantity + quantity controls
      Row(
        Modifier.padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // For example, quantity 3 shows the formatted unit price followed by "× 3"; the weight
        // lets this text shrink with an ellipsis so the controls keep their width.
        Text(
          "${formatAmount(item.product.price)} × ${item.quantity}",
          Modifier.weight(1f).padding(end = 8.dp),
          color = ZbTextMuted,
          fontSize = 12.sp,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          // Retirer (corbeille)
          LineButton(PosIcons.trash, "Retirer la ligne", ZbDangerDark, ZbDangerLight, ZbDangerDark.copy(alpha = 0.25f), true, onRemove)
          // Diminuer
          LineButton(PosIcons.remove, "Diminuer", ZbGreenDark, Color.White, ZbBorder, true, onDecrement)
          // Qty (min-width 26, w800 16sp, centred)
          Text(
            item.quantity.toString(),
            color = ZbText,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(min = 26.dp),
          )
          // Augmenter
          LineButton(PosIcons.add, "Augmenter", ZbGreenDark, Color.White, ZbBorder, item.canIncrement(), onIncrement)
        }
      }
    }
  }
}

/**
 * A 34dp square icon button. Unlike the footer buttons, its icon carries a content description for
 * accessibility. When enabled is false, the Surface ignores clicks and the button is drawn at 35%
 * opacity.
 */
@Composable
private fun LineButton(
  vector: ImageVector,
  description: String,
  tint: Color,
  bg: Color,
  border: Color,
  enabled: Boolean = true,
  onClick: () -> Unit,
) {
  // The alpha is applied to the Surface modifier, so the background, border and icon all dim
  // together.
  Surface(
    onClick = onClick,
    enabled = enabled,
    modifier = Modifier.size(34.dp).alpha(if (enabled) 1f else 0.35f),
    shape = RoundedCornerShape(8.dp),
    color = bg,
    border = BorderStroke(1.dp, border),
  ) {
    Box(Modifier, contentAlignment = Alignment.Center) {
      Icon(vector, contentDescription = description, modifier = Modifier.size(16.dp), tint = tint)
    }
  }
}

/** Footer action button — centred icon + label in a row, rounded 12dp. */
@Composable
private fun FooterButton(
  label: String,
  icon: ImageVector,
  bg: Color,
  fg: Color,
  border: Color?,
  enabled: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Uses the same pattern as LineButton, but is 50dp tall and dims to 45% when disabled. A null
  // border skips the stroke entirely through let, which is how PAYER gets no outline.
  Surface(
    onClick = onClick,
    enabled = enabled,
    modifier = modifier.height(50.dp).alpha(if (enabled) 1f else 0.45f),
    shape = RoundedCornerShape(12.dp),
    color = bg,
    border = border?.let { BorderStroke(1.dp, it) },
  ) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
      Icon(icon, contentDescription = null, modifier = Modifier.padding(end = 4.dp).size(15.dp), tint = fg)
      // With softWrap off and one line, the label never breaks inside the weighted widths set by
      // CartTab.
      Text(
        label,
        color = fg,
        fontSize = 13.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.sp,
        softWrap = false,
        maxLines = 1,
      )
    }
  }
}
