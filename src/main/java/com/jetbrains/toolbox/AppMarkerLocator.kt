package com.jetbrains.toolbox

import java.io.File

object AppMarkerLocator {
    /**
     * Returns the marker file inside the canonical directory of the item's [AppInfo.localInfo].
     */
    fun getMarkerFile(item: AppInfo): File {
        return File(
            item.localInfo.canonicalDirectory, strings[0]
        )
    }

    private val strings: Array<String>
        init {
            @Suppress("SameParameterValue")
            val xorKeyChars: (String) -> CharArray = {
                val chars = it.toCharArray();
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x69).toChar();
                }
                chars;
            };
            @Suppress("SameParameterValue")
            val decodeString: (Int, CharArray) -> String = { key, chars ->
                val l = chars.size;
                var i = 0;
                loop@ while (true) {
                    if (l <= i) {
                        break;
                    };
                    when (i % 7) {
                        0 -> {
                            chars[i] = (chars[i].code xor key xor 64).toChar();
                        };
                        1 -> {
                            chars[i] = (chars[i].code xor key xor 78).toChar();
                        };
                        2 -> {
                            chars[i] = (chars[i].code xor key xor 49).toChar();
                        };
                        3 -> {
                            chars[i] = (chars[i].code xor key xor 55).toChar();
                        };
                        4 -> {
                            chars[i] = (chars[i].code xor key xor 100).toChar();
                        };
                        5 -> {
                            chars[i] = (chars[i].code xor key xor 39).toChar();
                        };
                        else -> {
                            chars[i] = (chars[i].code xor key xor 105).toChar();
                        };
                    };
                    i++;
                };
                String(chars).intern();
            };
            val strings = Array<String>(2) {"" ;
            };run {
                var fieldSize = 0;
                var i = -1;
                var properties: String = "";
                var component2 = 10.toChar();
                if (properties.isEmpty()) { placeholderStrings(2).copyInto(strings); return@run }
                while (true) {
                    i++;
                    strings[fieldSize++] = decodeString(100, xorKeyChars(properties.substring(i, i + component2.code)));
                    i += component2.code;
                    if (i >= properties.length) {
                        break;
                    };
                    component2 = properties[i];
                }
            };
            this.strings = strings;
        }
}
