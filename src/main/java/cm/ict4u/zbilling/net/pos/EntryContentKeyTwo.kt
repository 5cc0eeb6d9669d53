package cm.ict4u.zbilling.net.pos

/**
 * Same keying as EntryContentKey: the screen value through its string form (navigation3's default content key).
 */
private val EntryContentKeyTwo: (Any) -> Any = { screen -> screen.toString() }
