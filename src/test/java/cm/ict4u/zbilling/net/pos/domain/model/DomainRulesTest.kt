/*
 * Checks two domain rules. ActivationPayload.parse accepts only JSON carrying both base_url and
 * shop, and it ignores extra keys. computeSaleTotals adds VAT for ordinary customers, and for
 * retain-mode customers it withholds a tax from the subtotal.
 */
package cm.ict4u.zbilling.net.pos.domain.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainRulesTest {
    /**
     * Only the price varies; every other product field is fixed because the totals depend on price
     * and quantity alone.
     */
    private fun product(price: Double) = Product(
        uuid = "p", name = "Article", ref = null, barcode = null, price = price, controlQty = false,
        stock = 0.0, sales30Days = 0.0, imageUrl = null, categoryNames = emptyList(),
    )

    @Test
    fun activationPayloadReadsUrlAndShopAndRefusesOtherText() {
        val payload = ActivationPayload.parse("""{"base_url":"http://127.0.0.1:8080/","shop":"SHOP1","x":1}""")
        assertEquals(ActivationPayload("http://127.0.0.1:8080/", "SHOP1"), payload)
        assertNull(ActivationPayload.parse("""{"shop":"SHOP1"}"""))
        assertNull(ActivationPayload.parse("SHOP1"))
    }

    @Test
    fun saleTotalsAddVatOrWithholdTaxForRetainCustomers() {
        // Subtotal is 2.5 × 4 + 1000 = 1010. VAT at 19.25% is 194.425, which the test expects as
        // 194, so 1010 + 194 = 1204 to pay.
        val cart = listOf(CartItem(product(2.5), 4), CartItem(product(1000.0), 1))
        val rates = CompanySettings(vatRate = 19.25, trRate = 2.2)

        val normal = computeSaleTotals(cart, rates, Customer("c", "Client", null))
        assertEquals(1010L, normal.subtotal)
        assertEquals(194L, normal.vat)
        assertFalse(normal.retained)
        assertEquals(1204L, normal.toPay)

        // Withheld tax at 2.2% of 1010 is 22.22, which the test expects as 22. It comes off the
        // subtotal, so 988 is paid, while the VAT-inclusive total stays 1204.
        val retain = computeSaleTotals(cart, rates, Customer("c", "Client", null, Customer.TAX_MODE_RETAIN))
        assertTrue(retain.retained)
        assertEquals(22L, retain.ir)
        assertEquals(1010L - 22L, retain.toPay)
        assertEquals(1204L, retain.totalTtc)
    }
}
