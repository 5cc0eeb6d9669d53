package cm.ict4u.zbilling.net.pos.domain.model

/**
 * Client de la caisse.
 *
 * `taxMode` vaut "normal" par defaut, ou [TAX_MODE_RETAIN].
 */
data class Customer(
    val uuid: String,
    val fullname: String,
    val phone: String?,
    val taxMode: String = "normal"
) {
    companion object {
        /**
         * The only named alternative to the default "normal" taxMode; other strings are not
         * rejected.
         */
        const val TAX_MODE_RETAIN = "retain"
    }
}
