/*
 * Builds the point-of-sale home screen in Jetpack Compose: a fixed gradient header above a
 * scrolling column with a greeting, the open cash session summary, a new-sale button and a list of
 * shortcut rows. DashboardScreen holds all the state. A LaunchedEffect fetches the session report
 * and the hold count from SalesRepository, while flows from NetworkStatus and
 * OfflineSalesRepository supply reachability and the pending and rejected sale counts, which both
 * trigger reloads and shape the warning and badge text. SessionCard, DashboardStatRow and
 * ShortcutRow only render the values they are given and pass taps back through the callbacks
 * handed to DashboardScreen. Each shortcut leaves the screen through one of those callbacks,
 * except the Z report shortcut, which opens a local dialog instead.
 */
package cm.ict4u.zbilling.net.pos.ui.dashboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.R
import cm.ict4u.zbilling.net.pos.data.offline.NetworkStatus
import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.OfflineSalesRepository
import cm.ict4u.zbilling.net.pos.data.repository.SalesRepository
import cm.ict4u.zbilling.net.pos.domain.model.SessionReport
import cm.ict4u.zbilling.net.pos.ui.theme.SpaceMono
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccent
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccentLight
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenLight
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenMid
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenPale
import cm.ict4u.zbilling.net.pos.ui.theme.ZbTextMuted
import java.util.Calendar

/** Entier arrondi, milliers séparés par une espace, ex : 137 226. */
private fun formatAmount(value: Double): String =
    String.format("%,d", Math.round(value)).replace(',', ' ')

/**
 * Picks the salutation from the device's local hour (0 to 23). For example, 11 gives "Bonjour", 12
 * and 17 give "Bon après-midi", and 18 or later gives "Bonsoir". It is re-evaluated on every
 * recomposition, so the text can change while the screen stays open.
 */
private fun greeting(): String {
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    return when {
        hour < 12 -> "Bonjour"
        hour < 18 -> "Bon après-midi"
        else -> "Bonsoir"
    }
}

/**
 * Accueil du POS : état de la session de caisse, vente rapide, raccourcis vers
 * les autres écrans. Chiffres tirés de `sessionStatus` au chargement ; le nombre
 * de factures en attente vient de `listHolds`.
 */
