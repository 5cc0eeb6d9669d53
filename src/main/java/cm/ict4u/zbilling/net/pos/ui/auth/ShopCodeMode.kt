/*
 * Declares a module-internal enum with exactly two values, Scan and Manual.
 */
package cm.ict4u.zbilling.net.pos.ui.auth

internal enum class ShopCodeMode { Scan, Manual }
