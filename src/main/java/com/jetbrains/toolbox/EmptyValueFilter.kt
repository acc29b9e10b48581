package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class EmptyValueFilter(private val config: fR, private val key: String) : Function1<String, Boolean> {
   override fun invoke(p1: String): Boolean {
      return this.hasValue(p1);
   }

   fun hasValue(s: String): Boolean {
      if (s == "" || !getBoolean(asObject(this.config.a(s)).a(this.key))) {
         val sequence: CharSequence = getString(asObject(this.config.a(s)).a(this.key));
         if (sequence.length == 0) {
            return false;
         }
      }
      return true;
   }
}
