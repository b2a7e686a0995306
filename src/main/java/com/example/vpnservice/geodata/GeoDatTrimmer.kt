package com.example.vpnservice.geodata

import com.example.vpnservice.domain.RoutingFilter
import com.example.vpnservice.domain.RoutingFilterCatalog
import com.example.vpnservice.domain.RoutingFilterType
import java.util.Locale

// Cuts a geo list down to the entries whose codes are kept, reading only the head of each entry
// to find its code.
//
// Kept entries are copied byte for byte rather than decoded and re-encoded.
object GeoDatTrimmer {

    private const val ENTRY_KEY = 10L // field 1, wire type 2: one length-delimited entry
    private const val CODE_KEY = 10L // field 1 (code) inside an entry

    // How much of an entry is read to find its code.
    private const val HEAD_BYTES = 256

    // Trims a geo list held in memory.
    fun trim(bytes: ByteArray, keep: Set<String>, required: Set<String> = emptySet()): ByteArray =
        trim(Source(bytes.size.toLong()) { at, count -> bytes.copyOfRange(at.toInt(), at.toInt() + count) }, keep, required)

    class Source(val size: Long, val read: (at: Long, count: Int) -> ByteArray)

    fun trim(source: Source, keep: Set<String>, required: Set<String> = emptySet()): ByteArray {
        val kept = ArrayList<ByteArray>()
        val keptCodes = HashSet<String>()
        var at = 0L

        while (at < source.size) {
            val head = source.read(at, minOf(HEAD_BYTES.toLong(), source.size - at).toInt())
            val entry = Varint.read(head, 0)
            require(entry.value == ENTRY_KEY) { "not a geo list: field ${entry.value} at $at" }

            val length = Varint.read(head, entry.next)
            // An entry spans its key, its length varint and its payload: at 0 with a one-byte key
            // and a length of 100, end is 102.
            val end = at + length.next + length.value
            require(end <= source.size) { "a geo list entry runs past the end at $at" }

            // The code is looked for only within this entry's bytes that fit in the head, so a
            // code reaching past HEAD_BYTES fails instead of being read beyond them.
            val code = code(head, length.next, minOf(length.value, (head.size - length.next).toLong()).toInt())
            if (code in keep) {
                // The whole entry, key and length prefix included, is copied, so the kept entries
                // joined together still form a valid list.
                kept.add(source.read(at, (end - at).toInt()))
                keptCodes.add(code)
            }
            at = end
        }

        // Each required code must appear at least once, otherwise trimming fails rather than
        // returning a partial list.
        val missing = required - keptCodes
        require(missing.isEmpty()) { "the geo list has no ${missing.joinToString()}" }

        val out = ByteArray(kept.sumOf { it.size })
        var offset = 0
        for (entry in kept) {
            entry.copyInto(out, offset)
            offset += entry.size
        }
        return out
    }

    private fun code(head: ByteArray, start: Int, available: Int): String {
        val field = Varint.read(head, start)
        require(field.value == CODE_KEY) { "a geo list entry without its code" }
        val length = Varint.read(head, field.next)
        require(length.next + length.value <= start + available) { "a geo list code longer than $HEAD_BYTES bytes" }
        // Locale.ROOT keeps matching independent of the device language; keep must hold upper-case
        // codes to match.
        return head.decodeToString(length.next, length.next + length.value.toInt())
            .uppercase(Locale.ROOT)
    }

    // The codes the catalog's filters of a type match on, plus the always-kept ones, upper-cased.
    private fun codes(type: RoutingFilterType, always: List<String>): Set<String> =
        RoutingFilterCatalog.filters
            .filter { it.type == type }
            .map { it.matcher.substringAfter(':') }
            .plus(always)
            .map { it.uppercase(Locale.ROOT) }
            .toSet()

    val GEOIP_CODES = codes(RoutingFilterType.GEOIP, listOf("ru", "private"))
    val GEOSITE_CODES = codes(RoutingFilterType.GEOSITE, listOf("private", "ru-available-only-inside"))

    private class Varint(val value: Long, val next: Int) {
        companion object {
            fun read(bytes: ByteArray, at: Int): Varint {
                var value = 0L
                var shift = 0
                var index = at
                while (true) {
                    // Stops on a cut-off head or a varint longer than 64 bits.
                    require(index < bytes.size && shift < 64) { "a broken varint in the geo list" }
                    val byte = bytes[index++].toInt() and 0xff
                    value = value or ((byte and 0x7f).toLong() shl shift)
                    // A byte below 0x80 ends the varint: 0xAC 0x02 gives 44 + (2 shl 7) = 300.
                    if (byte < 0x80) return Varint(value, index)
                    shift += 7
                }
            }
        }
    }
}
