package com.bradania.submit.desktop.secrets

import java.io.File
import java.security.SecureRandom
import java.util.HexFormat
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Small named values sealed at rest for this PC: each one AES-GCM encrypted (its name bound in as
 * associated data) into a file of its own, under a key kept in a file beside them, in this PC's
 * local (not roaming) folder.
 */
class DesktopSecrets private constructor(private val folder: File) {

    /** The value, or null when none was written. */
    fun read(name: String): String? {
        val file = fileFor(name)
        if (!file.isFile) return null
        val sealed = file.readBytes()
        val cipher = cipher(Cipher.DECRYPT_MODE, name, sealed.copyOf(IV_BYTES))
        return cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES).decodeToString()
    }

    fun write(name: String, value: String) {
        val iv = ByteArray(IV_BYTES).also(SecureRandom()::nextBytes)
        val cipher = cipher(Cipher.ENCRYPT_MODE, name, iv)
        fileFor(name).writeBytes(iv + cipher.doFinal(value.encodeToByteArray()))
    }

    fun delete(name: String) {
        fileFor(name).delete()
    }

    private fun fileFor(name: String): File =
        folder.resolve(HexFormat.of().formatHex(name.encodeToByteArray()) + ".sealed")

    private fun cipher(mode: Int, name: String, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, key, GCMParameterSpec(128, iv))
            updateAAD(name.encodeToByteArray())
        }

    /** The key of this PC, read once, or made on first use. */
    private val key: SecretKey by lazy {
        val file = folder.resolve("key")
        if (file.isFile) return@lazy SecretKeySpec(file.readBytes(), "AES")
        folder.mkdirs()
        KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { file.writeBytes(it.encoded) }
    }

    companion object {
        private const val IV_BYTES = 12

        /** The secrets kept in [folder] (a folder of this PC, e.g. DesktopFolders.local). */
        fun forThisPc(folder: File): DesktopSecrets = DesktopSecrets(folder.resolve("secrets"))
    }
}
