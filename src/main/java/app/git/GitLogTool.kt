/*
 * Lists recent commits as MCP tool text, optionally for one path. Each commit becomes a header
 * line plus up to 20 changed-file lines, and commits are separated by blank lines.
 */
package app.git

import ge.devtool.app.plugin.api.mcp.McpToolResult
import kotlinx.serialization.json.JsonObject

object GitLogTool {
    suspend fun invokeWith(args: JsonObject): McpToolResult =
        GitTools.runWithRepo { git, ready ->
            val limit = JsonArgs.long(args, "limit") ?: 15L
            val path = JsonArgs.string(args, "path")
            // The limit defaults to 15 and is clamped to 1..100, so 0 becomes 1 and 500 becomes
            // 100.
            val safeLimit = limit.coerceIn(1, 100).toInt()
            git.log(path?.let { GitTools.toAbsolutePath(ready, it) }, safeLimit).fold(
                onSuccess = { commits ->
                    if (commits.isEmpty()) McpToolResult.text("No commits yet${path?.let { " for '$it'" } ?: ""}.")
                    else McpToolResult.text(commits.joinToString("\n\n") { c -> formatCommit(ready, c) })
                },
                onFailure = { e -> McpToolResult.error(e.message ?: "") },
            )
        }

    private fun formatCommit(ready: GitRepoState.Ready, c: CommitInfo): String = buildString {
        append("${c.hash} ${c.author} ${c.date}: ${c.subject}")
        c.files.take(20).forEach { file -> append("\n  ${GitTools.formatChangeLine(ready, file)}") }
        // A commit touching 23 files shows 20 file lines, then "… 3 more files".
        if (c.files.size > 20) append("\n  … ${c.files.size - 20} more files")
    }
}
