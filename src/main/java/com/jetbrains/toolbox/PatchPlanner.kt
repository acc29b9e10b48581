/*
 * Plans, for one application type, the cheapest known patch route from an installed build to each
 * reachable build. The init uses installed items that pass PatchInstaller.verifyItem as starting
 * points at cost 0 and keeps verified patches of the same type. It then repeatedly takes the
 * cheapest patch whose source build already has a cost, in the manner of Dijkstra, and records the
 * patch for each build reached for the first time or more cheaply. find later walks those records
 * backwards from a requested build to an installed one.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

 class PatchPlanner(
    applicationType: String,
     localItems: List<AppInfo>,
     patches: List<PatchItem>

) {
     /**
      * Installed starting builds keyed by title, in insertion order.
      */
     private val targets: MutableMap<String, AppInfo> = LinkedHashMap()
     /**
      * For each build reached, the patch whose arrival cost was lowest when it was recorded.
      */
     private val resolvedPatches: MutableMap<String, PatchItem> = LinkedHashMap()

    /**
     * Scores each remaining patch whose source build already has a cost as that cost plus its
     * size; ties keep the first in list order. Example: dist {A:0, B:5} with patches A→C of size 7
     * and B→C of size 1 scores 7 and 6, so B→C is chosen and removed from active. Returns null
     * when no remaining patch starts at a costed build.
     */
    private fun pickCheapest( dist: Map<String, Long>,  active: MutableList<PatchItem>): PatchItem? {
        var best: PatchItem? = null
        var bestScore: Long = 0
        for (patch in active) {
            val base = dist[patch.getFromBuild()] ?: continue
            val cost = base + patch.getSize()

            if (best == null || cost < bestScore) {
                best = patch
                bestScore = cost
            }
        }

        return best?.also { active.remove(it) }
    }

    // returns null if no chain exists or it is not smaller than the item itself
    fun find( item: FeedItem2): ItemGroup? {
        val chain = buildChain(item)
        // Example: item.size 100 with a chain whose totalSize is 100 gives null.
        return if (chain != null && chain.totalSize() < item.size) chain else null
    }

    /**
     * Walks backwards from item.label. An installed build ends the walk, with an empty patch list
     * if the label itself is installed; otherwise the recorded patch is prepended and the walk
     * moves to its source build. A key with neither entry returns null. Example: A installed, A→B
     * and B→C recorded, so label C yields [A→B, B→C] on base A.
     */
    private fun buildChain( item: FeedItem2): ItemGroup? {
        val patches = ArrayList<PatchItem>()
        var key = item.label

        while (true) {
            val base = targets[key]
            if (base != null) {
                return ItemGroup(base, patches)
            }

            val next = resolvedPatches[key] ?: return null
            // Prepending keeps the list in apply order, from the base build upward.
            patches.add(0, next)
            key = next.getFromBuild()
        }
    }

    companion object {
         private val strings: Array<String>

        private fun xorInverse(input: String): CharArray {
            val chars = input.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 67).toChar()

            }
            return chars
        }

        private fun decryptString(keyIndex: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                val mask = when (i % 7) {
                    0 -> 21
                    1 -> 109
                    2 -> 16
                    3 -> 5
                    4 -> 28
                    5 -> 90
                    else -> 67
                }
                chars[i] = (chars[i].code xor (keyIndex xor mask)).toChar()
                i++
            }
            return String(chars).intern()
        }

        init {
             var blob = ""
            // Seven entries, which the init below fills before the debug log reads indices 0, 3
            // and 6.
            strings = Array<String>(7) { "" }
             var count = 0
             var blockLen: Int
            var stride: Int
            blockLen = blob.length
            stride = 16
            var index = -1
            // An empty blob copies placeholderStrings(7) in; otherwise chunk lengths come from the
            // character after each chunk.
            if (blob.isEmpty()) placeholderStrings(7).copyInto(strings) else while (true) {
                index++
                val part = blob.substring(index, index + stride)
                 val decrypted = decryptString(60, xorInverse(part))
                 strings[count++] = decrypted
                index += stride
                if (index >= blockLen) {
                    break
                }
                stride = blob[index].code
            }

            blob = ""
            blockLen = blob.length
            stride = 10

            index = -1
            // Runs only for a non-empty blob and continues filling from count.
            if (blob.isNotEmpty()) while (true) {
                index++
                val part = blob.substring(index, index + stride)
                 val d1 = decryptString(119, xorInverse(part))
                strings[count++] = d1
                index += stride
                if (index >= blockLen) break
                stride = blob[index].code
            }
        }
    }

    init {
         val candidates = ArrayList<PatchItem>()

        for (item in localItems) {
            // An item is a start only if its type matches and its manifest resolves to a file;
            // items sharing a title overwrite each other, so the last one wins.
            val isTarget = applicationType == item.name && PatchInstaller.instance.verifyItem(item)
            if (isTarget) {
                targets[item.title] = item
            }
        }

        // With no starting point nothing is planned, resolvedPatches stays empty and find always
        // returns null.
        if (!targets.isEmpty()) {
            for (candidate in patches) {
                if (applicationType == candidate.getName() && PatchInstaller.instance.verifyPatch(candidate)) {
                    candidates.add(candidate)
                }
            }

            // cheapest-first relaxation starting from the installed items
             val dist = LinkedHashMap<String, Long>()
            for (entry in targets.values) {
                dist[entry.title] = 0L
            }

            var totalTime: Long = 0

            // Each round removes one patch, so the loop runs at most candidates.size times; a
            // patch whose source is never reached stays unused.
            while (true) {
                val start = System.currentTimeMillis()
                val cheapest = pickCheapest(dist, candidates) ?: break
                val fromKey = cheapest.getFromBuild()
                val elapsed = System.currentTimeMillis() - start

                totalTime += elapsed
                // The !! holds because pickCheapest only returns patches whose source build is in
                // dist.
                val baseCost = dist[fromKey]!!
                val addedCost = cheapest.getSize()

                val finish = baseCost + addedCost
                val toKey = cheapest.getToBuild()

                // A build already reached at equal or lower cost keeps its earlier patch; C at 6
                // is not replaced by a route costing 6 or 7.
                if (dist.containsKey(toKey) && dist[toKey]!! <= finish) {
                    continue
                }
                dist[toKey] = finish
                resolvedPatches[toKey] = cheapest
            }
            // Logs the type, the number of starting builds and every build that got a cost.
            Logger.debug(strings[3] + applicationType + strings[6] + targets.size + strings[0] + dist.keys)
        }
    }


}
