package cm.ict4u.zbilling.net.pos.ui.finance

import cm.ict4u.zbilling.net.pos.domain.model.Customer
import cm.ict4u.zbilling.net.pos.domain.model.OpType

/**
 * Pré-remplissage des formulaires.
 * editLocalId renseigné : le formulaire édite la transaction correspondante.
 */
data class FormPrefill(
    val opType: OpType,
    val accountUuid: String? = null,
    val label: String? = null,
    val category: String? = null,
    val partner: Customer? = null,
    val amount: Long = 0L,
    val reference: String = "",
    val note: String = "",
    val editLocalId: String? = null,
)
