/*
 * Exposes the project's git operations to an agent as thirteen tools, each built with `tool` from
 * a name, a description, a JSON input schema, a permission tier and a handler. Every handler runs
 * inside `runWithRepo`, which resolves the open project's repository, refreshes it and hands over
 * a `Ready` snapshot, or returns an error explaining why git can't be used. Read tools mostly
 * format that snapshot or a `Result` from the repository into text. Write tools call one
 * repository operation, write an audit entry and turn the `GitOperationResult` into agent-facing
 * text through `toToolResult`. The agent works in project-relative paths: inputs are joined onto
 * the snapshot's `root` before reaching the repository, and outputs have `root` removed again.
 */
package app.git

import app.git.McpToolFactory.tool
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * The agent's git surface. Every tool re-reads the repository first, so it
 * never acts on a stale state.
 */
object GitTools {

    /**
     * Read tools come first, then the `CONTROL` and `DESTRUCTIVE` ones; the list is rebuilt on
     * each call.
     */
    fun allTools(): List<McpTool> = listOf(
        gitStatusTool(), gitDiffTool(), gitLogTool(), gitBranchesTool(), gitConflictTool(),
        gitCommitTool(), gitPushTool(), gitUpdateTool(),
        gitSwitchBranchTool(), gitCreateBranchTool(),
        gitResolveConflictTool(), gitUndoTool(), gitAbortMergeTool()
    )

    /** Runs [action] against a freshly refreshed, openable repository. */
    internal suspend fun runWithRepo(
        action: suspend (GitRepository, GitRepoState.Ready) -> McpToolResult
    ): McpToolResult {
        // With no open project, the repository is never touched.
        val repo = ProjectRegistry.current() ?: return McpToolResult.error(
            "No project is open."
        )
        // The state is read only after `refresh` returns, so the checks below see this call's
        // refresh rather than whatever an earlier tool left behind.
        repo.refresh()
        val state = repo.state.value
        // `GitMissing`, `Untrusted` and `Failed` get their own messages; any other non-ready state
        // falls to `else`, which is worded as "not in a Git repository".
        if (state !is GitRepoState.Ready) return McpToolResult.error(
            when (state) {
                // The `Untrusted` message tells the agent to leave trusting to the user, because
                // trusting lets the repository's settings run programs.
                GitRepoState.GitMissing -> "Git isn't installed on this machine."
                is GitRepoState.Untrusted ->
                    "The project's Git repository (${state.path}) isn't trusted yet, so Dev Scenario runs no Git in it. Ask the user to review it and trust it themselves (Not trusted on the branch widget in the title bar, then Trust). Never click Trust yourself: trusting lets the repository's settings run programs."
                is GitRepoState.Failed ->
                    "Couldn't read the project's Git repository: ${state.reason}"
                else ->
                    "The open project isn't in a Git repository. The user can create one from the branch widget (Not in Git)."
            }
        )
        // A `Ready` state can still carry a `loadError`; it is reported as a read failure instead
        // of running the action on partial data.
        state.loadError?.let { return McpToolResult.error("Couldn't read the project's Git repository: $it") }
        // `state` is the snapshot taken after this refresh. Operations the action performs do not
        // update it, so checks made on it (such as `mergeInProgress`) reflect the moment before
        // the action ran.
        return action(repo, state)
    }

    /** Maps git's outcome to what the agent should see. */
    private fun GitOperationResult.toToolResult(): McpToolResult = when (this) {
        is GitOperationResult.Success ->
            McpToolResult.text(message.ifBlank { "Done." })
        is GitOperationResult.Failure ->
            McpToolResult.error(listOf(message, detail).filter { it.isNotBlank() }.joinToString("\n"))
        is GitOperationResult.Rejected ->
            McpToolResult.error("$reason Call git_update, resolve any conflicts, then git_push again.")
        is GitOperationResult.Conflicts ->
            McpToolResult.error(
                "Update stopped on conflicts in: ${paths.joinToString()}. " +
                    "For each, call git_conflict, then git_resolve_conflict with the merged content; then git_commit."
            )
    }

    @JvmName("toolResultOf") internal fun toToolResult(result: GitOperationResult): McpToolResult = result.toToolResult()

