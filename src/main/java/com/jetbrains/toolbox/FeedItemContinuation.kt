package com.jetbrains.toolbox

import b.a.b.Eb
import kotlin.e.a.COROUTINE_SUSPENDED
import kotlin.e.b.a.uh
import kotlin.e.tU
import kotlin.jvm.a.vC
import kotlin.r6

// Suspending step that loads one feed item through FeedRepository.loadModule.
internal class FeedItemContinuation(
  private val repository: FeedRepository,
  private val source: DescriptorUri,
  private val downloader: DownloadProvider,
  private val settings: FeedSource,
  u: tU<Any?>?
) : uh(2, u), vC<String, tU<Eb<pG>>, Any?> {
  private lateinit var item: String
  var savedItem: Any? = null
  private var label: Int = 0

  override fun invokeSuspend(result: Any?): Any? {
    val suspended = COROUTINE_SUSPENDED
    val outcome: Any?
    when (label) {
      0 -> {
        r6.a(result)
        savedItem = item
        label = 1
        outcome = repository.loadModule(item, source, downloader, settings, this)
        if (outcome === suspended) return suspended
      }
      1 -> {
        r6.a(result)
        outcome = result
      }
      else -> throw IllegalStateException(strings[0])
    }
    return outcome
  }

  override operator fun invoke(p1: String, p2: tU<Eb<pG>>): Any? =
    (create(p1, p2) as FeedItemContinuation).invokeSuspend(Unit)

  override fun create(value: Any?, completion: tU<*>): tU<Unit> {
    val continuation = FeedItemContinuation(repository, source, downloader, settings, completion as tU<Any?>)
    continuation.item = value as String
    return continuation
  }

  companion object {
    private val strings: Array<String>

    init {
      val decoded = arrayOfNulls<String>(2)
      var index = 0
      val packed = ""
      val length = packed.length
      var chunkLength = '/'.code
      var offset = -1
      if (packed.isEmpty()) placeholderStrings(2).copyInto(decoded) else while (true) {
        offset++
        decoded[index++] = decode(61, scramble(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) break
        chunkLength = packed[offset].code
      }
      strings = decoded as Array<String>
    }

    private fun scramble(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2a).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
        val mask = when (position % 7) {
          0 -> 95
          1 -> 60
          2 -> 85
          3 -> 78
          4 -> 113
          5 -> 85
          else -> 42
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
