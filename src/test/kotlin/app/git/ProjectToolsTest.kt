/*
 * Drives the project-editing tools through the TestProject fixture. p.call and p.error run a tool
 * expecting success or an error, p.session exposes the stored modules, folders, units, scenarios
 * and chains, and p.restart reloads them. Checks made after a restart therefore show that a change
 * was persisted. The expected ids, names and counts come from the fixture's contents.
 */
package app.git

import ge.devtool.app.storage.AuditLog
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProjectToolsTest {
    private val p = TestProject()

    @Test
    fun `get_project_structure names modules and sorts folder paths`() {
        // The regex pairs each folder path with its module name in the JSON, so one list checks
        // the order of the paths and each folder's module.
        val json = p.call("get_project_structure")
        assertTrue(
            Regex(""""path":"(.*?)","moduleName":"(.*?)"""").findAll(json).map { "${it.groupValues[2]}:${it.groupValues[1]}" }.toList() ==
                listOf("admin:empty", "admin:misc", "shop:auth", "shop:auth/login", "shop:auth/login/deep"),
        )
        assertTrue("""{"id":"u4","name":"admin unit","moduleName":"admin"}""" in json)
        assertTrue("""{"id":"s1","name":"Login works","moduleName":"shop","externalKey":"SHOP-T1"}""" in json)
    }

    @Test
    fun `create_scenario adds unit and inline steps, key and tags, and keeps them after a restart`() {
        // The name is padded with spaces, and the stored scenario is named 'Checkout', so the tool
        // trims it.
        val text = p.call(
            "create_scenario",
            """{"name":" Checkout ","module":"shop","folderId":"f1","steps":[{"unitId":"u2"},{"name":"pay","source":"tap id=pay"}],
            "externalKey":"SHOP-T9","tags":["pay"]}""",
        )
        p.restart()
        val s = p.session.scenarios.value.single { it.name == "Checkout" }
        assertTrue(s.id in text)
        // The inline step became a unit named pay, stored in the scenario's folder f1, and its id
        // follows u2 in the step order.
        val inline = p.session.units.value.single { it.name == "pay" }
        assertEquals(listOf("u2", inline.id), s.steps)
        assertEquals(Triple("SHOP-T9", listOf("pay"), "f1"), Triple(s.externalKey, s.tags, inline.folderId))
        assertTrue("create_scenario" in AuditLog.file.readText())
    }

    @Test
    fun `create_scenario answers each validation message and creates nothing`() {
        // Each request breaks one rule. 'login WORKS' shows that a duplicate name in a folder is
        // matched with case ignored.
        val step = """"steps":[{"unitId":"u1"}]"""
        mapOf(
            """{"name":" ","module":"shop",$step}""" to "The scenario needs a name.",
            """{"name":"x","module":"nope",$step}""" to "No module named 'nope'.",
            """{"name":"x","module":"shop","steps":[]}""" to "The scenario needs at least one step.",
            """{"name":"x","module":"shop","steps":[{"unitId":"gone"}]}""" to "A unit it uses no longer exists.",
            """{"name":"x","module":"shop",$step,"externalKey":"shop-1"}""" to "isn't a case key",
            """{"name":"login WORKS","module":"shop","folderId":"f2",$step}""" to "already exists in that folder",
            """{"name":"x","module":"shop","folderId":"gone",$step}""" to "That folder no longer exists.",
            """{"name":"x","module":"shop","folderId":"f4",$step}""" to "That folder isn't in shop.",
        ).forEach { (args, message) -> assertTrue(message in p.error("create_scenario", args), args) }
        // Two scenarios and four units remain, which are the fixture's counts, so no refused call
        // wrote anything.
        assertEquals(2, p.session.scenarios.value.size)
        assertEquals(4, p.session.units.value.size)
    }

    @Test
    fun `delete_flow is refused while used, and force removes every reference`() {
        val refused = p.error("delete_flow", """{"flowId":"u1"}""")
        // The refusal lists each user of u1 with how often it refers to it, watchers included.
        assertTrue("scenario 'Login works' (s1) ×2" in refused && "chain 'Main' (c1) ×2" in refused && "chain watcher 'Main'" in refused)
        p.call("delete_flow", """{"flowId":"u1","force":true}""")
        p.restart()
        // With force, s1 keeps only u2, and chain c1 drops its u1 items and its watcher, keeping
        // s1 and chain::c2.
        assertEquals(listOf("u2"), p.session.scenarios.value.single { it.id == "s1" }.steps)
        val main = p.session.chains.value.single { it.id == "c1" }
        assertEquals(listOf("s1", "chain::c2") to emptyList(), main.items to main.watchers)
        assertNull(p.session.units.value.find { it.id == "u1" })
        assertTrue("delete_flow" in AuditLog.file.readText())
    }

    @Test
    fun `delete_scenario and delete_chain are refused while a chain uses them, and force detaches them`() {
        // A chain that nests c2 blocks its deletion just as a chain item blocks a scenario's.
        assertTrue("chain 'Main' (c1)" in p.error("delete_scenario", """{"scenarioId":"s1"}"""))
        assertTrue("nested in chain 'Main'" in p.error("delete_chain", """{"chainId":"c2"}"""))
        p.call("delete_scenario", """{"scenarioId":"s1","force":true}""")
        p.call("delete_chain", """{"chainId":"c2","force":true}""")
        p.restart()
        // Force detaches s1 and chain::c2 from the remaining chain; only its two flow::u1 items
        // stay.
        assertEquals(listOf("flow::u1", "flow::u1"), p.session.chains.value.single().items)
        assertEquals(listOf("s2"), p.session.scenarios.value.map { it.id })
    }

    @Test
    fun `delete_package deletes an empty folder, refuses one with units, and force takes its tree`() {
        // An empty folder is deleted without force.
        assertTrue("Deleted package 'empty'" in p.call("delete_package", """{"module":"admin","path":"empty"}"""))
        // The path may start with the module name and carry extra slashes; the login folder holds
        // two units, so it is refused.
        assertTrue("holds 2 unit(s)" in p.error("delete_package", """{"module":"shop","path":"/shop/auth/login/"}"""))
        p.call("delete_package", """{"module":"shop","path":"auth/login","force":true}""")
        p.restart()
        // Force takes login and its subtree with their units u2 and u3. s1 keeps its two u1 steps
        // and loses its watcher, while c1's four items all stay.
        assertEquals(listOf("f1", "f4"), p.session.folders.value.map { it.id })
        assertEquals(listOf("u1", "u4"), p.session.units.value.map { it.id })
        val s1 = p.session.scenarios.value.single { it.id == "s1" }
        assertEquals(listOf("u1", "u1") to emptyList(), s1.steps to s1.watchers)
        assertEquals(listOf("flow::u1", "s1", "chain::c2", "flow::u1"), p.session.chains.value.first().items)
    }

    @Test
    fun `package paths resolve segment by segment`() {
        // A path resolves from the module root, so 'deep' alone or under auth directly isn't
        // found. The module name is matched with case respected here.
        assertTrue("No package 'deep'" in p.error("delete_package", """{"module":"shop","path":"deep"}"""))
        assertTrue("No package 'auth/deep'" in p.error("delete_package", """{"module":"shop","path":"auth/deep"}"""))
        assertTrue("No module named 'Shop'" in p.error("delete_package", """{"module":"Shop","path":"auth"}"""))
        // For module id m1, '/shop//' normalizes to null.
        assertNull(ModuleResolver.normalizePath(p.session, "m1", "/shop//"))
    }

    @Test
    fun `sub-folder walk survives a parent cycle`() {
        // Each pair reads as (folder, parent). a and b are each other's parent, yet collecting a's
        // dependents ends and gives a itself, b and c, but not d.
        val pairs = listOf("a" to "b", "b" to "a", "c" to "a", "d" to null)
        assertEquals(setOf("a", "b", "c"), ProjectDeleteTools.collectDependents(pairs, "a"))
    }
}
