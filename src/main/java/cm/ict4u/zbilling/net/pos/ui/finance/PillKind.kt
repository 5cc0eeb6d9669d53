/*
 * Lists the four kinds a pill can take: warning, error, info and ok.
 */
package cm.ict4u.zbilling.net.pos.ui.finance

enum class PillKind { Warning, Error, Info, Ok }
