package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.runtime.MutableState
import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.FinanceRepository
import cm.ict4u.zbilling.net.pos.domain.model.Customer

/**
 * Cree un contact (client ou fournisseur selon [asSupplier]) puis, en cas de
 * succes, le selectionne ; sinon transmet le message d'erreur a [onDone].
 */
suspend fun createContactAndPick(
    repository: FinanceRepository,
    name: String,
    phone: String,
    asSupplier: Boolean,
    onPicked: (Customer) -> Unit,
    onDone: (String) -> Unit,
    creating: MutableState<String?>,
) {
    // Only success clears creating, and it does so before onPicked runs. On error, creating is
    // left as it was and only the message reaches onDone.
    when (val r = repository.createContact(name, phone, asSupplier)) {
        is ApiResult.Success -> { creating.value = null; onPicked(r.data) }
        is ApiResult.Error -> onDone(r.message)
    }
}
