package cm.ict4u.zbilling.net.pos.ui.finance

/** Invitation affichée avec son message et l'action de relance. */
internal data class NegativePrompt(
    val message: String,
    val retry: () -> Unit,
)
