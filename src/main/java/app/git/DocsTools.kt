/*
 * Serves the landmarks of LandmarkRegistry as a read-only MCP tool that takes no arguments.
 */
package app.git

import app.git.McpToolFactory.tool
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier

/** get_docs. */
object DocsTools {
    /** Every landmark of [LandmarkRegistry], one per line. */
    fun tool(): McpTool = tool(
        name = "get_docs",
        description = "The app's UI landmarks, one per line as `id — what (composable)`, to name a surface to the user.",
        inputSchema = """{"type":"object","properties":{},"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) {
        // Each landmark becomes one line with its id, a dash, its description, and its composable
        // in parentheses.
        McpToolResult.text(LandmarkRegistry.landmarks.joinToString("\n") { "${it.id} — ${it.what} (${it.composable})" })
    }
}