@Composable
fun DashboardScreen(
    shopUuid: String,
    shopName: String,
    shopAddress: String?,
    userFullname: String,
    salesRepository: SalesRepository,
    offlineSalesRepository: OfflineSalesRepository,
    onOpenOfflineSales: () -> Unit,
    onNewSale: () -> Unit,
    onOpenHolds: () -> Unit,
    onOpenSaleHistory: () -> Unit,
    onOpenUnpaidInvoices: () -> Unit,
    onOpenArticles: () -> Unit,
    onOpenFinance: () -> Unit,
    onOpenFinanceOperations: () -> Unit,
    onCloseSession: (sessionUuid: String) -> Unit,
    onOpenSettings: () -> Unit,
    onChangeUser: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Stays null until the first successful sessionStatus call. A later error does not clear it,
    // so the last good report stays on screen.
    var report by remember { mutableStateOf<SessionReport?>(null) }
    // Keeps its previous value, starting at 0, whenever listHolds fails or returns something other
    // than Success.
    var holdCount by remember { mutableStateOf(0) }
    // Starts true and is set to false once, at the end of the first load. It is never set back to
    // true, so later reloads keep the current card on screen instead of showing the spinner again.
    var isLoading by remember { mutableStateOf(true) }
    // Only read in the last branch of the display choice, so an error message appears only when no
    // report has loaded yet.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Pas d'écran d'historique des rapports Z dans le POS ;
    // le raccourci le dit (dialogue) au lieu de rester lettre morte.
    var zReportMessage by remember { mutableStateOf<String?>(null) }

    // Le chargement est relancé quand le serveur redevient joignable
    // ou quand le nombre de ventes en attente change.
    val serverReachable by NetworkStatus.serverReachable.collectAsState()
    // Keyed on shopUuid, so the flow is fetched again only when the shop changes, not on every
    // recomposition. collectAsState(0) reports 0 until the flow's first emission.
    val pendingCount by remember(shopUuid) {
        offlineSalesRepository.pendingCount(shopUuid)
    }.collectAsState(0)
    // Les ventes rejetées comptent aussi dans le badge « Ventes hors ligne ».
    val rejectedCount by remember(shopUuid) {
        // Built the same way as pendingCount. It only feeds the offline badge total and does not
        // trigger a reload.
        offlineSalesRepository.rejectedCount(shopUuid)
    }.collectAsState(0)

    // Any change to these three keys cancels the running coroutine and starts a new load. For
    // example, when a pending sale syncs and pendingCount drops from 2 to 1, the figures are
    // fetched again so they include that sale.
    LaunchedEffect(shopUuid, serverReachable, pendingCount) {
        when (val result = salesRepository.sessionStatus(shopUuid)) {
            is ApiResult.Success -> report = result.data
            is ApiResult.Error -> errorMessage = result.message
        }
        // Indicateur uniquement : un échec ici ne bloque pas le tableau de bord.
        (salesRepository.listHolds(shopUuid) as? ApiResult.Success)?.let {
            // Only the number of held invoices is kept; the list itself is discarded.
            holdCount = it.data.size
        }
        // Set only after both calls have returned, so the spinner covers the hold count fetch too.
        isLoading = false
    }

    // The header sits outside the scrolling column, so it stays fixed at the top while the content
    // below scrolls.
    Column(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        DashboardHeader(onOpenSettings)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            Text(
                text = "${greeting()}, $userFullname",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
            )
            // listOfNotNull drops a null address. The line then shows only the shop name, with no
            // trailing separator.
            Text(
                text = listOfNotNull(shopName, shopAddress).joinToString(" · "),
                modifier = Modifier.padding(top = 2.dp, bottom = 18.dp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
            )

            // Copied into a local val so the null check below smart-casts it, which a delegated
            // property does not allow.
            val currentReport = report
            // The order of the branches sets the priority: spinner while loading, then the report,
            // then the error. If a report exists, a failed reload shows no error text.
            when {
                isLoading -> CircularProgressIndicator(modifier = Modifier.padding(bottom = 16.dp))
                currentReport != null -> {
                    SessionCard(currentReport, onCloseSession)
                    // Avertissement : hors ligne, ou ventes encore gardées sur le terminal.
                    if (!serverReachable || pendingCount > 0) {
                        // Kotlin parses this as if (serverReachable) "" else ("Hors ligne : " +
                        // "…"), so when the server is reachable the prefix is empty.
                        val prefix = if (serverReachable) "" else "Hors ligne : " +
                            "chiffres de la dernière connexion. "
                        // French agreement is driven by the count. 1 gives "1 vente gardée … n'y
                        // figure pas encore", and 3 gives "3 ventes gardées … n'y figurent pas
                        // encore".
                        val pending = if (pendingCount > 0) {
                            val s = if (pendingCount > 1) "s" else ""
                            val nt = if (pendingCount > 1) "nt" else ""
                            "$pendingCount vente$s gardée$s sur le terminal n'y figure$nt pas encore."
                        } else {
                            ""
                        }
                        Text(
                            text = prefix + pending,
                            modifier = Modifier.padding(top = 8.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = ZbAccent,
                        )
                    }
                    Spacer(Modifier.height(20.dp))
                }
                else -> errorMessage?.let { message ->
                    Text(
                        text = message,
                        modifier = Modifier.padding(bottom = 16.dp),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }

            Button(
                onClick = onNewSale,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ZbGreenMid),
            ) { Text("Nouvelle vente", fontWeight = FontWeight.Bold) }

            Text(
                text = "RACCOURCIS",
                modifier = Modifier.padding(top = 24.dp, bottom = 6.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
                letterSpacing = 1.5.sp,
            )
            Column {
                // A null badge makes ShortcutRow omit the pill entirely, so a count of 0 shows no
                // badge rather than "0".
                val holdsBadge = if (holdCount > 0) holdCount.toString() else null
                // Rejected sales are added to the pending ones. For example, 2 pending and 1
                // rejected show a badge of "3".
                val offlineTotal = pendingCount + rejectedCount
                val offlineBadge = if (offlineTotal > 0) offlineTotal.toString() else null
                ShortcutRow(
                    icon = "❚❚",
                    iconBg = ZbAccentLight,
                    iconTint = ZbAccent,
                    label = "Factures en attente",
                    badge = holdsBadge,
                    onClick = onOpenHolds,
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f))
                ShortcutRow("⏳", ZbAccentLight, ZbAccent, "Factures impayées", null, onOpenUnpaidInvoices)
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f))
                ShortcutRow("⇅", ZbAccentLight, ZbAccent, "Ventes hors ligne", offlineBadge, onOpenOfflineSales)
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f))
                ShortcutRow("⇄", ZbGreenLight, ZbGreenDark, "Caisse Express : recettes, dépenses, transferts", null, onOpenFinance)
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f))
                ShortcutRow("≡", ZbGreenLight, ZbGreenDark, "Opérations de caisse de la session", null, onOpenFinanceOperations)
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f))
                ShortcutRow("🕐", ZbGreenLight, ZbGreenDark, "Historique des ventes", null, onOpenSaleHistory)
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f))
                // This shortcut has no navigation callback. Tapping it sets zReportMessage, which
                // opens the dialog at the end of DashboardScreen.
                ShortcutRow(
                    "🔖",
                    ZbGreenLight,
                    ZbGreenDark,
                    "Historique des rapports Z",
                    null,
                    onClick = { zReportMessage = "L'historique des rapports Z n'est pas encore disponible." },
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f))
                ShortcutRow("📦", ZbGreenLight, ZbGreenDark, "Articles", null, onOpenArticles)
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f))
                // Opens the same settings callback as the gear in the header.
                ShortcutRow(
                    "⚙",
                    MaterialTheme.colorScheme.surfaceVariant,
                    ZbTextMuted,
                    "Paramètres du terminal",
                    null,
                    onOpenSettings,
                )
            }

            TextButton(
                onClick = onChangeUser,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            ) {
                // fillMaxWidth lets TextAlign.Center centre the label across the whole row.
                Text("Changer d'utilisateur", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
            }
        }
    }

    // Declared outside the main Column, so it shows over the whole screen whenever zReportMessage
    // is non-null. Both dismissing and tapping OK clear the message, which removes the dialog.
    zReportMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { zReportMessage = null },
            confirmButton = {
                TextButton(onClick = { zReportMessage = null }) { Text("OK") }
            },
            text = { Text(message) },
        )
    }
}

