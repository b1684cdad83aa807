/*
 * Resolves one conflicted file with caller-supplied content. It acts only if the absolute path
 * appears among the repository's changes with Conflict status, and then audits the attempt.
 */
package app.git

import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.storage.AuditLog
import kotlinx.serialization.json.JsonObject

object GitResolveConflictTool {
    suspend fun invokeWith(args: JsonObject): McpToolResult =
        GitTools.runWithRepo { git, ready ->
            val path = JsonArgs.string(args, "path")
                ?: return@runWithRepo McpToolResult.error("`path` is required.")
            val content = JsonArgs.string(args, "content")
                ?: return@runWithRepo McpToolResult.error("`content` is required.")
            val resolved = GitTools.toAbsolutePath(ready, path)
            // Path and status must both match, so a file that is changed but not conflicted is
            // rejected.
            val isKnown = ready.info.changes.any { it.path == resolved && it.status == ChangeStatus.Conflict }
            if (!isKnown) return@runWithRepo McpToolResult.error("'$path' isn't in conflict. Call git_status.")

            val result = git.resolveConflict(resolved, content)
            // The audit entry holds the path as the caller passed it, not the resolved absolute
            // one.
            AuditLog.log("MCP", "git_resolve_conflict", details = "path=$path ok=${result is GitOperationResult.Success}")
            GitTools.toToolResult(result)
        }
}
