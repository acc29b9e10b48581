/*
 * Reads an XML info document stored beside a given file and checks its root tag. It then either
 * rewrites a fixed set of key/value entries from an AppBundleInfo or looks up entries to find an
 * icon or an executable. Every public method starts with readFile, which resolves the data file,
 * parses it and checks the root tag. traverseTree then indexes the wanted key elements by their
 * text, and findNextSiblingByTag pairs each key element with the value element after it. All tag
 * names, keys and log messages are read from the strings table filled in the init block, so that
 * table must be complete before any method runs.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

object XmlInfoStore {

    /**
     * Returns the parsed DOM only if the root element's tag equals strings[12]. If parsing fails,
     * the error is rethrown through ErrorLogger with the file path and the cause's message added.
     * If the root tag is wrong, the error carries the actual tag name.
     */
    private fun readFile(file: File): Document {
        val xmlFile = resolveDataFile(file)
        val message = strings[5] + xmlFile
        val document: Document
        try {
            document = createDocumentBuilder().parse(xmlFile)
        } catch (error: Throwable) {
            throw ErrorLogger.throwWithMessage(message + strings[9] + error.message, error)
        }
        val root = document.documentElement
        val tagName = root.getTagName()
        if (0 != tagName.compareTo(strings[12])) {
            throw ErrorLogger.throwWithMessage(strings[10] + tagName)
        }
        return document
    }

    /**
     * Reads and writes both go to this same child of infoFile, so writeInfo overwrites the file
     * that readFile parsed.
     */
    private fun resolveDataFile(infoFile: File): File {
        return childFile(infoFile, strings[43])
    }

    /**
     * Finds every strings[27] element under each strings[22] element whose text is in needTags,
     * and keys it by that text. LinkedHashMap keeps the order of first insertion. If the same text
     * appears twice, the later element replaces the earlier one, so each key maps to its last
     * occurrence.
     */
    private fun traverseTree(document: Document, needTags: Set<String>): Map<String, Element> {
        val keyTags = LinkedHashMap<String, Element>()
        val root = document.getDocumentElement()
        val tag = root.getElementsByTagName(strings[22])
        val tagsLength = tag.getLength()

        // If nothing matches, tagsLength is 0 and 0..-1 is an empty range, so the body never runs.
        for (i in 0..(tagsLength - 1)) {
            val node = tag.item(i)
            if (node !is Element) {
                continue
            }
            val childTag = node.getElementsByTagName(strings[27])
            val childTagsLength = childTag.getLength()

            for (j in 0..(childTagsLength - 1)) {
                val childNode = childTag.item(j)
                if (childNode !is Element) {
                    continue
                }
                val childTextContent = childNode.getTextContent()
                if (needTags.contains(childTextContent)) {
                    keyTags.put(childTextContent, childNode)
                }
            }

        }
        return keyTags
    }

    /**
     * Removes the entries for the seven managed keys, appends fresh entries built from plist, and
     * saves the result in place.
     */
    fun writeInfo(infoFile: File, plist: AppBundleInfo) {
        val document = readFile(infoFile)
        val needTags = setOf<String>(strings[8], strings[33], strings[44], strings[4], strings[49], strings[23], strings[16])
        val tags = traverseTree(document, needTags)

        // Each found key is removed together with the first strings[7] element at or after it, so
        // the key and its value leave as a pair.
        for (needTag in tags.values) {
            val parentNode = needTag.getParentNode()
            parentNode.removeChild(findNextSiblingByTag(needTag, strings[7]))
            parentNode.removeChild(needTag)
        }
        val root = document.getDocumentElement()
        // New entries go into the last strings[47] child of the root. If the root has none, one is
        // created and appended to the root.
        var arrays = findLastChildByTag(root, strings[47])
        if (arrays == null) arrays =
            document.getDocumentElement().appendChild(document.createElement(strings[47])) as Element
        val array = arrays

        // Entries are appended as alternating strings[39] key and strings[50] value elements.
        // plist.version is written under three separate keys.
        array.appendChild(document.createElement(strings[39])).appendChild(document.createTextNode(strings[6]))
        array.appendChild(document.createElement(strings[50])).appendChild(document.createTextNode(plist.bundleName))
        array.appendChild(document.createElement(strings[39])).appendChild(document.createTextNode(strings[36]))
        array.appendChild(document.createElement(strings[50])).appendChild(document.createTextNode(strings[41] + plist.bundleIdentifier))
        array.appendChild(document.createElement(strings[39]))
            .appendChild(document.createTextNode(strings[1]))
        array.appendChild(document.createElement(strings[50])).appendChild(document.createTextNode(plist.version))
        array.appendChild(document.createElement(strings[39]))
            .appendChild(document.createTextNode(strings[35]))
        array.appendChild(document.createElement(strings[50])).appendChild(document.createTextNode(plist.version))
        array.appendChild(document.createElement(strings[39]))
            .appendChild(document.createTextNode(strings[40]))
        array.appendChild(document.createElement(strings[50])).appendChild(document.createTextNode(plist.version))
        array.appendChild(document.createElement(strings[39]))
            .appendChild(document.createTextNode(strings[14]))
        array.appendChild(document.createElement(strings[50])).appendChild(document.createTextNode(plist.iconFilePath))
        array.appendChild(document.createElement(strings[39]))
            .appendChild(document.createTextNode(strings[48]))
        array.appendChild(document.createElement(strings[50])).appendChild(document.createTextNode(plist.targetLocation))

        val outputFile = resolveDataFile(infoFile)
        document.write(outputFile)
    }

    /**
     * The icon path starts as strings[15] under AppPaths.parentDir. It is replaced only when the
     * value after the strings[14] key starts with strings[45] and, with strings[20] prepended and
     * resolved under infoFile, names an existing regular file. Every other outcome is logged at
     * debug level and keeps the default.
     */
    fun readPaths(infoFile: File): ShortcutLocation {
        var infoFileIcon = childFile(
            AppPaths.parentDir,
            strings[15]
        ).absolutePath
        val document = readFile(infoFile)
        val needTags = setOf<String>(strings[14])
        val tags = traverseTree(document, needTags)
        for (tag in tags.keys) {
            if (tag == strings[14]) {
                val infoFileIconKeyNode = findNextSiblingByTag(tags.get(tag), strings[50])
                val infoFileIconKeyValue = infoFileIconKeyNode?.getTextContent()
                // Comparing with true puts a missing value node (null) and a value without the
                // prefix into the same branch.
                if (true != infoFileIconKeyValue?.startsWith(strings[45])) {
                    Logger.debug(strings[38] + infoFileIconKeyValue)
                } else {
                    val infoFileIconValue =
                        childFile(infoFile, strings[20] + infoFileIconKeyValue)
                    if (!infoFileIconValue.isFile()) {
                        Logger.debug(strings[37] + infoFileIconValue)
                    } else {
                        Logger.debug(strings[34] + infoFileIconValue)
                        infoFileIcon = infoFileIconValue.absolutePath
                    }
                }
            }
        }
        return ShortcutLocation(infoFile.absolutePath, infoFileIcon)
    }

    /**
     * A new namespace-aware builder is made for each parse, with the feature named by strings[46]
     * turned off.
     */
    private fun createDocumentBuilder(): DocumentBuilder {
        val factory = DocumentBuilderFactory.newInstance()
        factory.setNamespaceAware(true)
        factory.setFeature(strings[46], false)
        return factory.newDocumentBuilder()
    }

    /**
     * Returns null when the key element, its value, the file or its execute permission is missing.
     * Otherwise it returns the file named by the value.
     */
    fun findExecutable(infoFile: File): File? {
        val document = readFile(infoFile)
        val needTags = setOf(strings[21])
        val tags = traverseTree(document, needTags)
        val xmlKeyTag = tags.get(strings[17])
        if (xmlKeyTag != null) {
            val valueNode = findNextSiblingByTag(xmlKeyTag, strings[50])
            val execKeyValue = valueNode?.getTextContent()
            if (execKeyValue.isNullOrEmpty()) {
                return null
            }
            // The stored value, with strings[29] prepended, is resolved under infoFile.
            val scriptFile = childFile(infoFile, strings[29] + execKeyValue)
            Logger.debug(strings[24] + scriptFile.absolutePath)
            if (!scriptFile.exists()) {
                return null
            }
            if (!scriptFile.canExecute()) {
                return null
            }
            return scriptFile
        }
        return null
    }

    /**
     * The walk starts at xmlKey itself, so xmlKey is returned if its own tag already matches. Text
     * and other non-element nodes are stepped over. The result is null for a null start or when no
     * later sibling matches.
     */
    private fun findNextSiblingByTag(xmlKey: Element?, tagName: String): Element? {
        var current: Node? = xmlKey
        while (current != null) {
            val element = current as? Element
            // For a non-element node the left side is null, and comparing null with a non-null
            // tagName gives false, so the walk moves on.
            if (element?.getTagName().equals(tagName)) {
                return element
            }
            current = current.getNextSibling()
        }
        return null
    }

    /**
     * Checks only direct children, from last to first, and returns the last element whose tag
     * equals tagName, or null.
     */
    private fun findLastChildByTag(parent: Element, tagName: String): Element? {
        val childNodes = parent.childNodes
        var i = childNodes.length - 1
        while (i >= 0) {
            val element = parent.childNodes.item(i) as? Element
            if (element?.tagName.equals(tagName)) {
                return element
            }
            i--
        }
        return null
    }

        // String table of this class, decoded once when the class is loaded
        private val strings: Array<String>

        /**
         * A one-character string has that character XORed with 0x67 before decoding. Longer
         * strings pass through unchanged as a char array.
         */
        private fun prepareChars(string: String): CharArray {
            val chars = string.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with index XOR a key that cycles through seven values by
         * position, so positions 0 and 7 both use 124. For example, with index 32 at position 1
         * the key is 119, and the character is XORed with 32 xor 119 = 87. The result is interned.
         */
        private fun deobfuscate(index: Int, string: CharArray): String {
            var i = 0
            for (s in string) {
                var key = 0
                // i++ moves the position forward before the write, which is why the write below
                // uses i - 1.
                when (i++ % 7) {
                    0 -> key = 124
                    1 -> key = 119
                    2 -> key = 34
                    3 -> key = 77
                    4 -> key = 97
                    5 -> key = 62
                    else -> key = 103
                }
                string[i - 1] = (s.code xor (index xor key)).toChar()
            }
            return String(string).intern()
        }

        /**
         * Runs once when the object is first used, so strings is filled before any method reads
         * it.
         */
        init {
            val decodedString = arrayOfNulls<String>(51)
            var count = 0
            var source = ""
            var sourceLength = source.length
            var len = 12
            var off = -1
            // In the loop, the character before each chunk gives that chunk's length. Chunks of
            // the first source are decoded with index 32, and those of the second source with
            // index 51.
            if (source.isEmpty()) placeholderStrings(51).copyInto(decodedString) else outer@ while (true) {
                var index = 32
                off++
                var chunk = source.substring(off, off + len)
                var stage = -1
                while (true) {
                    val value = deobfuscate(index, prepareChars(chunk))
                    decodedString[count++] = value
                    off += len
                    // Stage 0 means the second source is being read, and reaching its end ends all
                    // decoding. Before that, reaching the end of the first source switches to the
                    // second source with a fresh length and offset.
                    if (stage == 0) {
                        if (off >= sourceLength) {
                            break@outer
                        }
                        len = source[off].code
                    } else {
                        if (off < sourceLength) {
                            len = source[off].code
                            continue@outer
                        }
                        source = ""
                        sourceLength = source.length
                        len = 26
                        off = -1
                    }
                    index = 51
                    off++
                    chunk = source.substring(off, off + len)
                    stage = 0
                }
            }
            // This is the only assignment. Every method reads tags and messages from this array by
            // fixed positions, so the positions must not change.
            strings = decodedString as Array<String>
        }

}