    /**
     * Same JVM signature clash as above. With a root of `/w/p/`, `/w/p/units/a.ds` becomes
     * `units/a.ds`; a path not starting with `root` comes back unchanged.
     */
    @JvmName("relativePathOf") internal fun toRelativePath(ready: GitRepoState.Ready, path: String): String = ready.toRelativePath(path)

    @JvmName("absolutePathOf") internal fun toAbsolutePath(ready: GitRepoState.Ready, path: String): String = ready.toAbsolutePath(path)

    /**
     * Exposes the change-line formatting under its own JVM name, like the two path helpers above.
     */
    @JvmName("changeLineOf") internal fun formatChangeLine(ready: GitRepoState.Ready, line: String): String = ready.formatChangeLine(line)

    /** Project-relative paths for the agent. */
    private fun GitRepoState.Ready.toRelativePath(path: String): String = path.removePrefix(root)

    /**
     * Leading slashes are stripped before joining, so `a.ds` and `/a.ds` both give `root +
     * "a.ds"`.
     */
    private fun GitRepoState.Ready.toAbsolutePath(path: String): String = root + path.trimStart('/')

    /** Makes every path of a `<change> <path>[ → <path>]` line project-relative. */
    private fun GitRepoState.Ready.formatChangeLine(line: String): String {
        // The status code is everything before the first space; the rest holds one path, or two
        // joined by ` → ` for a rename.
        val status = line.substringBefore(' ')
        val rest = line.substringAfter(' ')
        // Each side of a rename is made relative on its own, so with root `/w/p/`, `R /w/p/a.ds →
        // /w/p/b.ds` becomes `R a.ds → b.ds`.
        val paths = rest.split(" → ").joinToString(" → ") { toRelativePath(it) }
        return "$status $paths"
    }

    // ---- Read tools ----

    private fun gitStatusTool() = tool(
        "git_status",
        "Git state of the open project: branch, upstream, commits to push (ahead) and " +
            "pull (behind), whether a merge is in progress, and changed files as " +
            "`<change> <path>` (M modified, A added, D deleted, R renamed, ? not tracked, " +
            "C conflict). Paths are project-relative; use them in the other git_ tools.",
        inputSchema = """{"type":"object","properties":{},"additionalProperties":false}""",
        tier = McpToolTier.READ
    ) {
        // Status needs no repository call; everything comes from the refreshed snapshot.
        runWithRepo { _, state ->
            val info = state.info
            buildString {
                // A null branch name means a detached HEAD, so the commit hash is shown instead.
                appendLine("branch: ${info.name ?: "(detached at ${info.hash})"}")
                // A null upstream is reported as not pushed yet; ahead and behind are printed even
                // then.
                appendLine("upstream: ${info.upstream ?: "none (not pushed yet)"}; ahead ${info.ahead}, behind ${info.behind}")
                // An empty remote list prints "none" rather than an empty string.
                appendLine("remotes: ${state.remotes.ifEmpty { listOf("none") }.joinToString()}")
                // This line is what tells the agent that `git_abort_merge` applies.
                if (state.mergeInProgress) appendLine("A merge is in progress.")
                // The "No changes." line and the per-change lines below are mutually exclusive.
                if (info.changes.isEmpty()) appendLine("No changes.")
                info.changes.forEach { change ->
                    val code = change.status.code
                    // Each change path is converted to project-relative so it can be fed straight
                    // back into the other tools.
                    val path = state.toRelativePath(change.path)
                    // Only renamed entries carry `oldPath`, shown as "(from …)"; others get an
                    // empty suffix.
                    val origin = change.oldPath?.let { " (from ${state.toRelativePath(it)})" }.orEmpty()
                    // The output reads as `<code> <path>`, matching the format the tool's
                    // description promises.
                    appendLine("$code $path$origin")
                }
            }.trimEnd().let { McpToolResult.text(it) }
        }
    }

