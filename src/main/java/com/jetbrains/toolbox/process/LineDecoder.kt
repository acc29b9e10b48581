/*
 * Turns a byte stream into text chunks for a consumer: bytes are decoded into the pending char
 * buffer, completed segments go to lineConsumer, and pending is flushed when either buffer runs
 * short of free room. Both buffers stay in write mode between calls, so each method flips before
 * reading and compacts afterwards. finish must come last because it ends the decoder's input.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.FeedItem2
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction

public class LineDecoder(charset: Charset, private val pending: CharBuffer, private val lineConsumer: (String) -> Unit) {
   private final val decoder: CharsetDecoder

   init {
      val newDecoder: CharsetDecoder = charset.newDecoder();
      newDecoder.onMalformedInput(CodingErrorAction.REPLACE);
      newDecoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
      newDecoder.replaceWith("");
      this.decoder = newDecoder;
   }

   public fun decodeBytes(buffer: ByteBuffer) {
      val tableKeys: IntArray? = ProcessRunner.getTableKeys();
      buffer.flip();

      try {
         // endOfInput false leaves an incomplete multi-byte sequence in buffer for the next call
         // instead of replacing it.
         this.decoder.decode(buffer, this.pending, false);
      } finally {
         buffer.compact();
      }

      this.pending.flip();

      try {
         val lineEnd: Int = this.pending.indexOfAny(charArrayOf());
         if (lineEnd >= 0) {
            this.lineConsumer.invoke(this.pending.subSequence(0, lineEnd + 1).toString());
            this.pending.position(lineEnd + 1);
         }
      } finally {
         this.pending.compact();
      }

      // After compact, remaining is the free space: with a capacity of 1024 the threshold is 682,
      // so fewer than 682 free slots triggers flushPending.
      if (buffer.remaining() < buffer.capacity() * 2 / 3) {
         this.flushPending();
      }

      if (this.pending.remaining() < this.pending.capacity() * 2 / 3) {
         this.flushPending();
      }

      if (tableKeys == null) {
         FeedItem2.keyTable = IntArray(2);
      }
   }

   public fun flushPending() {
      this.pending.flip();

      try {
         val text: String = this.pending.toString();
         if (text.length > 0) {
            this.lineConsumer.invoke(text);
         }
      } finally {
         this.pending.compact();
      }

      this.pending.clear();
   }

   public fun finish(buffer: ByteBuffer) {
      buffer.flip();

      try {
         this.decoder.decode(buffer, this.pending, true);
      } finally {
         buffer.compact();
      }

      this.decoder.flush(this.pending);
      this.flushPending();
   }
}
