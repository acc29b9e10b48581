// Adapter: stands for kotlinx.serialization's DeserializationStrategy under its shaded name.
package b.b

typealias Gk = kotlinx.serialization.DeserializationStrategy<Any?>
