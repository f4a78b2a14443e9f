package collector

import context.HandlerContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector that hands each value it is emitted to [handlerContext].
 */
class ContextCollector(
        val handlerContext: HandlerContext,
        val tag: Int
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        handlerContext.values.add(value)
    }
}
