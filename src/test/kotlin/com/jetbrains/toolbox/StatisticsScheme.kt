package com.jetbrains.toolbox

import java.io.File

/**
 * The statistics scheme the program ships under a hidden resource name (StatsReporter's table): every event and
 * state group of the program, each with no rules (all its events allowed), and [RULES_GROUP], which allows only
 * [ALLOWED_EVENT]. Written into the test classes once, before the backend starts; keys come from UpdateHelper's table.
 */
object StatisticsScheme {
    const val RULES_GROUP = "a group with rules"
    const val ALLOWED_EVENT = "an allowed event"

    fun install() {
        val key = table(UpdateHelper::class.java)
        val s = table(StatsReporter::class.java)
        val ids = (EventGroup.values().map { it.id } + StateGroup.values().map { it.id }).distinct()
        val groups = ids.map { objectOf(key[3] to it, key[0] to jsonArrayOf(objectOf(key[35] to "0")), key[17] to objectOf()) } +
            listOf(objectOf(key[3] to RULES_GROUP, key[0] to jsonArrayOf(objectOf(key[35] to "0")), key[17] to objectOf(key[18] to jsonArrayOf(ALLOWED_EVENT))))
        val classes = File(StatisticsScheme::class.java.protectionDomain.codeSource.location.toURI())
        val resource = File(classes, StatsReporter::class.java.packageName.replace('.', '/') + "/" + s[135])
        resource.parentFile.mkdirs()
        resource.writeText(JsonCodec.stringify(objectOf(key[12] to jsonArrayOf(groups))))
    }
}
