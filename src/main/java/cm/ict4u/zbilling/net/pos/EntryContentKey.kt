package cm.ict4u.zbilling.net.pos

/**
 * Keys each entry's content by its screen through its string form (navigation3's default content key).
 */
private val EntryContentKey: (Any) -> Any = { screen -> screen.toString() }
