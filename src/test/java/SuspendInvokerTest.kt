/*
 * Tests SuspendInvoker launched as a coroutine over a flow, and its resume method driven by hand
 * with a continuation that records the outcome.
 */
import app.invoke.SuspendInvoker
import context.HandlerContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield

class SuspendInvokerTest {
    @Suppress("UNCHECKED_CAST")
    private fun run(handler: Flow<Any?>, start: CoroutineStart = CoroutineStart.DEFAULT) = HandlerContext().also {
        val invoker = SuspendInvoker(handler, it, null) as suspend CoroutineScope.() -> Unit
        runBlocking { withTimeout(9000) { launch(start = start, block = invoker) } }
    }

    @Test
    fun collectsEachItemOnceInOrder() {
        // The null checks that null items are kept, not skipped.
        val items = listOf<Any?>("a", null, 3)
        val handler = flow { for (item in items) { emit(item); yield() } }
        assertEquals(items, run(handler).values)
        // UNDISPATCHED runs the invoker in place up to its first suspension.
        assertEquals(items, run(handler, CoroutineStart.UNDISPATCHED).values)
    }

    @Test
    fun handlerFailureFailsTheCoroutine() {
        // Yielding first makes the error occur after a resumption, not on the first run.
        val handler = flow<Any?> { yield(); error("handler failed") }
        assertEquals("handler failed", assertFailsWith<IllegalStateException> { run(handler) }.message)
    }

    @Test
    fun resumeInUnknownStateFails() {
        var outcome: Result<Any?>? = null
        val invoker = SuspendInvoker(flow { }, HandlerContext(), Continuation(EmptyCoroutineContext) { outcome = it })
        invoker.state = 2
        // The failure must reach the recording continuation within this call.
        invoker.resume(Unit)
        assertEquals("call to 'resume' before 'invoke' with coroutine", outcome?.exceptionOrNull()?.message)
    }
}
