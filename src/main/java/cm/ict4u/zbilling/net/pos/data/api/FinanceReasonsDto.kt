/*
 * Holds finance labels, categories and a string-to-string label_categories map decoded from JSON;
 * any missing key becomes an empty collection.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FinanceReasonsDto(
    val labels: List<FinanceLabelDto> = emptyList(),
    val categories: List<String> = emptyList(),
    @SerialName("label_categories") val labelCategories: Map<String, String> = emptyMap(),
)
