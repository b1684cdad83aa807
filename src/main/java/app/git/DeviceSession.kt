package app.git

import ge.devtool.app.model.ConnectedDevice
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A module of the project. */
@Serializable
data class ModuleRecord(val id: String, val name: String)

/** A package folder: [parentId] is null at the top of its module. */
@Serializable
data class FolderRecord(val id: String, val name: String, val parentId: String? = null, val moduleId: String? = null)

/** A unit (flow): one flow command per line of [source]. */
@Serializable
data class UnitRecord(
    val id: String,
    val name: String,
    val moduleId: String? = null,
    val folderId: String? = null,
    val source: String = "",
)

/** A unit that a scenario or chain watches. */
@Serializable
data class Watcher(val flowId: String)

/** A scenario: its [steps] are unit ids, [externalKey] the linked test-case key. */
@Serializable
data class ScenarioRecord(
    val id: String,
    val name: String,
    val moduleId: String? = null,
    val folderId: String? = null,
    val externalKey: String? = null,
    val steps: List<String> = emptyList(),
    val watchers: List<Watcher> = emptyList(),
    val tags: List<String> = emptyList(),
)

/** A chain: [items] are `flow::<unit id>`, `chain::<chain id>` or a bare scenario id. */
@Serializable
data class ChainRecord(
    val id: String,
    val name: String,
    val items: List<String> = emptyList(),
    val watchers: List<Watcher> = emptyList(),
)

/** The whole of `project.json`. */
@Serializable
data class ProjectFile(
    val modules: List<ModuleRecord> = emptyList(),
    val folders: List<FolderRecord> = emptyList(),
    val units: List<UnitRecord> = emptyList(),
    val scenarios: List<ScenarioRecord> = emptyList(),
    val chains: List<ChainRecord> = emptyList(),
)

/** One run of a scenario: [failure] is null when it passed. */
data class RunRecord(val scenarioId: String, val device: String, val startedAt: Instant, val failure: String?)

/** The scenario or chain that holds a watcher. */
sealed interface WatcherOwner {
    /** A scenario's watchers. */
    data class Scenario(val id: String) : WatcherOwner

    /** A chain's watchers. */
    data class Chain(val id: String) : WatcherOwner

    companion object {
        /** The watchers of scenario [id]. */
        fun scenario(id: String): WatcherOwner = Scenario(id)

        /** The watchers of chain [id]. */
        fun chain(id: String): WatcherOwner = Chain(id)
    }
}

/** The unit ids that [watchers] watch, in order. */
fun watchedFlowIds(watchers: List<Watcher>): List<String> = watchers.map { it.flowId }

/**
 * The open project, loaded from `project.json` in [projectFolder] and written back after every
 * change, and the device the tools act on.
 */
