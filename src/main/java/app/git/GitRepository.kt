package app.git

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File
import java.io.IOException
import java.util.concurrent.CompletableFuture

/** The open project's repository. */
object ProjectRegistry {
    @Volatile
    private var repository: GitRepository? = null

    /** Opens the project in [folder] and makes its repository the current one. */
    fun open(folder: File): GitRepository =
        GitRepository(folder.absoluteFile).also { it.refresh(); repository = it }

    /** The open project's repository, or null when no project is open. */
    fun current(): GitRepository? = repository
}

/**
 * The Git repository holding the project [folder], over the `git` command line. Every path handed
 * to it is absolute.
 */
class GitRepository internal constructor(private val folder: File) {
    private val mutableState = MutableStateFlow<GitRepoState>(GitRepoState.NotInGit)

    /** What the repository looked like at the last [refresh]. */
    val state: StateFlow<GitRepoState> = mutableState.asStateFlow()

    private val ready: GitRepoState.Ready
        get() = checkNotNull(state.value as? GitRepoState.Ready) { "The project's Git repository can't be read. Call git_status." }

    /** Reads the repository again into [state]. */
    fun refresh() {
        mutableState.value = load()
    }

    private fun load(): GitRepoState {
        val top = try {
            git("rev-parse", "--show-toplevel", "--absolute-git-dir", dir = folder)
        } catch (e: IOException) {
            return GitRepoState.GitMissing
        }
        if (!top.ok) return when {
            "dubious ownership" in top.err ->
                GitRepoState.Untrusted(top.err.substringAfter("repository at '", folder.path).substringBefore("'"))
            "not a git repository" in top.err -> GitRepoState.NotInGit
            else -> GitRepoState.Failed(top.reason)
        }
        val (topLevel, gitDir) = top.out.lines()
        val root = "$topLevel/"
        val status = git("status", "--porcelain=v2", "--branch", "--untracked-files=all", "-z", dir = File(root))
        return GitRepoState.Ready(
            root = root,
            info = parseStatus(root, if (status.ok) status.out else ""),
            remotes = git("remote", dir = File(root)).out.lines().filter { it.isNotBlank() },
            mergeInProgress = File(gitDir, "MERGE_HEAD").exists(),
            loadError = status.reason.takeUnless { status.ok },
        )
    }

    private fun parseStatus(root: String, out: String): RepoInfo {
        val headers = mutableMapOf<String, String>()
        val changes = mutableListOf<FileChange>()
        val tokens = out.split('\u0000').iterator()
        for (token in tokens) {
            val fields = token.split(' ')
            when (token.firstOrNull()) {
                '#' -> headers[fields[1]] = fields.drop(2).joinToString(" ")
                '1' -> changes += FileChange(root + token.split(' ', limit = 9)[8], when {
                    'D' in fields[1] -> ChangeStatus.Deleted
                    fields[1][0] == 'A' -> ChangeStatus.Added
                    else -> ChangeStatus.Modified
                })
                '2' -> changes += FileChange(root + token.split(' ', limit = 10)[9], ChangeStatus.Renamed, oldPath = root + tokens.next())
                'u' -> changes += FileChange(root + token.split(' ', limit = 11)[10], ChangeStatus.Conflict)
                '?' -> changes += FileChange(root + token.substring(2), ChangeStatus.Untracked)
            }
        }
        val aheadBehind = headers["branch.ab"]?.split(' ')
        return RepoInfo(
            name = headers["branch.head"]?.takeIf { it != "(detached)" },
            hash = headers["branch.oid"]?.takeIf { it != "(initial)" }?.take(7).orEmpty(),
            upstream = headers["branch.upstream"],
            ahead = aheadBehind?.get(0)?.drop(1)?.toInt() ?: 0,
            behind = aheadBehind?.get(1)?.drop(1)?.toInt() ?: 0,
            changes = changes,
        )
    }

    /** The unified diff of the uncommitted changes against the last commit, of [path] or of all. */
    fun diff(path: String?): Result<String> = git("diff", "HEAD", "--", *listOfNotNull(path).toTypedArray()).toResult()

    /** Up to [limit] commits, newest first, of [path] or of all. */
    fun log(path: String?, limit: Int): Result<List<CommitInfo>> {
        val root = ready.root
        val out = git("log", "-M", "-z", "--name-status", "--date=short", "-n", "$limit",
            "--format=%x1e%h%x1f%ad%x1f%an%x1f%s", "--", *listOfNotNull(path).toTypedArray())
        if ("does not have any commits" in out.err) return Result.success(emptyList())
        return out.toResult().map { text ->
            text.split('\u001e').drop(1).map { record ->
                val (hash, date, author, subject) = record.substringBefore('\u0000').split('\u001f')
                val files = mutableListOf<String>()
                val tokens = record.substringAfter('\u0000').trimStart('\n').split('\u0000').filter { it.isNotEmpty() }.iterator()
                for (code in tokens) files += when (code[0]) {
                    'R', 'C' -> "R $root${tokens.next()} → $root${tokens.next()}"
                    else -> "${code[0]} $root${tokens.next()}"
                }
                CommitInfo(hash, date, author, subject, files)
            }
        }
    }

