/*
 * Holds one product's catalogue fields, price, stock control and 30-day sales; the cloud UUID and
 * category UUIDs default to null and an empty list.
 */
package cm.ict4u.zbilling.net.pos.domain.model

data class Product(
    /** UUID du comptoir (liaison). */
    val uuid: String,
    /** UUID produit cloud. */
    val productUuid: String? = null,
    val name: String,
    val ref: String?,
    val barcode: String?,
    val price: Double,
    val controlQty: Boolean,
    val stock: Double,
    val sales30Days: Double,
    val imageUrl: String?,
    val categoryNames: List<String>,
    val categoryUuids: List<String> = emptyList(),
)
