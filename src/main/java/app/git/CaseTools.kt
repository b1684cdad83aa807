/*
 * Builds the three MCP tools that link, unlink and look up the test-case key stored as a
 * scenario's externalKey in a DeviceSession. Link and unlink resolve the scenario with
 * requireScenario, write the key through setExternalKey (which rewrites project.json) and then
 * record the change in AuditLog. Lookup only reads the scenarios flow and writes nothing.
 */
package app.git

import app.git.McpToolFactory.tool
import ge.devtool.app.e2e.model.CaseKeys
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog

/** link_case, unlink_case and lookup_case: scenarios and their test-case keys. */
object CaseTools {
    /** Links a scenario to a case key that [CaseKeys] accepts. */
    fun linkTool(ds: DeviceSession): McpTool = tool(
        name = "link_case",
        description = "Link scenario `scenarioId` to the test case `key` (like SHOP-T12), replacing any linked one.",
        inputSchema = """{"type":"object","properties":{"scenarioId":{"type":"string"},"key":{"type":"string"}},""" +
            """"required":["scenarioId","key"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val scenario = ds.requireScenario(args)
        val id = scenario.id
        // The key is trimmed before validation, so " SHOP-T12 " is checked and stored as
        // "SHOP-T12".
        val key = args.requiredString("key").trim()
        // A non-null message from validate is answered as an error, and nothing is stored or
        // logged.
        CaseKeys.validate(key)?.let { return@tool McpToolResult.error(it) }
        // Overwrites any key the scenario already had.
        ds.setExternalKey(id, key)
        AuditLog.log(source = "MCP", action = "link_case", target = id, details = "key=$key")
        McpToolResult.text("Linked '${scenario.name}' ($id) to $key.")
    }

    /** Clears a scenario's case key. */
    fun unlinkTool(ds: DeviceSession): McpTool = tool(
        name = "unlink_case",
        description = "Remove the test-case link of scenario `scenarioId`.",
        inputSchema = """{"type":"object","properties":{"scenarioId":{"type":"string"}},"required":["scenarioId"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val scenario = ds.requireScenario(args)
        val id = scenario.id
        // A scenario with no key ends here with an error, so nothing is written or logged.
        val key = scenario.externalKey
            ?: return@tool McpToolResult.error("'${scenario.name}' has no linked case. Call link_case to link one.")
        // Null clears the key.
        ds.setExternalKey(id, null)
        // Logs the key read before clearing, since the scenario no longer holds it.
        AuditLog.log(source = "MCP", action = "unlink_case", target = id, details = "key=$key")
        McpToolResult.text("Unlinked '${scenario.name}' ($id) from $key.")
    }

    /** The scenarios linked to a case key. */
    fun lookupTool(ds: DeviceSession): McpTool = tool(
        name = "lookup_case",
        description = "The scenarios linked to the test case `key`, one per line.",
        inputSchema = """{"type":"object","properties":{"key":{"type":"string"}},"required":["key"],"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) { args ->
        val key = args.requiredString("key").trim()
        // Matching ignores case, so "shop-t12" finds a scenario stored with "SHOP-T12"; a scenario
        // with a null key never matches.
        val linked = ds.scenarios.value.filter { it.externalKey.equals(key, ignoreCase = true) }
        // If describe's text is empty, the hint is answered instead.
        McpToolResult.text(ScenarioTools.describe(ds, linked).ifEmpty { "No scenario is linked to $key. Call link_case to link one." })
    }
}
