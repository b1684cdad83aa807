/*
 * Holds a fixed, read-only catalogue of UI surfaces. Each surface pairs a dotted string id with a
 * short human description and the name of the composable that draws it. The Landmark data class is
 * a plain value with no behaviour. The singleton builds the whole list once, when the object is
 * first accessed, and keeps no other state. Nothing here adds, removes or reorders entries at run
 * time, so the order they are written in is the order callers see.
 */
package app.git

/**
 * The catalogue of UI landmarks, kept in one place so a surface can be found
 * by a stable `id`.
 *
 * Each entry maps:
 *  - [Landmark.id] — the stable identifier of the surface.
 *  - [Landmark.what] — what the surface is, for a human reader.
 *  - [Landmark.composable] — the composable that renders it.
 */
object LandmarkRegistry {

    /** A single registry entry. */
    data class Landmark(
        val id: String,
        val what: String,
        val composable: String,
    )

    /**
     * listOf gives a read-only List in written order. The section comments only group entries for
     * readers, and an id's prefix does not always match its section: "run.stop" and "run.menu" sit
     * under Editor, "step.config" and "schedule.dialog" under Scenario, and "history.run.coverage"
     * under Failure report. A few ids add a platform after a colon, such as
     * "mutation.start.split:Android" and "mutation.start.split:iOS", so there is one entry per
     * platform. The composable field is free text. Several entries share one value, like
     * "SuiteCardHeader" or "ProjectCoverageDialog", and some name two components ("LeftRail /
     * TopRail") or add a descriptive phrase.
     */
    val landmarks: List<Landmark> = listOf(
        // ── App-level blocking/prompt surfaces ──────────────────────────────
        Landmark("app.gate", "Blocking gate: unavailable / update required", "BlockingGateScreen"),
        Landmark("app.updatePrompt", "Update available prompt (app or plugin)", "UpdatePromptDialog"),
        Landmark("app.licenseBlock", "Licence blocking screen", "LicenseBlockingScreen"),
        Landmark("app.welcome", "First-launch welcome: Terms and privacy choices", "WelcomeDialog"),
        Landmark("plan.locked", "A feature the licence doesn't include: plan chip and Upgrade", "PlanLockedPanel"),
        Landmark("app.toasts", "Notifications (toasts)", "NotificationHost"),
        Landmark("app.confirm", "Confirm dialog (delete, clear, errors)", "ConfirmDialog"),
        Landmark("agent.banner", "AI agent session banner (own window)", "AgentBanner"),

        // ── Welcome ─────────────────────────────────────────────────────────
        Landmark("welcome.screen", "Welcome screen", "WelcomeScreen"),
        Landmark("welcome.recents", "Recent projects", "RecentSection"),
        Landmark("welcome.importMenu", "Import menu (folder / zip)", "WelcomeRecents import menu"),
        Landmark("welcome.newProject", "New project dialog", "NewProjectDialog"),
        Landmark("welcome.deleteProject", "Delete / remove project dialog", "DeleteProjectDialog"),

        // ── Shell: top bar, rail, status bar, command palette ───────────────
        Landmark("shell.topbar", "Top bar", "CommandBar"),
        Landmark("shell.licenseBadge", "Licence status badge", "LicenseStatusBadge"),
        Landmark("shell.projectSwitcher", "Project switcher popup", "ProjectSwitcherPopup"),
        Landmark("shell.devicePicker", "Device picker popup", "DevicePickerPopup"),
        Landmark("shell.deviceList", "Devices dialog", "DeviceListDialog"),
        Landmark("shell.rail", "Navigation rail (side or top)", "LeftRail / TopRail"),
        Landmark("shell.statusBar", "Status bar", "ConductorStatusBar"),
        Landmark("shell.palette", "Command palette", "CommandPalette"),
        Landmark("shell.pluginTab", "Plugin tab content (or unavailable/gated)", "PluginTabContent"),

        // ── Home ────────────────────────────────────────────────────────────
        Landmark("home.view", "Home tab", "HomeView"),
        Landmark("home.stats", "Stats strip", "StatsStrip"),
        Landmark("home.coverage", "Stats strip: project Coverage cell", "CoverageStatCell"),
        Landmark("home.nowRunning", "Now running strip", "NowRunningStrip"),
        Landmark("home.suiteRun", "Suite run card (while a suite runs and after)", "RegressionLiveCard"),
        Landmark("home.suiteRun.lanes", "Suite run card: one row per device", "RegressionLiveCard"),
        Landmark("home.suiteRun.hide", "Suite run card: Hide (shows the pill)", "SuiteCardHeader"),
        Landmark("home.suiteRun.stop", "Suite run card: Stop", "SuiteCardHeader"),
        Landmark("home.suiteRun.close", "Suite run card: Close (after the run)", "SuiteCardHeader"),
        Landmark("home.suiteRun.whyFailed", "Suite run card: Why failed?", "SuiteCardFooter"),
        Landmark("home.suiteRun.runAgain", "Suite run card: Run again", "SuiteCardFooter"),
        Landmark("home.suiteRun.pill", "Hidden suite run pill (bottom-right)", "SuiteRunPill"),
        Landmark("home.passRate", "Pass rate history card", "PassRateCard"),
        Landmark("home.recentRuns", "Recent runs card", "RecentRunsCard"),
        Landmark("home.recentRuns.suite", "Recent runs: a suite run's row", "RecentSuiteRow"),
        Landmark("home.pinned", "Pinned card", "PinnedCard"),
        Landmark("home.regression", "Regression builder (suite card)", "RegressionPanel"),
        Landmark(
            "home.regression.sync",
            "Regression builder: Git state chip (NOT COMMITTED / NOT PUSHED)",
            "SuiteHeader SyncChip",
        ),
        Landmark("home.regression.add", "Regression builder: Add (opens the picker)", "SuiteHeader"),
        Landmark(
            "home.regression.addPicker",
            "Regression builder: Add picker (search modules, scenarios, chains)",
            "SuiteAddPicker",
        ),
        Landmark("home.regression.more", "Regression builder: more actions (⋯)", "SuiteHeader MoreMenu"),
        Landmark(
            "home.regression.moreMenu",
            "Regression builder: Export bundle, Clear suite",
            "SuiteHeader MoreMenu",
        ),
        Landmark(
            "home.regression.run",
            "Regression builder: Run suite (opens the Run suite dialog)",
            "SuiteHeader RunSplit",
        ),
        Landmark("home.regression.presets", "Regression builder: run preset ▾", "SuiteHeader RunSplit"),
        Landmark("home.regression.presetMenu", "Regression builder: preset menu", "SuitePresetMenu"),
        Landmark("home.regression.stop", "Regression builder: Stop (while the suite runs)", "SuiteHeader"),
        Landmark("home.regression.lastRun", "Regression builder: last suite run strip", "LastRunStrip"),
        Landmark("home.regression.openReport", "Regression builder: Open report", "LastRunStrip"),
        Landmark("home.regression.neverRun", "Regression builder: Not run yet line", "NeverRunStrip"),
        Landmark("home.regression.bulk", "Regression builder: ticked rows toolbar", "BulkToolbar"),
        Landmark("home.regression.list", "Regression builder: the suite list by module", "SuiteList"),
        Landmark("home.regression.empty", "Regression builder: No suite yet", "SuiteEmptyState"),
        Landmark("home.regressionRun", "Run regression suite dialog", "RegressionRunDialog"),
        Landmark(
            "home.regressionRun.split",
            "Run suite: split control in the header (Same on each, Balanced, Manual)",
            "RunSplitControl",
        ),
        Landmark(
            "home.regressionRun.devices",
            "Run suite: device chips (pick devices; Manual: use a device, item counts)",
            "RunDeviceStrip",
        ),
        Landmark(
            "home.regressionRun.items",
            "Run suite: the suite by module, with filter and where or how long each runs",
            "RunItemList",
        ),
        Landmark(
            "home.regressionRun.manual",
            "Run suite: Manual plan columns, one per device; click one to open it in the picker",
            "ManualList",
        ),
        Landmark(
            "home.regressionRun.picker",
            "Run suite: Manual picker on the left for the open device (Scenarios for <device>)",
            "ManualPicker",
        ),
        Landmark(
            "home.regressionRun.retries",
            "Run suite: Retries per item stepper (footer)",
            "RunDialogFooter RetriesStepper",
        ),
        Landmark(
            "home.regressionRun.failFast",
            "Run suite: Stop on first failure switch (footer)",
            "RunDialogFooter FailFastSwitch",
        ),
        Landmark("home.regressionRun.notice", "Run suite: preset note or why it can't apply", "NoticeRow"),
        Landmark("home.regressionRun.presetMenu", "Run suite: Preset menu", "RunPresetButton PresetMenu"),
        Landmark("home.regressionRun.savePreset", "Run suite: Save as preset", "SavePresetDialog"),
        Landmark("home.regressionRun.managePresets", "Run suite: Manage presets", "ManagePresetsDialog"),
        Landmark("home.failureReason", "Why failed dialog (no report)", "FailureReasonDialog"),
        Landmark("home.bundleExport", "Bundle export result dialog", "BundleExportFeedbackDialog"),

        // ── Flows tab: project panel, tree, context menus, dialogs ──────────
        Landmark("flows.project", "Project panel", "ProjectColumn"),
        Landmark("flows.projectCollapsed", "Collapsed project strip", "CollapsedProjectStrip"),
        Landmark("flows.tree", "Project tree", "ProjectTreeBody"),
        Landmark("flows.newMenu", "New ▾ menu", "ProjectColumnHeader new menu"),
        Landmark("flows.optionsMenu", "Project options menu", "ProjectColumnHeader options menu"),
        Landmark("flows.contextMenu", "Tree context menu", "RichContextMenuArea"),
        Landmark("flows.contextSubmenu", "Tree context submenu (New ›)", "MenuItemRow"),
        Landmark("flows.rename", "Rename dialog", "RenameDialog"),
        Landmark("flows.picker", "Move / add-to picker dialog", "PickerDialog"),
        Landmark("flows.newModule", "New module prompt", "NewModulePrompt"),
        Landmark("flows.newScenario", "New scenario prompt", "NewPipelinePrompt"),
        Landmark("flows.newChain", "New chain prompt", "NewChainPrompt"),
        Landmark("flows.newFolder", "New folder prompt", "NewFolderPrompt"),
        Landmark("flows.newFlow", "New flow dialog", "NewFlowDialog"),

        // ── Editor ──────────────────────────────────────────────────────────
        Landmark("editor.view", "Unit editor", "EditorView"),
        Landmark("editor.empty", "No editor open", "EditorView EmptyState"),
        Landmark("editor.tabs", "Editor tabs", "EditorTabsStrip"),
        Landmark("editor.toolbar", "Editor header: tabs, run controls, panels menu", "EditorToolbar"),
        Landmark("editor.panelsMenu", "Editor ⋮ menu: Command and Inspector panels", "EditorToolbar PanelsMenu"),
        Landmark("run.stop", "Stop, in Run's place while a run goes on (editor, scenario, chain)", "StopRunButton"),
        Landmark("run.menu", "Run ▾ menu (unit, scenario, chain)", "RunOptionsMenu"),
        Landmark("run.menu.coverage", "Run ▾ menu: Run with coverage", "RunOptionsMenu"),
        Landmark("editor.code", "Code editor", "CodeEditor"),
        Landmark("editor.contextMenu", "Code editor context menu", "EditorTextContextMenu"),
        Landmark("editor.fileHistory", "Local / Git file history", "FileHistoryDialog"),
        Landmark("editor.problems", "Problems panel", "ProblemsPanel"),
        Landmark("editor.completion", "Completion popup", "CompletionPopup"),
        Landmark("editor.schemaDocs", "Command reference popup", "DocsPopup"),
        Landmark("editor.quickFix", "Quick fix popup", "QuickFixPopup"),
        Landmark("editor.structure", "Structure popover", "StructurePopover"),
        Landmark("editor.find", "Find / replace bar", "FindReplaceBar"),
        Landmark("editor.goToLine", "Go to line bar", "GoToLineBar"),
        Landmark("editor.refValue", "Profile / translation value popup", "ProfileRefValuePopup"),
        Landmark("editor.commands", "Commands panel", "CommandsPanel"),

        // ── Inspector ───────────────────────────────────────────────────────
        Landmark("inspector.panel", "Inspector", "InspectorPanel"),
        Landmark("inspector.settings", "Inspector preferences popup", "InspectorSettingsButton popup"),
        Landmark("inspector.screen", "Device mirror", "ScreenshotPanel"),
        Landmark("inspector.nodeDetail", "Node detail panel", "NodeDetailPanel"),

        // ── Run console ─────────────────────────────────────────────────────
        Landmark("console.panel", "Run console", "RunConsole"),
        Landmark("console.logs", "Console logs tab", "RunConsoleLogs"),
        Landmark("console.network", "Console network tab", "RunConsoleNetwork"),
        Landmark("console.terminal", "Console terminal tab", "TerminalBody"),

        // ── Scenario (pipeline) page ────────────────────────────────────────
        Landmark("scenario.view", "Scenario page", "PipelineView"),
        Landmark("scenario.header", "Scenario header", "PipelineHeader"),
        Landmark("scenario.steps", "Scenario steps", "PipelineStepList"),
        Landmark("scenario.watchers", "Scenario watchers strip", "WatchersStrip"),
        Landmark("scenario.watcherPill", "Watcher pill", "WatchersStrip pill"),
        Landmark("scenario.addWatcher", "Add watcher button", "WatchersStrip"),
        Landmark("scenario.watcherPicker", "Add watcher dialog", "WatcherPickerDialog"),
        Landmark("scenario.watcherMenu", "Watcher menu (max runs, remove)", "WatcherPillMenu"),
        Landmark("scenario.watcherHitLine", "Watcher hit line under a step", "StepWatcherHits"),
        Landmark("step.config", "Step / slot settings drawer", "StepConfigDrawer"),
        Landmark("scenario.library", "Flow library", "FlowLibrarySidebar"),
        Landmark("scenario.mockGroups", "Active mock groups popup", "MockGroupsButton popup"),
        Landmark("scenario.mockRules", "Mock rule picker of a scenario or chain", "MockRulesDialog"),
        Landmark("scenario.flowEditor", "Edit flow / inline flow dialog", "ConductorFlowEditorDialog"),
        Landmark("scenario.inlineName", "Inline flow name prompt", "InlineFlowNamePrompt"),
        Landmark("schedule.dialog", "Schedule dialog", "RunScheduleDialog"),

        // ── Chain page ──────────────────────────────────────────────────────
        Landmark("chain.view", "Chain page", "ChainView"),
        Landmark("chain.header", "Chain header", "ChainHeader"),
        Landmark("chain.slots", "Chain slots", "ChainSlotList"),
        Landmark("chain.watchers", "Chain watchers strip", "WatchersStrip (chain)"),
        Landmark("chain.watcherPill", "Chain watcher pill", "WatchersStrip pill (chain)"),
        Landmark("chain.addWatcher", "Add chain watcher button", "WatchersStrip (chain)"),
        Landmark("chain.watcherPicker", "Add chain watcher dialog", "WatcherPickerDialog (chain)"),
        Landmark("chain.watcherMenu", "Chain watcher menu (max runs, remove)", "WatcherPillMenu (chain)"),
        Landmark("chain.contents", "Scenario contents drawer", "PipelineContentsDrawer"),
        Landmark("chain.library", "Chain library", "ChainLibrarySidebar"),

        // ── Failure report, mutation and coverage ───────────────────────────
        Landmark("failure.report", "Failure report dialog", "FailureReportDialog"),
        Landmark("mutation.start", "Run Mutation start dialog", "MutationStartDialog"),
        Landmark(
            "mutation.start.go",
            "Run Mutation: Start check / Start on N devices",
            "MutationStartDialog StartFooter",
        ),
        Landmark(
            "mutation.start.split:Android",
            "Run Mutation: Android devices Split / Each runs all",
            "MutationStartDevices SplitSwitch",
        ),
        Landmark(
            "mutation.start.split:iOS",
            "Run Mutation: iOS devices Split / Each runs all",
            "MutationStartDevices SplitSwitch",
        ),
        Landmark("mutation.progress", "Run Mutation progress / summary", "MutationProgressDialog"),
        Landmark(
            "mutation.report.platform",
            "Strength check report: which platform it shows",
            "MutationOverlays SegmentedSwitch",
        ),
        Landmark(
            "mutation.progress.platform:Android",
            "Run Mutation progress: Android's devices",
            "MutationProgressLanes PlatformSection",
        ),
        Landmark(
            "mutation.progress.platform:iOS",
            "Run Mutation progress: iOS's devices",
            "MutationProgressLanes PlatformSection",
        ),
        Landmark("mutation.chip", "Strength check chip", "MutationStatusChip"),
        Landmark("mutation.history", "History dialog (runs, strength checks)", "MutationHistoryDialog"),
        Landmark("history.run.coverage", "History › Runs: a run's Coverage cell", "HistoryRunsTable CoverageCell"),
        Landmark("editor.coverageChip", "Coverage chip beside Run", "CoverageChip"),
        Landmark("scenario.coverageChip", "Scenario header: Coverage chip beside Run", "ScenarioRunControls CoverageChip"),
        Landmark("chain.coverageChip", "Chain header: Coverage chip beside Run", "ScenarioRunControls CoverageChip"),
        Landmark("mutation.report", "Visual report dialog", "MutationReportDialog"),
        Landmark(
            "mutation.report.views",
            "Report view tabs (Breaks, Coverage)",
            "MutationReportDialog",
        ),
        Landmark(
            "mutation.report.notCounted",
            "Coverage view: a pass-through screen's not-counted note",
            "MutationReportDialog Legend",
        ),
        Landmark("coverage.project", "Project coverage dialog (screens across units)", "ProjectCoverageDialog"),
        Landmark("coverage.project.sort", "Project coverage: sort chips", "ProjectCoverageDialog"),
        Landmark("coverage.project.screens", "Project coverage: screen cards grid", "ProjectCoverageDialog"),
        Landmark("coverage.project.runMissing", "Project coverage: Run with coverage for units without", "ProjectCoverageDialog Footer"),
        Landmark("coverage.project.screen", "Project coverage: one screen's combined boxes", "ProjectScreenDialog"),

        // ── Git ─────────────────────────────────────────────────────────────
        Landmark("git.branch", "Branch widget", "BranchWidget"),
        Landmark("git.branchMenu", "Branch menu", "BranchMenu"),
        Landmark("git.createRepo", "Create repository dialog", "CreateRepositoryDialog"),
        Landmark("git.trust.chip", "Branch widget: Not trusted chip", "BranchChip"),
        Landmark("git.trust.dialog", "Trust repository dialog", "TrustRepositoryDialog"),
        Landmark("git.trust", "Trust repository dialog: Trust", "TrustRepositoryDialog"),
        Landmark("git.trust.revoke", "Branch menu: Don't trust", "BranchMenu"),
        Landmark("git.changes", "Changes panel", "ChangesPanel"),
        Landmark("git.diff", "Change diff view", "ChangeDiffView"),
        Landmark("git.undo", "Undo changes confirm", "UndoConfirm"),

        // ── Profiles ────────────────────────────────────────────────────────
        Landmark("profiles.dialog", "Profiles dialog", "ProfilesDialog"),
        Landmark("profiles.apps", "Apps tab", "AppsPane"),
        Landmark("profiles.params", "Params tab", "ParamsPane"),
        Landmark("profiles.params.secret", "Params › secret key values", "ParamSecretDetail"),
        Landmark("profiles.params.request", "Params › request editor", "ParamRequestModal"),
        Landmark("profiles.params.test", "Params › request Send", "ParamRequestSendBar"),
        Landmark("profiles.translations", "Translations tab", "TranslationsPane"),

        // ── Settings ────────────────────────────────────────────────────────
        Landmark("settings.dialog", "Settings dialog", "SettingsDialog"),
        Landmark("settings.appearance", "Settings › Appearance", "SettingsAppearanceSection"),
        Landmark("settings.runs", "Settings › Runs", "SettingsRunsSection"),
        Landmark("settings.drivers", "Settings › Drivers", "SettingsDriversSection"),
        Landmark("settings.devices", "Settings › Devices", "SettingsDevicesSection"),
        Landmark(
            "settings.devices.iphoneNetwork",
            "Settings › Devices › Setup: Network on iPhones",
            "IphoneNetworkRowContent",
        ),
        Landmark("settings.setup", "Settings › Library setup", "LibrarySetupSection"),
        Landmark("settings.shortcuts", "Settings › Shortcuts", "SettingsShortcutsSection"),
        Landmark("settings.storage", "Settings › Storage", "SettingsStorageSection"),
        Landmark("settings.updates", "Settings › Updates", "SettingsUpdatesSection"),
        Landmark("settings.privacy", "Settings › Privacy", "SettingsPrivacySection"),
        Landmark("settings.developer", "Settings: Developer (dev copy test bench)", "DeveloperSection"),
        Landmark("settings.license", "Settings › License", "LicenseSection"),
        Landmark("settings.help", "Settings › Help", "SettingsHelpSection"),
        Landmark("settings.newCommand", "New custom command dialog", "NewCommandDialog"),

        // ── Plugins ─────────────────────────────────────────────────────────
        Landmark("plugins.dialog", "Plugins dialog", "PluginsDialog"),
        Landmark("plugins.list", "Plugin list", "PluginsListPane ListPane"),
        Landmark("plugins.details", "Plugin details", "PluginsDetailsPane"),
        Landmark("plugin.deepLinks", "Deep links", "DeepLinkScreen"),
        Landmark("plugin.deepLinks.editor", "Deep link editor dialog", "DeepLinkEditorDialog"),
        Landmark("plugin.accessibility", "Accessibility", "AccessibilityScreen"),
        Landmark("plugin.firebase", "Firebase workbench", "FirebaseWorkbenchScreen"),
        Landmark("plugin.network", "Network", "NetworkLogsScreen"),
        Landmark("plugin.network.mock", "New / edit mock dialog", "CreateMockDialog"),
        Landmark("plugin.network.replacer", "New replacer dialog (request rewrite)", "ReplacerDialog"),
        Landmark("plugin.network.setup", "Interceptor setup", "InterceptorSetupModal"),
        Landmark("plugin.network.recordGroup", "Record group menu / Stop and review (Traffic header)", "RecordGroupButton"),
        Landmark("plugin.network.recording", "Recording group side panel", "RecordingPanel"),
        Landmark("plugin.network.saveGroup", "Save as mock group dialog", "SaveGroupDialog"),
        Landmark("plugin.zephyr", "Zephyr", "ZephyrPanel"),
        Landmark("plugin.artifactory", "Artifactory", "ArtifactoryPanel"),
        Landmark("plugin.profiler", "Profiler", "ProfilerPanel"),
        Landmark("plugin.profiler.live", "Profiler session in progress", "SessionLive"),
        Landmark("artifactory.addSource", "Artifactory Add source button", "SourcesBar"),
        Landmark("artifactory.sourceDialog", "Artifactory add / edit source dialog", "SourceDialog"),
        Landmark("artifactory.install", "Artifactory Install button", "InstallSection"),
        Landmark("plugin.zephyr.push", "Zephyr push detail dialog", "PushDetailDialog"),
        Landmark("plugin.migration", "Migration", "MigrationPanel"),
        Landmark("zephyr.linkCase", "Link case chip (scenario header)", "ScenarioCaseChip"),
        Landmark("zephyr.caseChip", "Linked case chip (scenario header)", "ScenarioCaseChip"),
        Landmark("zephyr.linkPopover", "Link Zephyr case popover", "LinkCasePopover"),
        Landmark("zephyr.chainCoverage", "Linked scenarios chip (chain header)", "ChainCoverageChip"),
        Landmark("zephyr.runBadge", "Zephyr run badge", "RunCaseBadge"),
        Landmark("zephyr.cases", "Zephyr › Cases (case browser)", "CasesSection"),
        Landmark("zephyr.casesSource", "Zephyr › Cases source, projects and search", "CasesSourceBar"),
        Landmark("zephyr.casesFilters", "Zephyr › Cases filters", "CasesFilterBar"),
        Landmark("zephyr.folders", "Zephyr › Cases folder tree", "FolderNav"),
        Landmark("zephyr.caseDetail", "Zephyr › Cases detail panel", "CaseDetailPanel"),
        Landmark("zephyr.createScenario", "Create scenario from a Zephyr case", "CreateScenarioDialog"),
        Landmark("plugin.mcp", "MCP server settings", "McpSettingsPanel"),
        Landmark("plugin.mcp.assistant", "AI assistant panel", "AssistantOverlay"),
        Landmark("plugin.mcp.approval", "Approval card for an agent's tool call", "ApprovalCard"),
        Landmark("plugin.mcp.menu", "Assistant menus (model, approval mode)", "ComposerFooter menu"),
    )
}
