/*
 * Pins down ObjectPool as a bounded stack. Pop returns the newest instance, and null once the pool
 * is empty. A full pool silently drops extra pushes, and a size of zero is rejected.
 */
package pool

import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class ObjectPoolTest {
    @Test
    fun popsTheLastPushedInstanceThenNull() {
        val pool = ObjectPool<Any>(2)
        val first = Any()
        val second = Any()
        pool.push(first)
        pool.push(second)
        assertSame(second, pool.pop())
        assertSame(first, pool.pop())
        assertNull(pool.pop())
    }

    @Test
    fun popsFromAGivenArray() {
        // The pool starts from the given array: its one non-null element is popped first, then
        // null.
        val pool = ObjectPool<String>(1, arrayOf<Any?>("kept", null))
        assertSame("kept", pool.pop())
        assertNull(pool.pop())
    }

    @Test
    fun sameInstanceTwiceThrowsButAnEqualOneIsKept() {
        val pool = ObjectPool<List<Int>>(3)
        val instance = listOf(1)
        pool.push(instance)
        // Duplicates are found by identity: the same instance throws, while an equal but distinct
        // list is accepted.
        assertThrows(IllegalStateException::class.java) { pool.push(instance) }
        val equal = listOf(1)
        pool.push(equal)
        assertSame(equal, pool.pop())
    }

    @Test
    fun fullPoolDropsWhatIsPushed() {
        val pool = ObjectPool<Any>(1)
        val kept = Any()
        pool.push(kept)
        pool.push(Any())
        assertSame(kept, pool.pop())
        assertNull(pool.pop())
    }

    @Test
    fun maxSizeOfZeroThrows() {
        assertThrows(IllegalArgumentException::class.java) { ObjectPool<Any>(0) }
    }
}
