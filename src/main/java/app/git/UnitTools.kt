/*
 * Defines the read-tier list_flows tool. Its handler resolves the optional module argument through
 * the session, filters the session's current units by it, and answers one line per unit, or a hint
 * when nothing is left.
 */
package app.git

import app.git.McpToolFactory.tool
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier

/** list_flows. */
object UnitTools {
    /** One line per unit, of one module or all. */
    fun tool(ds: DeviceSession): McpTool = tool(
        name = "list_flows",
        description = "The project's units (flows), one per line: id, name and module. `module` limits the list to one module.",
        inputSchema = """{"type":"object","properties":{"module":{"type":"string"}},"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) { args ->
        val moduleId = ds.moduleArg(args)
        // A null moduleId keeps every unit; otherwise only units whose moduleId equals it stay.
        val units = ds.units.value.filter { moduleId == null || it.moduleId == moduleId }
        // An empty list joins to an empty string, which ifEmpty swaps for a hint naming the tools
        // that write a unit.
        McpToolResult.text(
            units.joinToString("\n") { "${it.id} '${it.name}' module=${moduleName(ds, it.moduleId)}" }
                .ifEmpty { "No units. Call add_step or create_scenario with an inline step to write one." }
        )
    }
}