class DeviceSession(val projectFolder: File) {
    private val file = File(projectFolder, "project.json")
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }
    private val initial = if (file.isFile) json.decodeFromString(ProjectFile.serializer(), file.readText()) else ProjectFile()

    private val _modules = MutableStateFlow(initial.modules)
    private val _folders = MutableStateFlow(initial.folders)
    private val _units = MutableStateFlow(initial.units)
    private val _scenarios = MutableStateFlow(initial.scenarios)
    private val _chains = MutableStateFlow(initial.chains)
    private val _runs = MutableStateFlow(emptyList<RunRecord>())
    private val _selectedDevice = MutableStateFlow<ConnectedDevice?>(null)
    private val runInProgress = MutableStateFlow(false)

    val modules: StateFlow<List<ModuleRecord>> = _modules.asStateFlow()
    val folders: StateFlow<List<FolderRecord>> = _folders.asStateFlow()
    val units: StateFlow<List<UnitRecord>> = _units.asStateFlow()
    val scenarios: StateFlow<List<ScenarioRecord>> = _scenarios.asStateFlow()
    val chains: StateFlow<List<ChainRecord>> = _chains.asStateFlow()

    /** The runs of this session, oldest first. */
    val runs: StateFlow<List<RunRecord>> = _runs.asStateFlow()

    /** The device that get_screen and run_scenario act on. */
    val selectedDevice: StateFlow<ConnectedDevice?> = _selectedDevice.asStateFlow()

    /** The watchers of scenarios and chains. */
    val watchers = WatcherStore()

    /** Makes [device] the one the tools act on. */
    fun selectDevice(device: ConnectedDevice?) {
        _selectedDevice.value = device
    }

    /** True while a scenario runs on the selected device. */
    fun isRunInProgress(): Boolean = runInProgress.value

    /** Marks whether a run owns the selected device. */
    fun setRunInProgress(running: Boolean) {
        runInProgress.value = running
    }

    /** Records a finished run of scenario [scenarioId]. */
    fun recordRun(run: RunRecord) {
        _runs.value = _runs.value + run
    }

    /** Adds a module named [name]. */
    fun createModule(name: String): ModuleRecord =
        ModuleRecord(id = newId(), name = name).also { module -> change { _modules.value += module } }

    /** Adds a folder named [name] under [parentId] (null: the top) of module [moduleId]. */
    fun createFolder(name: String, parentId: String?, moduleId: String): FolderRecord =
        FolderRecord(id = newId(), name = name, parentId = parentId, moduleId = moduleId)
            .also { folder -> change { _folders.value += folder } }

    /** Adds an empty scenario in module [moduleId] and folder [folderId]. */
    fun createScenario(name: String, moduleId: String?, folderId: String?): ScenarioRecord =
        ScenarioRecord(id = newId(), name = name, moduleId = moduleId, folderId = folderId)
            .also { scenario -> change { _scenarios.value += scenario } }

    /** Appends unit [unitId] to the steps of scenario [scenarioId]. */
    fun addUnitStep(scenarioId: String, unitId: String) =
        updateScenario(scenarioId) { it.copy(steps = it.steps + unitId) }

    /** Adds a unit named [name] with [source] beside scenario [scenarioId], then appends it as a step. */
    fun addInlineStep(scenarioId: String, name: String, source: String): UnitRecord? {
        val scenario = _scenarios.value.firstOrNull { it.id == scenarioId } ?: return null
        val unit = UnitRecord(id = newId(), name = name, moduleId = scenario.moduleId, folderId = scenario.folderId, source = source)
        change { _units.value += unit }
        addUnitStep(scenarioId, unit.id)
        return unit
    }

    /** Links scenario [scenarioId] to case [key], or unlinks it with null. */
    fun setExternalKey(scenarioId: String, key: String?) = updateScenario(scenarioId) { it.copy(externalKey = key) }

    /** Sets the tags of scenario [scenarioId]. */
    fun setTags(scenarioId: String, tags: List<String>) = updateScenario(scenarioId) { it.copy(tags = tags) }

    /** Renames scenario [scenarioId]. */
    fun renameScenario(scenarioId: String, name: String) = updateScenario(scenarioId) { it.copy(name = name) }

    /** Removes the step at [index] of scenario [scenarioId]. */
    fun removeScenarioStep(scenarioId: String, index: Int) =
        updateScenario(scenarioId) { it.copy(steps = it.steps.filterIndexed { i, _ -> i != index }) }

    /** Removes the item at [index] of chain [chainId]. */
    fun removeChainItem(chainId: String, index: Int) =
        updateChain(chainId) { it.copy(items = it.items.filterIndexed { i, _ -> i != index }) }

    /** Deletes unit [id]; its references are the caller's to remove first. */
    fun deleteFlow(id: String) = change { _units.value = _units.value.filterNot { it.id == id } }

    /** Deletes scenario [id]. */
    fun deleteScenario(id: String) = change { _scenarios.value = _scenarios.value.filterNot { it.id == id } }

    /** Deletes chain [id]. */
    fun deleteChain(id: String) = change { _chains.value = _chains.value.filterNot { it.id == id } }

    /** Deletes folder [id], its sub-folders at any depth and the units in them. */
    fun deleteFolder(id: String) = change {
        val tree = ProjectDeleteTools.collectDependents(_folders.value.map { it.id to it.parentId }, id)
        _folders.value = _folders.value.filterNot { it.id in tree }
        _units.value = _units.value.filterNot { it.folderId in tree }
    }

    /** Removes watchers from scenarios and chains. */
    inner class WatcherStore {
        /** Removes the watchers of [flowId] from [owner]. */
        fun removeWatcher(owner: WatcherOwner, flowId: String) = when (owner) {
            is WatcherOwner.Scenario -> updateScenario(owner.id) { s -> s.copy(watchers = s.watchers.filterNot { it.flowId == flowId }) }
            is WatcherOwner.Chain -> updateChain(owner.id) { c -> c.copy(watchers = c.watchers.filterNot { it.flowId == flowId }) }
        }
    }

    private fun updateScenario(id: String, transform: (ScenarioRecord) -> ScenarioRecord) =
        change { _scenarios.value = _scenarios.value.map { if (it.id == id) transform(it) else it } }

    private fun updateChain(id: String, transform: (ChainRecord) -> ChainRecord) =
        change { _chains.value = _chains.value.map { if (it.id == id) transform(it) else it } }

    /** Applies [block] and writes project.json, one change at a time. */
    @Synchronized
    private fun change(block: () -> Unit) {
        block()
        val project = ProjectFile(_modules.value, _folders.value, _units.value, _scenarios.value, _chains.value)
        file.writeText(json.encodeToString(ProjectFile.serializer(), project) + "\n")
    }

    private fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(10)
}
