// Stand-in for the flow engine that runs a unit on a device. It checks each line against the known
// commands and drives no device: a line passes when it is blank, a `#` comment, or starts with a
// known command.
package app.git

import ge.devtool.app.model.ConnectedDevice

/** Stand-in flow engine: the commands a unit's line may use, and a run of a unit's source. */
object FlowRunner {
    /** Command name → what it does. */
    val commands: Map<String, String> = linkedMapOf(
        "launch" to "launch <app id>: start the app",
        "tap" to "tap <selector>: tap the element (text=\"…\", id=…, desc=\"…\")",
        "input" to "input <text>: type into the focused field",
        "assertVisible" to "assertVisible <selector>: fail unless the element is on screen",
        "back" to "back: press Back",
        "wait" to "wait <ms>: pause",
    )

    /** Runs [source] on [device] (this stand-in drives none): null when every line passes, else `line N: …` for the first that fails. */
    fun run(device: ConnectedDevice, source: String): String? =
        source.lines().withIndex().firstNotNullOfOrNull { (index, raw) ->
            val line = raw.trim()
            val command = line.substringBefore(' ')
            if (line.isEmpty() || line.startsWith("#") || command in commands) null
            else "line ${index + 1}: unknown command '$command'"
        }
}
