/*
 * Builds the scenario tools: creation through CatalogService, listing, renaming or retagging, and
 * deletion taken from ProjectDeleteTools. Arguments are read from the call's JSON, and every
 * refusal answers an error result with a hint. update_scenario logs its changes in the audit log.
 * describe formats the one-line summaries that both list_scenarios and search_scenarios use.
 */
package app.git

import app.git.McpToolFactory.tool
import ge.devtool.app.plugin.api.ScenarioRequest
import ge.devtool.app.plugin.api.ScenarioStepRequest
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** create_scenario, list_scenarios, update_scenario and delete_scenario. */
object ScenarioTools {
    /** Creates a scenario through [CatalogService.createScenario]; its validation message is the error. */
    fun createTool(ds: DeviceSession, context: ToolContext): McpTool = tool(
        name = "create_scenario",
        description = "Create a scenario `name` in `module` (and package `folderId`, from get_project_structure) " +
            "with `steps` in order: each `{unitId}` for an existing unit (list_flows) or `{name, source}` for a new " +
            "unit written inline (one flow command per line, see get_command_schema). Optional `externalKey` links " +
            "a test case (like SHOP-T12) and `tags` labels it.",
        inputSchema = """{"type":"object","properties":{"name":{"type":"string"},"module":{"type":"string"},""" +
            """"folderId":{"type":"string"},"steps":{"type":"array","items":{"type":"object","properties":""" +
            """{"unitId":{"type":"string"},"name":{"type":"string"},"source":{"type":"string"}}}},""" +
            """"externalKey":{"type":"string"},"tags":{"type":"array","items":{"type":"string"}}},""" +
            """"required":["name","module","steps"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val steps = (args["steps"] as? JsonArray).orEmpty().map { step ->
            val fields = step as? JsonObject
            val unitId = fields?.arg("unitId")
            val name = fields?.arg("name")
            val source = fields?.arg("source")
            // Each step becomes either a reference to an existing unit or an inline unit. Anything
            // else, including an array item that isn't an object, ends the whole call with an
            // error, because the return leaves the handler from inside the inline map.
            when {
                // `unitId` wins when it is present, even if `name` and `source` are also given.
                unitId != null -> ScenarioStepRequest.Unit(unitId)
                name != null && source != null -> ScenarioStepRequest.Inline(name, source)
                else -> return@tool McpToolResult.error("Each step needs `unitId`, or `name` and `source`. Call list_flows for unit ids.")
            }
        }
        // An absent `tags` gives an empty list. A value that isn't an array, or an item that isn't
        // a string, answers stringList's message.
        val tags = JsonArgs.stringList(args, "tags").getOrElse { return@tool McpToolResult.error(it.message.orEmpty()) }
        // The name is passed as given, or empty when absent, and a missing `steps` arrives as an
        // empty list. Trimming and the checks on name, module and steps are left to
        // CatalogService.createScenario, whose failure message becomes the error.
        val request = ScenarioRequest(
            name = args.arg("name").orEmpty(),
            moduleName = args.arg("module"),
            folderId = args.arg("folderId"),
            steps = steps,
            externalKey = args.arg("externalKey"),
            tags = tags,
        )
        CatalogService.createScenario(ds, request).fold(
            onSuccess = { id -> McpToolResult.text("Created scenario '${request.name.trim()}' ($id) with ${steps.size} step(s).") },
            onFailure = { McpToolResult.error(it.message.orEmpty()) },
        )
    }

    /** One line per scenario, of one module or all. */
    fun listTool(ds: DeviceSession): McpTool = tool(
        name = "list_scenarios",
        description = "The project's scenarios, one per line: id, name, module, step count, linked case and tags. " +
            "`module` limits the list to one module.",
        inputSchema = """{"type":"object","properties":{"module":{"type":"string"}},"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) { args ->
        val moduleId = ds.moduleArg(args)
        // Without `module`, every scenario is listed. An unknown module name has already thrown in
        // moduleArg.
        val scenarios = ds.scenarios.value.filter { moduleId == null || it.moduleId == moduleId }
        McpToolResult.text(describe(ds, scenarios).ifEmpty { "No scenarios. Call create_scenario to add one." })
    }

    /** Renames a scenario and/or sets its tags. */
    fun updateTool(ds: DeviceSession, context: ToolContext): McpTool = tool(
        name = "update_scenario",
        description = "Rename scenario `scenarioId` to `name` and/or replace its `tags`. " +
            "A name already taken in the same folder is refused.",
        inputSchema = """{"type":"object","properties":{"scenarioId":{"type":"string"},"name":{"type":"string"},""" +
            """"tags":{"type":"array","items":{"type":"string"}}},"required":["scenarioId"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val scenario = ds.requireScenario(args)
        val id = scenario.id
        val name = args.arg("name")?.trim()
        // The `tags` value is parsed only when the key is present, so tags stay null, meaning
        // unchanged, when it is left out. A present value that isn't an array of strings answers
        // an error.
        val tags = args["tags"]?.let {
            JsonArgs.stringList(args, "tags").getOrElse { e -> return@tool McpToolResult.error(e.message.orEmpty()) }
        }
        if (name == null && tags == null) return@tool McpToolResult.error("Give `name`, `tags` or both.")
        if (name != null) {
            // A name made only of spaces trims to empty and is refused here.
            if (name.isEmpty()) return@tool McpToolResult.error("The scenario needs a name.")
            // Names clash case ignored within the same module and folder. A match with the
            // scenario itself is allowed, so `cart` can be renamed to `Cart`.
            val taken = ScenarioIndex.findByName(ds.scenarios.value, scenario.moduleId, scenario.folderId, name)
            if (taken != null && taken.id != id) {
                return@tool McpToolResult.error("A scenario named '$name' already exists in that folder (${taken.id}). Choose another name.")
            }
            // All checks run before any change, so a refused name also leaves the tags untouched.
            ds.renameScenario(id, name)
        }
        tags?.let { ds.setTags(id, it) }
        // Fields that were not given are logged as `-`.
        AuditLog.log(source = "MCP", action = "update_scenario", target = id, details = "name=${name ?: "-"} tags=${tags?.joinToString(",") ?: "-"}")
        McpToolResult.text("Updated scenario '${name ?: scenario.name}' ($id).")
    }

    /** delete_scenario, as [ProjectDeleteTools] builds it. */
    fun deleteTool(ds: DeviceSession): McpTool = ProjectDeleteTools.buildTools(ds).single { it.name == "delete_scenario" }

    /** One line per scenario: id, name, module, step count, case and tags. */
    internal fun describe(ds: DeviceSession, scenarios: List<ScenarioRecord>): String =
        scenarios.joinToString("\n") {
            "${it.id} '${it.name}' module=${moduleName(ds, it.moduleId)} steps=${it.steps.size} " +
                "case=${it.externalKey ?: "none"} tags=${it.tags.joinToString(",").ifEmpty { "none" }}"
        }
}
