/*
 * Runs the MCP server loop over in-memory pipes. serve reads newline-delimited JSON-RPC from one
 * pipe on an IO coroutine and writes replies to another, while the test writes requests and reads
 * one reply line for each. The test covers initialize, the tool list with its schemas, a
 * tools/call that fails inside its handler, ping, and serve returning once its input closes.
 */
package app.git

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.channels.Channels
import java.nio.channels.Pipe
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MainTest {
    @Test
    fun `serves every tool, answers a throwing call as an error and goes on until stdin closes`(@TempDir dir: File) = runBlocking {
        // The same list is served and compared against, so the served names must keep its order.
        val tools = McpToolRegistry.listTools(DeviceSession(dir)) { emptyMap() }
        val toServer = Pipe.open()
        val fromServer = Pipe.open()
        // serve blocks on reads, so it runs on Dispatchers.IO while runBlocking's thread plays the
        // client.
        val server = launch(Dispatchers.IO) {
            serve(
                tools = tools,
                input = Channels.newInputStream(toServer.source()).asSource().buffered(),
                output = Channels.newOutputStream(fromServer.sink()).asSink().buffered(),
            )
        }
        val requests = Channels.newOutputStream(toServer.sink())
        val replies = Channels.newInputStream(fromServer.source()).bufferedReader()
        fun send(line: String) = requests.write("$line\n".toByteArray())
        // Reads exactly one line per request, so every reply must fit on one line. The id must
        // match, and only the result object is returned.
        fun ask(id: Int, method: String, params: String = "{}"): JsonObject {
            send("""{"jsonrpc":"2.0","id":$id,"method":"$method","params":$params}""")
            val reply = Json.parseToJsonElement(replies.readLine()).jsonObject
            assertEquals(id, reply["id"]?.jsonPrimitive?.int, "reply: $reply")
            return reply.getValue("result").jsonObject
        }

        ask(1, "initialize", """{"protocolVersion":"2025-06-18","capabilities":{},"clientInfo":{"name":"test","version":"1"}}""")
        // A notification carries no id, so no reply is read for it.
        send("""{"jsonrpc":"2.0","method":"notifications/initialized"}""")
        val listed = ask(2, "tools/list").getValue("tools").jsonArray.map { it.jsonObject }
        assertEquals(tools.map { it.name }, listed.map { it.getValue("name").jsonPrimitive.content })
        for ((tool, served) in tools.zip(listed)) {
            val schema = Json.parseToJsonElement(tool.inputSchema).jsonObject
            val servedSchema = served.getValue("inputSchema").jsonObject
            // Only properties and required are compared, so the served schema may carry other
            // keys.
            assertEquals(schema["properties"], servedSchema["properties"], tool.name)
            assertEquals(schema["required"], servedSchema["required"], tool.name)
        }

        // The missing name fails inside the handler, yet the reply is still a result with isError
        // set. The ping after it shows the connection stays usable.
        val failed = ask(3, "tools/call", """{"name":"create_module","arguments":{}}""")
        assertTrue(failed.getValue("isError").jsonPrimitive.boolean)
        assertEquals("`name` is required.", failed.getValue("content").jsonArray[0].jsonObject["text"]?.jsonPrimitive?.content)
        ask(4, "ping")

        // Closing the request pipe ends serve's input. The 10-second join fails the test if the
        // loop keeps running.
        requests.close()
        withTimeout(10_000) { server.join() }
    }
}
