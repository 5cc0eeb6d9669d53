package cm.ict4u.zbilling.net.pos.ui.pos

/** Action awaiting the user's decision. */
enum class PendingAction {
    Payment,

    Hold,

    SendOfflineSales
}
