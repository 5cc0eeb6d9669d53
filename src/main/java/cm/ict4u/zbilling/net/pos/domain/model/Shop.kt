/*
 * Holds a shop's identifier and name; address and project name may be absent.
 */
package cm.ict4u.zbilling.net.pos.domain.model

data class Shop(
    val uuid: String,
    val name: String,
    val address: String? = null,
    val projectName: String? = null,
)
