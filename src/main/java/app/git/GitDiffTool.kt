/*
 * Returns the repository diff as MCP tool text, optionally for one path. A blank diff becomes a
 * fixed message, and a failure becomes an error.
 */
package app.git

import ge.devtool.app.plugin.api.mcp.McpToolResult
import kotlinx.serialization.json.JsonObject

object GitDiffTool {
    suspend fun invokeWith(args: JsonObject): McpToolResult =
        GitTools.runWithRepo { git, ready ->
            val path = JsonArgs.string(args, "path")
            // With no path given, null goes to diff unchanged.
            val absolute = path?.let { GitTools.toAbsolutePath(ready, it) }
            git.diff(absolute).fold(
                onSuccess = { diff -> McpToolResult.text(if (diff.isBlank()) "No differences." else diff) },
                onFailure = { e -> McpToolResult.error(e.message ?: "") },
            )
        }
}