@Composable
private fun DashboardHeader(onOpenSettings: () -> Unit) {
    // weight(1f) on the title row pushes the settings gear to the right edge, with the logo tile
    // on the left.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.linearGradient(listOf(ZbGreenDark, ZbGreenMid)))
            .padding(horizontal = 18.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            modifier = Modifier.size(32.dp),
            shape = RoundedCornerShape(9.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            // The 20 dp mark stays centred in the tile; a null contentDescription makes screen
            // readers skip it.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Image(
                    painter = painterResource(R.drawable.ic_zbilling_mark),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The two Texts sit side by side in a Top-aligned Row. They share a 16 sp size, and
            // only the weight and opacity differ.
            Text("shopdesk.example", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(" POS", color = Color.White.copy(alpha = 0.75f), fontSize = 16.sp)
        }
        // Uses the same callback as the "Paramètres du terminal" shortcut, so settings can be
        // reached from two places.
        TextButton(onClick = onOpenSettings) { Text("⚙", color = Color.White, fontSize = 18.sp) }
    }
}

@Composable
private fun SessionCard(report: SessionReport, onCloseSession: (String) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = ZbGreenPale,
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(8.dp).background(ZbGreenMid, CircleShape))
                Text(
                    text = "Session ouverte",
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .weight(1f),
                    fontWeight = FontWeight.Bold,
                )
                // Takes characters 11 to 15, which are the HH:mm part of a timestamp in the
                // yyyy-MM-ddTHH:mm… form. A null startDate shows "—". A non-null string shorter
                // than 16 characters makes substring throw.
                val startTime = report.startDate?.substring(11, 16) ?: "—"
                Text(
                    text = "depuis $startTime",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both columns have weight(1f), so the sales count and the collected total each
                // take half the card width.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "VENTES",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline,
                        letterSpacing = 1.sp,
                    )
                    Text(
                        text = report.salesCount.toString(),
                        modifier = Modifier.padding(top = 2.dp),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "ENCAISSÉ",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline,
                        letterSpacing = 1.sp,
                    )
                    Row(
                        modifier = Modifier.padding(top = 2.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // The amount is rounded to a whole number and grouped with spaces by
                        // formatAmount. For example, 137226.4 is shown as "137 226".
                        Text(
                            text = formatAmount(report.collectedTotal),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            color = ZbGreenDark,
                            fontFamily = SpaceMono,
                        )
                        // The bottom padding of 3 dp, together with Bottom alignment, lines the
                        // small currency label up with the larger amount next to it.
                        Text(
                            text = " FCFA",
                            modifier = Modifier.padding(bottom = 3.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.outline,
                        )
                    }
                }
            }

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 14.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f),
            )

            // Credit sales appear only when there is at least one. A count of 0 hides the whole
            // row, including its total.
            if (report.creditCount > 0) {
                DashboardStatRow(
                    "Ventes à crédit (${report.creditCount})",
                    formatAmount(report.creditTotal),
                )
            }
            // Follows the same rule as credit sales: collected unpaid invoices are listed only
            // when debtCollectedCount is above 0.
            if (report.debtCollectedCount > 0) {
                DashboardStatRow(
                    "Impayés encaissés (${report.debtCollectedCount})",
                    formatAmount(report.debtCollectedTotal),
                )
            }
            // Both cash rows depend on cashBalance. When it is null, neither the opening float nor
            // the expected cash is shown.
            report.cashBalance?.let { cash ->
                DashboardStatRow("Fond de caisse initial", formatAmount(cash.openingAmount))
                DashboardStatRow("Espèces attendues", formatAmount(cash.expected), bold = true)
            }

            // Passes the report's sessionUuid to the caller. The card itself does not close
            // anything.
            OutlinedButton(
                onClick = { onCloseSession(report.sessionUuid) },
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                shape = RoundedCornerShape(24.dp),
            ) { Text("Fermer la session") }
        }
    }
}

