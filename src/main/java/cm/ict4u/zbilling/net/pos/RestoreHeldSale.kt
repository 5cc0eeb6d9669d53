package cm.ict4u.zbilling.net.pos

import androidx.compose.runtime.MutableState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

import cm.ict4u.zbilling.net.pos.data.repository.CatalogRepository
import cm.ict4u.zbilling.net.pos.domain.model.CartItem
import cm.ict4u.zbilling.net.pos.domain.model.Customer
import cm.ict4u.zbilling.net.pos.domain.model.HeldSaleDetail
import cm.ict4u.zbilling.net.pos.domain.model.HeldSaleRef

private suspend fun restoreHeldSale(
    detail: HeldSaleDetail,
    backStack: NavBackStack<NavKey>,
    catalogRepository: CatalogRepository,
    key: HoldList,
    cart: MutableState<List<CartItem>>,
    saleCustomer: MutableState<Customer?>,
    heldRef: MutableState<HeldSaleRef?>,
    saleNotice: MutableState<String?>,
) {
    // Held lines may not be priced on this device — keep only the products we
    // can resolve from the local catalog, then rebuild the cart.
    val rebuilt = mutableListOf<CartItem>()
    // Lines with no pricelist item uuid, or unknown to the local catalog, are skipped and counted
    // as rejected below.
    for (line in detail.lines) {
        val itemUuid = line.pricelistItemUuid ?: continue
        val product = catalogRepository.findByUuid(key.shopUuid, itemUuid) ?: continue
        rebuilt += CartItem(product, line.quantity.toInt())
    }
    // Replaces the whole cart; nothing from the previous sale is kept.
    cart.value = rebuilt
    saleCustomer.value = detail.customer
    // Re-attach the cart to this held invoice.
    heldRef.value = detail.ref

    // Must run after the cart update. For example, 5 lines with 3 resolved gives rejected = 2 and
    // plural wording.
    val rejected = detail.lines.size - cart.value.size
    // A cart that starts empty would look identical to a lost held note:
    // say what really happened.
    if (detail.lines.isEmpty()) {
        saleNotice.value =
            "Cette facture en attente ne contient aucun article. Ajoutez-en depuis le " +
                "catalogue, puis remettez-la en attente ou encaissez-la : elle gardera son numéro."
    } else if (rejected > 0) {
        saleNotice.value =
            "$rejected article${if (rejected > 1) "s" else ""} de cette " +
                "facture n'${if (rejected > 1) "ont" else "a"} pas pu être repris : " +
                "absent${if (rejected > 1) "s" else ""} du catalogue de ce terminal ou " +
                "retiré${if (rejected > 1) "s" else ""} du tarif. Le total du panier " +
                "ne correspond donc plus à celui de la facture en attente."
    }
    // Home becomes the only entry, so back does not return to the hold list.
    backStack.clear()
    backStack += PosHome
}
