package app.git

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import kotlinx.serialization.json.JsonObject

/** Builds the [McpTool]s of this package. */
object McpToolFactory {
    /** A tool named [name] whose [handler] answers a call's arguments. */
    fun tool(
        name: String,
        description: String,
        inputSchema: String,
        tier: McpToolTier,
        auditNote: String? = null,
        handler: suspend (JsonObject) -> McpToolResult,
    ): McpTool = McpTool(
        name = name,
        description = description,
        inputSchema = inputSchema,
        tier = tier,
        auditNote = auditNote,
        handler = handler,
    )
}
