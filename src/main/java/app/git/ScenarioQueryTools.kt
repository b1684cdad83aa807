/*
 * Builds three read-only tools: a text search over scenarios, a full description of one scenario,
 * and its run history. get_scenario and scenario_history find their scenario through
 * requireScenario, which throws for an unknown id. Each tool answers plain text, or a hint when
 * nothing matches.
 */
package app.git

import app.git.McpToolFactory.tool
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier

/** search_scenarios, get_scenario and scenario_history. */
object ScenarioQueryTools {
    /** Scenarios whose name, a tag or the case key holds the query, case ignored. */
    fun searchTool(ds: DeviceSession): McpTool = tool(
        name = "search_scenarios",
        description = "Scenarios whose name, tag or linked case key contains `query` (case ignored), one per line.",
        inputSchema = """{"type":"object","properties":{"query":{"type":"string"}},"required":["query"],"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) { args ->
        val query = args.requiredString("query").trim()
        // Each scenario's name, tags and external key are searched together, case ignored, so the
        // query `shop` matches the key `SHOP-T12`. The query is never blank here, because
        // requiredString refuses a blank one.
        val found = ds.scenarios.value.filter { s ->
            (listOf(s.name) + s.tags + listOfNotNull(s.externalKey)).any { it.contains(query, ignoreCase = true) }
        }
        // describe returns an empty string when nothing matched, and ifEmpty replaces it with the
        // hint.
        McpToolResult.text(ScenarioTools.describe(ds, found).ifEmpty { "No scenario matches '$query'. Call list_scenarios." })
    }

    /** One scenario in full: module, folder, case, tags, steps and watchers. */
    fun detailTool(ds: DeviceSession): McpTool = tool(
        name = "get_scenario",
        description = "Scenario `scenarioId` in full: module, folder, linked case, tags, its steps (units, in order) and watchers.",
        inputSchema = """{"type":"object","properties":{"scenarioId":{"type":"string"}},"required":["scenarioId"],"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) { args ->
        val scenario = ds.requireScenario(args)
        val id = scenario.id
        // Units are keyed by id, so a step or watcher that names a deleted unit prints `(missing
        // unit)` instead of failing.
        val units = ds.units.value.associateBy { it.id }
        // The folder path comes from a freshly built catalog. A scenario without a folder, or
        // whose folder isn't in the catalog, prints `none`.
        val folder = CatalogService.buildCatalog(ds).folders.firstOrNull { it.id == scenario.folderId }?.path
        McpToolResult.text(
            buildString {
                appendLine("scenario: '${scenario.name}' ($id)")
                appendLine("module: ${moduleName(ds, scenario.moduleId)}; folder: ${folder ?: "none"}")
                appendLine("case: ${scenario.externalKey ?: "none"}; tags: ${scenario.tags.joinToString().ifEmpty { "none" }}")
                appendLine("steps:")
                // Steps are numbered from 1 in their stored order.
                scenario.steps.forEachIndexed { i, unitId -> appendLine("  ${i + 1}. '${units[unitId]?.name ?: "(missing unit)"}' ($unitId)") }
                append("watchers: ")
                append(watchedFlowIds(scenario.watchers).joinToString { "'${units[it]?.name ?: "(missing unit)"}' ($it)" }.ifEmpty { "none" })
            }
        )
    }

    /** The recorded runs of a scenario, newest first. */
    fun historyTool(ds: DeviceSession): McpTool = tool(
        name = "scenario_history",
        description = "The runs of scenario `scenarioId` since the server started, newest first: time, device and result.",
        inputSchema = """{"type":"object","properties":{"scenarioId":{"type":"string"}},"required":["scenarioId"],"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) { args ->
        val scenario = ds.requireScenario(args)
        val id = scenario.id
        // asReversed gives a reversed view of the filtered runs, so the last run stored is listed
        // first. Runs of other scenarios are left out.
        val runs = ds.runs.value.filter { it.scenarioId == id }.asReversed()
        McpToolResult.text(
            runs.joinToString("\n") { "${it.startedAt} ${it.device}: ${it.failure?.let { f -> "failed at $f" } ?: "passed"}" }
                .ifEmpty { "No runs of '${scenario.name}' yet. Call run_scenario." }
        )
    }
}
