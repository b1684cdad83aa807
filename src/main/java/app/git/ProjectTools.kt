/*
 * Builds the read-only get_project_structure tool. It answers the catalog that CatalogService
 * builds from the session, encoded as a JSON element with the ProjectCatalog serializer.
 */
package app.git

import app.git.McpToolFactory.tool
import ge.devtool.app.plugin.api.ProjectCatalog
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import kotlinx.serialization.json.Json

/** get_project_structure: the project's catalog. */
object ProjectTools {
    /** The catalog of [ds] as JSON. */
    fun tool(ds: DeviceSession): McpTool = tool(
        name = "get_project_structure",
        description = "The open project: modules, package folders (`a/b/c` paths with their module), " +
            "units (flows) and scenarios with their module and linked case key. Use the ids in the other tools.",
        inputSchema = """{"type":"object","properties":{},"additionalProperties":false}""",
        tier = McpToolTier.READ,
        auditNote = "the project's structure",
    ) {
        // The handler ignores its arguments and rebuilds the catalog on each call, so the answer
        // shows the session's state at that moment.
        McpToolResult.ok(Json.encodeToJsonElement(ProjectCatalog.serializer(), CatalogService.buildCatalog(ds)))
    }
}
