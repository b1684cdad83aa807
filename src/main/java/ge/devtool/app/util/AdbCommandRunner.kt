package ge.devtool.app.util

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/** Runs the `adb` command line (found on the PATH) against Android devices. */
object AdbCommandRunner {

    /**
     * Runs `adb -s <serial> <args>`, dropping its output, and kills it when it hasn't ended within
     * [timeout]. Whether it ended in time.
     */
    fun runWithTimeout(serial: String, timeout: Duration, vararg args: String): Boolean {
        val process = ProcessBuilder(listOf("adb", "-s", serial) + args)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        return process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            .also { ended -> if (!ended) process.destroyForcibly() }
    }

    /** Runs `adb -s <serial> <args>` to its end: its stdout and stderr. */
    fun runForOutput(serial: String, vararg args: String): String = output(listOf("-s", serial) + args)

    /**
     * The devices `adb devices -l` lists, online when their state is `device`; none when adb
     * can't be run.
     */
    fun devices(): List<ConnectedDevice> {
        val listing = runCatching { output(listOf("devices", "-l")) }.getOrElse { return emptyList() }
        return listing.lines()
            .dropWhile { !it.startsWith("List of devices") }.drop(1) // past adb's daemon messages
            .map { it.trim().split(Regex("\\s+")) }
            .filter { it.size >= 2 }
            .map { fields ->
                ConnectedDevice(
                    serial = fields[0],
                    platform = DevicePlatform.ANDROID,
                    model = fields.firstOrNull { it.startsWith("model:") }?.removePrefix("model:"),
                    isOnline = fields[1] == "device",
                )
            }
    }

    private fun output(args: List<String>): String =
        ProcessBuilder(listOf("adb") + args).redirectErrorStream(true).start()
            .inputStream.bufferedReader().use { it.readText() }
}
