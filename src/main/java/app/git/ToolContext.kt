package app.git

import kotlinx.serialization.json.JsonObject

/** Options of the built-in tools; this program sets none. */
class ToolOptions

/**
 * What the built-in tools share: the [session], the suite batches in flight ([batchFutures], handed
 * on without being called) and the [options].
 */
class ToolContext(
    val session: DeviceSession,
    val batchFutures: () -> Map<String, List<String>>,
    val options: ToolOptions,
)

/** The name of module [moduleId], or `none`. */
internal fun moduleName(ds: DeviceSession, moduleId: String?): String =
    ds.modules.value.firstOrNull { it.id == moduleId }?.name ?: "none"

/** The scenario that the `scenarioId` argument names; throws, naming list_scenarios, when there is none. */
internal fun DeviceSession.requireScenario(args: JsonObject): ScenarioRecord {
    val id = args.requiredString("scenarioId")
    return scenarios.value.find { it.id == id }
        ?: throw IllegalArgumentException("No scenario with id '$id'. Call list_scenarios for valid ids.")
}

/** The id of the module that the optional `module` argument names (case ignored), or null without one; throws when none has that name. */
internal fun DeviceSession.moduleArg(args: JsonObject): String? = args.arg("module")?.let {
    ModuleResolver.resolve(this, it, ignoreCase = true)
        ?: throw IllegalArgumentException("No module named '$it'. Call get_project_structure.")
}
