package app.git

/** Finds modules by name or id, and reads package paths within a module. */
object ModuleResolver {
    /** The id of the module named [nameOrId] (or with that id), else null. */
    fun resolve(ds: DeviceSession, nameOrId: String?, ignoreCase: Boolean): String? {
        if (nameOrId == null) return null
        val modules = ds.modules.value
        return (modules.firstOrNull { it.name.equals(nameOrId, ignoreCase) } ?: modules.firstOrNull { it.id == nameOrId })?.id
    }

    /**
     * [path] without empty segments, nor a leading segment naming module [moduleId] itself; null
     * when nothing is left. For module `shop`, `/shop//cart/` gives `cart`.
     */
    fun normalizePath(ds: DeviceSession, moduleId: String, path: String): String? {
        val segments = path.split('/').map { it.trim() }.filter { it.isNotEmpty() }
        val moduleName = ds.modules.value.firstOrNull { it.id == moduleId }?.name
        val inModule = if (moduleName != null && segments.firstOrNull().equals(moduleName, ignoreCase = true)) segments.drop(1) else segments
        return inModule.joinToString("/").ifEmpty { null }
    }
}

/** Looks scenarios up by name. */
object ScenarioIndex {
    /** The scenario named [name] (case ignored) in module [moduleId] and folder [folderId], else null. */
    fun findByName(scenarios: List<ScenarioRecord>, moduleId: String?, folderId: String?, name: String): ScenarioRecord? =
        scenarios.firstOrNull { it.moduleId == moduleId && it.folderId == folderId && it.name.equals(name, ignoreCase = true) }
}
