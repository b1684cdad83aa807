package app.git

import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.server.StdioServerTransport
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.ImageContent
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.ToolAnnotations
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * Starts the MCP server on the project folder `args[0]` (default: the current folder): opens the
 * folder, selects the first online device, and serves the registry's tools over stdin and stdout
 * until stdin closes.
 */
fun main(args: Array<String>) {
    // stdout carries JSON-RPC only; whatever else prints there (the SDK's logging announces itself
    // on System.out) goes to stderr.
    val stdout = System.out
    System.setOut(System.err)
    val folder = File(args.firstOrNull() ?: ".").canonicalFile
    ProjectRegistry.open(folder)
    val session = DeviceSession(folder)
    session.selectDevice(ScreenTools.connectedDevices().firstOrNull { it.isOnline })
    val tools = McpToolRegistry.listTools(session) { emptyMap() }
    runBlocking {
        serve(tools = tools, input = System.`in`.asSource().buffered(), output = stdout.asSink().buffered())
    }
}

/** Serves [tools] over MCP, reading JSON-RPC lines from [input] and writing to [output], until [input] closes. */
internal suspend fun serve(tools: List<McpTool>, input: Source, output: Sink) {
    val server = Server(
        serverInfo = Implementation(name = "dev-scenario", version = "1.0.0"),
        options = ServerOptions(capabilities = ServerCapabilities(tools = ServerCapabilities.Tools(listChanged = false))),
    )
    for (tool in tools) {
        val schema = Json.parseToJsonElement(tool.inputSchema).jsonObject
        server.addTool(
            name = tool.name,
            description = tool.description,
            inputSchema = ToolSchema(
                properties = schema["properties"]?.jsonObject,
                required = schema["required"]?.jsonArray?.map { it.jsonPrimitive.content },
            ),
            toolAnnotations = ToolAnnotations(
                readOnlyHint = tool.tier == McpToolTier.READ,
                destructiveHint = tool.tier == McpToolTier.DESTRUCTIVE,
            ),
        ) { request -> call(tool = tool, arguments = request.arguments ?: JsonObject(emptyMap())).toCallToolResult() }
    }
    val closed = CompletableDeferred<Unit>()
    val transport = StdioServerTransport(input = input, output = output)
    transport.onClose { closed.complete(Unit) }
    server.createSession(transport)
    closed.await()
}

/** Runs [tool] on [arguments]; a handler that throws answers an error result with the exception's message. */
private suspend fun call(tool: McpTool, arguments: JsonObject): McpToolResult = try {
    tool.handler(arguments)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    McpToolResult.error(e.message ?: "${tool.name} failed: ${e::class.simpleName}.")
}

/** The SDK's form of this result. */
private fun McpToolResult.toCallToolResult(): CallToolResult = CallToolResult(
    content = content.map {
        when (it) {
            is McpContent.Text -> TextContent(text = it.text)
            is McpContent.Image -> ImageContent(data = it.base64Png, mimeType = "image/png")
        }
    },
    isError = isError,
)
