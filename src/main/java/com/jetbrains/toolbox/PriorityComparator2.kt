/*
 * Orders items by descending version code, so code 5 sorts before 3. On a tie it calls the
 * release-date comparator with swapped arguments, putting lower semantic versions first.
 */
package com.jetbrains.toolbox

object PriorityComparator2 : Comparator<FeedItem2> {
    override fun compare(o1: FeedItem2, o2: FeedItem2): Int {
        val code1 = o1.versionCode
        val code2 = o2.versionCode
        return if (code1 == code2) {
            FeedItem2.releaseDateComparator.compare(o2, o1)
        } else {
            code2.compareTo(code1)
        }
    }
}
