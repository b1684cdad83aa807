/*
 * Checks the registry's tool list and the tools that read and edit scenarios, units, modules,
 * folders, runs and case links. All of them run against the TestProject fixture, and the expected
 * texts quote the exact line formats the tools answer.
 */
package app.git

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RegistryToolsTest {
    private val p = TestProject()

    @Test
    fun `every tool name is served once`() {
        // distinct keeps first occurrences in order, so the two lists are equal only when no name
        // repeats.
        val names = McpToolRegistry.listTools(p.session) { emptyMap() }.map { it.name }
        assertEquals(names.distinct(), names)
        assertEquals(1, names.count { it == "delete_scenario" })
    }

    @Test
    fun `list_scenarios and list_flows, all or of one module`() {
        assertEquals(
            "s1 'Login works' module=shop steps=3 case=SHOP-T1 tags=smoke\ns2 'Admin' module=admin steps=1 case=none tags=none",
            p.call("list_scenarios"),
        )
        // The module filter ignores case: ADMIN selects admin's scenario.
        assertEquals("s2 'Admin' module=admin steps=1 case=none tags=none", p.call("list_scenarios", """{"module":"ADMIN"}"""))
        // The fixture has four units, one line each.
        assertEquals(4, p.call("list_flows").lines().size)
        assertEquals("u4 'admin unit' module=admin", p.call("list_flows", """{"module":"admin"}"""))
        // An unknown module name is an error, not an empty list.
        assertTrue("No module named 'x'" in p.error("list_flows", """{"module":"x"}"""))
    }

    @Test
    fun `update_scenario renames and sets tags, refusing a blank or taken name`() {
        // Creates 'Other' first so that renaming s1 to 'other' collides, case ignored.
        p.call("create_scenario", """{"name":"Other","module":"shop","folderId":"f2","steps":[{"unitId":"u1"}]}""")
        p.call("update_scenario", """{"scenarioId":"s1","name":"Login ok","tags":["a","b"]}""")
        // s1 is the first stored scenario, and the name and tags are set in one call.
        assertEquals("Login ok" to listOf("a", "b"), p.session.scenarios.value.first().let { it.name to it.tags })
        assertTrue("needs a name" in p.error("update_scenario", """{"scenarioId":"s1","name":" "}"""))
        assertTrue("already exists" in p.error("update_scenario", """{"scenarioId":"s1","name":"other"}"""))
        // An unknown scenario id is refused with a pointer to list_scenarios.
        assertTrue("Call list_scenarios" in p.error("update_scenario", """{"scenarioId":"zz","name":"y"}"""))
    }

    @Test
    fun `add_step appends a unit or an inline unit, and refuses unknown ids`() {
        p.call("add_step", """{"scenarioId":"s2","unitId":"u1"}""")
        p.call("add_step", """{"scenarioId":"s2","name":"wave","source":"back"}""")
        val wave = p.session.units.value.single { it.name == "wave" }
        // Both new steps are appended after s2's existing u4; the inline step adds unit wave and
        // appends its id.
        assertEquals(listOf("u4", "u1", wave.id), p.session.scenarios.value[1].steps)
        assertTrue("Call list_flows" in p.error("add_step", """{"scenarioId":"s2","unitId":"nope"}"""))
        assertTrue("Call list_scenarios" in p.error("add_step", """{"scenarioId":"nope","unitId":"u1"}"""))
    }

    @Test
    fun `create_module refuses a taken name, case ignored`() {
        p.call("create_module", """{"name":"billing"}""")
        assertTrue("already exists" in p.error("create_module", """{"name":"BILLING"}"""))
        // A new module is appended after shop and admin.
        assertEquals(listOf("shop", "admin", "billing"), p.session.modules.value.map { it.name })
    }

    @Test
    fun `find_usages lists the users of a unit, or none`() {
        // u3 is used only as a watcher of s1, and the answer names that role.
        assertEquals(
            "'check' (u3) is used by scenario watcher 'Login works' (s1).",
            p.call("find_usages", """{"flowId":"u3"}"""),
        )
        // s2 was u4's only user, so deleting it leaves u4 unused.
        p.call("delete_scenario", """{"scenarioId":"s2"}""")
        assertTrue("isn't used" in p.call("find_usages", """{"flowId":"u4"}"""))
    }

    @Test
    fun `create_folder creates only the missing folders and answers the last id`() {
        // The leading 'shop' is the module name and is dropped. Auth matches the existing auth
        // with case ignored, and login already exists, so only x and y are created, and y's id is
        // answered.
        val text = p.call("create_folder", """{"module":"shop","path":"shop/Auth/login/x/y"}""")
        val y = p.session.folders.value.single { it.name == "y" }
        assertEquals("x", p.session.folders.value.single { it.id == y.parentId }.name)
        assertEquals("Folder 'Auth/login/x/y' in 'shop' is ${y.id} (2 created).", text)
    }

    @Test
    fun `run_scenario passes, fails at the step and line, and is refused without a device or during a run`() {
        // Running needs a selected device.
        assertTrue("No device is selected" in p.error("run_scenario", """{"scenarioId":"s1"}"""))
        p.session.selectDevice(ConnectedDevice("emu-1", DevicePlatform.ANDROID))
        // s2 fails at its first step, the admin unit, whose third line holds the unknown command
        // fly.
        assertTrue(p.call("run_scenario", """{"scenarioId":"s1"}""").startsWith("Passed"))
        assertTrue("at step 1 'admin unit': line 3: unknown command 'fly'" in p.call("run_scenario", """{"scenarioId":"s2"}"""))
        // While the session marks a run in progress, a second run is refused.
        p.session.setRunInProgress(true)
        assertTrue("A run is in progress" in p.error("run_scenario", """{"scenarioId":"s1"}"""))
        p.session.setRunInProgress(false)
        p.call("add_step", """{"scenarioId":"s1","name":"bad","source":"jump"}""")
        assertTrue("at step 4 'bad': line 1" in p.call("run_scenario", """{"scenarioId":"s1"}"""))
        // History is newest first: each line's second ': '-separated field starts with the
        // outcome, failed for the latest run and passed for the earlier one.
        assertEquals(listOf("failed", "passed"), p.call("scenario_history", """{"scenarioId":"s1"}""").lines().map { it.split(": ")[1].substringBefore(' ') })
    }

    @Test
    fun `search_scenarios matches name, tag and case key, and get_scenario shows it whole`() {
        // The query matches name, tag or case key with case ignored, and each hit line starts with
        // the scenario id.
        listOf("login", "SMOKE", "shop-t1").forEach { assertTrue(p.call("search_scenarios", """{"query":"$it"}""").startsWith("s1 ")) }
        assertTrue("No scenario matches" in p.call("search_scenarios", """{"query":"zzz"}"""))
        // get_scenario lists the module, folder path, case and tags, then numbered steps that keep
        // repeats, then the watchers.
        assertEquals(
            """
            scenario: 'Login works' (s1)
            module: shop; folder: auth/login
            case: SHOP-T1; tags: smoke
            steps:
              1. 'open app' (u1)
              2. 'log in' (u2)
              3. 'open app' (u1)
            watchers: 'check' (u3)
            """.trimIndent(),
            p.call("get_scenario", """{"scenarioId":"s1"}"""),
        )
    }

    @Test
    fun `link_case, unlink_case and lookup_case`() {
        // adm-7 isn't a case key; only the upper-case KEY-T<digits> form is accepted.
        assertTrue("isn't a case key" in p.error("link_case", """{"scenarioId":"s2","key":"adm-7"}"""))
        p.call("link_case", """{"scenarioId":"s2","key":"ADM-T7"}""")
        assertTrue(p.call("lookup_case", """{"key":"ADM-T7"}""").startsWith("s2 "))
        p.call("unlink_case", """{"scenarioId":"s2"}""")
        // Unlinking twice is refused, and afterwards the key finds no scenario.
        assertTrue("has no linked case" in p.error("unlink_case", """{"scenarioId":"s2"}"""))
        assertTrue("No scenario is linked" in p.call("lookup_case", """{"key":"ADM-T7"}"""))
    }

    @Test
    fun `get_docs lists every landmark and get_command_schema every command`() {
        // get_docs answers one line per landmark.
        assertEquals(LandmarkRegistry.landmarks.size, p.call("get_docs").lines().size)
        // get_command_schema answers one line per command in the map's key order, with the name
        // before ' — '.
        assertEquals(FlowRunner.commands.keys.toList(), p.call("get_command_schema").lines().map { it.substringBefore(" — ") })
    }
}
