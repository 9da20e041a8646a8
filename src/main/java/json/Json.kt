/*
 * Writes values as JSON through Android's JsonWriter and chooses how by the value's type. Strings,
 * booleans, numbers, collections and maps are written directly. Any other type goes to a value
 * encoder, or else to an object encoder or the fallback, whose output is wrapped in braces.
 * Encoders call back into add, so nesting recurses through the same context.
 */
package json

import android.util.JsonWriter
import encoders.EncodingFailure
import java.io.Writer

/** Writes one value: an object encoder adds its fields by name, a value encoder writes a single value. */
fun interface JsonEncoder {
    fun encode(value: Any, context: JsonEncoderContext)
}

class JsonEncoderConfig(
    @JvmField val objectEncoders: Map<Class<*>, JsonEncoder>,
    @JvmField val valueEncoders: Map<Class<*>, JsonEncoder>,
    @JvmField val fallbackEncoder: JsonEncoder?,
    @JvmField val ignoreNulls: Boolean,
)

class JsonEncoderContext(
    writer: Writer,
    private val objectEncoders: Map<Class<*>, JsonEncoder>,
    private val valueEncoders: Map<Class<*>, JsonEncoder>,
    private val fallbackEncoder: JsonEncoder?,
    private val ignoreNulls: Boolean,
) {
    @JvmField val jsonWriter = JsonWriter(writer)

    fun add(value: Any?): JsonEncoderContext {
        when (value) {
            null -> jsonWriter.nullValue()
            is String -> jsonWriter.value(value)
            is Boolean -> jsonWriter.value(value)
            is Number -> jsonWriter.value(value)
            is Collection<*> -> {
                // Null elements of a collection are written as null, since ignoreNulls only
                // applies to named fields.
                jsonWriter.beginArray()
                value.forEach { add(it) }
                jsonWriter.endArray()
            }
            is Map<*, *> -> {
                jsonWriter.beginObject()
                // Keys become strings via toString(); with ignoreNulls, {"id":1,"tag":null} is
                // written as {"id":1}.
                value.forEach { (name, item) -> add(name.toString(), item) }
                jsonWriter.endObject()
            }
            else -> {
                // Looks up the exact runtime class, so a subclass doesn't match its parent's
                // encoder; a value encoder wins over an object encoder.
                val valueEncoder = valueEncoders[value.javaClass]
                if (valueEncoder != null) {
                    valueEncoder.encode(value, this)
                } else {
                    val encoder = objectEncoders[value.javaClass] ?: fallbackEncoder
                        ?: throw EncodingFailure("Couldn't find encoder for type ${value.javaClass.name}")
                    jsonWriter.beginObject()
                    encoder.encode(value, this)
                    jsonWriter.endObject()
                }
            }
        }
        return this
    }

    fun add(name: String, value: Any?): JsonEncoderContext {
        if (value == null && ignoreNulls) return this
        jsonWriter.name(name)
        return add(value)
    }

    /** Ends the document. */
    fun finish() {
        // Flushes the JsonWriter into the underlying writer without closing it.
        jsonWriter.flush()
    }
}
