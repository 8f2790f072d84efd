package bridge

/** How the host app navigates between its pages around the container. */
enum class ClientContext { TOP_TABS, BOTTOM_TABS }
