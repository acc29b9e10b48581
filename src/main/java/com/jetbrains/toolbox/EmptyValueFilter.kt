package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class EmptyValueFilter(private val config: ObjectNode, private val key: String) : Function1<String, Boolean> {
   override fun invoke(p1: String): Boolean {
      return this.hasValue(p1);
   }

   fun hasValue(s: String): Boolean {
      if (s == "" || !getBoolean(asObject(this.config.get(s)).get(this.key))) {
         val sequence: CharSequence = getString(asObject(this.config.get(s)).get(this.key));
         if (sequence.length == 0) {
            return false;
         }
      }
      return true;
   }
}
