/*
 * Builds the run_scenario tool. It checks the scenario, the selected device and the
 * run-in-progress flag, then runs each step's unit source through FlowRunner while holding
 * DeviceRunLock's mutex. It records the outcome as a RunRecord, which scenario_history reads, and
 * adds an audit entry.
 */
package app.git

import app.git.McpToolFactory.tool
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** run_scenario. */
object RunTools {
    /** Runs a scenario's steps on the selected device, stopping at the first failure, and records the run. */
    fun tool(ds: DeviceSession, context: ToolContext): McpTool = tool(
        name = "run_scenario",
        description = "Run scenario `scenarioId` on the selected device, step by step; it stops at the first " +
            "failing step and answers that step and line. Each run shows in scenario_history.",
        inputSchema = """{"type":"object","properties":{"scenarioId":{"type":"string"}},"required":["scenarioId"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val scenario = ds.requireScenario(args)
        val id = scenario.id
        val device = ds.selectedDevice.value
            ?: return@tool McpToolResult.error("No device is selected in Dev Scenario. Call list_devices.")
        if (!device.isOnline) return@tool McpToolResult.error("${ScreenTools.describeDevice(device)} is not online.")
        if (ds.isRunInProgress()) {
            return@tool McpToolResult.error("A run is in progress on the device. Try again when it has finished.")
        }
        // The time is taken before waiting on the lock, so the recorded start includes any wait
        // behind a screen read.
        val startedAt = Instant.now()
        // Screen reads share this mutex, so a run and a read never drive the device at once. The
        // block's value, the first failure message or null, becomes `failure`.
        val failure = DeviceRunLock.mutex.withLock {
            ds.setRunInProgress(true)
            try {
                withContext(Dispatchers.IO) {
                    // firstNotNullOfOrNull stops at the first step that yields a message, so later
                    // steps don't run. With steps a, b and c where b fails, the answer is `step 2
                    // 'b': …` and c is skipped.
                    scenario.steps.withIndex().firstNotNullOfOrNull { (index, unitId) ->
                        val unit = ds.units.value.find { it.id == unitId }
                        val problem = if (unit == null) "unit $unitId no longer exists" else FlowRunner.run(device, unit.source)
                        problem?.let { "step ${index + 1} '${unit?.name ?: unitId}': $it" }
                    }
                }
            } finally {
                // The flag is cleared in finally so it resets even when FlowRunner throws. Such an
                // exception goes on to the caller, and no run is recorded.
                ds.setRunInProgress(false)
            }
        }
        ds.recordRun(RunRecord(scenarioId = id, device = device.serial, startedAt = startedAt, failure = failure))
        AuditLog.log(source = "MCP", action = "run_scenario", target = id, details = "device=${device.serial} passed=${failure == null}")
        McpToolResult.text(
            if (failure == null) "Passed: '${scenario.name}' ran ${scenario.steps.size} step(s) on ${device.serial}."
            else "Failed: '${scenario.name}' on ${device.serial} at $failure. Call get_command_schema for the commands, or get_screen to see the device."
        )
    }
}
