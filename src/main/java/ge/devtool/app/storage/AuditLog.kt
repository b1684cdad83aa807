package ge.devtool.app.storage

import java.io.File
import java.time.Instant

/** Appends one line per agent action to `~/.devtool/audit.log`. */
object AuditLog {
    /** Where the log goes: `.devtool/audit.log` in the user's home. */
    val file: File get() = File(System.getProperty("user.home"), ".devtool/audit.log")

    /** Appends `time source action target details`, tab-separated; a missing part is `-`. */
    @Synchronized
    fun log(source: String, action: String, target: String? = null, details: String? = null) {
        val line = listOf(Instant.now().toString(), source, action, target ?: "-", details ?: "-")
            .joinToString("\t") { it.replace('\n', ' ') }
        runCatching {
            file.parentFile.mkdirs()
            file.appendText(line + "\n")
        }.onFailure { System.err.println("Couldn't write the audit log ${file}: ${it.message}") }
    }
}
