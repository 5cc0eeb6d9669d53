/*
 * Checks that a partly paid sale appears in the history with its remainder, opens its detail and
 * reprints its receipt. A remembered open value switches one content block between
 * SaleHistoryScreen and SaleDetailScreen, so clicking a row sets open and recomposes into the
 * detail.
 */
package cm.ict4u.zbilling.net.pos.ui.history

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cm.ict4u.zbilling.net.pos.ui.StubScreenTest
import org.junit.Assert.assertTrue
import org.junit.Test

class SaleHistoryScreenTest : StubScreenTest() {

    @Test
    fun partlyPaidSaleListedThenDetailedAndItsReceiptReprinted() {
        val sale = sell("ct-credit", paid = 500.0)
        // left is the unpaid remainder (toPay minus the 500 paid), formatted as the screens show
        // it.
        val left = formatAmount(sale.toPay - 500.0)
        show {
            var open by remember { mutableStateOf<String?>(null) }
            // When open is null the elvis falls back to the history list.
            open?.let { SaleDetailScreen(shop.uuid, it, "Démo Commerce SARL", shop.name, sales, printer, {}) }
                ?: SaleHistoryScreen(shop.uuid, sales, { open = it }, {})
        }
        waitText(sale.reference!!)
        compose.onNodeWithText("Reste à payer : $left").assertExists()
        compose.onNodeWithText(sale.reference!!).performClick()

        waitText("Facture ${sale.reference}")
        compose.onNodeWithText("Eau minérale 1,5 L").assertExists()
        compose.onNodeWithText("Jean Mbarga").assertExists()
        compose.onNodeWithText("Caisse espèces", substring = true).assertExists()
        compose.onNodeWithText(left).assertExists()
        compose.onNodeWithText("🖨  Réimprimer le reçu").performScrollTo().performClick()
        val receipt = waitPrinted()
        // The printed receipt is matched without accents and must carry the remainder, the due
        // date and the reference.
        assertTrue("Reste a payer : $left" in receipt && "A payer avant le 31/12/2026" in receipt && sale.reference!! in receipt)
    }
}
