package com.example.vpnservice.geodata

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** Geo lists written here as the core's protobuf: a list is `repeated entry = 1`, an entry starts with `code = 1`. */
class GeoDatTrimmerTest {
    private fun varint(value: Int): ByteArray {
        val out = ArrayList<Byte>()
        var v = value
        while (v >= 0x80) { out.add((v and 0x7f or 0x80).toByte()); v = v ushr 7 }
        out.add(v.toByte())
        return out.toByteArray()
    }

    private fun field(number: Int, payload: ByteArray) = varint(number shl 3 or 2) + varint(payload.size) + payload
    private fun concat(parts: List<ByteArray>) = parts.fold(ByteArray(0)) { a, b -> a + b }

    // GeoIP { string country_code = 1; repeated CIDR cidr = 2 { bytes ip = 1; uint32 prefix = 2 } }
    private fun geoIp(code: String, cidrs: Int = 1) = field(1, field(1, code.encodeToByteArray()) +
        concat((1..cidrs).map { field(2, field(1, byteArrayOf(10, 0, (it shr 8).toByte(), it.toByte())) + byteArrayOf(16, 32)) }))

    // GeoSite { string country_code = 1; repeated Domain domain = 2 { Type type = 1; string value = 2 } }
    private fun geoSite(code: String, vararg domains: String) = field(1, field(1, code.encodeToByteArray()) +
        concat(domains.map { field(2, byteArrayOf(8, 2) + field(2, it.encodeToByteArray())) }))

    @Test
    fun `a geo list is cut to the catalog's codes, entries kept byte for byte`() {
        // RU holds 300 ranges: longer than the head the trimmer reads, with a two-byte length.
        val ip = listOf(geoIp("CN"), geoIp("RU", 300), geoIp("private"), geoIp("US", 40), geoIp("telegram"), geoIp("RU-BLOCKED"))
        val keptIp = concat(listOf(ip[1], ip[2], ip[4], ip[5]))
        assertContentEquals(keptIp, GeoDatTrimmer.trim(concat(ip), GeoDatTrimmer.GEOIP_CODES, setOf("RU", "PRIVATE")))
        assertContentEquals(keptIp, GeoDatTrimmer.trim(keptIp, GeoDatTrimmer.GEOIP_CODES))

        val site = listOf(geoSite("GOOGLE", "google.com"), geoSite("CATEGORY-ADS", "ads.example"), geoSite("PRIVATE", "lan"),
            geoSite("RU-AVAILABLE-ONLY-INSIDE", "gosuslugi.ru"), geoSite("YOUTUBE", "youtube.com"), geoSite("CATEGORY-ADS-ALL", "x"))
        assertContentEquals(concat(site.subList(1, 5)), GeoDatTrimmer.trim(concat(site), GeoDatTrimmer.GEOSITE_CODES, setOf("PRIVATE")))
    }

    @Test
    fun `a list without a required code, or not a geo list, is refused`() {
        val list = geoSite("YOUTUBE", "youtube.com") + geoSite("DISCORD", "discord.gg")
        val missing = assertFailsWith<IllegalArgumentException> { GeoDatTrimmer.trim(list, GeoDatTrimmer.GEOSITE_CODES, setOf("PRIVATE")) }
        assertEquals("the geo list has no PRIVATE", missing.message)

        val broken = listOf(
            list.copyOf(list.size - 1), // the last entry cut short
            byteArrayOf(0x12, 0) + list, // a field other than an entry
            field(1, field(2, "youtube.com".encodeToByteArray())), // an entry that does not start with its code
            geoSite("X".repeat(300), "a.example"), // a code past the head
        )
        for (bytes in broken) assertFailsWith<IllegalArgumentException> { GeoDatTrimmer.trim(bytes, GeoDatTrimmer.GEOSITE_CODES) }
        assertContentEquals(ByteArray(0), GeoDatTrimmer.trim(ByteArray(0), GeoDatTrimmer.GEOSITE_CODES))
    }
}
