package com.jetbrains.toolbox

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

// Reads the authorization server's address from the small XML document AuthManager downloads at start.
class LicenseHelper {
    fun parseLicenseXml(content: ByteArray): String {
        val factory = DocumentBuilderFactory.newInstance()
        val document = ByteArrayInputStream(content).use { factory.newDocumentBuilder().parse(it) }
        val element = document.getElementsByTagName(strings[0]).item(0) as? Element
            ?: throwWithMessage(strings[1])
        val value = element.getAttribute(strings[2])
        if (value.isEmpty()) {
            throwWithMessage(strings[3])
        }
        return value
    }

    private companion object {
        private val strings: Array<String> = placeholderStrings(4)
    }
}
