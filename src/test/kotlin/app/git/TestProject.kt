/*
 * Builds a temporary project folder from a fixed project.json and calls the MCP tools on it by
 * name, as the program serves them. The tool list is built from the current DeviceSession, so
 * restart replaces both together. call joins a result's text items and turns an error result into
 * ToolError. error expects such a failure and returns its message.
 */
package app.git

import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpToolResult
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** A project folder with two modules, nested folders, units, scenarios and chains, served as the program serves it. */
class TestProject {
    /**
     * Module m1 nests folders f1 → f2 → f3, while f5 in m2 holds nothing. Scenario s1 uses u1
     * twice and watches u3, and chain c1 holds a scenario, the chain c2 and flow::u1 twice, so
     * tests meet nesting, repeats and an empty folder.
     */
    val folder: File = Files.createTempDirectory("project").toFile().apply {
        resolve("project.json").writeText(
            """{"modules":[{"id":"m1","name":"shop"},{"id":"m2","name":"admin"}],
            "folders":[{"id":"f1","name":"auth","moduleId":"m1"},{"id":"f2","name":"login","parentId":"f1","moduleId":"m1"},
              {"id":"f3","name":"deep","parentId":"f2","moduleId":"m1"},{"id":"f4","name":"misc","moduleId":"m2"},
              {"id":"f5","name":"empty","moduleId":"m2"}],
            "units":[{"id":"u1","name":"open app","moduleId":"m1","folderId":"f1","source":"launch shop"},
              {"id":"u2","name":"log in","moduleId":"m1","folderId":"f2","source":"tap id=login\ninput bob"},
              {"id":"u3","name":"check","moduleId":"m1","folderId":"f3","source":"assertVisible text=\"Hi\""},
              {"id":"u4","name":"admin unit","moduleId":"m2","folderId":"f4","source":"# note\n\nfly away"}],
            "scenarios":[{"id":"s1","name":"Login works","moduleId":"m1","folderId":"f2","externalKey":"SHOP-T1",
              "steps":["u1","u2","u1"],"watchers":[{"flowId":"u3"}],"tags":["smoke"]},
              {"id":"s2","name":"Admin","moduleId":"m2","folderId":"f4","steps":["u4"]}],
            "chains":[{"id":"c1","name":"Main","items":["flow::u1","s1","chain::c2","flow::u1"],"watchers":[{"flowId":"u1"}]},
              {"id":"c2","name":"Sub","items":["flow::u2"]}]}"""
        )
    }
    var session = DeviceSession(folder)
    /**
     * These tools are bound to the session they were built with, so they must be rebuilt whenever
     * session is replaced.
     */
    private var tools = McpToolRegistry.listTools(session) { emptyMap() }

    /** Reopens the folder, as a restart does. */
    fun restart() {
        // The new session is assigned first so that the tools built next use it. State held only
        // by the old session is lost, while the folder's files stay.
        session = DeviceSession(folder)
        tools = McpToolRegistry.listTools(session) { emptyMap() }
    }

    /** Calls tool [name] with [args] (JSON) and answers its text; an error result throws [ToolError]. */
    fun call(name: String, args: String = "{}"): String {
        val result = callRaw(name, args)
        // Image items are left out, and several text items are joined with newlines.
        val text = result.content.filterIsInstance<McpContent.Text>().joinToString("\n") { it.text }
        if (result.isError) throw ToolError(text)
        return text
    }

    fun callRaw(name: String, args: String = "{}"): McpToolResult =
        runBlocking { tools.single { it.name == name }.handler(Json.parseToJsonElement(args) as JsonObject) }

    /** The error text of a call that must fail. */
    fun error(name: String, args: String = "{}"): String =
        runCatching { call(name, args) }.exceptionOrNull()?.message ?: throw AssertionError("$name $args did not fail")

    class ToolError(message: String) : Exception(message)
}
