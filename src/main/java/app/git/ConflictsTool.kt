/*
 * Returns conflicted paths as a JSON array when the repository reports conflicts; any other result
 * goes through the shared result conversion.
 */
package app.git

import ge.devtool.app.plugin.api.mcp.McpToolResult
import kotlinx.serialization.json.JsonObject

internal suspend fun conflictsTool(@Suppress("UNUSED_PARAMETER") args: JsonObject): McpToolResult =
    GitTools.runWithRepo { repo, _ ->
        when (val result = repo.conflicts()) {
            is GitOperationResult.Conflicts -> McpToolResult.ok(result.paths.toJsonArray())
            else -> GitTools.toToolResult(result)
        }
    }
