/*
 * Holds six certificate text fields as a value object, turns them into a Jackson ObjectNode
 * through objectOf, and formats them as a labelled string. The keys and labels come from an
 * 18-entry table. The companion object fills that table once when the class initialises, so toMap
 * and toString depend on that init having run. equals and hashCode both use all six fields.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

public class CertificateInfo(
        private val id: String,
        private val subject: String,
        private val issuer: String,
        private val validFrom: String,
        private val validTo: String,
        private val sha256fingerprint: String
) {

    /**
     * Pairs each field with a key from decodedStrings by index. The indexes do not follow field
     * order. Indexes 2, 6, 8, 9, 14 and 16 are read by neither this method nor toString.
     */
    public fun toMap(): ObjectNode {
        return objectOf(
                decodedStrings[11] to id,
                decodedStrings[0] to subject,
                decodedStrings[3] to issuer,
                decodedStrings[7] to validFrom,
                decodedStrings[12] to validTo,
                decodedStrings[1] to sha256fingerprint
        )
    }

    /**
     * Each field is preceded by its label from decodedStrings. The final empty append adds
     * nothing.
     */
    override public fun toString(): String {
        return StringBuilder()
        .append(decodedStrings[4]).append(id)
        .append(decodedStrings[17]).append(subject)
        .append(decodedStrings[15]).append(issuer)
        .append(decodedStrings[13]).append(validFrom)
        .append(decodedStrings[5]).append(validTo)
        .append(decodedStrings[10]).append(sha256fingerprint)
        .append("")
        .toString();

    }

    /**
     * Combines the same six fields that equals compares, so equal objects get equal hashes. For
     * example, if every field hash were 1, the first two steps give 31*1+1 = 32. Int overflow
     * wraps silently.
     */
    override public fun hashCode(): Int {
        var result = id.hashCode();
        result = 31 * result + subject.hashCode();
        result = 31 * result + issuer.hashCode();
        result = 31 * result + validFrom.hashCode();
        result = 31 * result + validTo.hashCode();
        result = 31 * result + sha256fingerprint.hashCode();
        return result;
    }

    /**
     * Identity returns true at once. Otherwise the other value must be a CertificateInfo whose six
     * fields are all string-equal; null fails the type check.
     */
    override public fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is CertificateInfo) {
                if (this.id == other.id) {
                    if (this.subject == other.subject) {
                        if (this.issuer == other.issuer) {
                            if (this.validFrom == other.validFrom) {
                                if (this.validTo == other.validTo) {
                                    if (this.sha256fingerprint == other.sha256fingerprint) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return false;
        } else {
            return true;
        }
    }

    companion object {
        /**
         * Reading this before the companion init assigns it throws; init assigns it on each path
         * that completes.
         */
        private lateinit var decodedStrings: Array<String>

        // Builds the string table from two length-prefixed encoded blocks
        init {
            val stringsArray = Array(18) { "" };
            var stringsArrayIndex = 0;
            var encoded = "";
            var encodedLength = "".length;
            var chunkLength = 7;
            var position = -1;

            // With empty encoded text the loop is skipped and the table comes from
            // placeholderStrings(18). Otherwise position starts at -1 so that the first increment
            // makes the first seven-character chunk begin at 0.
            if (encoded.isEmpty()) decodedStrings = placeholderStrings(18) else outer@ while (true) {
                var key = 50;
                position++;
                var chunk = encoded.substring(position, position + chunkLength);
                var secondBlock = false;

                while (true) {
                    val str = decodeString(key, decodeChars(chunk));
                    // stringsArrayIndex is never reset, so second-block strings follow first-block
                    // ones and together must fit in 18 entries.
                    stringsArray[stringsArrayIndex++] = str;
                    position += chunkLength;
                    if (secondBlock) {
                        if (position < encodedLength) {
                            // The character at position gives the next chunk length by its char
                            // code; the following increment skips over that character.
                            chunkLength = encoded[position].toInt();
                        } else {
                            decodedStrings = stringsArray;
                            break@outer;
                        }
                    } else {
                        if (position < encodedLength) {
                            chunkLength = encoded[position].toInt();
                            continue@outer;
                        }
                        // The second block is decoded with another key
                        encoded = "";
                        encodedLength = "".length;
                        chunkLength = 2;
                        position = -1;
                    }
                    key = 112;
                    position++;
                    chunk = encoded.substring(position, position + chunkLength);
                    secondBlock = true;
                }
            }
        }

        /**
         * Only a one-character chunk is changed here, by XOR with 0x70; longer chunks pass through
         * unchanged.
         */
        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray();
            if (cs.size < 2) {
                cs[0] = (cs[0].toInt() xor 0x70).toChar()
            }
            return cs;
        }

        /**
         * Each character is XORed with key xor a value that cycles every seven positions. With key
         * 50, index 0 uses 50 xor 95 = 109. The array is changed in place, and the result is
         * interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val characterKey = when (index % 7) {
                    0 -> 95;
                    1 -> 18;
                    2 -> 63;
                    3 -> 118;
                    4 -> 40;
                    5 -> 65;
                    else -> 112;
                }
                chars[index] = (chars[index].toInt() xor (key xor characterKey)).toChar();
            }
            return String(chars).intern();
        }
    }
}
