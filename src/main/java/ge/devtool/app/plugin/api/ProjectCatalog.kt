package ge.devtool.app.plugin.api

import kotlinx.serialization.Serializable

/** The project as the agent reads it: module ids are resolved to names. */
@Serializable
data class ProjectCatalog(
    val modules: List<ProjectModule>,
    val folders: List<ProjectScenarioFolder>,
    val units: List<ProjectUnit>,
    val scenarios: List<ProjectScenario>,
)

/** A module of the project. */
@Serializable
data class ProjectModule(val id: String, val name: String)

/** A package folder, with its `a/b/c` path and the name of its module. */
@Serializable
data class ProjectScenarioFolder(val id: String, val path: String, val moduleName: String?)

/** A unit (flow), with the name of its module. */
@Serializable
data class ProjectUnit(val id: String, val name: String, val moduleName: String?)

/** A scenario, with the name of its module and its linked case key. */
@Serializable
data class ProjectScenario(val id: String, val name: String, val moduleName: String?, val externalKey: String?)

/** What the agent asks for when it creates a scenario. */
data class ScenarioRequest(
    val name: String,
    val moduleName: String?,
    val folderId: String?,
    val steps: List<ScenarioStepRequest>,
    val externalKey: String? = null,
    val tags: List<String> = emptyList(),
)

/** One step of a [ScenarioRequest]: an existing unit, or a new unit written inline. */
sealed interface ScenarioStepRequest {
    /** Uses the existing unit [unitId]. */
    data class Unit(val unitId: String) : ScenarioStepRequest

    /** Creates a unit named [name] with [source], then uses it. */
    data class Inline(val name: String, val source: String) : ScenarioStepRequest
}
