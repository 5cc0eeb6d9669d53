/*
 * Holds a category's uuid and display name as one immutable value.
 */
package cm.ict4u.zbilling.net.pos.domain.model

data class Category(val uuid: String, val name: String)