    /** The local and remote branches. */
    fun branches(): Result<List<BranchEntry>> = git(
        "for-each-ref", "refs/heads", "refs/remotes",
        "--format=%(symref)%00%(refname:short)%00%(objectname:short)%00%(HEAD)%00%(upstream:short)%00%(upstream:track,nobracket)",
    ).toResult().map { out ->
        out.lines().map { it.split('\u0000') }.filter { it.size == 6 && it[0].isEmpty() }.map { f ->
            fun count(word: String) = Regex("$word (\\d+)").find(f[5])?.groupValues?.get(1)?.toInt() ?: 0
            BranchEntry(
                name = f[1], hash = f[2], current = f[3] == "*", upstream = f[4].ifEmpty { null },
                ahead = count("ahead"), behind = count("behind"),
            )
        }
    }

    /** Whether the file at [path] was in conflict at the last [refresh]. */
    fun isConflicted(path: String): Boolean =
        (state.value as? GitRepoState.Ready)?.info?.changes.orEmpty().any { it.path == path && it.status == ChangeStatus.Conflict }

    /** The common ancestor, ours, theirs and the working copy of the conflicted file at [path]. */
    fun conflictContent(path: String): Result<ConflictContent> = runCatching {
        val relative = path.removePrefix(ready.root)
        fun stage(n: Int) = git("show", ":$n:$relative").takeIf { it.ok }?.out
        ConflictContent(stage(1), stage(2), stage(3), File(path).takeIf { it.isFile }?.readText())
    }

    /**
     * Commits every change, or only those of [paths] (a path of a rename stands for both of its
     * paths); [amend] rewrites the last commit. Refused, with nothing staged, while files are in
     * conflict.
     */
    fun commit(message: String, paths: List<String>?, amend: Boolean): GitOperationResult {
        val conflicted = conflictPaths()
        if (conflicted.isNotEmpty()) return GitOperationResult.Failure(
            "Nothing was committed: ${conflicted.joinToString()} still in conflict.",
            "For each, call git_conflict, then git_resolve_conflict with the merged content; or call git_abort_merge.")
        val renames = renamesNamedBy(paths.orEmpty())
        // A rename's old path is already staged as deleted, so only its new path is added.
        val staged = (paths.orEmpty() - renames.values.toSet() + renames.keys).distinct()
        val pathArgs = (staged + renames.values).toTypedArray()
        git("add", "-A", "--", *staged.toTypedArray()).let { if (!it.ok) return GitOperationResult.Failure("Couldn't stage the changes. Call git_status.", it.reason) }
        val out = git("commit", "-m", message, *listOfNotNull("--amend".takeIf { amend }).toTypedArray(), "--", *pathArgs)
        return if (out.ok) GitOperationResult.Success("Committed: ${out.out.lineSequence().first()}")
        else GitOperationResult.Failure("Nothing was committed. Call git_status.", out.reason)
    }

    /** Pushes the current branch, setting its upstream on the first push. */
    fun push(): GitOperationResult {
        val ready = ready
        val branch = ready.info.name ?: return GitOperationResult.Failure(
            "HEAD is detached, so there's no branch to push.", "Call git_create_branch or git_switch_branch first.")
        val remote = ready.remotes.firstOrNull { it == "origin" } ?: ready.remotes.firstOrNull()
            ?: return GitOperationResult.Failure("The repository has no remote to push to.", "Ask the user to add one.")
        val first = ready.info.upstream == null
        val out = if (first) git("push", "--set-upstream", remote, branch) else git("push")
        return when {
            out.ok -> GitOperationResult.Success(if (first) "Pushed $branch to $remote and set its upstream." else "Pushed $branch.")
            "[rejected]" in out.err -> GitOperationResult.Rejected("The remote has commits that $branch doesn't have.")
            else -> GitOperationResult.Failure("Couldn't push $branch.", out.reason)
        }
    }

    /** Fetches and merges the current branch's upstream. */
    fun update(): GitOperationResult {
        val upstream = ready.info.upstream ?: return GitOperationResult.Failure(
            "The current branch has no upstream to update from.", "Call git_push to publish it first.")
        git("fetch").let { if (!it.ok) return GitOperationResult.Failure("Couldn't fetch $upstream.", it.reason) }
        val out = git("merge", "--no-edit", upstream)
        return when {
            out.ok -> GitOperationResult.Success(if ("Already up to date" in out.out) "Already up to date with $upstream." else "Merged $upstream.")
            "CONFLICT" in out.out -> GitOperationResult.Conflicts(conflictPaths())
            else -> GitOperationResult.Failure("Couldn't merge $upstream.", out.reason)
        }
    }

