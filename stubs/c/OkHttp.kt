// Adapter: stands for OkHttp 4 (okhttp3) classes under their shaded names.
package c

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

typealias J6 = okhttp3.OkHttpClient.Builder
typealias Jl = Call
typealias Kh = Response
typealias Kc = okhttp3.Request.Builder
typealias JP = okhttp3.Headers.Builder

/** A callback whose onFailure and onResponse are both written as `a`. */
interface Jn : Callback {
    fun a(call: Call, e: IOException)
    fun a(call: Call, response: Response)

    override fun onFailure(call: Call, e: IOException) = a(call, e)
    override fun onResponse(call: Call, response: Response) = a(call, response)
}

/** RequestBody's companion, as `Kd.a`. */
object Kd {
    object a {
        fun a(contentType: MediaType, content: String): RequestBody = content.toRequestBody(contentType)
    }
}

/** MediaType's companion, as `J3.g`. */
object J3 {
    object g {
        fun a(mediaType: String): MediaType = mediaType.toMediaType()
    }
}
