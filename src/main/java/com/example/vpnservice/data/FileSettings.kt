package com.example.vpnservice.data

import com.example.vpnservice.geodata.WindowsGeoData
import com.russhwolf.settings.ExperimentalSettingsImplementation
import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import java.io.File
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

/** The app's data folder: the parent of the geodata folder (APPDATA, else the user's home). */
internal val appDataDirectory: File get() = WindowsGeoData.directory.parentFile

/**
 * A settings store kept in one properties file. Every put or remove writes the whole file
 * through a temporary file that then replaces it, so a crash never leaves half a file.
 */
@OptIn(ExperimentalSettingsImplementation::class)
class FileSettings(file: File) : Settings by PropertiesSettings(read(file), { save(file, it) }) {

    /** One shared store per name, so separate callers of the same name see each other's values. */
    object Factory : Settings.Factory {
        private val stores = ConcurrentHashMap<String, FileSettings>()

        override fun create(name: String?): Settings = (name ?: "default").let { key ->
            stores.getOrPut(key) { FileSettings(File(File(appDataDirectory, "settings"), "$key.properties")) }
        }
    }

    private companion object {
        fun read(file: File) = Properties().apply {
            if (file.isFile) file.inputStream().use(::load)
        }

        // store() holds the Properties lock while writing, and so does this save, so two saves of
        // one store never share the temporary file and each writes one consistent state.
        fun save(file: File, properties: Properties) = synchronized(properties) {
            file.writeAtomically { properties.store(it, null) }
        }
    }
}

/** Replaces the file's content through a temporary file and one move, so no reader sees half of it. */
internal fun File.writeAtomically(write: (OutputStream) -> Unit) {
    parentFile?.mkdirs()
    val temporary = File(path + ".tmp")
    temporary.outputStream().use(write)
    Files.move(temporary.toPath(), toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
}
