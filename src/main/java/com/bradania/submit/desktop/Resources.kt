package com.bradania.submit.desktop

/** Reads assets bundled on the classpath as resources. */
object Resources {

    /** The text of submit-core.js, the shared conversion algorithm. */
    fun core(): String {
        // A missing script throws IllegalStateException, unlike sample(), which returns null.
        val url = Resources::class.java.getResource("/submit-core.js")
            ?: error("submit-core.js is missing")
        // Decoded with the JVM's default charset.
        return String(url.readBytes())
    }

    /** The bundled sample submission document, or null when it is missing. */
    fun sample(): ByteArray? = Resources::class.java.getResource("/sample/sample-thesis.docx")?.readBytes()
}
