package bridge

/** How the host app navigates between its pages around the container. */
enum class NavigationMode { TOP_TABS, BOTTOM_TABS }
