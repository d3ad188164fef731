package com.bradania.submit.core

import java.util.LinkedHashMap

/**
 * Parses a ZIP buffer using ONLY its central directory (zip64-aware).
 * Lets us read uncompressed sizes without materializing any entry body,
 * and sums entries that appear more than once.
 */
object ZipSizes {

    private const val EOCD = 0x06054b50L
    private const val ZIP64_LOCATOR = 0x07064b50L
    private const val ZIP64_EOCD = 0x06064b50L
    private const val CENTRAL = 0x02014b50L

    /**
     * Returns a map of entry name -> total uncompressed bytes, or null if the
     * structure is unreadable (fail closed).
     */
    fun of(data: ByteArray): Map<String, Long>? {
        // 22 bytes is the smallest possible end-of-central-directory record.
        if (data.size < 22) return null
        val eocd = findEnd(data) ?: return null
        var entryCount = data.readUInt16(eocd + 10)
        var cdSize = data.readUInt32(eocd + 12)
        var cdOffset = data.readUInt32(eocd + 16)

        // An all-ones field means the real value is in the zip64 end record.
        val needsZip64 = entryCount == 0xffffL || cdSize == 0xffffffffL || cdOffset == 0xffffffffL
        if (needsZip64) {
            // The zip64 locator is the 20 bytes just before the end record.
            val locator = eocd - 20
            if (locator < 0 || data.readUInt32(locator) != ZIP64_LOCATOR) return null
            val recordOffset = data.readUInt64(locator + 8) ?: return null
            // The record must hold the fields read up to offset 48 plus 8.
            if (recordOffset < 0 || recordOffset + 56 > data.size) return null
            if (data.readUInt32(recordOffset.toInt()) != ZIP64_EOCD) return null
            entryCount = data.readUInt64(recordOffset.toInt() + 32) ?: return null
            cdSize = data.readUInt64(recordOffset.toInt() + 40) ?: return null
            cdOffset = data.readUInt64(recordOffset.toInt() + 48) ?: return null
        }

        // The whole central directory must lie inside the buffer.
        if (cdOffset < 0 || cdSize < 0 || cdOffset + cdSize > data.size) return null

        val sizes = LinkedHashMap<String, Long>()
        var pos = cdOffset.toInt()
        // The count is clamped to the Int range. A header running past the buffer still returns
        // null.
        val count = minOf(entryCount, Int.MAX_VALUE.toLong()).toInt()
        for (i in 0 until count) {
            // 46 bytes is the fixed part of a central directory header.
            if (pos + 46 > data.size || data.readUInt32(pos) != CENTRAL) return null
            var uncompressed = data.readUInt32(pos + 24)
            var compressed = data.readUInt32(pos + 20)
            val nameLen = data.readUInt16(pos + 28).toInt()
            val extraLen = data.readUInt16(pos + 30).toInt()
            val commentLen = data.readUInt16(pos + 32).toInt()
            if (pos + 46 + nameLen + extraLen + commentLen > data.size) return null
            val name = String(data, pos + 46, nameLen, Charsets.UTF_8)

            if (uncompressed == 0xffffffffL) {
                // Zip64 extended-info extra field (id 0x0001) may hold the real sizes.
                var e = pos + 46 + nameLen
                val eEnd = e + extraLen
                while (e + 4 <= eEnd) {
                    val id = data.readUInt16(e).toInt()
                    val dlen = data.readUInt16(e + 2).toInt()
                    // The uncompressed size comes first in the zip64 extra field.
                    if (id == 0x0001 && dlen >= 8) {
                        uncompressed = data.readUInt64(e + 4) ?: return null
                        if (compressed == 0xffffffffL && dlen >= 16) {
                            compressed = data.readUInt64(e + 12) ?: return null
                        }
                        break
                    }
                    e += 4 + dlen
                }
                // With no zip64 size found, the entry is unreadable, so the whole result is null.
                if (uncompressed == 0xffffffffL) return null
            }

            // Sum duplicate names: a readable-first entry cannot hide a later bomb.
            sizes[name] = (sizes[name] ?: 0L) + uncompressed
            pos += 46 + nameLen + extraLen + commentLen
        }
        return sizes
    }

    /** Uncompressed bytes belonging to text payloads (xml / rels). Null = unreadable. */
    fun textSize(data: ByteArray): Long? {
        val sizes = of(data) ?: return null
        return sizes.entries
            .filter { (name, _) ->
                val lower = name.lowercase()
                lower.endsWith(".xml") || lower.endsWith(".rels")
            }
            .sumOf { it.value }
    }

    private fun findEnd(d: ByteArray): Int? {
        // An archive comment of up to 0xffff bytes can follow the record. A 100-byte buffer is
        // scanned from 78 down to 0.
        val minStart = maxOf(0, d.size - 22 - 0xffff)
        var i = d.size - 22
        while (i >= minStart) {
            // A match counts only if its declared comment length fits inside the buffer.
            if (d.readUInt32(i) == EOCD &&
                i + 22 + d.readUInt16(i + 20) <= d.size
            ) return i
            i--
        }
        return null
    }

    /**
     * ZIP integers are little-endian.
     */
    private fun ByteArray.readUInt16(i: Int): Long =
        ((this[i].toLong() and 0xff) or ((this[i + 1].toLong() and 0xff) shl 8))

    private fun ByteArray.readUInt32(i: Int): Long =
        readUInt16(i) or (readUInt16(i + 2) shl 16)

    /** Returns null if out of bounds or the value does not fit a non-negative Long. */
    private fun ByteArray.readUInt64(i: Int): Long? {
        if (i < 0 || i + 8 > this.size) return null
        val lo = readUInt32(i)
        val hi = readUInt32(i + 4)
        // A high word of 2^31 or more would make the Long negative.
        if (hi >= 0x80000000L) return null
        return lo or (hi shl 32)
    }
}
