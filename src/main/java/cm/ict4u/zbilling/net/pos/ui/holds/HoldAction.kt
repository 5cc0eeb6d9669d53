/*
 * Defines the three constants Resume, Show and Print as a closed set of actions.
 */
package cm.ict4u.zbilling.net.pos.ui.holds

internal enum class HoldAction { Resume, Show, Print }
