/*
 * Holds a repository URL with its version-control type and decides whether two specs match under
 * looser rules than equality. matches first requires the same type, then parses both URLs with
 * VersionMatcher, demands exact second and third fields, and normalizes the fourth field before
 * comparing it. The first field may differ in a few listed cases. equals and hashCode use only the
 * raw url and vcsType, and createProvider passes the spec through HeaderWriter and buildObject to
 * get a Jackson ObjectNode.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

// Other callers name this class ConnectionRequest.
typealias ConnectionRequest = RepoSpec

class RepoSpec(val url: String, val vcsType: VcsType = VcsType.Git) {
    companion object {

        val DEFAULT = RepoSpec("", VcsType.Git)
    }

    fun createProvider(): ObjectNode {
        return buildObject(HeaderWriter(this))
    }

    fun matches(other: RepoSpec): Boolean {
        // A type mismatch rejects at once, before any URL parsing.
        if (vcsType != other.vcsType) return false
        val thisUrl = VersionMatcher(url)
        val otherUrl = VersionMatcher(other.url)
        // Only the fourth and first fields get the tolerant handling below.
        if (thisUrl.getSecondField() != otherUrl.getSecondField() || thisUrl.getThirdField() != otherUrl.getThirdField()) return false
        // Both paths get the same trailing suffix before they are compared
        var thisDomain = thisUrl.getFourthField() ?: StipsCLI.strings[877]
        if (!thisDomain.endsWith(StipsCLI.strings[878])) {
            thisDomain = thisDomain + StipsCLI.strings[879]
        }
        var otherDomain = otherUrl.getFourthField() ?: StipsCLI.strings[880]
        if (!otherDomain.endsWith(StipsCLI.strings[881])) {
            otherDomain = otherDomain + StipsCLI.strings[882]
        }
        // Git specs with one particular second field get an extra suffix rewrite and a set test on
        // the first field, and all others use the pairwise rules in the else branch.
        if (vcsType == VcsType.Git && thisUrl.getSecondField() == StipsCLI.strings[883]) {
            if (thisDomain.endsWith(StipsCLI.strings[884])) {
                thisDomain = thisDomain.substring(0, thisDomain.length - 5) + StipsCLI.strings[885]
            }
            if (otherDomain.endsWith(StipsCLI.strings[886])) {
                otherDomain = otherDomain.substring(0, otherDomain.length - 5) + StipsCLI.strings[887]
            }
            if (thisDomain != otherDomain)
                return false
            // Differing first fields still match when both lie in the same four-value set.
            if (thisUrl.getFirstField() != otherUrl.getFirstField()) {
                return setOf(StipsCLI.strings[888], StipsCLI.strings[889], StipsCLI.strings[890], StipsCLI.strings[891]).let {
                    it.contains(thisUrl.getFirstField()) && it.contains(otherUrl.getFirstField())
                }
            }
        } else {
            if (thisDomain != otherDomain)
                return false
            // The receiver and the argument are tested against different strings, so swapping the
            // two specs may change the result.
            if (thisUrl.getFirstField() != otherUrl.getFirstField()) {
                if (thisUrl.getFirstField() == StipsCLI.strings[892] && (otherUrl.getFirstField() == StipsCLI.strings[893] || otherUrl.getFirstField() == StipsCLI.strings[894]))
                    return true
                if ((thisUrl.getFirstField() != StipsCLI.strings[895] && thisUrl.getFirstField() != StipsCLI.strings[896]) || otherUrl.getFirstField() != StipsCLI.strings[897])
                    return false
            }
        }
        return true
    }

    override fun toString(): String {
        return StipsCLI.strings[898] + url + StipsCLI.strings[899] + vcsType + StipsCLI.strings[900]
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + vcsType.hashCode()
        return result
    }

    /**
     * Equality needs identical url text, so specs that match can still be unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RepoSpec) return false

        if (url != other.url) return false
        if (vcsType != other.vcsType) return false

        return true
    }


}
