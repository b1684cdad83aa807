/*
 * Builds the add_step tool. It appends either an existing unit or a new inline unit to a scenario
 * through the session, logs the change in the audit log, and answers the step's position.
 */
package app.git

import app.git.McpToolFactory.tool
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog

/** add_step. */
object StepTools {
    /** Appends an existing unit, or a new unit written inline, to a scenario's steps. */
    fun tool(ds: DeviceSession): McpTool = tool(
        name = "add_step",
        description = "Append a step to scenario `scenarioId`: an existing unit `unitId` (list_flows), or a new unit " +
            "`name` with `source` (one flow command per line, see get_command_schema).",
        inputSchema = """{"type":"object","properties":{"scenarioId":{"type":"string"},"unitId":{"type":"string"},""" +
            """"name":{"type":"string"},"source":{"type":"string"}},"required":["scenarioId"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val scenario = ds.requireScenario(args)
        val id = scenario.id
        val unitId = args.arg("unitId")
        // When `unitId` is given, the step is added only if that unit exists; otherwise nothing
        // changes and an error answers. In this branch `name` and `source` are ignored.
        val unit = if (unitId != null) {
            ds.units.value.find { it.id == unitId }
                ?.also { ds.addUnitStep(id, it.id) }
                ?: return@tool McpToolResult.error("No unit with id '$unitId'. Call list_flows for valid ids.")
        } else {
            // A blank name counts as absent. `source` may be empty, but it must be present.
            val name = args.arg("name")?.takeIf { it.isNotBlank() }
            val source = args.arg("source")
            if (name == null || source == null) {
                return@tool McpToolResult.error("Give `unitId`, or `name` and `source` for a new unit.")
            }
            ds.addInlineStep(id, name, source)
        }
        AuditLog.log(source = "MCP", action = "add_step", target = id, details = "unitId=${unit?.id}")
        // The position is the step count of the scenario as it was looked up at the start, plus
        // one, so a scenario with 3 steps reports step 4.
        McpToolResult.text("Added '${unit?.name}' (${unit?.id}) as step ${scenario.steps.size + 1} of '${scenario.name}'.")
    }
}
