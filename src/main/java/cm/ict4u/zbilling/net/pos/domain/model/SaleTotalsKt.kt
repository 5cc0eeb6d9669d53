@file:JvmName("SaleTotalsKt")

package cm.ict4u.zbilling.net.pos.domain.model

import kotlin.math.roundToLong

/**
 * Totaux de la vente, chaque montant arrondi à l'entier le plus proche.
 */
fun computeSaleTotals(cart: List<CartItem>, rates: CompanySettings, customer: Customer?): SaleTotals {
    // Rates apply to the unrounded sum, and each amount is rounded on its own, so totalTtc can
    // differ by one from rounding the exact TTC.
    val subtotal = cart.sumOf { it.lineTotal }
    return SaleTotals(
        subtotal = subtotal.roundToLong(),
        vat = (subtotal * rates.vatRate / 100.0).roundToLong(),
        ir = (subtotal * rates.trRate / 100.0).roundToLong(),
        retained = customer?.taxMode == "retain",
    )
}
