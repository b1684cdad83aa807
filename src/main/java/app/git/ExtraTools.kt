package app.git

import ge.devtool.app.plugin.api.mcp.McpTool

/** The tools served after the built-in ones: Git, the screen and the devices, and the deletes. */
object ExtraTools {
    /** Git's tools, get_screen, list_devices, then delete_flow, delete_chain and delete_package (delete_scenario comes through [ScenarioTools.deleteTool]). */
    fun tools(ds: DeviceSession): List<McpTool> =
        GitTools.allTools() + ScreenTools.toolsFor(ds) + ScreenTools.listDevicesTool(ds) +
            ProjectDeleteTools.buildTools(ds).filter { it.name != "delete_scenario" }
}
