package context

/**
 * Context that a handler's values are delivered to, kept in the order they arrive.
 */
class HandlerContext {
    val values: MutableList<Any?> = mutableListOf()
}