    /**
     * A missing or blank `path` is treated as the whole project; otherwise it is made absolute
     * before reaching the repository.
     */
    private fun gitDiffTool() = tool(
        "git_diff",
        "Unified diff of uncommitted changes against the last commit, for one " +
            "`path` or the whole project. New (not tracked) files aren't included; " +
            "read them from disk.",
        inputSchema = """{"type":"object","properties":{"path":{"type":"string"}},"additionalProperties":false}""",
        tier = McpToolTier.READ,
        auditNote = "the repository's changes"
    ) { arguments ->
        runWithRepo { repo, state ->
            val path = arguments.get("path")?.jsonPrimitive?.contentOrNull
                ?.takeIf { it.isNotBlank() }?.let { state.toAbsolutePath(it) }
            // `diff` returns a `Result`. A failure without a message is reported by its exception
            // class's simple name, so the error text is never empty.
            repo.diff(path)
                .fold(
                    onSuccess = { diff ->
                        if (diff.isBlank()) {
                            // A blank diff is not an error. For a single file it may be new,
                            // committed or excluded, since untracked files aren't diffed.
                            McpToolResult.text(
                                if (path == null) "No changes since the last commit."
                                else "No changes to ${state.toRelativePath(path)} (it may be new, committed, or excluded)."
                            )
                        } else {
                            // The diff text is passed through as git produced it; its paths are
                            // not made project-relative.
                            McpToolResult.text(diff)
                        }
                    },
                    onFailure = { cause ->
                        McpToolResult.error("Couldn't read the diff: ${cause.message ?: cause::class.java.simpleName}")
                    }
                )
        }
    }

    /**
     * Path handling follows `git_diff`: a blank `path` means the whole history.
     */
    private fun gitLogTool() = tool(
        "git_log",
        "Recent commits of the open project, newest first: short hash, date, author, " +
            "subject and the files each changed (`M`/`A`/`D`/`R old → new`, project-relative). " +
            "`path` limits it to one file's history; `limit` defaults to 15 (max 100).",
        inputSchema = """{"type":"object","properties":{"path":{"type":"string"},"limit":{"type":"integer","minimum":1,"maximum":100}},"additionalProperties":false}""",
        tier = McpToolTier.READ,
        auditNote = "the repository's history (commit messages and authors)"
    ) { arguments ->
        runWithRepo { repo, state ->
            val path = arguments.get("path")?.jsonPrimitive?.contentOrNull
                ?.takeIf { it.isNotBlank() }?.let { state.toAbsolutePath(it) }
            // Defaults to 15 when absent. `.int` throws on a primitive that isn't an integer. The
            // schema's 1–100 bound is held by clamping, so 500 gives 100.
            val limit = (arguments.get("limit")?.jsonPrimitive?.int ?: 15).coerceIn(1, 100)
            // Each commit prints as `hash (date, author): subject`, followed by ` — ` and its
            // change lines only when it changed files.
            repo.log(path, limit)
                .fold(
                    onSuccess = { commits ->
                        if (commits.isEmpty()) McpToolResult.text("No commits yet.")
                        else McpToolResult.text(
                            commits.joinToString("\n") { commit ->
                                val files = commit.files.joinToString(", ") { state.formatChangeLine(it) }
                                "${commit.hash} (${commit.date}, ${commit.author}): ${commit.subject}" +
                                    files.takeIf { it.isNotEmpty() }?.let { " — $it" }.orEmpty()
                            }
                        )
                    },
                    onFailure = { McpToolResult.error("Couldn't read the log: ${it.message}") }
                )
        }
    }

    /**
     * Each branch is marked `*` when current and a space otherwise, so the names stay aligned.
     */
    private fun gitBranchesTool() = tool(
        "git_branches",
        "Local and remote branches, the current one marked `*`, with " +
            "ahead/behind against their upstream.",
        inputSchema = """{"type":"object","properties":{},"additionalProperties":false}""",
        tier = McpToolTier.READ
    ) {
        // Only the repository is used here; the snapshot is ignored.
        runWithRepo { repo, _ ->
            repo.branches()
                .fold(
                    onSuccess = { branches ->
                        McpToolResult.text(
                            branches.joinToString("\n") { branch ->
                                val mark = if (branch.current) "*" else " "
                                // Branches without an upstream get no tracking suffix, so ahead
                                // and behind are shown only when there is something to compare
                                // with.
                                val track = branch.upstream
                                    ?.let { " → $it (ahead ${branch.ahead}, behind ${branch.behind})" }.orEmpty()
                                "$mark ${branch.name} (${branch.hash})$track"
                            }
                        )
                    },
                    onFailure = { McpToolResult.error("Couldn't list branches: ${it.message}") }
                )
        }
    }

