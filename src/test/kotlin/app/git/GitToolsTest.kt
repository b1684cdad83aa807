/*
 * Exercises the git tools end to end against real git processes. Before each test, setUp makes a
 * bare remote and a clone holding a.ds, b.ds and d.ds pushed to main, then opens that clone
 * through ProjectRegistry. A test calls a tool by name through GitTools.allTools, joins its text
 * and asserts whether it was an error. Extra clones push competing changes to put the project
 * behind the remote or into a merge conflict. Everything lives under one temp directory, which is
 * deleted after each test.
 */
package app.git

import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.storage.AuditLog
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GitToolsTest {
    /**
     * Holds remote.git, the project clone p and any extra clones; tearDown removes it.
     */
    private val dir = createTempDirectory("git-tools").toFile()
    private val project = File(dir, "p")

    /**
     * Runs git in [where] with stderr merged into stdout. All output is read before waitFor, so
     * the process can't stall on a full pipe. A non-zero exit fails the test with that output as
     * the message.
     */
    private fun git(where: File, vararg args: String): String {
        val process = ProcessBuilder(listOf("git") + args).directory(where).redirectErrorStream(true).start()
        val out = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { out }
        return out
    }

    /**
     * Clones the bare remote into dir/[name] and sets a local identity, so commits in that clone
     * don't depend on the machine's global git config.
     */
    private fun clone(name: String): File = File(dir, name).also {
        git(dir, "clone", "-q", "remote.git", name)
        git(it, "config", "user.name", "T")
        git(it, "config", "user.email", "t@example.com")
    }

    /** Commits [text] as a.ds in [where] and pushes it. */
    private fun pushChange(where: File, text: String) {
        // commit -a stages only tracked files; that works here because a.ds is tracked in every
        // clone.
        File(where, "a.ds").writeText(text)
        git(where, "commit", "-qam", text)
        git(where, "push", "-q")
    }

    /**
     * single fails on zero or duplicate tool names. The suspend handler runs inside runBlocking,
     * and isError must equal [error], with the text shown on a mismatch. Each content part is cast
     * to Text, so an Image answer fails the test.
     */
    private fun call(name: String, args: String, error: Boolean): String = runBlocking {
        val result = GitTools.allTools().single { it.name == name }.handler(Json.parseToJsonElement(args).jsonObject)
        val text = result.content.joinToString { (it as McpContent.Text).text }
        assertEquals(error, result.isError, text)
        text
    }

    /**
     * ok and err default the arguments to an empty JSON object.
     */
    private fun ok(name: String, args: String = "{}") = call(name, args, error = false)
    private fun err(name: String, args: String = "{}") = call(name, args, error = true)

    @BeforeTest
    fun setUp() {
        // -b main names the remote's first branch, so the push below and the upstream assertions
        // use main whatever git's default is.
        git(dir, "init", "-q", "--bare", "-b", "main", "remote.git")
        clone("p")
        // Each file holds 'tap <name>'. Tests modify a.ds, rename b.ds and delete d.ds.
        listOf("a", "b", "d").forEach { File(project, "$it.ds").writeText("tap $it\n") }
        git(project, "add", "-A")
        git(project, "commit", "-qm", "first")
        git(project, "push", "-qu", "origin", "main")
        // The tools act on whichever project ProjectRegistry has open, as the plain-folder test
        // shows by opening another folder.
        ProjectRegistry.open(project)
    }

    @AfterTest
    fun tearDown() {
        dir.deleteRecursively()
    }

    /** Leaves a merge of main stopped on a conflict in a.ds. */
    private fun conflict(other: File = clone("o")): String {
        pushChange(other, "theirs\n")
        File(project, "a.ds").writeText("ours\n")
        git(project, "commit", "-qam", "ours")
        return err("git_update")
    }

    @Test
    fun `status shows branch, upstream, remotes and each kind of change`() {
        // Makes one change of each kind: a.ds modified, b.ds renamed to c.ds, d.ds deleted
        // unstaged, s.ds new and staged, and n.ds untracked. They show as M, R, D, A and ?.
        File(project, "a.ds").appendText("more\n")
        git(project, "mv", "b.ds", "c.ds")
        File(project, "d.ds").delete()
        File(project, "s.ds").writeText("new\n")
        git(project, "add", "s.ds")
        File(project, "n.ds").writeText("new\n")
        val status = ok("git_status")
        listOf("branch: main", "upstream: origin/main; ahead 0, behind 0", "remotes: origin", "M a.ds",
            "R c.ds (from b.ds)", "D d.ds", "A s.ds", "? n.ds").forEach { assertContains(status, it) }
        // With a detached HEAD, the branch line names the short hash that rev-parse gives.
        git(project, "checkout", "-q", "--detach")
        assertContains(ok("git_status"), "branch: (detached at ${git(project, "rev-parse", "--short", "HEAD").trim()})")
    }

    @Test
    fun `diff covers the project or one path`() {
        // A clean tree answers a fixed sentence rather than an empty diff.
        assertEquals("No changes since the last commit.", ok("git_diff"))
        File(project, "a.ds").appendText("more\n")
        assertContains(ok("git_diff"), "+more")
        // A path limits the diff; b.ds is unchanged, so its answer names the path.
        assertContains(ok("git_diff", """{"path":"a.ds"}"""), "+more")
        assertContains(ok("git_diff", """{"path":"b.ds"}"""), "No changes to b.ds")
    }

    @Test
    fun `log lists commits newest first, one file's history, and clamps the limit`() {
        File(project, "a.ds").appendText("more\n")
        git(project, "mv", "b.ds", "c.ds")
        git(project, "commit", "-qam", "second")
        // After the second commit the log has two lines, newest first; the first lists its file
        // changes, with the rename written old → new.
        val log = ok("git_log").lines()
        assertEquals(2, log.size)
        listOf("second", "M a.ds", "R b.ds → c.ds").forEach { assertContains(log[0], it) }
        assertContains(log[1], "first")
        // d.ds changed only in the first commit, so its history is just 'first'; each line's
        // subject sits between ': ' and ' —'.
        assertEquals(listOf("first"), ok("git_log", """{"path":"d.ds"}""").lines().map { it.substringAfter(": ").substringBefore(" —") })
        // A limit of 0 yields exactly the newest commit, and 500 still yields both, because only
        // two exist.
        assertEquals(log.take(1), ok("git_log", """{"limit":0}""").lines())
        assertEquals(2, ok("git_log", """{"limit":500}""").lines().size)
    }

    @Test
    fun `branches mark the current one and its upstream`() {
        val branches = ok("git_branches")
        // The current branch is starred and shows its upstream with counts; the remote branch
        // follows, indented, with only its hash.
        assertContains(branches, Regex("""\* main \(\w+\) → origin/main \(ahead 0, behind 0\)"""))
        assertContains(branches, Regex("""  origin/main \(\w+\)$""", RegexOption.MULTILINE))
    }

    @Test
    fun `commit takes only the given paths, every change, or amends`() {
        File(project, "a.ds").appendText("more\n")
        File(project, "n.ds").writeText("new\n")
        git(project, "mv", "b.ds", "c.ds")
        // Committing c.ds also takes b.ds's deletion, so none of the three paths stays in the
        // status while a.ds stays modified.
        ok("git_commit", """{"message":"new file","paths":["n.ds","c.ds"]}""")
        listOf("n.ds", "b.ds", "c.ds").forEach { assertFalse(it in ok("git_status"), it) }
        assertContains(ok("git_status"), "M a.ds")
        // Without paths every change is committed. amend then replaces that commit's subject, so
        // the log has three subjects, not four.
        ok("git_commit", """{"message":"all"}""")
        assertContains(ok("git_status"), "No changes.")
        ok("git_commit", """{"message":"all again","amend":true}""")
        assertEquals("all again\nnew file\nfirst\n", git(project, "log", "--format=%s"))
        // A blank entry in paths is refused.
        assertContains(err("git_commit", """{"message":"m","paths":["a.ds"," "]}"""), "`paths` must be")
    }

    @Test
    fun `push sets the upstream first and is refused behind the remote`() {
        // The new branch f has no upstream, so git_update refuses and points to git_push; the
        // audit log's last line records the failed call as ok=false.
        git(project, "switch", "-qc", "f")
        assertContains(err("git_update"), "Call git_push")
        assertContains(AuditLog.file.readLines().last(), "git_update\t-\tok=false")
        // The first push of f sets origin/f as its upstream, which git_status then reports.
        assertContains(ok("git_push"), "set its upstream")
        assertContains(ok("git_status"), "upstream: origin/f")
        git(project, "switch", "-q", "main")
        // Another clone pushes to main while the project commits a change to b.ds, so the branches
        // have diverged and git_push points to git_update.
        pushChange(clone("o"), "theirs\n")
        File(project, "b.ds").writeText("ours\n")
        git(project, "commit", "-qam", "ours")
        assertContains(err("git_push"), "Call git_update")
    }

    @Test
    fun `update merges the upstream, and conflicts are resolved then committed`() {
        val other = clone("o")
        // With no local commits, git_update merges the pushed change and a.ds takes its text.
        pushChange(other, "theirs 1\n")
        assertContains(ok("git_update"), "Merged origin/main")
        assertEquals("theirs 1\n", File(project, "a.ds").readText())
        // Pulling brings the other clone to 'theirs 1', the common base, so its next push of
        // 'theirs' conflicts with the project's 'ours'.
        git(other, "pull", "-q")
        assertContains(conflict(other), "conflicts in: a.ds.")
        // git_commit is refused with and without paths while a.ds is unresolved, and the error
        // names both ways out.
        for (args in listOf("""{"message":"merge"}""", """{"message":"merge","paths":["a.ds"]}""")) {
            listOf("a.ds still in conflict", "git_resolve_conflict", "git_abort_merge").forEach { assertContains(err("git_commit", args), it) }
        }
        listOf("A merge is in progress.", "C a.ds").forEach { assertContains(ok("git_status"), it) }
        // git_conflict shows the base, ours and theirs versions, plus the working file with its
        // conflict markers.
        val sides = ok("git_conflict", """{"path":"a.ds"}""")
        listOf("--- BASE", "theirs 1", "--- OURS", "ours", "--- THEIRS", "theirs\n", "<<<<<<<").forEach { assertContains(sides, it) }
        // Resolving writes the given content. The commit then ends the merge with a commit whose
        // %p lists two parents.
        ok("git_resolve_conflict", """{"path":"a.ds","content":"merged\n"}""")
        assertEquals("merged\n", File(project, "a.ds").readText())
        ok("git_commit", """{"message":"merge"}""")
        assertFalse("merge is in progress" in ok("git_status"))
        assertEquals(2, git(project, "log", "-1", "--format=%p").trim().split(' ').size)
    }

    @Test
    fun `conflict tools refuse markers and files not in conflict`() {
        conflict()
        // b.ds isn't part of the merge, so both conflict tools refuse it. Content that still holds
        // markers is refused too.
        assertContains(err("git_conflict", """{"path":"b.ds"}"""), "isn't a conflicted file")
        assertContains(err("git_resolve_conflict", """{"path":"a.ds","content":"<<<<<<< x\n"}"""), "conflict markers")
        assertContains(err("git_resolve_conflict", """{"path":"b.ds","content":"x\n"}"""), "isn't a conflicted file")
        // git_undo refuses a path that is still in conflict.
        assertContains(err("git_undo", """{"paths":["a.ds"]}"""), "Conflicts can't be undone: a.ds.")
    }

    @Test
    fun `abort merge needs a merge and abandons it`() {
        // Aborting with no merge in progress is an error with a fixed message.
        assertEquals("No merge is in progress.", err("git_abort_merge"))
        conflict()
        // Aborting restores the committed 'ours' and ends the merge.
        ok("git_abort_merge")
        assertEquals("ours\n", File(project, "a.ds").readText())
        assertFalse("merge is in progress" in ok("git_status"))
    }

    @Test
    fun `switch takes a remote branch as a tracking one and keeps local changes`() {
        val other = clone("o")
        git(other, "switch", "-qc", "x")
        File(other, "a.ds").writeText("x\n")
        git(other, "commit", "-qam", "x")
        git(other, "push", "-qu", "origin", "x")
        // After the fetch, x exists in the project only as origin/x. Switching to it creates a
        // local x that tracks origin/x.
        git(project, "fetch", "-q")
        ok("git_switch_branch", """{"branch":"origin/x"}""")
        assertContains(ok("git_status"), "branch: x\nupstream: origin/x")
        ok("git_switch_branch", """{"branch":"main"}""")
        // a.ds is uncommitted and differs on x, so the switch is refused with git's 'would be
        // overwritten' wording.
        File(project, "a.ds").writeText("mine\n")
        assertContains(err("git_switch_branch", """{"branch":"x"}"""), "would be overwritten")
    }

    @Test
    fun `create branch switches to it`() {
        // Creating a branch also checks it out.
        ok("git_create_branch", """{"name":"f"}""")
        assertContains(ok("git_status"), "branch: f")
    }

    @Test
    fun `undo puts modified, new and deleted files back, restorable from the stash`() {
        File(project, "a.ds").writeText("changed\n")
        File(project, "n.ds").writeText("new\n")
        File(project, "d.ds").delete()
        git(project, "mv", "b.ds", "c.ds")
        // One undo covers a modified file, an untracked file, a deletion and both sides of a
        // rename.
        ok("git_undo", """{"paths":["a.ds","n.ds","d.ds","c.ds"]}""")
        assertEquals("tap a\n", File(project, "a.ds").readText())
        assertFalse(File(project, "n.ds").exists() || File(project, "c.ds").exists())
        assertTrue(File(project, "d.ds").exists() && File(project, "b.ds").exists())
        // The undone changes are stashed, so popping the stash brings each change back, rename
        // included.
        git(project, "stash", "pop", "-q")
        assertEquals("changed\n", File(project, "a.ds").readText())
        assertTrue(File(project, "n.ds").exists() && !File(project, "d.ds").exists())
        assertTrue(File(project, "c.ds").exists() && !File(project, "b.ds").exists())
    }

    @Test
    fun `a folder outside Git says so`() {
        // A plain folder with no repository makes every tool answer this error.
        ProjectRegistry.open(File(dir, "plain").apply { mkdir() })
        assertContains(err("git_status"), "The open project isn't in a Git repository.")
    }
}
