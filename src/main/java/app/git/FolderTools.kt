/*
 * Builds the create_folder tool, which resolves a module by exact name and normalizes a
 * slash-separated path with ModuleResolver. It then walks the segments from the top of the module,
 * reusing a matching folder at each level and creating one where none exists, so the parent found
 * at one step becomes the parent searched at the next.
 */
package app.git

import app.git.McpToolFactory.tool
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog

/** create_folder. */
object FolderTools {
    /** Creates the missing folders of a package path and answers the last one's id. */
    fun tool(ds: DeviceSession): McpTool = tool(
        name = "create_folder",
        description = "Create the package folder `path` (like `auth/login`) in `module`, with every missing folder " +
            "on the way. Answers the last folder's id, for create_scenario's `folderId`.",
        inputSchema = """{"type":"object","properties":{"module":{"type":"string"},"path":{"type":"string"}},""" +
            """"required":["module","path"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val module = args.requiredString("module")
        // The module name must match exactly, unlike folder names below.
        val moduleId = ModuleResolver.resolve(ds, module, ignoreCase = false)
            ?: return@tool McpToolResult.error("No module named '$module'. Call get_project_structure.")
        val path = ModuleResolver.normalizePath(ds, moduleId, args.requiredString("path"))
            ?: return@tool McpToolResult.error("`path` names no folder. Give one like `auth/login`.")
        // Null stands for the top of the module, as in FolderRecord.
        var parentId: String? = null
        var created = 0
        for (segment in path.split('/')) {
            val existing = ds.folders.value.firstOrNull {
                // A folder is reused only within the same module and under the same parent, and
                // the name comparison ignores case, so "Auth" reuses an existing "auth".
                it.moduleId == moduleId && it.parentId == parentId && it.name.equals(segment, ignoreCase = true)
            }
            // With "auth" existing and no "login" under it, the path auth/login reuses auth,
            // creates login, leaves created at 1 and ends on login's id.
            parentId = (existing ?: ds.createFolder(segment, parentId, moduleId).also { created++ }).id
        }
        // The audit target is the id of the last folder in the path.
        AuditLog.log(source = "MCP", action = "create_folder", target = parentId, details = "module=$module path=$path created=$created")
        McpToolResult.text("Folder '$path' in '$module' is $parentId ($created created).")
    }
}
