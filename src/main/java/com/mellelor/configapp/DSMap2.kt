/*
 * Serializes a short-keyed map of values into one block: a header holding the entry count, a table
 * of six bytes per entry, then a heap of value bytes. writeTo renders each Writable into its own
 * buffer and groups entry indices by those bytes. It then writes each group's bytes to the heap
 * once and points every index in that group at that copy.
 */
package com.mellelor.configapp

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.IdentityHashMap
import java.util.TreeMap

class DSMap2 {

    interface Writable {
        @Throws(IOException::class)
        fun writeTo(
            out: OutputStream,
            endianness: ByteOrder,
            deduplicate: Boolean
        )
    }

    /**
     * TreeMap keeps the keys sorted, so indices and table rows follow ascending key order.
     */
    private val entries = TreeMap<Short, Writable>()
    fun getEntry(key: Short): Writable? = entries.get(key)
    fun putEntry(key: Short, entry: Writable): Writable? = entries.put(key, entry)

    @Throws(IOException::class)
    fun writeTo(
        out: OutputStream,
        endianness: ByteOrder,
        deduplicate: Boolean
    ) {
        val dataOut = DataOutputStream(out)

        // Header
        dataOut.writeShort(EndianKt.orderShort(0, endianness).toInt())
        dataOut.write(2)
        dataOut.writeShort(EndianKt.orderShort(entries.size.toShort(), endianness).toInt())

        // ByteArray compares by reference, so this wrapper compares and hashes by content to let
        // equal serializations meet in one HashMap slot.
        data class HashableByteArray(val bytes: ByteArray) {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false
                other as HashableByteArray
                if (!bytes.contentEquals(other.bytes)) return false
                return true
            }

            override fun hashCode(): Int = bytes.contentHashCode()
        }

        // Body
        val keyCount = entries.size
        val objectLookups = ShortArray(keyCount)
        // With deduplicate, identical bytes share one group; otherwise IdentityHashMap keeps every
        // fresh wrapper apart, so each entry gets its own group and heap copy.
        val objectHeap = (if (deduplicate) HashMap<HashableByteArray, MutableSet<Int>>() else IdentityHashMap()).also { objectHeapOffsets ->
            // Serialize each value and group entry indices by their serialized bytes
            run {
                var index = 0
                entries.forEach { (numberKey, value) ->
                    val i = index.also {
                        index += 1
                    }

                    val valueBytes = ByteArrayOutputStream().use { buffer ->
                        value.writeTo(buffer, endianness, deduplicate)
                        buffer.flush()
                        HashableByteArray(buffer.toByteArray())
                    }

                    val tableDestinationSet =
                        objectHeapOffsets.getOrPut(valueBytes) { sortedSetOf() }
                    tableDestinationSet.add(i)
                    objectLookups[i] = numberKey
                }
            }
        }

        // Basic object offsets
        val metaData = ByteBuffer.allocate(keyCount * 6).order(endianness)
        val valueHeap = ByteArrayOutputStream()
        valueHeap.use { valueHeapStream ->
            // Key meta
            objectHeap.forEach { (valueBytes, metaTable) ->
                val offset = valueHeapStream.size()
                // The heap order follows the map's iteration order, not key order, so only the
                // stored offsets locate a value.
                valueHeapStream.write(valueBytes.bytes)
                val size = valueBytes.bytes.size

                // Write index table
                metaTable.forEach { index ->
                    metaData.position(index * 6)
                    // Each row sits at index*6 as key, heap offset and size. For example, keys 1
                    // and 5 holding the same 4 bytes give rows (1,0,4) and (5,0,4) with
                    // deduplicate, and (1,0,4) and (5,4,4) without it.
                    metaData.putShort(objectLookups[index])
                    metaData.putShort(offset.toShort())
                    metaData.putShort(size.toShort())
                }
            }

            // Value heap
            valueHeapStream.flush()

            // Meta
            dataOut.write(metaData.array())

            // Body
            dataOut.write(valueHeapStream.toByteArray())
        }
    }

    interface EntryReader {
        @Throws(IOException::class)
        fun readEntry(key: Short, input: InputStream): Writable?
    }

    companion object {

    }

}