@Composable
private fun DashboardStatRow(label: String, value: String, bold: Boolean = false) {
    // SpaceBetween puts the label at the left edge and the value at the right edge of the
    // full-width row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall,
        )
        // SpaceMono gives the digits equal widths, so amounts in stacked rows line up. bold is set
        // only for the expected cash row.
        Text(
            value,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            fontFamily = SpaceMono,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun ShortcutRow(
    icon: String,
    iconBg: Color,
    iconTint: Color,
    label: String,
    badge: String?,
    onClick: () -> Unit,
) {
    // Making the whole Surface clickable means a tap anywhere on the row, not just the label,
    // fires onClick.
    Surface(
        onClick = onClick,
        color = MaterialTheme.colorScheme.background,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is a text glyph, not an image, so iconTint is applied as a text colour
            // inside a fixed 38 dp tile.
            Surface(
                modifier = Modifier.size(38.dp),
                shape = RoundedCornerShape(10.dp),
                color = iconBg,
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(icon, color = iconTint, fontSize = 15.sp)
                }
            }
            // weight(1f) lets the label absorb the free width, which pushes the optional badge and
            // the chevron to the right edge.
            Text(
                label,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 14.dp),
                fontWeight = FontWeight.Medium,
            )
            // The badge pill is drawn only for a non-null badge. The callers pass null both for
            // rows without counts and for counts of 0.
            badge?.let {
                Surface(
                    modifier = Modifier.padding(end = 8.dp),
                    shape = CircleShape,
                    color = ZbAccentLight,
                ) {
                    Text(
                        text = it,
                        modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
                        color = ZbAccent,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Text("›", color = MaterialTheme.colorScheme.outline, fontSize = 18.sp)
        }
    }
}
