package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.util.concurrent.TimeUnit

/** What the tests build their input from: the classes' hidden string tables and JSON documents. */
object TestInputs {
    /** A JSON object from pairs; values may be maps, lists or plain values. */
    fun json(vararg pairs: Pair<String, Any>): ObjectNode = ObjectMapper().valueToTree(mapOf(*pairs))

    /** A feed item's document: a tool's name, version and build, with [manifest] entries for its manifest. */
    fun itemJson(name: String, version: String, build: Int, vararg manifest: Pair<String, Any>): ObjectNode {
        val item = table(FeedItem2::class.java, "encodedStrings")
        return json(
            item[4] to name, item[3] to version, item[44] to version,
            item[30] to mapOf(table(BuildVersion::class.java)[1] to build),
            item[1] to mapOf(table(VersionRank::class.java)[2] to 1),
            item[40] to mapOf(table(ManifestNode::class.java)[1] to name) + manifest.toMap(),
        )
    }

    /**
     * A tool installed in [dir] (a channel "channel"), as the model holds it, with [settings] for its own settings
     * beside the part that names its product, and [manifest] entries for its manifest.
     */
    fun installedTool(name: String, dir: File, vararg settings: Pair<String, Any>, manifest: Map<String, Any> = emptyMap()): ToolItem {
        val info = table(AppInfo::class.java)
        val installed = itemJson(name, "1.0", 100, *manifest.toList().toTypedArray())
        installed.put(info[5], dir.path).put(info[6], dir.path).put(info[9], "channel")
        val tool = ToolItem(AppInfo(FeedItem2(installed)))
        tool.selectCandidate(HistoryManager(File(dir.parentFile, "history"), json()))
        val parser = table(ProductParser::class.java)
        tool.setConfig(json(parser[3] to mapOf(parser[5] to name), *settings))
        return tool
    }

    /** Whether [condition] holds within a few seconds. */
    fun waitFor(condition: () -> Boolean): Boolean {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!condition() && System.nanoTime() < deadline) Thread.sleep(20)
        return condition()
    }
}
