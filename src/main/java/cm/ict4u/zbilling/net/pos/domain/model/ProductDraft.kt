/*
 * Product input fields: ref and barcode are non-null here, and new category names travel beside
 * existing category UUIDs.
 */
package cm.ict4u.zbilling.net.pos.domain.model

data class ProductDraft(
    val name: String,
    val price: Double,
    val ref: String,
    val barcode: String,
    val buyPrice: Double?,
    val controlQty: Boolean,
    val categoryUuids: List<String>,
    val newCategoryNames: List<String>,
)
