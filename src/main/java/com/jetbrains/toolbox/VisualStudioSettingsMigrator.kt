/*
 * Finds Visual Studio installations and registers them as plugin entries in three passes inside
 * postProcess. The first pass walks registry subkeys in both hives and both registry views,
 * resolves a directory from one value or from an executable's location, and hands it to scanPath.
 * The second pass reads install directories from HKLM and adds an entry per install, plus entries
 * for matching HKCU subkeys. The third pass adds entries for each instance from VisualStudio2017
 * and for its local settings folders. All key names, value names and log texts come from a string
 * table built once in the companion object.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class VisualStudioSettingsMigrator : PluginScanner() {
  override fun postProcess() {
    // Both hives and both views are searched, so a subkey present in several of them is processed
    // once per place it appears.
    for (registryHive in listOf<RegistryHive>(RegistryHive.RegistryHive_HKCU, RegistryHive.RegistryHive_HKLM)) {
      for (view32Bit in listOf<Boolean>(true, false)) {
        val regPrefix = strings[12]
        for (subKey in WindowsRegistry.listRegistrySubkeys(registryHive, regPrefix, view32Bit)) {
          // Only subkeys for which isIgnored returns true go on to be read.
          if (isIgnored(subKey)) {
            var path: String = WindowsRegistry.readRegistryString(registryHive, "$regPrefix\\$subKey", strings[31], view32Bit)
            if (path.isNotEmpty()) {
              path = path
            } else {
              val executablePath: String = WindowsRegistry.readRegistryString(
                registryHive,
                "$regPrefix\\$subKey",
                strings[30],
                view32Bit
              )
              if (executablePath.isNotEmpty()) {
                val exePath: File = File(executablePath)
                // The directory taken is two levels above the executable. A missing executable
                // gives an empty path, which the check below rejects.
                path = if (exePath.exists()) {
                  exePath.parentFile.parent
                } else {
                  ""
                }
              } else {
                path = ""
              }
            }
            val id: String = WindowsRegistry.readRegistryString(registryHive, "$regPrefix\\$subKey", strings[16], view32Bit)
            val maturity: String = WindowsRegistry.readRegistryString(registryHive, "$regPrefix\\$subKey", strings[22], view32Bit)
            // All three values must be non-empty and the directory must exist before scanPath
            // runs.
            if ("" != path && File(path).exists() && "" != id && "" != maturity) {
              Logger.info((strings[9] + path + ' ' + id + strings[7] + maturity + ')'))
              val additionalPath: String = WindowsRegistry.readRegistryString(registryHive, "$regPrefix\\$subKey", strings[0], view32Bit)
              scanPath(path, additionalPath)
            }
          }
        }
      }
    }
    val regPrefix = strings[11]
    val settingsFolderName = strings[15]
    for (view32Bit in listOf<Boolean>(true, false)) {
      for (subKey in WindowsRegistry.listRegistrySubkeys(RegistryHive.RegistryHive_HKLM, regPrefix, view32Bit)) {
        val installDir: String = WindowsRegistry.readRegistryString(RegistryHive.RegistryHive_HKLM, "$regPrefix$subKey", strings[23], view32Bit)
        if ("" != installDir && File(installDir).exists()) {
          val toolsPath = File(installDir, settingsFolderName)
          // Installs without the settings folder are logged and get no entry.
          if (!toolsPath.exists()) {
            Logger.info((strings[24] + installDir + strings[25] + toolsPath + strings[5]))
            continue
          }
          Logger.info((strings[28] + subKey + strings[8] + installDir))
          // Uses the known name for subKey from VisualStudio2022.knownVersions, or subKey itself
          // when the map lacks it.
          val versionFlavor: String = strings[34] + (VisualStudio2022.knownVersions[subKey] ?: subKey)
          addPlugin(CompanionHolder.instance.buildEntry(toolsPath, subKey, "", null, versionFlavor))
          // HKCU subkeys under the same prefix are searched for variants of this install.
          for (key in WindowsRegistry.listRegistrySubkeys(RegistryHive.RegistryHive_HKCU, regPrefix, view32Bit)) {
            if (key.startsWith(subKey) && !key.startsWith("$subKey") && key != subKey) {
              // The configuration name is what follows subKey. For example, key "16.0Exp" with
              // subKey "16.0" gives "Exp".
              val configurationName = key.substring(subKey.length)
              Logger.info((strings[3] + configurationName))
              addPlugin(CompanionHolder.instance.buildEntry(toolsPath, subKey, configurationName, null, versionFlavor))
            }
          }
        }
      }
    }

    val vsInstances: List<VisualStudio2017Instance> = VisualStudio2017.enumerateInstances()
    for (inst in vsInstances) {
      Logger
        .info((strings[32] + inst.instanceId + ' ' + inst.displayName + ' ' + inst.version + strings[6] + inst.installPath))
      // Instances whose install path no longer exists are skipped with a warning.
      if (!File(inst.installPath).exists()) {
        Logger
          .warn((strings[20] + inst.installPath + strings[2]))
        continue
      }

      val vsRoot = File(inst.installPath, strings[33])

      if (!vsRoot.exists()) {
        Logger
          .warn((strings[21] + vsRoot.path + strings[19] + strings[18] + inst.installPath + strings[26]))
        continue
      }
      addPlugin(CompanionHolder.instance.buildEntry(vsRoot, inst.version, "", inst.instanceId, inst.displayName))
      val localApplicationData = File(AppPaths.dataPath)
      val vsLocalData = localApplicationData.childFile(strings[4]).childFile(strings[29])
      Logger.info(vsLocalData.path)
      val versionName = inst.version.split(*charArrayOf())
      if (versionName.size >= 2) {
        // For example, parts "17" and "0" with id "abc" give "170abc". A folder "170abcExp" then
        // yields the configuration "Exp" below.
        val start = versionName[0] + "" + versionName[1] + "" + inst.instanceId
        // A null listing becomes an empty list. Sorting adds the entries in name order.
        val settingsFolders = vsLocalData.listFiles(NamePatternDirectoryFilter(start))?.map { it.name }
          ?.let { it.sorted() } ?: listOf()
        settingsFolders.forEach { name ->
          if (name != start && name.startsWith(start)) {
            val configurationName = name.substring(start.length)
            Logger.info((strings[14] + vsLocalData.childFile(name).path))
            addPlugin(
              CompanionHolder.instance.buildEntry(
                vsRoot,
                inst.version,
                configurationName,
                inst.instanceId,
                inst.displayName
              )
            )
          }
        }
      }
    }
  }

  companion object {
    /**
     * Built once when the companion is first used. postProcess reads indices 0 to 34.
     */
    private val strings: Array<String> = unpackStrings()

    // Rebuilds the string table from its two packed segments.
    @Suppress("UNCHECKED_CAST")
    private fun unpackStrings(): Array<String> {
      val result = arrayOfNulls<String>(35)
      var index = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 15
      var position = -1
      var key = 72
      var secondSegment = false
      if (data.isEmpty()) return placeholderStrings(35)
      // Each pass decodes the chunk that starts after position. It then reads the next chunk's
      // length from the character that follows. Once the first segment ends, it switches once to
      // the second segment with its own key and first length, and it stops at the end of that
      // segment.
      while (true) {
        // Steps over the length character, or from -1 to 0 at the start of a segment.
        position++
        val chunk = data.substring(position, position + chunkLength)
        result[index++] = decode(key, mask(chunk))
        position += chunkLength
        if (position < dataLength) {
          // The next chunk's length is the code of this separator character.
          chunkLength = data[position].code
          continue
        }
        if (secondSegment) {
          break
        }
        data = ""
        dataLength = data.length
        chunkLength = 22
        position = -1
        key = 50
        secondSegment = true
      }
      // The cast relies on the two segments together filling all 35 slots.
      return result as Array<String>
    }

    private fun mask(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // Only a chunk of one character is changed here. Longer chunks are returned as they are.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x39).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The salt cycles every seven characters. For example, with key 72, index 0 XORs with 72
        // xor 65 = 9.
        val salt = when (i % 7) {
          0 -> 65
          1 -> 1
          2 -> 105
          3 -> 66
          4 -> 23
          5 -> 107
          else -> 57
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      // Interning lets equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
