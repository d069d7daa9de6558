/*
 * Keeps up to a fixed number of instances in an array used as a stack: push writes at index size,
 * and pop takes from index size - 1 and clears that slot.
 */
package pool

import java.io.Serializable

/*
 * Fixed-capacity pool of instances. There is no synchronization, so callers must not share
 * an instance between threads.
 */
class ObjectPool<T : Any> {

    private val elements: Serializable
    private var size = 0

    @Suppress("UNCHECKED_CAST")
    fun pop(): T? {
        if (size > 0) {
            val array = elements as Array<Any?>
            val element = array[size - 1] as T
            array[size - 1] = null
            --size
            return element
        }
        return null
    }

    @Suppress("UNCHECKED_CAST")
    fun push(instance: T) {
        val array = elements as Array<Any?>
        // The duplicate check scans by identity, so pushing the same instance twice throws while
        // an equal but distinct one is accepted.
        for (i in 0 until size) {
            if (array[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }

        // When the array is full, the instance is dropped without error.
        if (size < array.size) {
            array[size] = instance
            ++size
        }
    }

    constructor(maxSize: Int) {
        if (maxSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        elements = arrayOfNulls<Any?>(maxSize)
    }

    /**
     * pop and push cast elements to Array<Any?>, so it must be an object array with a length of at
     * least size.
     */
    constructor(size: Int, elements: Serializable) {
        this.size = size
        this.elements = elements
    }

    constructor(elements: Array<Any?>, size: Int) {
        this.elements = elements
        this.size = size
    }
}
