/*
 * Copies each product list a flow emits into a Compose state, replacing the previous list so
 * readers see the newest one.
 */
package cm.ict4u.zbilling.net.pos.ui.pos

import androidx.compose.runtime.MutableState

import cm.ict4u.zbilling.net.pos.domain.model.Product

import kotlinx.coroutines.flow.FlowCollector

internal class ProductsFlowCollector(
    private val products: MutableState<List<Product>>
) : FlowCollector<List<Product>> {
    override suspend fun emit(value: List<Product>) {
        products.value = value
    }
}
