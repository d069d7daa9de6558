/*
 * Checks CombinedContext against the CoroutineContext contract: lookup by key, fold order, plus,
 * minusKey, equality and hashing. Expected lists are read with fold, so they fix the order in
 * which the context keeps its elements.
 */
package context

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

class CombinedContextTest {
    private val name = CoroutineName("a")
    private val job = Job()
    private val interceptor = Dispatchers.Unconfined

    private fun elements(context: CoroutineContext) =
            context.fold(listOf<CoroutineContext.Element>()) { acc, element -> acc + element }

    @Test
    fun getsByKeyAndListsLeftmostFirst() {
        val context = CombinedContext(job, name)
        assertSame(name, context[CoroutineName])
        assertSame(job, context[Job])
        assertNull(context[ContinuationInterceptor])
        // For CombinedContext(job, name), fold is expected to visit name first and then job.
        assertEquals(listOf(name, job), elements(context))
        assertEquals("[$name, $job]", context.toString())
    }

    @Test
    fun plusKeepsTheInterceptorLast() {
        val context = CombinedContext(interceptor, name)
        val renamed = CoroutineName("b")
        // A second CoroutineName replaces the first rather than joining it, and in both sums the
        // interceptor stays last.
        assertEquals(listOf(renamed, interceptor), elements(context + renamed))
        assertEquals(listOf(name, job, interceptor), elements(context + job))
    }

    @Test
    fun minusKeyDownToOneElementReturnsItBare() {
        val context = CombinedContext(job, name)
        assertSame(name, context.minusKey(Job))
        assertSame(job, context.minusKey(CoroutineName))
        assertSame(context, context.minusKey(ContinuationInterceptor))
        // Removing the job from a context that nests another CombinedContext must give a result
        // equal to the flat pair of interceptor and name.
        assertEquals(CombinedContext(interceptor, name), CombinedContext(interceptor, context).minusKey(Job))
    }

    @Test
    fun equalityAndHashIgnoreOrder() {
        val context = CombinedContext(job, name)
        val reversed = CombinedContext(name, job)
        assertEquals(context, reversed)
        assertEquals(context.hashCode(), reversed.hashCode())
        assertNotEquals(context, CombinedContext(job, CoroutineName("b")))
        // The context with an extra interceptor is unequal even though it holds every element of
        // the other.
        assertNotEquals(context, CombinedContext(interceptor, context))
    }
}
