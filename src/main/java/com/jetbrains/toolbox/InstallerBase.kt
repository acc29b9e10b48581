/*
 * Abstract base for an installer whose subclass supplies the install path and the install, cancel,
 * notify and reset hooks, while this class decides when each hook runs. processSession reads flags
 * from the shared updateState to pick one of three paths: cancel and open an external target,
 * install from a path the state carries, or finish the install. The apply methods send a path into
 * useInstallPath. elevateAndRun instead starts a new process through ToolboxProcessManager. All
 * log text and command names come from a companion string table that is built once in its init
 * block.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.io.File

/**
 * targetFile is read only by applyFile, which hands its absolute path to useInstallPath.
 */
abstract class InstallerBase(
    protected val updateState: ArgumentList,
    private val targetFile: File
) {
    abstract val installPath: String

    abstract fun installFrom(path: String)
    abstract fun useInstallPath(path: String)
    abstract fun createOperation(store: StoreBase): FileInstaller

    abstract fun cancel()

    abstract fun notifyFinished(success: Boolean)

    /**
     * Same as [notifyFinished] but does nothing when the state suppresses the notification.
     */
    open fun finishInstall(success: Boolean) {
        if (updateState.hasFlagSix()) return
        notifyFinished(success)
    }

    abstract fun reset()

    /**
     * Any throwable from useInstallPath is logged with its message and swallowed, so callers get
     * no signal of failure.
     */
    fun applyFile() {
        try {
            useInstallPath(targetFile.absolutePath)
        } catch (e: Throwable) {
            Logger.error(e, "${strings[12]}${e.message}")
        }
    }

    /**
     * The path goes through normalizeText before the hook, and failures are logged and swallowed
     * as in applyFile.
     */
    fun applyRelativePath(path: String) {
        try {
            useInstallPath(path.normalizeText())
        } catch (e: Throwable) {
            Logger.error(e, "${strings[2]}${e.message}")
        }
    }

    /**
     * The three commands are tried in order, and the first for which openWith returns true ends
     * the search; if all fail, an error naming the target is logged and the method still returns
     * normally.
     */
    open fun openExternally(target: String) {
        val commands = listOf(strings[27], strings[16], strings[3])
        for (command in commands) {
            if (openWith(command, target)) return
        }
        Logger.error("${strings[22]}$target")
    }

    open fun showFile(target: String) = openExternally(target)

    /**
     * Flag two is checked before flag three, so it wins when both are set. True comes back for
     * flag two, for flag three even when installFrom fails, and for a ToolboxError from
     * finishInstall. Otherwise the result is hasFlagFour.
     */
    fun processSession(session: AppContext): Boolean {
        if (updateState.hasFlagTwo()) {
            Logger.info(strings[23])
            cancel()
            openExternally(strings[29])
            return true
        } else if (updateState.hasFlagThree()) {
            // The pause happens only when the state's long value is positive and the process runs
            // on Windows.
            if (updateState.getLongValue() > 0 && PlatformInfo2.windows) {
                Logger.info(strings[15])
                Thread.sleep(5)
            }
            val path = updateState.getStringValue()
            Logger.info("${strings[1]}$path${strings[9]}")
            try {
                installFrom(path)
            } catch (e: Throwable) {
                Logger.error("${strings[24]}${e.message}")
                // A failed install is not rethrown; the session gets DisableAction and the method
                // still reports true.
                session.modify(DisableAction)
            }
            return true
        }

        try {
            // The provider's isAutoStart is passed as the success value, and finishInstall skips
            // the notification when flag six is set. Only ToolboxError is caught here; other
            // throwables leave processSession.
            finishInstall(session.provider.isAutoStart)
        } catch (e: ToolboxError) {
            Logger.info(e.message)
            return true
        }
        return updateState.hasFlagFour()
    }

    fun applyFromSession(session: AppContext) =
        useInstallPath(session.provider.dataDir)

    /**
     * The new process is run from the child of env named after the current data directory. Its
     * arguments carry the current pid and a mode string chosen by asAdmin, and flag five appends
     * one more argument.
     */
    fun elevateAndRun(env: File, asAdmin: Boolean): Boolean {

        val targetDirName = PlatformInfo2.dataDir.name
        val target = env.childFile(targetDirName)

        Logger.info("${strings[14]}$target")
        val args = mutableListOf(strings[21], PlatformInfo2.pid.toString(), if (asAdmin) strings[10] else strings[8])

        if (updateState.hasFlagFive()) {
            args.add(strings[26])
        }
        try {
            ToolboxProcessManager.runAsUser(target, args, env, mode = RunMode.RunAsUser)
        } catch (t: Throwable) {
            // The failure is passed to throwWithMessage with its cause, so the original exception
            // is kept.
            throwWithMessage("${strings[13]}${strings[11]}${t.message}", t)
        }
        Logger.info("${strings[17]}$target")
        return true
    }

    companion object {
        private val strings: Array<String>

        init {
            // Decodes the string table: two encoded blocks, the first with key 64, the second with key 38
            val decoded = arrayOfNulls<String>(30)
            var index = 0
            var block = ""
            var blockEnd = block.length
            var partLength = 3
            var start = -1
            var key = 64
            var lastBlock = false
            // Each part is cut from the block and passed through prepare and decode under the
            // current key. The char right after a part gives the next part's length, and start++
            // skips it. For example, with partLength 3 the first part spans chars 0 to 2, char 3
            // holds the next length, and the next part starts at 4. When a block runs out, the
            // second block and key are loaded once, and lastBlock stops the loop after that.
            if (block.isEmpty()) placeholderStrings(30).copyInto(decoded) else while (true) {
                start++
                decoded[index++] = decode(key, prepare(block.substring(start, start + partLength)))
                start += partLength
                if (start < blockEnd) {
                    partLength = block[start].code
                    continue
                }
                if (lastBlock) break
                block = ""
                blockEnd = block.length
                partLength = 11
                start = -1
                key = 38
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            val result = decoded as Array<String>
            strings = result
        }

        // Opens the target (a URL or a path) with the given command when the command is on the PATH
        fun openWith(command: String, target: String): Boolean = InstallerFactory.runWithArgs(command, target)

        /**
         * A one-char part gets an extra XOR with 0x66 before decode, and longer parts pass through
         * unchanged; the part must not be empty.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask chosen by position % 7, so the masks repeat every
         * seven chars; position 9, for example, takes the mask for 9 % 7 = 2. The result is
         * interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            var position = 0
            while (chars.size > position) {
                val mask = when (position % 7) {
                    0 -> 60
                    1 -> 106
                    2 -> 93
                    3 -> 77
                    4 -> 127
                    5 -> 97
                    else -> 102
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
                position++
            }
            return String(chars).intern()
        }
    }
}
