package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

// Marker state returned when the context holds no thread context elements
private val NO_THREAD_ELEMENTS = Symbol("NO_THREAD_ELEMENTS")

public fun updateThreadContext(context: CoroutineContext, oldState: Any?): Any? {
    // The state is 0 when the context has no ThreadContextElements, the element itself when there is
    // exactly one, or their count when there are several. A caller can pass back a state from an
    // earlier call so the context is not folded twice.
    val state = oldState ?: prepareThreadState(context)

    when {
        state === 0 -> return NO_THREAD_ELEMENTS
        state is Int -> {
            // Each element's updateThreadContext result is stored next to the element, in fold
            // order, so restoreThreadContext can hand each value back to the element it came from.
            return context.fold(ThreadElementStack(context, state)) { stack, element ->
                if (element is ThreadContextElement<*>) {
                    val value = (element as ThreadContextElement<Any?>).updateThreadContext(stack.context)
                    stack.values[stack.index] = value
                    stack.elements[stack.index++] = element
                }
                stack
            }
        }
        else -> {
            return (state as ThreadContextElement<Any?>).updateThreadContext(context)
        }
    }
}

/**
 * Folds to 0 for none, the element for one, and the count for more. For three elements: the first
 * gives the element, the second turns that non-Int into 1 + 1 = 2, and the third gives 3.
 */
private fun prepareThreadState(context: CoroutineContext) =
    context.fold<Any>(0) { acc, element ->
        if (element is ThreadContextElement<*>) {
            (acc as? Int ?: 1).let { if (it == 0) element else it + 1 }
        } else {
            acc
        }
    }

public fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    when {
        oldState === NO_THREAD_ELEMENTS -> return
        oldState is ThreadElementStack -> {
            // Restores in the reverse of update order, so the last element set is the first
            // undone.
            for (i in oldState.elements.size - 1 downTo 0) {
                oldState.elements[i]!!.restoreThreadContext(context, oldState.values[i])
            }

        }
        else -> {
            // This is the single-element case. The state is that element's updateThreadContext
            // result, so the lone element is found again to receive it.
            val ref = context.fold<ThreadContextElement<Any?>?>(null) { ref, element ->
                ref ?: (element as? ThreadContextElement<Any?>)
            }

            (ref as ThreadContextElement<Any?>).restoreThreadContext(context, oldState)
        }
    }
}

// A named marker; its name shows in toString.
private class Symbol(val symbol: String) {
    override fun toString(): String = "<$symbol>"
}

// The context, each element's saved value and the element itself, filled in fold order.
private class ThreadElementStack(val context: CoroutineContext, count: Int) {
    val values = arrayOfNulls<Any>(count)
    val elements = arrayOfNulls<ThreadContextElement<Any?>>(count)
    var index = 0
}
