package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sale record as returned by the API.
 */
@Serializable
data class SaleResultDto(
    val uuid: String,
    val reference: String?,
    val status: String,
    val total: Double,
    @SerialName("to_pay")        val toPay: Double? = null,
    val paid: Double,
    val date: String?,
    @SerialName("customer_name") val customerName: String?,
    val remaining: Double? = null,
    @SerialName("due_date")      val dueDate: String? = null,
    val overdue: Boolean = false,
    @SerialName("customer_uuid") val customerUuid: String? = null,
    // Fournisseur partenaire
    @SerialName("partner_uuid") val partnerUuid: String? = null,
    @SerialName("partner_name") val partnerName: String? = null,
    /** Nom / libellé de la vente. */
    val name: String? = null,
)
