/*
 * Discards uncommitted changes for the given paths only when every path appears in the current
 * status, then writes an audit entry and returns the outcome.
 */
package app.git

import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.storage.AuditLog
import kotlinx.serialization.json.JsonObject

internal suspend fun undoTool(args: JsonObject): McpToolResult =
    GitTools.runWithRepo { repo, state ->
        val paths = JsonArgs.stringList(args, "paths").getOrElse {
            return@runWithRepo McpToolResult.error(it.message.orEmpty())
        }
            .map { GitTools.toAbsolutePath(state, it) }
        if (paths.isEmpty()) return@runWithRepo McpToolResult.error("`paths` is required.")

        // Inputs were made absolute above so they compare with these change paths; a single
        // unmatched path rejects the whole request.
        val byPath = state.info.changes.associateBy { it.path }
        val missing = paths.filterNot(byPath::containsKey)
        if (missing.isNotEmpty()) {
            return@runWithRepo McpToolResult.error(
                "No uncommitted changes in: " +
                    missing.joinToString { GitTools.toRelativePath(state, it) } +
                    ". Call git_status.",
            )
        }

        val result = repo.undoChanges(paths)
        // The entry is written whether or not the undo worked; ok is true only for a Success
        // result.
        AuditLog.log(
            source = "MCP",
            action = "git_undo",
            details = "files=${paths.size} ok=${result is GitOperationResult.Success}",
        )
        GitTools.toToolResult(result)
    }
