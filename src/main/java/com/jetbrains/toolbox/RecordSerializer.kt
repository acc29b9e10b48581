package com.jetbrains.toolbox

import b.b.Gg
import b.b.Gl
import b.b.Gp
import b.b.Gr
import b.b.YO
import b.b.b.HA
import b.b.b.HB
import b.b.b.HW
import b.b.b.H_

object RecordSerializer : HA<ComponentInfo> {
    private val strings: Array<String> = _string()
    private val descriptor: Gr

    init
    {
        val serialDesc = HW(strings[6], this, 3)

        serialDesc.a(strings[0], false)
        serialDesc.a(strings[1], false)
        serialDesc.a(strings[8], false)
        descriptor = serialDesc
    }

    override fun a(gp: Gg, warrant: ComponentInfo): ComponentInfo {
        return HB.a(this, gp, warrant) as ComponentInfo
    }

    override fun a(): Gr {
        return descriptor
    }

    override fun a(output: Gl, value: ComponentInfo) {
        val sd = descriptor
        val output2 = output.a(sd, *emptyArray<Gp<*>>())

        ComponentInfo.a(value, output2, sd)
        output2.a(sd)
    }

    override fun a(input: Gg): ComponentInfo {
        var bit_mask0 = 0
        val sd = descriptor

        var element0: String? = null
        var element1: String? = null
        var element2: String? = null

        val input2 = input.a(sd, *emptyArray<Gp<*>>())
        if (input2.c()) {
            element0 = input2.i(sd, 0)
            element1 = input2.i(sd, 1)
            element2 = input2.i(sd, 2)

            bit_mask0 = Int.MAX_VALUE
        }
        else {
            loop@ while (true) {
                val index = input2.b(sd)

                when (index) {
                    -1 -> break@loop
                    0 -> {
                        element0 = input2.i(sd, 0)

                        bit_mask0 = bit_mask0 or 1
                    }
                    1 -> {
                        element1 = input2.i(sd, 1)

                        bit_mask0 = bit_mask0 or 2
                    }
                    2 -> {
                        element2 = input2.i(sd, 2)

                        bit_mask0 = bit_mask0 or 4
                    }
                    else -> throw YO(index)
                }
            }
        }

        input2.a(sd)
        return ComponentInfo(bit_mask0, element0, element1, element2, null)
    }

    override fun b(): Array<Gp<*>>
    {
        return arrayOf(H_.b, H_.b, H_.b)
    }

    // Decodes the encrypted string table: two blocks of length-prefixed segments, each block with its own key.
    private fun _string(): Array<String> {
        val plain = Array<String>(9) { "" }
        var count = 0

        var block = ""
        var key = 44
        var segmentLength = 7
        var index = -1
        var lastBlock = false

        while (true) {
            index++
            plain[count++] = decode(key, prepare(block.substring(index, index + segmentLength)))
            index += segmentLength

            if (index < block.length) {
                segmentLength = block[index].code
                continue
            }
            if (lastBlock) break

            block = ""
            key = 90
            segmentLength = 7
            index = -1
            lastBlock = true
        }

        return plain
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1c).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 59
                1 -> 113
                2 -> 16
                3 -> 54
                4 -> 69
                5 -> 115
                else -> 28
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
