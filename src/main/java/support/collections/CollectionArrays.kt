/*
 * Copies a collection into an array while tolerating a size that changes during iteration. The
 * array is first sized from collection.size. It grows by about half whenever the iterator yields
 * more elements, and it is cut to the number actually read when the iterator yields fewer. toArray
 * returns a new Object array, or one shared empty array. toArrayInto fills the given array when it
 * is large enough, and otherwise fills a new array of the same component type.
 */
package support.collections

object CollectionArrays {

    private val EMPTY_ARRAY = arrayOfNulls<Any>(0)

    @JvmStatic
    fun toArray(collection: Collection<*>): Array<Any?> {
        // estimate capacity from size
        val size = collection.size
        if (size != 0) {
            val itr = collection.iterator()
            if (itr.hasNext()) {
                var r: Array<Any?> = arrayOfNulls<Any?>(size)
                var i = 0
                while (true) {
                    r[i] = itr.next()
                    if (++i >= r.size) {
                        if (!itr.hasNext()) {
                            return r
                        }
                        // More elements than size() reported: grow the array
                        var cap = (i * 3 + 1).ushr(1)
                        if (cap <= i) {
                            if (i >= Int.MAX_VALUE - 2) {
                                throw OutOfMemoryError()
                            }
                            cap = Int.MAX_VALUE - 2
                        }
                        r = r.copyOf(cap)
                    } else if (!itr.hasNext()) {
                        // Fewer elements than size() reported: truncate
                        return r.copyOf(i)
                    }
                }
            }
        }
        // Every empty result shares this one array, including when size is nonzero but the
        // iterator yields nothing.
        return EMPTY_ARRAY
    }

    @JvmStatic
    fun toArrayInto(collection: Collection<*>, dest: Array<Any?>): Array<Any?> {
        val size = collection.size
        var i = 0
        if (size == 0) {
            if (dest.isNotEmpty()) {
                dest[0] = null
            }
        } else {
            val itr = collection.iterator()
            if (itr.hasNext()) {
                // fill the passed-in array if it is large enough, otherwise create one of the same type
                var r: Array<Any?> = if (size <= dest.size) {
                    dest
                } else {
                    java.lang.reflect.Array.newInstance(
                        dest.javaClass.componentType,
                        size
                    ) as Array<Any?>
                }
                while (true) {
                    r[i] = itr.next()
                    if (++i >= r.size) {
                        if (!itr.hasNext()) {
                            return r
                        }
                        // More elements than size() reported: grow the array
                        var cap = (i * 3 + 1).ushr(1)
                        if (cap <= i) {
                            if (i >= Int.MAX_VALUE - 2) {
                                throw OutOfMemoryError()
                            }
                            cap = Int.MAX_VALUE - 2
                        }
                        r = r.copyOf(cap)
                    } else if (!itr.hasNext()) {
                        // Fewer elements than size() reported: terminate or truncate
                        if (r === dest) {
                            // we were filling the passed-in dest[]
                            dest[i] = null
                            return dest
                        }
                        // When dest was too small, the new array is trimmed to the i elements
                        // read. When dest itself was filled, the slot after the last element is
                        // set to null instead: 2 elements in a 5-slot dest leave dest[2] null.
                        return r.copyOf(i)
                    }
                }
            }
            // Reached when size was nonzero but the iterator was empty; dest is returned with only
            // its first slot set to null.
            if (dest.isNotEmpty()) {
                dest[0] = null
            }
        }
        return dest
    }
}
