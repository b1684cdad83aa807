/*
 * Lets an MCP agent delete a flow, scenario, chain or package folder, and refuses when other items
 * still point at the target. Each tool handler checks its argument and finds the target in the
 * session's state. It then turns the scenarios' steps and the chains' items into Holder lists and
 * runs findReferences over them to get the References. Without force it returns an error that
 * lists those References. With force it removes the referencing slots first, then deletes the item
 * and writes an audit entry. Chain items name flows as "flow::id" and nested chains as
 * "chain::id", while scenario steps, watchers and chain items that point at scenarios use the bare
 * id.
 */
package app.git

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog

/**
 * MCP tools that delete one flow, scenario, chain or package folder at a time.
 * An item that scenarios or chains still reference is not deleted unless `force: true`
 * is passed; force removes that item's own references before deleting it.
 */
object ProjectDeleteTools {

    /** The four delete tools, bound to [session]. */
    fun buildTools(session: DeviceSession): List<McpTool> = listOf(
        deleteFlowTool(session),
        deleteScenarioTool(session),
        deleteChainTool(session),
        deletePackageTool(session),
    )

    /**
     * Transitive expansion: a folder's "dependents" — its sub-folders, any depth (over
     * [pairs] of `(folderId, parentId)`). Includes [root].
     *
     * Iterative with a visited set, so parentId cycles can't make it loop forever.
     */
    fun collectDependents(pairs: List<Pair<String, String?>>, root: String): Set<String> {
        // Maps each parentId to its child ids, so top-level folders group under the null key; for
        // pairs (a,null), (b,a), (c,b) and root a the result is {a, b, c}.
        val children = pairs.groupBy({ it.second }, { it.first })
        val visited = LinkedHashSet<String>()
        // The root is seeded even if no pair names it, and addLast with removeLast makes this a
        // stack, so the walk goes depth-first.
        val pending = ArrayDeque(listOf(root))
        while (pending.isNotEmpty()) {
            val id = pending.removeLast()
            // add returns false for an id already seen, so a cycle or a duplicate pair is never
            // expanded twice.
            if (visited.add(id)) {
                (children[id] ?: emptyList()).forEach { pending.addLast(it) }
            }
        }
        // LinkedHashSet keeps discovery order, so the root is the first element.
        return visited
    }

    /**
     * Resolves the package `path` in [rootModule] to its folder id by walking the folder tree
     * one segment at a time (names compared ignoring case), or null when some segment doesn't exist.
     */
    private fun resolveFolderId(session: DeviceSession, rootModule: String, path: String): String? {
        // Starts at null, the parentId of folders at the top of the module, so the first segment
        // is matched among top-level folders only.
        var folderId: String? = null
        // A null from normalizePath ends the lookup with null.
        val normalized = ModuleResolver.normalizePath(session, rootModule, path) ?: return null
        for (segment in normalized.split('/')) {
            // Each segment is searched only among children of the folder matched so far; if two
            // names differ only by case, the first in the list wins.
            val folder = session.folders.value.firstOrNull {
                it.moduleId == rootModule && it.parentId == folderId && it.name.equals(segment, ignoreCase = true)
            }
            // For "auth/login" this finds top-level "auth", then "login" whose parentId is the id
            // of auth; a missing segment returns null at once.
            folderId = folder?.id ?: return null
        }
        return folderId
    }

    /** Every scenario and chain that uses flow [flowId] as a step, chain item or watcher. */
    internal fun collectReferences(session: DeviceSession, flowId: String): List<Reference> =
        findReferences(setOf(flowId), scenarioHolders(session), "scenario") +
            findReferences(
                setOf(flowId),
                session.scenarios.value.map { Holder(it.id, it.name, watchedFlowIds(it.watchers)) },
                "scenario watcher",
            ) +
            findReferences(setOf("flow::$flowId"), chainHolders(session), "chain") +
            findReferences(
                setOf(flowId),
                session.chains.value.map { Holder(it.id, it.name, watchedFlowIds(it.watchers)) },
                "chain watcher",
            )

