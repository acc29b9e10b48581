/*
 * Prepares Build lists for display in steps ProjectsController chains: merging same-named entries,
 * keeping those newer than their last update, flagging selection, adding local installs as pages
 * and tagging from a settings file. Apart from dedupeByName, which returns duplicate() results,
 * the steps change the Builds they receive.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.Locale

class ProjectListProcessor {

  /**
   * Groups keep first-seen order, and a group of one passes through as its duplicate().
   */
  fun dedupeByName(projects: List<Build>): List<Build> {
    val groups = LinkedHashMap<String, MutableList<Build>>()
    projects.forEach { project ->
      // On Windows names differing only in case belong to the same group.
      val key = if (PlatformInfo2.instance.windows) project.name.lowercase(Locale.getDefault()) else project.name
      groups.compute(key) { _, group -> (group ?: mutableListOf()).apply { add(project) } }
    }
    val result = ArrayList<Build>()
    for (group in groups.values) {
      if (group.size > 1) {
        // The sorted head is duplicated as the base and the others add their pages in sorted
        // order, e.g. [a, b, c] gives a plus the pages of b, then c.
        group.sortWith { a, b -> ConnectionSettings.compareActiveFirst(a, b) }
        val merged = group.first().duplicate()
        for (i in 1 until group.size) {
          merged.addPagesFrom(group.toTypedArray()[i])
        }
        // The first installed page in merged order supplies the icon; with none installed the icon
        // stays as duplicate() left it.
        for (page in merged.pages) {
          if (page.isInstalled()) {
            merged.icon = jsonObjectOf(strings[8] to page.getVersion(), strings[7] to page.getDisplayName())
            break
          }
        }
        merged.normalize()
        result.add(merged)
      } else {
        result.add(group.first().duplicate())
      }
    }
    return result
  }

  fun markSelected(
      projects: List<Build>,
      selectedProjects: Set<String>
  ) = projects.onEach { it.active = selectedProjects.contains(it.name) }

  /**
   * A name with no recorded update falls back to Instant.MIN and so passes; one updated at 10:00
   * with a 09:00 release is dropped.
   */
  fun filterUpdated(
      projects: List<Build>,
      lastUpdates: Map<String, Instant>
  ) = projects.filterTo(mutableListOf()) {
    (lastUpdates[it.name] ?: Instant.MIN) < it.releaseDate
  }

  /**
   * Lookups are cached per first-page version, null results included via containsKey, so each
   * version is queried once; projects without pages are skipped.
   */
  fun attachEntries(localEntries: List<AppInfo>, projects: List<Build>): List<Build> {
    val result = projects.toMutableList()
    val installed = mutableMapOf<String, List<AppInfo>?>()
    for (project in result) {
      if (project.pages.isEmpty()) {
        continue
      }
      val version = project.pages[0].getVersion()
      if (!installed.containsKey(version)) {
        installed[version] = ToolboxAppManager.sameProduct(localEntries, version)
      }
      installed[version]?.forEach { project.addPage(UpdateItem(it, "")) }
    }
    return result
  }

  fun applyFileTypes(projects: List<Build>) = projects.forEach { applyFileType(it) }

  /**
   * The resolved RepoSpec is cached in ProjectsController.cache by absolute path, shared across
   * calls and instances.
   */
  private fun resolveFileType(project: Build): RepoSpec =
      File(project.name).childFile(strings[13]).childFile(strings[9]).let { settingsFile ->
        ProjectsController.cache
            .computeIfAbsent(settingsFile.absolutePath, FileEntryResolver(settingsFile))
      }

  /**
   * Only a spec other than RepoSpec.DEFAULT becomes a tag.
   */
  private fun applyFileType(project: Build) = resolveFileType(project).let { spec ->
    spec.takeIf { repo ->
      repo != RepoSpec.DEFAULT
    }?.let { repo -> project.addTag(repo) }
  }

  companion object {

    private val strings: Array<String> = decodeTable()

    // Unpacks the string table from its two packed segments.
    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(14)
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 6
      var index = -1
      var key = 64
      var secondPart = false
      if (data.isEmpty()) return placeholderStrings(14)
      // Each entry's length is the char code just before it, and a second segment follows with its
      // own key.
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
        chunk = '4'.code
        index = -1
        key = 16
        secondPart = true
      }
      return table as Array<String>
    }

    private fun mask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4a).toChar()
      }
      return chars
    }

    /**
     * Every char is XORed with key combined with a salt that repeats every seven positions.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 64
          1 -> 80
          2 -> 94
          3 -> 3
          4 -> 92
          5 -> 21
          else -> 74
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
