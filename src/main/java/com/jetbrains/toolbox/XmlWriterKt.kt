package com.jetbrains.toolbox

import java.io.File
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document

private val transformerHolder = lazy {
  XmlTransformerFactory()
}

private fun getTransformer(): Transformer = transformerHolder.value

fun Document.write(file: File) {
  val transformer = getTransformer()
  file.outputStream().use {
    transformer.transform(
      DOMSource(this),
      StreamResult(it)
    )
  }
}
