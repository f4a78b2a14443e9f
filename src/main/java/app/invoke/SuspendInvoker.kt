/*
 * Runs collection of a flow as a hand-built coroutine state machine. invoke makes a fresh instance
 * tied to the caller's completion and calls invokeSuspend at state 0, which builds a
 * ContextCollector and starts collecting. If collecting suspends, the later resume re-enters at
 * state 1.
 */
package app.invoke

import collector.ContextCollector
import context.HandlerContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.throwOnFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Coroutine body that collects [handler] with a [ContextCollector] built from [handlerContext].
 */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")
class SuspendInvoker(
        val handler: Flow<Any?>,
        val handlerContext: HandlerContext,
        completion: Continuation<Any?>?
) : SuspendLambda(2, completion), (CoroutineScope, Continuation<Unit>) -> Any? {
    // Suspension label of the state machine
    var state: Int = 0

    /**
     * Copies handler and handlerContext into a new instance, so each start gets its own state
     * beginning at 0; value is not used.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        return SuspendInvoker(handler, handlerContext, completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
            (create(scope, completion) as SuspendInvoker).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (state) {
            0 -> {
                result.throwOnFailure()
                val collector = ContextCollector(handlerContext, 2)
                // Set before collection starts, so a resume after suspension enters branch 1
                // instead of collecting again.
                state = 1
                val res = suspend { handler.collect(collector) }
                        .startCoroutineUninterceptedOrReturn(this)
                if (res == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }
            1 -> {
                // Resumed after suspension; a failure from collecting is rethrown here, otherwise
                // Unit is returned.
                result.throwOnFailure()
            }
            else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
