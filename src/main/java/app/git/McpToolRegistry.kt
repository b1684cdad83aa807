/*
 * Assembles the fixed list of MCP tools the plugin exposes for one DeviceSession. listTools wraps
 * the session and the batchFutures supplier in a ToolContext with default ToolOptions. Only the
 * create and update scenario tools and the run tool receive that context; the others take just the
 * session. Tools from ExtraTools are appended after the fixed entries.
 */
package app.git

import ge.devtool.app.plugin.api.mcp.McpTool

internal object McpToolRegistry {
    fun listTools(ds: DeviceSession, batchFutures: () -> Map<String, List<String>>): List<McpTool> =
        buildTools(ds, ToolContext(ds, batchFutures, ToolOptions()))

    private fun buildTools(ds: DeviceSession, context: ToolContext): List<McpTool> = listOf(
        ProjectTools.tool(ds),
        ScenarioTools.createTool(ds, context),
        ScenarioTools.listTool(ds),
        ScenarioTools.updateTool(ds, context),
        StepTools.tool(ds),
        ModuleTools.tool(ds),
        ProjectQueryTools.tool(ds),
        FolderTools.tool(ds),
        UnitTools.tool(ds),
        RunTools.tool(ds, context),
        ScenarioTools.deleteTool(ds),
        ScenarioQueryTools.searchTool(ds),
        ScenarioQueryTools.detailTool(ds),
        ScenarioQueryTools.historyTool(ds),
        CaseTools.linkTool(ds),
        CaseTools.unlinkTool(ds),
        CaseTools.lookupTool(ds),
        DocsTools.tool(),
        SchemaTools.tool(ds),
    ) + ExtraTools.tools(ds)
}
