package gift

/** Order of gift preloads: events first, then gifts on screen, then the rest. */
enum class GiftPriority { EVENT, VISIBLE, BACKGROUND }
