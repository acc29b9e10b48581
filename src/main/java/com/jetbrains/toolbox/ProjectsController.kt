/*
 * Holds the current project list and rebuilds it when a provider emits, local entries change or
 * watched settings change. Each rebuild gathers listeners from all providers plus selected names
 * and timestamps from the config and runs them through the shared ProjectListProcessor. Only a
 * result that differs is published, by setting projectsRef and resetting stateHolder so state
 * observers are told.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicReference
import org.tinylog.kotlin.Logger

class ProjectsController constructor(
    private val providers: List<EventSource>,
    private val context: ConfigStore,
    private val projectsRef: AtomicReference<List<Build>> = AtomicReference(emptyList()),
    private val localEntries: AtomicReference<List<AppInfo>> = AtomicReference(emptyList())
) {

  init {
    // Every emission from any provider triggers a full rebuild.
    providers.forEach { provider -> provider.observable.subscribe { this.updateProjects(ChangeEvent.PROJECTS_CHANGED) } }
  }

  private val stateHolder = ListenerList<Unit>()

  /**
   * A non-empty node stored under the project's name overrides its icon; otherwise the icon is
   * kept.
   */
  private fun resolveIcons(projects: List<Build>): List<Build> {
    projects.forEach {
      val icon = context.provider.getNode(it.name)
      if (!isNullOrEmpty(icon)) {
        it.icon = icon
      }
    }
    return projects
  }

  private fun dispatchUpdate(projects: List<Build>, lastUpdates: Map<String, Instant>) {
    context.modify(ExpiredItemMarker(projects, lastUpdates))
  }

  private fun buildProjects(
      allProjects: List<Build>,
      selectedProjects: Set<String>,
      lastUpdates: Map<String, Instant>
  ): List<Build> {
    val projects = processor.dedupeByName(allProjects)
    // ExpiredItemMarker gets the deduplicated list before filtering, so it sees every project, not
    // just updated ones.
    dispatchUpdate(projects, lastUpdates)
    // Filtering runs first, so selection flags, icons and local pages are set only on projects
    // that survive it.
    val result = processor.attachEntries(
        localEntries.get(),
        resolveIcons(
            processor.markSelected(
                processor.filterUpdated(
                    projects,
                    lastUpdates
                ), selectedProjects
            )
        )
    )
    // When the config locale differs from the table entry, every result gets the same description.
    if (context.provider.locale != strings[13]) {
      result.forEach {
        it.description = strings[3]
      }
    }
    processor.applyFileTypes(result)
    return result
  }

  internal fun updateProjects(event: ChangeEvent) = run {
    val start = Instant.now()
    val updated = buildProjects(
        providers.flatMap(EventSource::getListeners),
        context.provider.getChildNames(strings[1]), context.provider.timestamps
    )
    // List equality decides publication: an equal rebuild leaves projectsRef and listeners
    // untouched, though the timing is still logged.
    if (this.projectsRef.get() != updated) {
      this.projectsRef.set(updated)
      reset(stateHolder)
    }
    Logger.info(
        strings[8] + ChronoUnit.MILLIS.between(
            start,
            Instant.now()
        ) + strings[2] + updated.size + strings[5] + event
    )
  }

  val projects: List<Build>
    get() = projectsRef.get()!!

  /**
   * Returns the first project in list order with any matching tag, or null.
   */
  fun findProject(tag: RepoSpec): Build? {
    return projects.find { p -> p.getTags().any { it.matches(tag) } }
  }

  fun startProviders() {
    for (provider in providers) {
      // Each clear is guarded so one failing provider is logged and the rest still clear.
      try {
        provider.clear()
      } catch (e: Throwable) {
        Logger.error(e, provider.toString() + strings[10])
      }
    }
  }

  fun updateLocalEntries(state: List<AppInfo>) {
    // Entries with empty children are dropped before the comparison, so a change among them alone
    // does not rebuild.
    val entries = state.filterTo(mutableListOf()) { !isNullOrEmpty(it.rawState.children) }
    if (this.localEntries.get() != entries) {
      this.localEntries.set(entries)
      updateProjects(ChangeEvent.LOCAL_ENTRIES_CHANGED)
    }
  }

  val state
    get() = stateHolder.observable

  fun onSettingsChanged(oldSettings: AppSettings, newSettings: AppSettings) {
    // Node changes win: if nodes and dataDir both differ, only one PROJECTS_SETTINGS_CHANGED
    // rebuild runs.
    if (oldSettings.getNodes() != newSettings.getNodes()) {
      updateProjects(ChangeEvent.PROJECTS_SETTINGS_CHANGED)
    } else if (oldSettings.dataDir != newSettings.dataDir) {
      updateProjects(ChangeEvent.THEME_CHANGED)
    }
  }

  companion object {

    private val strings: Array<String> = decodeTable()

    private val processor = ProjectListProcessor()

    /**
     * Filled by ProjectListProcessor.resolveFileType; nothing here removes entries.
     */
    internal val cache = mutableMapOf<String, RepoSpec>()

    // Unpacks the string table from its two packed segments.
    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(15)
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 15
      var index = -1
      var key = 49
      var secondPart = false
      if (data.isEmpty()) return placeholderStrings(15)
      // Same scheme as in ProjectListProcessor, with its own table size, keys and chunk sizes.
      while (true) {
        index++
        table[count++] = decode(key, mask(data.substring(index, index + chunk)))
        index += chunk
        if (index < length) {
          chunk = data[index].code
          continue
        }
        if (secondPart) {
          break
        }
        data = ""
        length = data.length
        chunk = 5
        index = -1
        key = 98
        secondPart = true
      }
      return table as Array<String>
    }

    private fun mask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x55).toChar()
      }
      return chars
    }

    /**
     * XORs each char with key combined with a seven-step repeating salt.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 93
          1 -> 13
          2 -> 116
          3 -> 28
          4 -> 126
          5 -> 2
          else -> 85
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }

}