    /**
     * Strips every reference to flow [flowId]: step and chain item indices go highest first,
     * so the lower ones stay valid; watchers go through the session's watcher store.
     */
    private fun removeReferences(session: DeviceSession, flowId: String) {
        // Scenario steps hold bare flow ids; for indices [1, 4] step 4 is removed before step 1,
        // so index 1 still names the right step.
        for (r in findReferences(setOf(flowId), scenarioHolders(session), "scenario")) {
            r.indices.sortedDescending().forEach { session.removeScenarioStep(r.id, it) }
        }
        // Chain items name flows with the "flow::" prefix, so the bare id would never match here.
        for (r in findReferences(setOf("flow::$flowId"), chainHolders(session), "chain")) {
            r.indices.sortedDescending().forEach { session.removeChainItem(r.id, it) }
        }
        // Makes one removeWatcher call per owner whose watchers include the flow, however many
        // times the flow appears there.
        session.scenarios.value.filter { flowId in watchedFlowIds(it.watchers) }
            .forEach { session.watchers.removeWatcher(WatcherOwner.scenario(it.id), flowId) }
        session.chains.value.filter { flowId in watchedFlowIds(it.watchers) }
            .forEach { session.watchers.removeWatcher(WatcherOwner.chain(it.id), flowId) }
    }

    /**
     * Every holder with a slot whose value is exactly one of [ids], with the matching
     * slot indices.
     */
    fun findReferences(
        ids: Set<String>,
        holders: List<Holder>,
        kind: String,
    ): List<Reference> = holders.mapNotNull { h ->
        val indices = h.slots.withIndex().filter { it.value in ids }.map { it.index }
        // Holders with no match are dropped, and a holder that uses the id twice yields one
        // Reference with both indices.
        indices.takeIf { it.isNotEmpty() }?.let { Reference(kind, h.id, h.name, it) }
    }

    /** One phrase listing the referencing items, for agent-facing error messages. */
    fun describeReferences(references: List<Reference>): String =
        references.joinToString("; ") { r ->
            "${r.kind} '${r.name}' (${r.id})${if (r.indices.size > 1) " ×${r.indices.size}" else ""}"
        }

    /** An item of the given [kind] whose slots at [indices] point at the searched id. */
    data class Reference(
        val kind: String,
        val id: String,
        val name: String,
        val indices: List<Int>,
    )

    /** A scenario or chain with the ids in its slots (steps, items or watchers). */
    data class Holder(
        val id: String,
        val name: String,
        val slots: List<String>,
    )

    /**
     * Steps become slots as stored, bare flow ids.
     */
    private fun scenarioHolders(session: DeviceSession): List<Holder> =
        session.scenarios.value.map { Holder(it.id, it.name, it.steps) }

    /**
     * Items become slots as stored, so prefixed ids for flows and nested chains sit beside bare
     * scenario ids.
     */
    private fun chainHolders(session: DeviceSession): List<Holder> =
        session.chains.value.map { Holder(it.id, it.name, it.items) }

    /**
     * Builds delete_flow, whose handler validates flowId and either refuses and lists the users
     * or, under force, detaches and deletes.
     */
    private fun deleteFlowTool(session: DeviceSession): McpTool =
        McpToolFactory.tool(
            name = "delete_flow",
            description = "Permanently delete a saved flow (unit) by `flowId`. If scenarios (as a step or watcher) or chains still use it, nothing is deleted and they are listed; pass `force: true` to delete it AND remove it from them. Can't be undone: only do it when the user asked for this flow to be deleted.",
            inputSchema = buildSchema("flowId"),
            tier = McpToolTier.DESTRUCTIVE,
        ) { args ->
            val id = args.arg("flowId")?.takeIf { it.isNotBlank() }
                ?: return@tool McpToolResult.error("`flowId` is required")
            // Flows are looked up in session.units; a blank or unknown id returns an error before
            // anything changes.
            val flow = session.units.value.find { it.id == id }
                ?: return@tool McpToolResult.error("No flow with id '$id'. Call list_flows for valid ids.")
            // Covers steps, chain items and both kinds of watcher, so a flow that is only watched
            // still blocks the delete.
            val references = collectReferences(session, id)
            // Comparing with true means an absent or false force both refuse.
            if (references.isNotEmpty() && args.bool("force") != true) {
                return@tool McpToolResult.error(
                    "Not deleted: '${flow.name}' is used by ${describeReferences(references)}. " +
                        "Ask the user; pass force=true to delete it and remove it from those.",
                )
            }
            // Recomputes the references from current state and must run before deleteFlow, so no
            // step, item or watcher is left naming the removed flow; with no references it changes
            // nothing.
            removeReferences(session, id)
            session.deleteFlow(id)
            // detached counts References, not slots, so a scenario that uses the flow as both step
            // and watcher counts as 2.
            AuditLog.log(
                "MCP", "delete_flow",
                details = "flowId=$id name=${flow.name} detached=${references.size}",
            )
            // With no references the text ends in "."; otherwise it appends the same listing as
            // the refusal.
            McpToolResult.text(
                "Deleted flow '${flow.name}' ($id)" +
                    (if (references.isEmpty()) "."
                     else " and removed it from ${describeReferences(references)}.")
            )
        }

