/*
 * Applies the same rule as BuildDateComparator: higher semantic version first, and for equal ones
 * the higher parsed label first.
 */
package com.jetbrains.toolbox

object ReleaseDateComparator : Comparator<FeedItem2> {
    override fun compare(o1: FeedItem2, o2: FeedItem2): Int {
        val semver1 = o1.semanticVersion
        val semver2 = o2.semanticVersion
        return if (semver1 == semver2) {
            Version(o2.label) compareTo Version(o1.label)
        } else {
            semver2 compareTo semver1
        }
    }
}
