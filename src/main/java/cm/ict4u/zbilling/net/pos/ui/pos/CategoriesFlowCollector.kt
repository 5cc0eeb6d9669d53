/*
 * Mirrors each category list a flow emits into a Compose state, so readers of that state see the
 * latest list.
 */
package cm.ict4u.zbilling.net.pos.ui.pos

import androidx.compose.runtime.MutableState

import cm.ict4u.zbilling.net.pos.domain.model.Category

import kotlinx.coroutines.flow.FlowCollector

internal class CategoriesFlowCollector(
    private val categories: MutableState<List<Category>>
) : FlowCollector<List<Category>> {
    override suspend fun emit(value: List<Category>) {
        categories.value = value
    }
}
