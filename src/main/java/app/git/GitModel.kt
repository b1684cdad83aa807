package app.git

/** What the project's Git repository looks like to the tools. */
sealed interface GitRepoState {
    /** The `git` command can't be started. */
    data object GitMissing : GitRepoState

    /** Git refuses the repository at [path] because someone else owns it ("dubious ownership"). */
    data class Untrusted(val path: String) : GitRepoState

    /** Git couldn't read the repository, for [reason]. */
    data class Failed(val reason: String) : GitRepoState

    /** The project folder isn't in a Git repository. */
    data object NotInGit : GitRepoState

    /**
     * A readable repository whose top level is [root] (ending in '/'); [loadError] says what
     * couldn't be read, if anything.
     */
    data class Ready(
        val root: String,
        val info: RepoInfo,
        val remotes: List<String>,
        val mergeInProgress: Boolean,
        val loadError: String? = null,
    ) : GitRepoState
}

/**
 * The checked-out branch [name] (null when HEAD is detached), its short [hash], its [upstream]
 * with the commits [ahead] of and [behind] it, and the uncommitted [changes].
 */
data class RepoInfo(
    val name: String?,
    val hash: String,
    val upstream: String?,
    val ahead: Int,
    val behind: Int,
    val changes: List<FileChange>,
)

/** An uncommitted change of the file at the absolute [path]; [oldPath] is where a rename came from. */
data class FileChange(val path: String, val status: ChangeStatus, val oldPath: String? = null)

/** How a file changed, with the one-letter [code] the tools show. */
enum class ChangeStatus(val code: String) {
    Modified("M"), Added("A"), Deleted("D"), Renamed("R"), Untracked("?"), Conflict("C")
}

/**
 * A local or remote branch: its short [hash], whether it's [current], and its [upstream] with the
 * commits [ahead] of and [behind] it.
 */
data class BranchEntry(
    val name: String,
    val hash: String,
    val current: Boolean,
    val upstream: String?,
    val ahead: Int,
    val behind: Int,
)

/**
 * One commit: [files] as `<code> <absolute path>`, or `R <absolute old> → <absolute new>` for a
 * rename.
 */
data class CommitInfo(
    val hash: String,
    val date: String,
    val author: String,
    val subject: String,
    val files: List<String>,
)

/** The sides of a conflicted file; null where a side doesn't exist. */
data class ConflictContent(val ancestor: String?, val ours: String?, val theirs: String?, val working: String?)

/** What a Git operation came to. */
sealed interface GitOperationResult {
    /** It worked; [message] says what happened. */
    data class Success(val message: String) : GitOperationResult

    /** It failed: [message] says what, [detail] git's reason or what to call next. */
    data class Failure(val message: String, val detail: String) : GitOperationResult

    /** The remote refused a push, for [reason]. */
    data class Rejected(val reason: String) : GitOperationResult

    /** A merge stopped on conflicts in [paths] (relative to the repository's top level). */
    data class Conflicts(val paths: List<String>) : GitOperationResult
}
