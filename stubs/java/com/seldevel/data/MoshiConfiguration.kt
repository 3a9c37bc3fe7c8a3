// Part of the Seldevel analytics stand-in (see com.seldevel.Seldevel).
package com.seldevel.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonQualifier
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type
import java.util.UUID

object MoshiConfiguration {
    @JsonQualifier
    @Retention(AnnotationRetention.RUNTIME)
    annotation class SerializeNull

    /** Writes an explicit null for a value that carries @SerializeNull. */
    object SerializeNullFactory : JsonAdapter.Factory {
        override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
            val others = Types.nextAnnotations(annotations, SerializeNull::class.java) ?: return null
            return moshi.nextAdapter<Any>(this, type, others).serializeNulls()
        }
    }

    object UuidAdapter : JsonAdapter<UUID>() {
        override fun fromJson(reader: JsonReader): UUID = UUID.fromString(reader.nextString())
        override fun toJson(writer: JsonWriter, value: UUID?) {
            writer.value(value?.toString())
        }
    }

    val moshi: Moshi = Moshi.Builder().add(UUID::class.java, UuidAdapter).add(SerializeNullFactory).build()
}
