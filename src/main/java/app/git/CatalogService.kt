/*
 * Builds a read-only catalog of a DeviceSession's modules, folders, units and scenarios, and
 * creates scenarios from plugin requests. buildCatalog reads each collection once and replaces
 * module ids with module names. Folders get slash-joined paths built from their parent chain and
 * are sorted by module name, then path, ignoring case. createScenario runs validateScenario before
 * any write, then adds the scenario, its steps, the optional external key and the tags, and logs
 * an audit entry.
 */
package app.git

import ge.devtool.app.e2e.model.CaseKeys
import ge.devtool.app.plugin.api.ProjectCatalog
import ge.devtool.app.plugin.api.ProjectModule
import ge.devtool.app.plugin.api.ProjectScenario
import ge.devtool.app.plugin.api.ProjectScenarioFolder
import ge.devtool.app.plugin.api.ProjectUnit
import ge.devtool.app.plugin.api.ScenarioRequest
import ge.devtool.app.plugin.api.ScenarioStepRequest
import ge.devtool.app.storage.AuditLog

/** The project catalog: read model and scenario creation. */
internal object CatalogService {
    fun buildCatalog(ds: DeviceSession): ProjectCatalog {
        val modules = ds.modules.value
        // An unknown or null module id gives a null name instead of an error; the module list is
        // searched linearly for each folder, unit and scenario.
        fun moduleNameOf(id: String?): String? =
            id?.let { mid -> modules.firstOrNull { it.id == mid }?.name }
        val folderRecords = ds.folders.value
        return ProjectCatalog(
            modules = modules.map { ProjectModule(it.id, it.name) },
            folders = folderRecords
                .map {
                    ProjectScenarioFolder(it.id, buildFolderPath(it, folderRecords), moduleNameOf(it.moduleId))
                }
                .sortedWith(compareBy({ it.moduleName.orEmpty().lowercase() }, { it.path.lowercase() })),
            units = ds.units.value.map {
                ProjectUnit(it.id, it.name, moduleNameOf(it.moduleId))
            },
            scenarios = ds.scenarios.value.map {
                ProjectScenario(it.id, it.name, moduleNameOf(it.moduleId), it.externalKey)
            },
        )
    }

    fun createScenario(ds: DeviceSession, request: ScenarioRequest): Result<String> {
        // Because validation runs before any write, a rejected request leaves the session
        // unchanged.
        validateScenario(ds, request)?.let { return Result.failure(IllegalArgumentException(it)) }
        val scenario = ds.createScenario(
            name = request.name.trim(),
            moduleId = ModuleResolver.resolve(ds, request.moduleName, false),
            folderId = request.folderId,
        )
        // Steps are added in request order, each to the newly created scenario's id.
        request.steps.forEach { step ->
            when (step) {
                is ScenarioStepRequest.Unit -> ds.addUnitStep(scenario.id, step.unitId)
                is ScenarioStepRequest.Inline -> ds.addInlineStep(scenario.id, step.name, step.source)
            }
        }
        request.externalKey?.let { ds.setExternalKey(scenario.id, it) }
        if (request.tags.isNotEmpty()) ds.setTags(scenario.id, request.tags)
        AuditLog.log(
            "Plugin",
            "create_scenario",
            details = "scenarioId=${scenario.id} steps=${request.steps.size} case=${request.externalKey ?: "none"}",
        )
        return Result.success(scenario.id)
    }

    /** Why a request can't go through, or null when it can. */
    fun validateScenario(ds: DeviceSession, request: ScenarioRequest): String? {
        val name = request.name.trim()
        val moduleId = ModuleResolver.resolve(ds, request.moduleName, false)
        val unitIds = ds.units.value.map { it.id }.toSet()
        val key = request.externalKey
        // Checks run in order and stop at the first match. For example, an empty name with an
        // unknown module reports only the missing name.
        return when {
            name.isEmpty() -> "The scenario needs a name."
            moduleId == null -> "No module named '${request.moduleName}'."
            request.steps.isEmpty() -> "The scenario needs at least one step."
            request.steps.any { it is ScenarioStepRequest.Unit && it.unitId !in unitIds } ->
                "A unit it uses no longer exists."
            key != null && !CaseKeys.isValid(key) -> CaseKeys.validate(key)
            // moduleId is known to be non-null here because the earlier branch handled null.
            // Duplicate names are checked per module and folder.
            ScenarioIndex.findByName(ds.scenarios.value, moduleId, request.folderId, name) != null ->
                "A scenario named '$name' already exists in that folder of ${request.moduleName}."
            else -> request.folderId?.let { checkFolder(ds, it, moduleId, request.moduleName) }
        }
    }

    private fun checkFolder(
        ds: DeviceSession,
        folderId: String,
        moduleId: String,
        moduleLabel: String?,
    ): String? {
        val folder = ds.folders.value.firstOrNull { it.id == folderId }
            ?: return "That folder no longer exists."
        return if (folder.moduleId != moduleId) "That folder isn't in $moduleLabel." else null
    }

    private fun buildFolderPath(folder: FolderRecord, folders: List<FolderRecord>): String {
        val parts = mutableListOf(folder.name)
        var parentId = folder.parentId
        val seen = mutableSetOf(folder.id)
        // seen.add returns false for an id already visited, which stops the walk on a parent
        // cycle. A missing parent also ends the walk, so the path starts at the last ancestor that
        // could be found.
        while (parentId != null && seen.add(parentId)) {
            val parent = folders.firstOrNull { it.id == parentId } ?: break
            parts.add(parent.name)
            parentId = parent.parentId
        }
        // Parts are collected child-first. For example, folder "b" with parent "a" gives [b, a],
        // which is reversed to "a/b".
        return parts.asReversed().joinToString("/")
    }
}
