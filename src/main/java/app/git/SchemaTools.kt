/*
 * Builds the read-only get_command_schema tool. Its list is taken from FlowRunner's own command
 * map, so it shows the commands the runner knows.
 */
package app.git

import app.git.McpToolFactory.tool
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier

/** get_command_schema. */
object SchemaTools {
    /** The commands a unit's line may start with, as [FlowRunner] runs them. */
    fun tool(ds: DeviceSession): McpTool = tool(
        name = "get_command_schema",
        description = "The flow commands a unit's line may use, one per line with what it does. Blank lines and `#` comments are allowed too.",
        inputSchema = """{"type":"object","properties":{},"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) {
        // Each map entry becomes one line, `name — description`, in the map's iteration order.
        McpToolResult.text(FlowRunner.commands.entries.joinToString("\n") { (name, what) -> "$name — $what" })
    }
}