    /**
     * Builds delete_scenario; only chains are checked for references, since chains are where
     * scenarios are used.
     */
    private fun deleteScenarioTool(session: DeviceSession): McpTool =
        McpToolFactory.tool(
            name = "delete_scenario",
            description = "Permanently delete a scenario by `scenarioId` (its units stay). If chains use it, nothing is deleted and they are listed; `force: true` deletes it and removes it from them. Only when the user asked for it.",
            inputSchema = buildSchema("scenarioId"),
            tier = McpToolTier.DESTRUCTIVE,
        ) { args ->
            val id = args.arg("scenarioId")?.takeIf { it.isNotBlank() }
                ?: return@tool McpToolResult.error("`scenarioId` is required")
            val scenario = session.scenarios.value.find { it.id == id }
                ?: return@tool McpToolResult.error("No scenario with id '$id'. Call get_project_structure.")
            // Chain items refer to scenarios by bare id, with no prefix.
            val references = findReferences(setOf(id), chainHolders(session), "chain")
            if (references.isNotEmpty() && args.bool("force") != true) {
                return@tool McpToolResult.error(
                    "Not deleted: '${scenario.name}' is used by ${describeReferences(references)}. " +
                        "Ask the user; pass force=true to delete it and remove it from those.",
                )
            }
            // For each chain the matched item indices are removed highest first, before the
            // scenario itself is deleted.
            references.forEach { r -> r.indices.sortedDescending().forEach { session.removeChainItem(r.id, it) } }
            session.deleteScenario(id)
            AuditLog.log(
                "MCP", "delete_scenario",
                details = "scenarioId=$id name=${scenario.name} detached=${references.size}",
            )
            McpToolResult.text(
                "Deleted scenario '${scenario.name}' ($id); its units are kept" +
                    (if (references.isEmpty()) "."
                     else ". Removed it from ${describeReferences(references)}.")
            )
        }

    /**
     * Builds delete_chain; a chain blocks the delete only when it is nested inside another chain.
     */
    private fun deleteChainTool(session: DeviceSession): McpTool =
        McpToolFactory.tool(
            name = "delete_chain",
            description = "Permanently delete a chain by `chainId` (its scenarios and units stay). If other chains nest it, nothing is deleted and they are listed; `force: true` deletes it and removes it from them. Only when the user asked for it.",
            inputSchema = buildSchema("chainId"),
            tier = McpToolTier.DESTRUCTIVE,
        ) { args ->
            val id = args.arg("chainId")?.takeIf { it.isNotBlank() }
                ?: return@tool McpToolResult.error("`chainId` is required")
            val chain = session.chains.value.find { it.id == id }
                ?: return@tool McpToolResult.error("No chain with id '$id'. Call get_project_structure.")
            // The chain's own holder is left out, so a chain that lists itself does not block its
            // own deletion.
            val references = findReferences(
                setOf("chain::$id"),
                chainHolders(session).filter { it.id != id },
                "chain",
            )
            if (references.isNotEmpty() && args.bool("force") != true) {
                return@tool McpToolResult.error(
                    "Not deleted: '${chain.name}' is nested in ${describeReferences(references)}. " +
                        "Ask the user; pass force=true to delete it and remove it from those.",
                )
            }
            // Removes the "chain::id" items from each parent chain highest index first, then
            // deletes the chain.
            references.forEach { r -> r.indices.sortedDescending().forEach { session.removeChainItem(r.id, it) } }
            session.deleteChain(id)
            AuditLog.log(
                "MCP", "delete_chain",
                details = "chainId=$id name=${chain.name} detached=${references.size}",
            )
            McpToolResult.text(
                "Deleted chain '${chain.name}' ($id); its scenarios and units are kept" +
                    (if (references.isEmpty()) "."
                     else ". Removed it from ${describeReferences(references)}.")
            )
        }

