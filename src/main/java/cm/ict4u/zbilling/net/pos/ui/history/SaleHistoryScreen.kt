/*
 * Loads one shop's sales through SalesRepository and shows them as a tappable list. Tapping a row
 * passes that sale's uuid to onOpenSale. SaleHistoryScreen keeps three pieces of state: the list,
 * a loading flag and an error text. One effect keyed on shopUuid fills them, and the body reads
 * them to choose between a spinner, an empty message and the list. SaleRow turns one SaleSummary
 * into a line with reference, subtitle, offline reference, outstanding balance and total, using
 * formatAmount and timeLabel for the numbers and the time.
 */
package cm.ict4u.zbilling.net.pos.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.SalesRepository
import cm.ict4u.zbilling.net.pos.domain.model.SaleSummary
import cm.ict4u.zbilling.net.pos.ui.theme.SpaceMono
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccent
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenLight

/**
 * Rounds to the nearest whole number (2.5 becomes 3), groups thousands, then turns each comma into
 * a space. Where the locale's grouping separator is a comma, 1234567.6 gives "1 234 568".
 */
fun formatAmount(value: Double): String =
    String.format("%,d", Math.round(value)).replace(',', ' ')

/**
 * Keeps characters 11 to 15 of a string at least 16 long, which for a timestamp shaped
 * yyyy-MM-ddTHH:mm:ss is the HH:mm part. Null or shorter input gives "".
 */
fun timeLabel(dateStr: String?): String =
    dateStr?.takeIf { it.length >= 16 }?.substring(11, 16).orEmpty()

@Composable
fun SaleHistoryScreen(
    shopUuid: String,
    salesRepository: SalesRepository,
    onOpenSale: (saleUuid: String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps these values across recompositions only. They start over if the screen leaves
    // the composition.
    var sales by remember { mutableStateOf<List<SaleSummary>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Runs again whenever shopUuid changes, from an empty list with the loader shown. isLoading
    // turns false after both success and error.
    LaunchedEffect(shopUuid) {
        // Clearing first stops the previous shop's list or error from showing while the new shop
        // loads.
        sales = emptyList()
        errorMessage = null
        isLoading = true
        // On an error the list stays empty, so the body shows only the message.
        when (val result = salesRepository.listSales(shopUuid)) {
            is ApiResult.Success -> sales = result.data
            is ApiResult.Error -> errorMessage = result.message
        }
        isLoading = false
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(20.dp),
    ) {
        // En-tête
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Retour")
            }
            Text(
                "Historique des ventes",
                modifier = Modifier.weight(1f).padding(start = 4.dp),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
            )
            // The count badge appears only once at least one sale is loaded.
            if (sales.isNotEmpty()) {
                Surface(shape = CircleShape, color = ZbGreenLight) {
                    Text(
                        sales.size.toString(),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        color = ZbGreenDark,
                    )
                }
            }
        }

        Text(
            "Ventes de la session de caisse en cours",
            modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.outline,
        )

        // The error text is drawn before the when, so it appears alongside whichever branch runs.
        // After a failed load the else branch still runs and draws an empty LazyColumn under the
        // message.
        errorMessage?.let {
            Text(it, modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error)
        }

        when {
            isLoading -> CircularProgressIndicator(modifier = Modifier.padding(top = 40.dp))
            // This branch also requires that there is no error, so a failed load is never reported
            // as a session with no sales.
            sales.isEmpty() && errorMessage == null ->
                Text(
                    "Aucune vente dans cette session.",
                    modifier = Modifier.padding(top = 40.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.outline,
                )
            else -> LazyColumn {
                // Keying by uuid lets each row keep its state with its sale when the list changes.
                // Uuids must be unique in the list, because LazyColumn rejects duplicate keys.
                items(sales, key = { it.uuid }) { sale ->
                    SaleRow(sale = sale, onClick = { onOpenSale(sale.uuid) })
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
                }
            }
        }
    }
}

@Composable
private fun SaleRow(sale: SaleSummary, onClick: () -> Unit) {
    // Uses a half-unit tolerance. With total 1000 and paid 999.6, only 0.4 remains, so no balance
    // line is shown. Overpayment makes the difference negative and also shows none.
    val isPartial = (sale.total - sale.paid) > 0.5
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(ZbGreenLight, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) { Text("🧾", fontSize = 16.sp) }

        Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
            Text(
                sale.reference ?: sale.uuid.take(8),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
            )
            // listOfNotNull drops the time when timeLabel returns "" and drops the customer when
            // it is null or blank. The line count is always present and takes an "s" only above
            // one, so "14:27 · 3 lignes", or just "0 ligne".
            val sub = listOfNotNull(
                timeLabel(sale.date).takeIf { it.isNotEmpty() },
                sale.customerName?.takeIf { it.isNotBlank() },
                "${sale.itemCount} ligne${if (sale.itemCount > 1) "s" else ""}",
            ).joinToString(" · ")
            Text(sub, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
            // Facture saisie hors-ligne : on rappelle la ref locale.
            sale.offlineReference?.takeIf { it.isNotBlank() }?.let { offlineRef ->
                Text(
                    "Hors ligne · $offlineRef",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline,
                    maxLines = 1,
                )
            }
            if (isPartial) {
                // The remaining balance goes through the same rounding, so 1500.4 left shows as 1
                // 500 once grouped.
                Text(
                    "Reste à payer : ${formatAmount(sale.total - sale.paid)}",
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Bold,
                    color = ZbAccent,
                )
            }
        }

        // The total sits to the right of the weighted column, and the monospace family gives every
        // digit the same width.
        Text(
            formatAmount(sale.total),
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Bold,
            fontFamily = SpaceMono,
            color = MaterialTheme.colorScheme.onBackground,
        )
        Text(
            "›",
            modifier = Modifier.padding(start = 10.dp),
            fontSize = 22.sp,
            color = MaterialTheme.colorScheme.outline,
        )
    }
}
