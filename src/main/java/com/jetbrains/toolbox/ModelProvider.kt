/*
 * Rebuilds and publishes the entry snapshot. refresh filters items, extras, and installed and
 * pending apps through the policy, then passes them to the builder together with the projects and
 * plugins. It stores the result and then notifies observers with the triggering reason. current
 * reads the stored snapshot without rebuilding it, and getEvents exposes the reason stream as
 * read-only.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class ModelProvider(
    private val store: StateHolder,
    private val source: InstallManager,
    private val lookup: ToolSource,
    private val builder: ModelBuilder,
    private val policy: EntryFilter,
    private val projectsController: ProjectsController,
    private val plugins: List<Persistable>
) : ItemRepository {
    private val events = ObservableValue<CheckReason>()
    override fun refresh(event: CheckReason): EntrySnapshot {
        Logger.info(decoded[7] + event)
        // Pending items are read only once, so the filtered and unfiltered pending lists come from
        // the same read; the unfiltered list goes to dependency collection.
        val list = source.pendingItems
        val snapshot = builder.build(policy.filterInfos(lookup.getItems()), policy.filterEntries(lookup.getExtras()), policy.filterTargets(source.installedItems), policy.filterTargets(list), list, projectsController.projects, plugins)
        // The state is stored before dispatch, so observers that call current see the new
        // snapshot.
        store.setState(snapshot)
        events.dispatch(event)
        return snapshot
    }

    override fun current(): EntrySnapshot {
        return store.getState()
    }

    fun getEvents(): ReadOnlyObservable<CheckReason> {
        return events.observable
    }

    companion object {
        private val decoded: Array<String> = decodeStrings()

        // The encoded data holds two segments of length-prefixed chunks, each segment with its own key
        private fun decodeStrings(): Array<String> {
            val result = Array(9) { "" }
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 11
            var position = -1
            var key = 23
            var lastSegment = false
            if (encoded.isEmpty()) return placeholderStrings(9)
            while (true) {
                // Each chunk is read after its length character. When the first segment ends,
                // decoding restarts on the second with chunk length 15 and key 108, filling the
                // array of 9.
                position++
                result[count++] = loosePad(key, tightEncrypt(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = encoded[position].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = 15
                position = -1
                key = 108
                lastSegment = true
            }
            return result
        }

        private fun tightEncrypt(chunk: String): CharArray {
            val value = chunk.toCharArray()
            if (value.size < 2) {
                value[0] = (value[0].code xor 0x52).toChar()
            }

            return value
        }

        private fun loosePad(
            key: Int, chars: CharArray
        ): String {
            var i = 0
            while (i < chars.size) {
                val s = when (i % 7) {
                    0 -> 119
                    1 -> 36
                    2 -> 10
                    3 -> 7
                    4 -> 108
                    5 -> 48
                    else -> 82
                }

                // The mask is key xor a value that repeats every 7 positions; for example, key 23
                // at i = 0 gives 23 xor 119 = 96.
                chars[i] = (chars[i].code xor (key xor s)).toChar()
                i++
            }

            return String(chars).intern()
        }
    }
}