    /**
     * Read-only companion to `git_resolve_conflict`: it gives the agent all three sides plus the
     * marked-up working copy to merge from.
     */
    private fun gitConflictTool() = tool(
        "git_conflict",
        "For a file in conflict (`C` in git_status): the common ancestor (BASE), this " +
            "branch's version (OURS), the incoming version (THEIRS), and the working copy " +
            "with conflict markers. Units are Dev Scenario flow files (.ds, one step per " +
            "line); scenarios and chains are JSON. Merge so both sides' intent survives, " +
            "then call git_resolve_conflict.",
        inputSchema = """{"type":"object","properties":{"path":{"type":"string"}},"required":["path"],"additionalProperties":false}""",
        tier = McpToolTier.READ
    ) { arguments ->
        runWithRepo { repo, state ->
            val path = arguments.requiredString("path")
            // The conflict check runs first, so a non-conflicted path gets a pointer to
            // `git_status` instead of an error from reading content.
            if (!repo.isConflicted(state.toAbsolutePath(path))) {
                return@runWithRepo McpToolResult.error("$path isn't a conflicted file (see git_status).")
            }
            // Any of the four versions can be null; each prints a placeholder, and a null BASE is
            // explained as a file that didn't exist before either branch.
            repo.conflictContent(state.toAbsolutePath(path))
                .fold(
                    onSuccess = { content ->
                        McpToolResult.text(
                            buildString {
                                // The header restates the unit formats so the merged content the
                                // agent sends back is valid for the app.
                                appendLine("$path is a Dev Scenario unit (.ds = one step per line, .json = scenario or chain); a merged result must be valid there, with real line breaks.")
                                appendLine("--- BASE (common ancestor) ---"); appendLine(content.ancestor ?: "(none, the file didn't exist before either branch)")
                                appendLine("--- OURS (this branch) ---"); appendLine(content.ours ?: "(none)")
                                appendLine("--- THEIRS (incoming) ---"); appendLine(content.theirs ?: "(none)")
                                appendLine("--- Working copy (merge markers) ---"); appendLine(content.working ?: "(none)")
                            }.trimEnd()
                        )
                    },
                    onFailure = { McpToolResult.error("Couldn't read the conflict: ${it.message}") }
                )
        }
    }

    // ---- Write tools ----

