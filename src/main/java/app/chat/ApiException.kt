package app.chat

/** An error answer of the live API: its code, message and HTTP status. */
class ApiException @JvmOverloads constructor(
    val code: Int,
    message: String,
    val httpStatus: Int = 0
) : RuntimeException(message)
