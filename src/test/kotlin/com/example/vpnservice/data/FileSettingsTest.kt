/*
 * Tests FileSettings as a properties-file key-value store. Each write reaches the file, so a new
 * instance on the same path reads every value back. Factory.create hands out one shared instance
 * per name, stored under appDataDirectory/settings.
 */
package com.example.vpnservice.data

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class FileSettingsTest {
    @Test
    fun `values written are read back by a new instance on the same file`() {
        val file = File(Files.createTempDirectory("t5-settings").toFile(), "nested/store.properties")
        FileSettings(file).apply {
            // The value contains '=', ':', a newline and a non-ASCII letter. These only survive if
            // escaping on write matches parsing on read.
            putString("text", "a=b: c\nline two \u00e9")
            putInt("count", 7)
            // Long.MAX_VALUE shows the value is stored and read without narrowing.
            putLong("stamp", Long.MAX_VALUE)
            putBoolean("flag", true)
            putString("gone", "x")
            remove("gone")
        }
        val reopened = FileSettings(file)
        assertEquals("a=b: c\nline two \u00e9", reopened.getStringOrNull("text"))
        assertEquals(7, reopened.getInt("count", 0))
        assertEquals(Long.MAX_VALUE, reopened.getLong("stamp", 0))
        assertTrue(reopened.getBoolean("flag", false))
        assertNull(reopened.getStringOrNull("gone"))
        // The missing "nested" directory is created on the first write. Afterwards only the store
        // file exists there, with no temporary file beside it.
        assertEquals(listOf("store.properties"), file.parentFile.list()!!.toList())
    }

    @Test
    fun `the factory keeps one shared store per name in the app's settings folder`() {
        val store = FileSettings.Factory.create("t5-shared")
        // The same name returns the same object, not a second store.
        assertSame(store, FileSettings.Factory.create("t5-shared"))
        store.putString("k", "v")
        val file = File(appDataDirectory, "settings/t5-shared.properties")
        assertEquals("v", FileSettings(file).getStringOrNull("k"))
        // A different name is a separate file, so keys do not leak between stores.
        assertFalse(FileSettings.Factory.create("t5-other").hasKey("k"))
    }
}
