/*
 * Loads one ToolboxEntry per module name concurrently and merges their feed items and patches into
 * a single FeedBundle. collectDescriptors opens a progress task and runs loadModules on the IO
 * dispatcher. It collects the entries into a LinkedHashMap through MapCollector, stores that map
 * as modulesByName and flattens it. loadModule builds each module's flow from a
 * FeedDownloadContext, which receives this loader, the shared downloader, the progress task and
 * one OperationResult. If that result reports failure, the task title changes before finish is
 * called, on both the success and the exception paths.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class ProjectDescriptorLoader(
    val verifier: CertChainVerifier,
    private val moduleNames: List<String>,
    private val settings: ConfigStore,
    private val progress: ProgressReporter
) {
    /**
     * This map is replaced only when a whole collection succeeds. A failed call keeps the previous
     * map, and the map is empty before the first call.
     */
    private var modulesByName: Map<String, ToolboxEntry> = emptyMap()

    suspend fun collectDescriptors(
        indefinite: Boolean
    ): FeedBundle {
        val downloader = AsyncDownloader(settings)
        // A true indefinite value gives an INDETERMINATE task, and false gives INFERIOR.
        val totalProgress = progress.createTask(
            stringTable[5],
            if (indefinite) {
                DisplayMode.INDETERMINATE
            } else {
                DisplayMode.INFERIOR
            }
        )
        // A single status object is shared by every module's download context and is read after
        // collection.
        val status = OperationResult()
        val bundle: FeedBundle
        try {
            // Insertion order follows the order in which the merged flow emits, not the order of
            // moduleNames, because modules finish concurrently.
            val modulesMap = LinkedHashMap<String, ToolboxEntry>()
            // flowOn moves only the upstream loading onto IO. MapCollector still runs sequentially
            // in the caller's context, so the plain LinkedHashMap is never written from two
            // threads.
            loadModules(totalProgress, downloader, status).flowOn(
                Dispatchers.IO
            ).collect(
                MapCollector(
                    modulesMap
                )
            )
            setModulesByName(modulesMap)
            // Feed items and patches are concatenated module by module, in the map's insertion
            // order.
            bundle = FeedBundle(
                modulesByName.values.flatMap { it.downloadInfo.feedItems },
                modulesByName.values.flatMap { it.downloadInfo.patches }
            )
        } catch (e: Throwable) {
            if (!status.successful) {
                totalProgress.setTitle(
                    stringTable[4]
                )
            }
            totalProgress.finish()
            throw e
        }
        // A status that reports failure only changes the title here. The bundle built from
        // whatever modules arrived is still returned.
        if (!status.successful) {
            totalProgress.setTitle(
                stringTable[7]
            )
        }
        totalProgress.finish()
        return bundle
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun loadModules(
        progressTask: ProgressTracker,
        downloader: AsyncDownloader,
        resultStatus: OperationResult
    ): Flow<ToolboxEntry> {
        // flatMapMerge collects the per-module flows concurrently, up to the library's default
        // concurrency limit, and interleaves what they emit.
        return moduleNames.asFlow().flatMapMerge { moduleKey: String ->
            loadModule(moduleKey, progressTask, downloader, resultStatus)
        }
    }

    /**
     * This only builds a cold flow. Nothing runs for the module until the flow is collected.
     */
    internal suspend fun loadModule(
        moduleKey: String,
        progressTracker: ProgressTracker,
        downloader: AsyncDownloader,
        status: OperationResult
    ): Flow<ToolboxEntry> {
        return flow(
            FeedDownloadContext(
                this, moduleKey,
                downloader, progressTracker, status
            )
        )
    }

    /**
     * This is the only place modulesByName is assigned, and it is called only after collection
     * succeeds.
     */
    private fun setModulesByName(modules: Map<String, ToolboxEntry>) {
        modulesByName = modules
    }

    fun getModulesByName(): Map<String, ToolboxEntry> {
        return modulesByName
    }

    companion object {
        private val stringTable: Array<String>

        // Unpacks the length-prefixed, XOR-encoded string table from two packed segments.
        init {
            val table = arrayOfNulls<String>(8)
            var stringIndex = 0
            var dataString = ""
            var dataLength = "".length
            var charLength = 15
            var positionIndex = -1
            var decodeFactor = 81
            var lastSegment = false
            // If dataString is empty, the table is filled from placeholderStrings(8). Otherwise
            // chunks of charLength characters are decoded, and each length is read from the
            // character that follows the previous chunk.
            if (dataString.isEmpty()) placeholderStrings(8).copyInto(table) else while (true) {
                positionIndex++
                table[stringIndex++] = decodeChars(
                    decodeFactor,
                    prepareChars(dataString.substring(positionIndex, positionIndex + charLength))
                )
                positionIndex += charLength
                if (positionIndex < dataLength) {
                    charLength = dataString[positionIndex].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                // The second segment starts with its own boundary, chunk length and key, and the
                // loop breaks once it is finished.
                lastSegment = true
                dataString = ""
                dataLength = "".length
                charLength = 5
                positionIndex = -1
                decodeFactor = 110
            }
            @Suppress("UNCHECKED_CAST")
            stringTable = table as Array<String>
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a chunk of a single character gets an extra fixed XOR.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6e).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            // Each character is XORed with the key combined with a mask that repeats every seven
            // positions.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 46
                    1 -> 79
                    2 -> 110
                    3 -> 99
                    4 -> 70
                    5 -> 42
                    else -> 110
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
