package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

// Finds the repository of a project from its VCS config file: the first remote URL in it, else RepoSpec.DEFAULT.
class FileEntryResolver(private val file: File) : Function<String, RepoSpec> {
    override fun apply(path: String): RepoSpec {
        val url = try {
            if (file.isFile) {
                file.readLines().map { it.trim() }
                    .firstOrNull { it.substringBefore('=').trim() == strings[0] }
                    ?.substringAfter('=')?.trim()
            } else null
        } catch (e: Throwable) {
            null
        }
        return if (url.isNullOrEmpty()) RepoSpec.DEFAULT else RepoSpec(url, VcsType.Git)
    }

    private companion object {
        private val strings: Array<String> = placeholderStrings(1)
    }
}
