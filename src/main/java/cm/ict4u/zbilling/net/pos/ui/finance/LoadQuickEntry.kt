package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.runtime.MutableState

import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.FinanceRepository
import cm.ict4u.zbilling.net.pos.domain.model.FinanceContext
import cm.ict4u.zbilling.net.pos.domain.model.FinanceFavorites

/** Recharge le contexte puis les favoris de la saisie rapide. */
suspend fun loadQuickEntry(
    financeRepository: FinanceRepository,
    shopUuid: String,
    contextState: MutableState<FinanceContext?>,
    loadErrorState: MutableState<String?>,
    favoritesState: MutableState<FinanceFavorites>,
) {
    // Favorites reload starts only after reloadContext returns.
    reloadContext(financeRepository, shopUuid, contextState, loadErrorState)
    // Called unconditionally, whatever reloadContext wrote to loadErrorState.
    reloadFavorites(financeRepository, shopUuid, favoritesState)
}

/** Recharge comptes, portefeuilles et permissions ; une erreur garde le contexte déjà chargé. */
suspend fun reloadContext(
    financeRepository: FinanceRepository,
    shopUuid: String,
    contextState: MutableState<FinanceContext?>,
    loadErrorState: MutableState<String?>,
) {
    when (val r = financeRepository.context(shopUuid)) {
        is ApiResult.Success -> { contextState.value = r.data; loadErrorState.value = null }
        is ApiResult.Error -> loadErrorState.value = r.message
    }
}

/** Recharge les favoris ; une erreur laisse les précédents affichés. */
suspend fun reloadFavorites(
    financeRepository: FinanceRepository,
    shopUuid: String,
    favoritesState: MutableState<FinanceFavorites>,
) {
    (financeRepository.favorites(shopUuid) as? ApiResult.Success)?.let { favoritesState.value = it.data }
}
