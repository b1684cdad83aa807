/*
 * Runs a repository update, writes the result's class name to the audit log, and returns the
 * result as a tool response.
 */
package app.git

import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.storage.AuditLog
import kotlinx.serialization.json.JsonObject

internal suspend fun updateTool(@Suppress("UNUSED_PARAMETER") args: JsonObject): McpToolResult =
    GitTools.runWithRepo { repo, _ ->
        val result = repo.update()
        AuditLog.log(source = "MCP", action = "git_update", details = "result=${result::class.simpleName}")
        GitTools.toToolResult(result)
    }
