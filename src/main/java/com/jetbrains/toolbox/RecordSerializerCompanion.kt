package com.jetbrains.toolbox

import b.b.Gp

import kotlin.jvm.internal.DefaultConstructorMarker

class RecordSerializerCompanion private constructor() {

    constructor(marker: DefaultConstructorMarker?) : this()

    fun serializer(): Gp<ComponentInfo> {
        return RecordSerializer as Gp<ComponentInfo>
    }
}
