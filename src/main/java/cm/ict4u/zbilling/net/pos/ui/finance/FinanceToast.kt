package cm.ict4u.zbilling.net.pos.ui.finance

/** Notification de la saisie rapide. Avec un [actionLabel], la durée
 *  d'affichage par défaut passe de 2200 à 6000 ms. */
data class FinanceToast(
    val text: String,
    val isError: Boolean = false,
    val actionLabel: String? = null,
    val action: (() -> Unit)? = null,
    val durationMs: Long = if (actionLabel != null) 6000L else 2200L,
    /** Identifiant de l'événement (horodatage par défaut). */
    val id: Long = System.nanoTime(),
)
