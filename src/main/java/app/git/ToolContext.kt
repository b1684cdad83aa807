package app.git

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

/** The error text for an unknown scenario id. */
internal fun noScenario(id: String): String = "No scenario with id '$id'. Call list_scenarios for valid ids."
