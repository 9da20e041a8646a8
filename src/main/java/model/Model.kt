/*
 * Holds an upload's request batch and reads the wait time back from the server's JSON reply.
 */
package model

import android.util.JsonReader
import java.io.Reader

/** A batch of requests, written by the encoder that the caller registers for it. */
class BatchedRequest(@JvmField val requests: List<Any?>)

class UploadResult(@JvmField val nextRequestWaitMillis: Long) {
    companion object {
        /** Reads nextRequestWaitMillis, a number or a string, and skips the other fields. */
        @JvmStatic
        fun parse(reader: Reader): UploadResult {
            val json = JsonReader(reader)
            // An absent field leaves 0; {"other":[1],"nextRequestWaitMillis":"1500"} yields 1500,
            // since nextLong also parses string values.
            var waitMillis = 0L
            json.beginObject()
            while (json.hasNext()) {
                if (json.nextName() == "nextRequestWaitMillis") waitMillis = json.nextLong() else json.skipValue()
            }
            json.endObject()
            return UploadResult(waitMillis)
        }
    }
}
