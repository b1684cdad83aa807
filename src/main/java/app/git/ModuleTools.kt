/*
 * Builds the create_module tool. The handler trims the required name, refuses it when an existing
 * module already has that name (case ignored), then creates the module through the session and
 * records the creation in the audit log.
 */
package app.git

import app.git.McpToolFactory.tool
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog

/** create_module. */
object ModuleTools {
    /** Creates a module; a name already taken (case ignored) is refused. */
    fun tool(ds: DeviceSession): McpTool = tool(
        name = "create_module",
        description = "Create a module named `name`. Module names are unique, case ignored.",
        inputSchema = """{"type":"object","properties":{"name":{"type":"string"}},"required":["name"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val name = args.requiredString("name").trim()
        // Names compare case ignored, so `Shop` is refused when `shop` exists, and the check uses
        // the trimmed name.
        if (ds.modules.value.any { it.name.equals(name, ignoreCase = true) }) {
            return@tool McpToolResult.error("A module named '$name' already exists. Call get_project_structure.")
        }
        val module = ds.createModule(name)
        AuditLog.log(source = "MCP", action = "create_module", target = module.id, details = "name=$name")
        McpToolResult.text("Created module '$name' (${module.id}).")
    }
}
