/*
 * The three tabs the till switches between: catalog, cart, payment.
 */
package cm.ict4u.zbilling.net.pos.ui.pos

internal enum class PosTab { Catalog, Cart, Payment }
