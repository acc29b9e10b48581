/*
 * Predicate over names that reports whether config holds a usable value under key for a name: a
 * true boolean flag there passes at once, otherwise the string stored at that spot must be
 * non-empty.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class EmptyValueFilter(private val config: ObjectNode, private val key: String) : Function1<String, Boolean> {
   override fun invoke(name: String): Boolean {
      return this.hasValue(name);
   }

   fun hasValue(name: String): Boolean {
      if (name == "" || !getBoolean(asObject(this.config.get(name)).get(this.key))) {
         val sequence: CharSequence = getString(asObject(this.config.get(name)).get(this.key));
         if (sequence.length == 0) {
            return false;
         }
      }
      return true;
   }
}
