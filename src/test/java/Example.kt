/*
 * Launches a SuspendInvoker over a flow of the command-line arguments and prints what the context
 * collected.
 */
import app.invoke.SuspendInvoker
import context.HandlerContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

fun main(args: Array<String>) {
    val context = HandlerContext()
    // Yielding after each emit adds a suspension point between items.
    val handler = flow { for (arg in args) { emit(arg); yield() } }
    @Suppress("UNCHECKED_CAST")
    val invoker = SuspendInvoker(handler, context, null) as suspend CoroutineScope.() -> Unit
    runBlocking { launch(block = invoker).join() }
    println(context.values)
}
