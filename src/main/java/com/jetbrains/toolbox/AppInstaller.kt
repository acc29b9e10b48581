/*
 * Installs an app into installDir, either by patching the existing copy or by downloading and
 * unpacking a full archive, and then records the install info in infoFile. install calls prepare,
 * which reads infoFile to spot an identical install and return early, then empties installDir
 * through prepareDirectory. With a patch group, applyPatches downloads every patch into a temp
 * directory and hands them all to ArchiveInstaller at once. If that returns anything but
 * SUCCEEDED, the directory is emptied again and unpack downloads the full archive and runs
 * ProductUpdater. Every download goes through download, which fetches with AsyncDownloader and
 * checks the file with FileVerifier, while one shared ProgressTracker reports each stage.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.ResultStatus.ALREADY_HERE
import com.jetbrains.toolbox.ResultStatus.FAILED
import com.jetbrains.toolbox.ResultStatus.SUCCEEDED
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files

/**
 * Takes [AppInfo2] and an optional [ItemGroup] of patches,
 * checks if it's already available, downloads & verifies if necessary,
 * then installs or patches the App located at [installDir]
 */
class AppInstaller(
    private val installInfo: AppInfo2,
    private val patchSet: ItemGroup?,
    private val installDir: File,
    private val infoFile: File,
    private val progress: ProgressTracker,
    private val settings: ConfigStore,
    private val listeners: List<EntryListener>,
) {

    /**
     * Tries to install or patch the app and saves the install info.
     * @return an [UpdateRequest]
     */
    fun install(): UpdateRequest {
        // All the work happens in prepare, and only a FAILED source stops here, so an ALREADY_HERE
        // result still rewrites infoFile.
        val status = prepare()
        if(status.getSource() == ResultStatus.FAILED)
            return status

        try {
            // A write failure keeps the source and policy of the prepare result but adds the error
            // text and passes false as the last argument.
            JsonFileStore.write(infoFile, installInfo.withHash())
        } catch (t: Throwable) {
            val message = "${STRINGS[10]}$infoFile${STRINGS[32]}${t.message}"
            return UpdateRequest(status.getSource(), message, status.getPolicy(), false)
        }

        Logger.info("${STRINGS[50]}${installInfo.name} ${installInfo.label}${STRINGS[40]}$installDir.")
        return status
    }

    /**
     * Handles installation logic.
     */
    fun prepare(): UpdateRequest {

        // An unreadable info file is only logged and then treated as absent, so the install goes
        // ahead.
        if(infoFile.exists()) {
            val info = runCatching {
                JsonFileStore.read(infoFile)
            }.onFailure {
                Logger.warn(it, "${STRINGS[0]}$infoFile")
            }.getOrNull()

            if(info != null) {
                val oldInfo = AppInfo2(info)
                // if similar installation exists
                if(oldInfo.isSameApp(installInfo)) {
                    // The early return needs both the same app and a shared entry; a matching app
                    // with a different entry only logs and falls through to a reinstall.
                    if(FileVerifier.sharesEntry(oldInfo, installInfo)) {
                        // we already have it!
                        Logger.info(STRINGS[25])
                        return UpdateRequest(ALREADY_HERE)
                    }
                    // A null or empty patch group only logs a warning here; an empty non-null
                    // group still goes to applyPatches.
                    if(patchSet == null || patchSet.getItems().isEmpty()) {
                        Logger.warn(STRINGS[18])
                    }
                    Logger.error("${STRINGS[12]}$installDir")
                }
            }
        }

        try {
            // The old install is removed before either path runs, so it is gone even when the
            // later steps fail.
            prepareDirectory()
        } catch (t: Throwable) {
            val message = "${STRINGS[19]}${t.message}"
            Logger.warn(message)
            return UpdateRequest(
                FAILED,
                "${STRINGS[33]}${t.message}"
            )
        }

        val outcome = if (patchSet != null) {

            // Exceptions that escape applyPatches, such as cancellation between patches, end the
            // install with FAILED and policy FAILED_DOWNLOAD, with no fallback to the full
            // archive.
            val outcome = try {
                applyPatches(patchSet)
            } catch (t: Throwable) {
                val message = "${STRINGS[22]}${t.message} $patchSet"
                Logger.error(message)
                return UpdateRequest(
                    source = FAILED,
                    name = (t.message ?: STRINGS[7]),
                    policy = PatchResult.FAILED_DOWNLOAD
                )
            }
            if (outcome == PatchResult.SUCCEEDED) {
                return UpdateRequest(
                    source = SUCCEEDED,
                    name = "",
                    policy = outcome
                )
            }

            // Both FAILED_DOWNLOAD and FAILED only pick the log text; in either case the full
            // archive is installed next.
            val problem =
                if (outcome == PatchResult.FAILED_DOWNLOAD) STRINGS[34] else STRINGS[6]
            Logger.error("${STRINGS[17]}$problem${STRINGS[26]}")
            // reset the directory again before unpacking
            try {
                // Patches that were partly applied may have left files behind, and those must not
                // mix with the unpacked archive.
                prepareDirectory()
            } catch (t: Throwable) {
                val message = "${STRINGS[33]}${t.message}"
                Logger.warn(message)
                return UpdateRequest(
                    FAILED,
                    "${STRINGS[33]}${t.message}"
                )
            }

            // The patch outcome becomes the policy of the final request, so a fallback install
            // reports, for example, SUCCEEDED with FAILED_DOWNLOAD, while a plain install reports
            // NO_PATCHES.
            outcome
        } else { // there is nothing to patch
            PatchResult.NO_PATCHES
        }

        try {
            unpack()
        } catch (t: Throwable) {
            // unpack rethrows through throwWithMessage, so t.message already carries the text for
            // the failed step.
            return UpdateRequest(
                source = FAILED,
                name = t.message ?: STRINGS[47],
                policy = outcome
            )
        }
        return UpdateRequest(SUCCEEDED, "", outcome)
    }

    fun unpack() {
        // dest for temporary download
        val tempDir = Files.createTempDirectory(STRINGS[28]).toFile()
        try {
            // raw archive
            val archive = File(tempDir, STRINGS[43])

            // NORMAL mode is sized to installInfo.size so that the progress of the download can be
            // shown in bytes.
            progress.update(
                DisplayMode.NORMAL,
                timestamp = installInfo.size,
                location = describe(STRINGS[37])
            )

            val downloader = AsyncDownloader(settings)

            // download the full archive
            try {
                download(downloader, createSpec(installInfo), archive, progress)
            } catch (e: Throwable) {
                Logger.warn(e, "${STRINGS[11]}${e.message}")
                // The error is logged and then rethrown with a new message, keeping the original
                // as its cause.
                throwWithMessage("${STRINGS[44]}${e.message}", e)
            }

            // Extraction has no byte count, so progress switches to indeterminate with a total of
            // 1 and is marked inactive.
            progress.update(
                DisplayMode.INDETERMINATE,
                timestamp = 1,
                location = describe(STRINGS[31]),
                active = false
            )

            try {
                ProductUpdater(
                    installInfo, archive, installDir
                ).execute()
            } catch (e: Throwable) {
                Logger.warn(e, "${STRINGS[29]}${e.message}")
                throwWithMessage("${STRINGS[46]}${e.message}", e)
            }

        } finally {
            // The temp directory is deleted whether the download and extraction succeed or throw.
            tempDir.deleteRecursively()
        }
        // This line is only reached on success, because each failure above rethrows.
        Logger.info("${STRINGS[16]}${installInfo.name} ${installInfo.label}${STRINGS[23]}$installDir.")
    }

    private fun applyPatches(patchGroup: ItemGroup): PatchResult {
        val downloader = AsyncDownloader(settings)

        val tempDir = Files.createTempDirectory(STRINGS[48]).toFile()
        try {
            // Sums all patch sizes, so patches of 10 and 25 give a total of 35 and the progress
            // covers the whole set rather than a single file.
            val totalSize =
                patchGroup.getItems().fold(0L) { prev, it -> prev + it.getSize() }

            progress.update(
                DisplayMode.NORMAL,
                timestamp = totalSize,
                location = describe(STRINGS[13])
            )

            val downloads = mutableListOf<Pair<ProductInfo2, File>>()

            // download patch archives one by one
            for (patch in patchGroup.getItems()) {
                // Files are numbered from the count already downloaded plus one, so the first
                // patch gets suffix 1 and the second gets 2.
                val archive: File = File(tempDir, STRINGS[9] + (1 + downloads.size))

                // Cancellation is checked before each patch and throws instead of returning a
                // PatchResult, so it reaches prepare as an exception.
                if (progress.isCancelled()) {
                    throwWithMessage(STRINGS[49])
                }

                Logger.debug("${STRINGS[53]}$patch")

                try {
                    download(
                        downloader,
                        createPatchSpec(patch),
                        archive,
                        progress
                    )
                } catch (e: Throwable) {
                    Logger.warn(e, "${STRINGS[1]}$patch${STRINGS[45]}${e.message}")
                    // One failed download stops the loop at once; patches already fetched are
                    // discarded along with the temp directory.
                    return PatchResult.FAILED_DOWNLOAD
                }
                // Each patch stays paired with its file in group order, and ArchiveInstaller
                // receives them in that order.
                downloads.add(patch to archive)
            }

            Logger.info(STRINGS[52])

            // all patches are applied in one step
            progress.update(
                DisplayMode.INDETERMINATE,
                timestamp = 1,
                location = describe(STRINGS[38]),
                active = false
            )

            try {
                ArchiveInstaller(
                    patchGroup.getChannel(),
                    downloads,
                    installDir, listeners
                ).install()
            } catch (e: Throwable) {
                Logger.error(e, "${STRINGS[30]}${e.message}")
                // This result makes prepare fall back to the full archive instead of failing the
                // install.
                return PatchResult.FAILED
            }
        } finally {
            tempDir.deleteRecursively()
        }
        return PatchResult.SUCCEEDED
    }

    /**
     * Prepares an empty and writable directory for further work.
     * Clears existing one.
     */
    private fun prepareDirectory() {
        try {
            deleteFile(installDir)
        } catch (e: Throwable) {
            Logger.info(e, "${STRINGS[21]}$installDir ${e.message}")
            // The delete error is wrapped with the directory path and kept as the cause.
            throwWithMessage("${STRINGS[24]}$installDir", e)
        }

        // The result of mkdirs is ignored; the existence check below decides whether preparation
        // succeeded.
        installDir.mkdirs()

        if (!installDir.exists()) {
            Logger.info("${STRINGS[8]}$installDir")
            throwWithMessage("${STRINGS[2]}$installDir")
        }
    }

    /**
     * @return a human readable description of the installed app followed by [step].
     */
    private fun describe(step: String): String {
        return "${installInfo.displayName} ${installInfo.version} $step"
    }

    /**
     * @return [AppInfo2] as a [Descriptor]
     */
    private fun createSpec(info: AppInfo2): Descriptor {
        return Descriptor(
            url = info.url,
            size = info.size,
            info = VerificationUtils.fromLocalFile(info)
        )
    }

    /**
     * @return [ProductInfo2] as a [Descriptor]
     */
    private fun createPatchSpec(info: ProductInfo2): Descriptor {
        return Descriptor(
            url = info.getLabel(),
            size = info.getSize(),
            info = VerificationUtils.fromArchive(info)
        )
    }

    /**
     * Downloads the file described by [descriptor] to [dest] and verifies it.
     */
    private fun download(
        downloader: AsyncDownloader,
        descriptor: Descriptor,
        dest: File,
        progress: ProgressTracker,
    ) {
        val url = descriptor.url
        Logger.debug("${STRINGS[39]}$url")
        Logger.info("${STRINGS[14]}$descriptor")

        val result = downloader.download(
            url,
            dest,
            descriptor.size,
            progress
        )

        // Any result other than DownloadInfo counts as a failure: cancellation takes priority,
        // then the text of a DownloadError, then a generic message.
        if(result !is DownloadInfo) {
            if(progress.isCancelled()) {
                throwWithMessage(STRINGS[35])
            }
            throwWithMessage(if (result is DownloadError) result.error else STRINGS[4])
        }

        try {
            // Verification runs only after the whole file is on disk, and any failure is rethrown
            // with the original cause.
            FileVerifier.verify(descriptor.info, dest)
        } catch (t: Throwable) {
            throwWithMessage("${STRINGS[15]}${t.message}", cause = t)
        }
    }

    companion object {

        /**
         * Log and error texts, filled once when the class loads and looked up by index throughout
         * the class.
         */
        private val STRINGS: Array<String>

        init {
            // The 54 slots cover indices 0 through 53, the highest index used above.
            val decoded = arrayOfNulls<String>(54)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = '\u0015'.code
            var index = -1
            var key = 23
            var secondPart = false
            // Each pass decodes one chunk, and the character after a chunk gives the length of the
            // next. When the first block runs out, the loop switches once to the second block with
            // its own key and starting length, and it ends when the second block runs out.
            if (encoded.isEmpty()) placeholderStrings(54).copyInto(decoded) else while (true) {
                index++
                decoded[count++] = decode(key, toChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = encoded[index].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // switch to the second encoded block
                secondPart = true
                encoded = ""
                length = encoded.length
                chunkLength = '\u001b'.code
                index = -1
                key = 7
            }
            // This unchecked cast depends on every slot having been filled.
            @Suppress("UNCHECKED_CAST")
            STRINGS = decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A chunk of one character gets an extra XOR with 3 before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 3).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with the position modulo 7, and each character is XORed with the
                // key combined with that mask.
                val mask = when (index % 7) {
                    0 -> 127
                    1 -> 51
                    2 -> 94
                    3 -> 104
                    4 -> 57
                    5 -> 88
                    else -> 3
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the canonical instance of each decoded text.
            return String(chars).intern()
        }
    }
}
