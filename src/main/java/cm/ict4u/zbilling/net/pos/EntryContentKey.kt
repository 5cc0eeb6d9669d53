package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.defaultContentKey

/**
 * Keys each entry's content by its screen through defaultContentKey.
 */
private val EntryContentKey: (Any) -> Any = { screen -> defaultContentKey(screen) }