    /**
     * Builds delete_package, which resolves module and path to a folder, collects its whole
     * sub-tree and refuses while that tree holds units unless forced.
     */
    private fun deletePackageTool(session: DeviceSession): McpTool =
        McpToolFactory.tool(
            name = "delete_package",
            description = "Delete a package folder (and its sub-folders) by `module` and `path` as in get_project_structure, e.g. \"auth\". Empty folders are deleted straight away. If units are inside, nothing is deleted and they are counted; `force: true` deletes the folder WITH its units and removes those units from scenarios and chains. Only when the user asked for it.",
            inputSchema = "{\"type\":\"object\",\"properties\":" +
                "{\"module\":{\"type\":\"string\"},\"path\":{\"type\":\"string\"},\"force\":{\"type\":\"boolean\"}}," +
                "\"required\":[\"module\",\"path\"],\"additionalProperties\":false}",
            tier = McpToolTier.DESTRUCTIVE,
        ) { args ->
            val moduleArg = args.arg("module")?.takeIf { it.isNotBlank() }
                ?: return@tool McpToolResult.error("`module` is required")
            val pathArg = args.arg("path")?.takeIf { it.isNotBlank() }
                ?: return@tool McpToolResult.error("`path` is required")
            // Strips slashes and spaces at both ends, so "/auth/ " becomes "auth".
            val path = pathArg.trim('/', ' ')
            val rootModule = ModuleResolver.resolve(session, moduleArg, false)
                ?: return@tool McpToolResult.error("No module named '$moduleArg'. Call get_project_structure.")
            val folderId = resolveFolderId(session, rootModule, path)
                ?: return@tool McpToolResult.error(
                    "No package '$path' in module '$moduleArg'. Call get_project_structure.",
                )
            // The target folder and its whole sub-folder tree, from (folderId, parentId) pairs.
            val folderPairs = session.folders.value.map { (it.id to it.parentId) }
            // treeIds always contains folderId itself, so its size minus one is the sub-folder
            // count.
            val treeIds = collectDependents(folderPairs, folderId)
            // Units anywhere in the tree, not only directly in the target folder.
            val units = session.units.value.filter { it.folderId in treeIds }
            // The refusal names at most ten units and adds an ellipsis when there are more.
            if (units.isNotEmpty() && args.bool("force") != true) {
                return@tool McpToolResult.error(
                    "Not deleted: '$path' holds ${units.size} unit(s): " +
                        units.take(10).joinToString { "'${it.name}'" } +
                        (if (units.size > 10) ", …" else "") +
                        ". Ask the user; pass force=true to delete them too.",
                )
            }
            // Detach every unit from scenarios and chains, counting the references removed.
            var detached = 0
            // References are counted before removal, because afterwards collectReferences would
            // find none; each unit is detached just like a forced delete_flow.
            for (u in units) {
                detached += collectReferences(session, u.id).size
                removeReferences(session, u.id)
            }
            // Only the root folder id is passed; the sub-folders are reported from treeIds.
            session.deleteFolder(folderId)
            AuditLog.log(
                "MCP", "delete_package",
                details = "module=$moduleArg path=$path folders=${treeIds.size} units=${units.size} detached=$detached",
            )
            // For 2 sub-folders, 2 units and 1 reference this reads "Deleted package 'auth' in
            // 'app' with 2 sub-folder(s) and 2 unit(s), removing them from 1 scenario/chain(s).";
            // an empty folder ends right after the module name with ".".
            McpToolResult.text(
                "Deleted package '$path' in '$moduleArg'" +
                    (if (treeIds.size > 1) " with ${treeIds.size - 1} sub-folder(s)" else "") +
                    (if (units.isEmpty()) "." else " and ${units.size} unit(s)") +
                    (if (detached > 0) ", removing them from $detached scenario/chain(s)." else if (units.isEmpty()) "" else ".")
            )
        }

    /**
     * JSON Schema for an object with one required string property and an optional boolean force;
     * additionalProperties false rejects any other key.
     */
    private fun buildSchema(argName: String): String =
        "{\"type\":\"object\",\"properties\":" +
            "{\"$argName\":{\"type\":\"string\"},\"force\":{\"type\":\"boolean\"}}," +
            "\"required\":[\"$argName\"],\"additionalProperties\":false}"
}
