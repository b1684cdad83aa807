/*
 * Runs a push, records the branch name and a success flag in the audit log, then turns the result
 * into tool output.
 */
package app.git

import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.storage.AuditLog
import kotlinx.serialization.json.JsonObject

object GitPushTool {
    suspend fun invokeWith(args: JsonObject): McpToolResult =
        GitTools.runWithRepo { git, ready ->
            val result = git.push()
            AuditLog.log("MCP", "git_push", details = "branch=${ready.info.name} ok=${result is GitOperationResult.Success}")
            GitTools.toToolResult(result)
        }
}
