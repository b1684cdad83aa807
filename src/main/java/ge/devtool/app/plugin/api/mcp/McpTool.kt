package ge.devtool.app.plugin.api.mcp

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** How much a tool can change: what an MCP client shows and asks approval for. */
enum class McpToolTier { READ, CONTROL, DESTRUCTIVE }

/**
 * One tool the agent can call: [inputSchema] is a JSON Schema as text, [auditNote] says what data
 * the tool hands to the agent, and [handler] answers a call's arguments.
 */
class McpTool(
    val name: String,
    val description: String,
    val inputSchema: String,
    val tier: McpToolTier,
    val auditNote: String? = null,
    val handler: suspend (JsonObject) -> McpToolResult,
)

/** One part of a tool's answer. */
sealed interface McpContent {
    /** Plain text. */
    data class Text(val text: String) : McpContent

    /** A PNG image, base64-encoded. */
    data class Image(val base64Png: String) : McpContent
}

/** A tool's answer; [isError] marks a call that did not do its job. */
data class McpToolResult(val content: List<McpContent>, val isError: Boolean = false) {
    companion object {
        /** A successful answer of one text. */
        fun text(text: String): McpToolResult = McpToolResult(listOf(McpContent.Text(text)))

        /** An error answer whose text says what went wrong and what to call next. */
        fun error(message: String): McpToolResult = McpToolResult(listOf(McpContent.Text(message)), isError = true)

        /** A successful answer of [json] as text. */
        fun ok(json: JsonElement): McpToolResult = text(json.toString())
    }
}
