/*
 * Stores a coroutine context as a left-leaning chain in which each node holds one element and
 * everything added before it. Lookups, equality and removal walk from the newest element leftward,
 * while fold visits the oldest first. plus rebuilds the chain one element at a time, replacing
 * elements with the same key and keeping the continuation interceptor in the outermost node.
 */
package context

import java.io.Serializable
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * A [CoroutineContext] made of an [element] and the context to its [left]; longer contexts
 * form a chain that leans to the left.
 */
internal class CombinedContext(
        private val element: CoroutineContext.Element,
        private val left: CoroutineContext) : CoroutineContext, Serializable {
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        // Walk the chain down to the left iteratively
        var cur = this
        // Looping instead of recursing keeps deep chains from growing the stack.
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CombinedContext) return false

        // How large is our combined context depth, and is it the same?
        var currSize = 2
        var curr = this
        while (true) {
            val currLeft = curr.left
            if (currLeft is CombinedContext) {
                currSize++
                curr = currLeft
            } else {
                break
            }
        }

        var otherSize = 2
        var currOther: CombinedContext = other
        while (true) {
            val nextLeft = currOther.left
            if (nextLeft is CombinedContext) {
                otherSize++
                currOther = nextLeft
            } else {
                break
            }

        }

        // Keys are unique within a context, so if the counts are equal and every element here is
        // found in other, both hold the same elements in any order.
        if (currSize != otherSize) {
            return false
        }

        curr = this
        while (true) {
            if (other[curr.element.key] != curr.element) {
                return false
            }
            val nextLeft = curr.left
            if (nextLeft is CombinedContext) {
                curr = nextLeft
            } else {
                // all keys so far match; the leftmost context is a single element
                nextLeft as CoroutineContext.Element
                return other[nextLeft.key] == nextLeft
            }
        }
    }

    /**
     * The sum ignores element order, as equals does.
     */
    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
            operation(left.fold(initial, operation), element)

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // Since keys are unique, once this element matches, the rest of the chain cannot hold the
        // key.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // An identical left means the key was absent, so this node is reused without
            // allocating.
            newLeft === left -> this
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    override fun plus(context: CoroutineContext): CoroutineContext {
        if (context === EmptyCoroutineContext) return this
        return context.fold<CoroutineContext>(this) { acc, el ->
            val removed = acc.minusKey(el.key)
            if (removed === EmptyCoroutineContext)
                el
            else {
                // make sure interceptor is always last in the context
                val interceptor = removed[ContinuationInterceptor]
                if (interceptor == null) CombinedContext(el, removed) else {
                    val left = removed.minusKey(ContinuationInterceptor)
                    if (left === EmptyCoroutineContext) CombinedContext(interceptor, el) else
                        CombinedContext(interceptor, CombinedContext(el, left))
                }
            }
        }
    }

    /**
     * Because fold visits the leftmost element first, a chain built by adding A then B prints as
     * "[A, B]".
     */
    override fun toString(): String = "[" + fold("") { acc, element ->
        if(acc.isEmpty()) "$element" else "$acc, $element"
    } + "]"
}
