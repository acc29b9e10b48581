package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File

/**
 * Object for verifying file integrity using checksums
 */
object FileVerifier {
    /**
     * Verify the file size and all hashes
     */
    fun verify(source: ItemSource, file: File) {
        VerificationUtils.verifySize(source, file)
        VerificationUtils.verifyDigests(source, file)
    }

    /**
     * Verify the file against the manifest held in the given node
     */
    fun verifyManifest(manifest: ObjectNode, file: File) {
        val source = VerificationUtils.wrapManifest(manifest)
        verify(source, file)
    }

    /**
     * Check if two AppInfo2 sources share at least one digest entry
     */
    fun sharesEntry(info1: AppInfo2, info2: AppInfo2): Boolean {
        val entries1 = VerificationUtils.fromLocalFile(info1).items
        val entries2 = VerificationUtils.fromLocalFile(info2).items

        for (spec1 in entries1) {
            for (spec2 in entries2) {
                if (spec1 == spec2) {
                    return true
                }
            }
        }
        return false
    }
}
