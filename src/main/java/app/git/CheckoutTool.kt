/*
 * Switches the repository to the branch named by the `branch` argument, returning an error result
 * when the argument is missing or names no known branch.
 */
package app.git

import ge.devtool.app.plugin.api.mcp.McpToolResult
import kotlinx.serialization.json.JsonObject

internal suspend fun checkoutTool(args: JsonObject): McpToolResult =
    GitTools.runWithRepo { repo, state ->
        val name = JsonArgs.string(args, "branch")
            ?: return@runWithRepo McpToolResult.error("`branch` is required.")
        // The name must match exactly, and a failed branch listing throws through getOrThrow.
        val branch = repo.branches().getOrThrow().firstOrNull { it.name == name }
            ?: return@runWithRepo McpToolResult.error(
                "No branch '$name'. Call git_branches for the list.",
            )

        GitTools.toToolResult(repo.switchBranch(branch.name))
    }
