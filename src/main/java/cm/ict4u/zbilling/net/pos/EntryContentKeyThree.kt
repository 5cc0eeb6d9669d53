package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.defaultContentKey

/**
 * Same keying as EntryContentKey: the screen value through defaultContentKey.
 */
private val EntryContentKeyThree: (Any) -> Any = { screen -> defaultContentKey(screen) }