    /** Switches to the local branch [name], or to a tracking branch for a remote one like `origin/x`. */
    fun switchBranch(name: String): GitOperationResult {
        val local = git("show-ref", "--verify", "--quiet", "refs/heads/$name").ok
        val out = when {
            local -> git("switch", name)
            git("show-ref", "--verify", "--quiet", "refs/remotes/$name").ok -> git("switch", "--track", name)
            else -> return GitOperationResult.Failure("There's no branch '$name'.", "Call git_branches for the list.")
        }
        return if (out.ok) GitOperationResult.Success(if (local) "Switched to $name." else "Switched to ${name.substringAfter('/')}, tracking $name.")
        else GitOperationResult.Failure("Couldn't switch to $name.", out.reason)
    }

    /** Creates the branch [name] at the current commit and switches to it. */
    fun createBranch(name: String): GitOperationResult {
        val out = git("switch", "-c", name)
        return if (out.ok) GitOperationResult.Success("Created $name and switched to it.")
        else GitOperationResult.Failure("Couldn't create $name.", out.reason)
    }

    /** Writes [content] to the conflicted file at [path] and marks it resolved. */
    fun resolveConflict(path: String, content: String): GitOperationResult {
        File(path).writeText(content)
        val out = git("add", "--", path)
        return if (out.ok) GitOperationResult.Success("Resolved ${path.removePrefix(ready.root)}. Once every conflict is resolved, call git_commit.")
        else GitOperationResult.Failure("Couldn't mark ${path.removePrefix(ready.root)} resolved.", out.reason)
    }

    /**
     * Moves the uncommitted changes of [paths] (a path of a rename stands for both of its paths)
     * into the stash, so they can be restored from there.
     */
    fun undoChanges(paths: List<String>): GitOperationResult {
        val conflicted = paths.filter(::isConflicted)
        if (conflicted.isNotEmpty()) return GitOperationResult.Failure(
            "Conflicts can't be undone: ${conflicted.joinToString { it.removePrefix(ready.root) }}.",
            "Resolve them with git_conflict and git_resolve_conflict, or call git_abort_merge.")
        val renamed = renamesNamedBy(paths).flatMap { (new, old) -> listOf(new, old) }
        // Unstaged, a rename is a deleted old file and a new one, both of which the stash takes.
        if (renamed.isNotEmpty()) git("reset", "-q", "--", *renamed.toTypedArray())
        val all = (paths + renamed).distinct()
        val out = git("stash", "push", "--include-untracked", "-m", "git_undo", "--", *all.toTypedArray())
        return when {
            !out.ok -> GitOperationResult.Failure("Couldn't undo the changes.", out.reason)
            "No local changes to save" in out.out -> GitOperationResult.Failure("Those files have no uncommitted changes.", "Call git_status.")
            else -> GitOperationResult.Success("Undid the changes of ${all.size} file(s); they're kept in the Git stash.")
        }
    }

    /** Abandons the merge in progress. */
    fun abortMerge(): GitOperationResult {
        val out = git("merge", "--abort")
        return if (out.ok) GitOperationResult.Success("The merge was abandoned; the branch is back to before the update.")
        else GitOperationResult.Failure("Couldn't abandon the merge.", out.reason)
    }

    /** The files in conflict as [GitOperationResult.Conflicts], or Success when there are none. */
    fun conflicts(): GitOperationResult =
        conflictPaths().let { if (it.isEmpty()) GitOperationResult.Success("No conflicts.") else GitOperationResult.Conflicts(it) }

    /** The staged renames, new path to old, of which [paths] name either path. */
    private fun renamesNamedBy(paths: List<String>): Map<String, String> = ready.info.changes
        .filter { it.oldPath != null && (it.path in paths || it.oldPath in paths) }
        .associate { it.path to it.oldPath!! }

    private fun conflictPaths(): List<String> =
        git("diff", "--name-only", "-z", "--diff-filter=U").out.split('\u0000').filter { it.isNotEmpty() }

    private class Output(val code: Int, val out: String, val err: String) {
        val ok get() = code == 0
        val reason get() = err.trim().ifEmpty { out.trim() }
        fun toResult(): Result<String> = if (ok) Result.success(out) else Result.failure(IllegalStateException(reason))
    }

    private fun git(vararg args: String, dir: File = File(ready.root)): Output {
        val process = ProcessBuilder(listOf("git", "-c", "core.quotepath=off") + args)
            .directory(dir)
            .apply { environment() += mapOf("LC_ALL" to "C", "GIT_TERMINAL_PROMPT" to "0", "GIT_EDITOR" to "true") }
            .start()
        process.outputStream.close()
        val err = CompletableFuture.supplyAsync { process.errorStream.readBytes().decodeToString() }
        val out = process.inputStream.readBytes().decodeToString()
        return Output(process.waitFor(), out, err.get())
    }
}
