package cm.ict4u.zbilling.net.pos.ui.finance

/** Entrée d'une liste de sélection. */
data class PickerItem(
    val key: String,
    val title: String,
    val subtitle: String? = null,
    val group: String? = null,
    val trailing: String? = null,
)
