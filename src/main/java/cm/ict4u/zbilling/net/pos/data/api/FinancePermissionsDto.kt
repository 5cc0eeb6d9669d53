/*
 * Holds finance permission flags decoded from JSON with snake_case keys; every flag defaults to
 * true, so a missing key grants that permission.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FinancePermissionsDto(
    @SerialName("can_record") val canRecord: Boolean = true,
    @SerialName("can_transfer") val canTransfer: Boolean = true,
    @SerialName("can_use_wallets") val canUseWallets: Boolean = true,
    @SerialName("can_pay_supplier_invoices") val canPaySupplierInvoices: Boolean = true,
)