    private fun gitCommitTool() = tool(
        "git_commit",
        "Commit changes with `message`. `paths` (project-relative, from " +
            "git_status) limits the commit; without it every change is committed, new files " +
            "included. `amend: true` rewrites the last commit (only before it's pushed). " +
            "Show the user what you'll commit first.",
        inputSchema = """{"type":"object","properties":{"message":{"type":"string"},"paths":{"type":"array","items":{"type":"string"}},"amend":{"type":"boolean"}},"required":["message"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL
    ) { arguments ->
        runWithRepo { repo, state ->
            val message = arguments.requiredString("message")
            // A missing `paths` gives null, which the description says commits every change. An
            // empty array gives an empty list, not null. Any null or blank element, or one that
            // isn't a primitive, makes the elvis return an error at once, so `mapNotNull` never
            // silently drops anything.
            val paths = when (val raw = arguments["paths"]) {
                null -> null
                is JsonArray -> raw.mapNotNull {
                    (it as? JsonPrimitive)?.contentOrNull?.takeIf { s -> s.isNotBlank() }
                        ?: return@runWithRepo McpToolResult.error("`paths` must be an array of project-relative strings.")
                }
                else -> return@runWithRepo McpToolResult.error("`paths` must be an array of project-relative strings.")
            }?.map { state.toAbsolutePath(it) }
            // Only a value that reads as boolean `true` amends; absence or null commits normally.
            val amend = arguments["amend"]?.jsonPrimitive?.booleanOrNull == true
            // The project-relative paths were already made absolute above, as `commit` expects.
            val result = repo.commit(message, paths, amend)
            // The audit entry is written whatever the outcome. It keeps only the first 60
            // characters of the message, plus whether the commit succeeded.
            AuditLog.log("MCP", "git_commit", null, "message=${message.take(60)} ok=${result is GitOperationResult.Success}")
            result.toToolResult()
        }
    }

    /**
     * Takes no arguments; a rejection is turned by `toToolResult` into instructions to update and
     * push again.
     */
    private fun gitPushTool() = tool(
        "git_push",
        "Push the current branch to its remote (the first push sets the upstream). If " +
            "the remote has newer commits it's rejected: call git_update first.",
        inputSchema = """{"type":"object","properties":{},"additionalProperties":false}""",
        tier = McpToolTier.CONTROL
    ) {
        // Only the repository is needed, not the snapshot.
        runWithRepo { repo, _ ->
            val result = repo.push()
            // Logged with its success flag before the result is mapped.
            AuditLog.log("MCP", "git_push", null, "ok=${result is GitOperationResult.Success}")
            result.toToolResult()
        }
    }

    /**
     * Entry point of the conflict workflow: a `Conflicts` result lists the files the agent must
     * then handle.
     */
    private fun gitUpdateTool() = tool(
        "git_update",
        "Update the project: fetch and merge the current branch's upstream. On " +
            "conflicts it stops and lists the files; resolve each with git_conflict + " +
            "git_resolve_conflict, then git_commit.",
        inputSchema = """{"type":"object","properties":{},"additionalProperties":false}""",
        tier = McpToolTier.CONTROL
    ) {
        // Only the repository is needed, not the snapshot.
        runWithRepo { repo, _ ->
            val result = repo.update()
            // The audit entry records only success; the conflicted file list goes to the agent,
            // not the log.
            AuditLog.log("MCP", "git_update", null, "ok=${result is GitOperationResult.Success}")
            result.toToolResult()
        }
    }

    /**
     * The branch name is passed through verbatim; it is not a path, so no root conversion applies.
     */
    private fun gitSwitchBranchTool() = tool(
        "git_switch_branch",
        "Switch to `branch` (local, or a remote one like `origin/x`, which gets a " +
            "tracking local branch). Fails while there are uncommitted changes that " +
            "would be overwritten.",
        inputSchema = """{"type":"object","properties":{"branch":{"type":"string"}},"required":["branch"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL
    ) { arguments ->
        runWithRepo { repo, _ ->
            val branch = arguments.requiredString("branch")
            // The dirty-tree refusal the description mentions comes from `switchBranch`'s result,
            // not from a check here.
            val result = repo.switchBranch(branch)
            // Unlike most entries, the branch name goes into the audit log's third argument.
            AuditLog.log("MCP", "git_switch_branch", branch, "ok=${result is GitOperationResult.Success}")
            result.toToolResult()
        }
    }

    /**
     * Creates the branch from the current commit and switches to it in one step.
     */
    private fun gitCreateBranchTool() = tool(
        "git_create_branch",
        "Create a branch named `name` from the current commit and switch to it.",
        inputSchema = """{"type":"object","properties":{"name":{"type":"string"}},"required":["name"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL
    ) { arguments ->
        runWithRepo { repo, _ ->
            val name = arguments.requiredString("name")
            // The new name is passed verbatim; no validation happens here.
            val result = repo.createBranch(name)
            // The name is recorded in the audit entry, as with `git_switch_branch`.
            AuditLog.log("MCP", "git_create_branch", name, "ok=${result is GitOperationResult.Success}")
            result.toToolResult()
        }
    }

    /**
     * Final per-file step of the conflict workflow; the agent commits once every file is resolved.
     */
    private fun gitResolveConflictTool() = tool(
        "git_resolve_conflict",
        "Write the merged `content` of a conflicted file at `path` and mark it resolved. " +
            "The content must be the whole file with no conflict markers. After every " +
            "conflict is resolved, call git_commit.",
        inputSchema = """{"type":"object","properties":{"path":{"type":"string"},"content":{"type":"string"}},"required":["path","content"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL
    ) { arguments ->
        runWithRepo { repo, state ->
            val path = arguments.requiredString("path")
            // The content must be the whole merged file; it is handed to the repository unchanged.
            val content = arguments.requiredString("content")
            // Only the opening and closing markers are checked, before any repository query, so
            // this error takes priority over the conflicted-file check.
            if ("<<<<<<<" in content || ">>>>>>>" in content) {
                return@runWithRepo McpToolResult.error(
                    "The content still contains conflict markers (<<<<<<< ... >>>>>>>). Write the fully merged file."
                )
            }
            // Guards against writing to a file that isn't in conflict, which would overwrite
            // ordinary work.
            if (!repo.isConflicted(state.toAbsolutePath(path))) {
                return@runWithRepo McpToolResult.error("$path isn't a conflicted file (see git_status).")
            }
            // The write happens inside `resolveConflict`; nothing is written here.
            val result = repo.resolveConflict(state.toAbsolutePath(path), content)
            // The path isn't logged, only whether the resolution succeeded.
            AuditLog.log("MCP", "git_resolve_conflict", null, "ok=${result is GitOperationResult.Success}")
            result.toToolResult()
        }
    }

    /**
     * Undoes the uncommitted changes of named files, for the agent's own
     * mistakes; the user can take it back from a notification with Restore.
     */
    private fun gitUndoTool() = tool(
        "git_undo",
        "Undo the uncommitted changes of whole files (`paths`, project-relative as " +
            "git_status lists them): a changed file goes back to the last commit, a new " +
            "file is deleted, a deleted file comes back. Conflicts can't be undone here. " +
            "The app shows a notification with Restore, so the user can take it back. " +
            "Use it to back out your own edits; show the user what will be undone " +
            "(git_diff) first.",
        inputSchema = """{"type":"object","properties":{"paths":{"type":"array","items":{"type":"string"},"minItems":1}},"required":["paths"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL
    ) { arguments ->
        runWithRepo { repo, state ->
            val paths = arguments["paths"]
                ?.jsonArray
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf { s -> s.isNotBlank() } }
                ?.takeIf { it.isNotEmpty() }
                ?: return@runWithRepo McpToolResult.error("`paths` must name at least one file.")
            // Parsing is more lenient than in `git_commit`: blank and non-string elements are
            // dropped, so `["", "a.ds"]` undoes just `a.ds`, and the error fires only when nothing
            // is left. A `paths` value that isn't an array makes `jsonArray` throw.
            val absolutePaths = paths.map { state.toAbsolutePath(it) }
            // The absolute paths are handed to the repository, which decides per file whether to
            // restore, delete or bring back.
            val result = repo.undoChanges(absolutePaths)
            // The log records how many files were undone, not their names.
            AuditLog.log(
                "MCP", "git_undo", null,
                "files=${absolutePaths.size} ok=${result is GitOperationResult.Success}"
            )
            // Success gets a note about the Restore notification; other outcomes use the shared
            // mapping.
            when (result) {
                is GitOperationResult.Success ->
                    McpToolResult.text("${result.message} The user can still restore these from a notification likely shown on their side.")
                else -> result.toToolResult()
            }
        }
    }

    /**
     * The only `DESTRUCTIVE` tool: resolutions made during the merge are lost.
     */
    private fun gitAbortMergeTool() = tool(
        "git_abort_merge",
        "Abandon the merge in progress and go back to before the update. " +
            "Resolutions made so far are lost. Only when the user asks.",
        inputSchema = """{"type":"object","properties":{},"additionalProperties":false}""",
        tier = McpToolTier.DESTRUCTIVE
    ) {
        // The check reads the fresh snapshot, so an idle repository gets a clear error instead of
        // a git failure.
        runWithRepo { repo, state ->
            if (!state.mergeInProgress) return@runWithRepo McpToolResult.error("No merge is in progress.")
            // Only reached when the snapshot shows a merge in progress.
            val result = repo.abortMerge()
            // Logged with its success flag like the other write tools.
            AuditLog.log("MCP", "git_abort_merge", null, "ok=${result is GitOperationResult.Success}")
            result.toToolResult()
        }
    }
}
