/*
 * Builds the read-only find_usages tool. It reports where a unit is used by reusing
 * ProjectDeleteTools' reference search and wording, so its answer matches the list delete_flow
 * would give.
 */
package app.git

import app.git.McpToolFactory.tool
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier

/** find_usages. */
object ProjectQueryTools {
    /** The scenarios and chains that use a unit, as delete_flow would list them. */
    fun tool(ds: DeviceSession): McpTool = tool(
        name = "find_usages",
        description = "The scenarios (as a step or watcher) and chains that use unit `flowId`.",
        inputSchema = """{"type":"object","properties":{"flowId":{"type":"string"}},"required":["flowId"],"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) { args ->
        val id = args.requiredString("flowId")
        // An unknown id answers an error before any reference search runs.
        val unit = ds.units.value.find { it.id == id }
            ?: return@tool McpToolResult.error("No flow with id '$id'. Call list_flows for valid ids.")
        // An empty result gives the not-used sentence instead of an empty list.
        val references = ProjectDeleteTools.collectReferences(ds, id)
        McpToolResult.text(
            if (references.isEmpty()) "'${unit.name}' ($id) isn't used by any scenario or chain."
            else "'${unit.name}' ($id) is used by ${ProjectDeleteTools.describeReferences(references)}."
        )
    }
}
