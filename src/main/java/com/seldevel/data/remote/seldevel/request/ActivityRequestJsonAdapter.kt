/*
 * Converts ActivityRequest objects to and from JSON objects with snake_case keys using Moshi. Each
 * field has its own delegate adapter, built once from the Moshi instance. fromJson walks the
 * object's keys against a fixed option list and records in a bit mask which fields that have
 * defaults appeared. When all of them were read, the primary constructor is called directly.
 * Otherwise a cached reflective constructor receives the mask, so absent fields take their Kotlin
 * default values. toJson writes all seven keys in a fixed order.
 */
package com.seldevel.data.remote.seldevel.request

import com.seldevel.data.MoshiConfiguration.SerializeNull
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.UUID

internal class ActivityRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ActivityRequest>() {

    /**
     * selectName returns the index of a key in this list, so the order must match the when
     * branches in fromJson, and inserting a key shifts every branch after it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "request_id",
        "events",
        "profile_update",
        "user_id",
        "account_id",
        "group_id",
        "group_update"
    )

    /**
     * The third argument only names the property in error messages, and the empty set means no
     * qualifier annotation is applied.
     */
    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(
        UUID::class.java,
        emptySet(), "requestId"
    )

    private val nullableListOfEventRequestAdapter: JsonAdapter<List<EventRequest>?> =
        moshi.adapter(
            Types.newParameterizedType(
                MutableList::class.java,
                EventRequest::class.java
            ),
            emptySet(), "events"
        )

    private val nullableMutableMapOfStringAnyAdapter: JsonAdapter<MutableMap<String, Any?>?> =
        moshi.adapter(
            Types.newParameterizedType(
                MutableMap::class.java,
                String::class.java,
                Any::class.java
            ),
            emptySet(), "profileUpdate"
        )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "userId"
    )

    /**
     * This adapter is resolved with the SerializeNull qualifier, so Moshi picks whatever adapter
     * or factory handles that annotation instead of the plain String adapter.
     */
    private val nullableStringAtSerializeNullAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java, setOf(
                SerializeNull
                    ()
            ),
            "groupId"
        )

    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any?>?> =
        moshi.adapter(
            Types.newParameterizedType(
                MutableMap::class.java,
                String::class.java,
                Any::class.java
            ),
            emptySet(), "groupUpdate"
        )
    /**
     * Volatile makes a looked-up constructor visible to other threads; two threads racing here can
     * both look it up, each storing an equivalent reference.
     */
    @Volatile
    private var constructorRef: Constructor<ActivityRequest>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(ActivityRequest)"
    }

    override fun fromJson(reader: JsonReader): ActivityRequest {
        var requestId: UUID? = null
        var events: List<EventRequest>? = null
        var profileUpdate: MutableMap<String, Any?>? = null
        var userId: String? = null
        var accountId: String? = null
        var groupId: String? = null
        var groupUpdate: Map<String, Any?>? = null
        // Every bit starts set, and each field with a default clears its own bit when read
        // (requestId 1, events 2, profileUpdate 4, groupId 0x20, groupUpdate 0x40). userId and
        // accountId have no default, so bits 3 and 4 stay set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown keys are consumed together with their values, so they are ignored
                    // rather than failing the parse.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for request_id fails here, whereas a missing key only
                    // leaves its bit set and lets the default apply.
                    requestId = this.uUIDAdapter.fromJson(reader) ?: throw Util.unexpectedNull("requestId", "request_id", reader)
                    // $mask = $mask and (1 shl index).inv()
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    events = this.nullableListOfEventRequestAdapter.fromJson(reader)
                    // $mask = $mask and (1 shl index).inv()
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    profileUpdate = this.nullableMutableMapOfStringAnyAdapter.fromJson(reader)
                    // $mask = $mask and (1 shl index).inv()
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    userId = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader)
                }
                4 -> {
                    accountId = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accountId", "account_id", reader)
                }
                5 -> {
                    groupId = this.nullableStringAtSerializeNullAdapter.fromJson(reader)
                    // $mask = $mask and (1 shl index).inv()
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    groupUpdate = this.nullableMapOfStringAnyAdapter.fromJson(reader)
                    // $mask = $mask and (1 shl index).inv()
                    mask0 = mask0 and 0x40.inv()
                }
            }
        }
        reader.endObject()
        // 0xffffff98 is -1 with bits 0x67 cleared, which means all five defaultable keys were
        // present. For example, a body holding only request_id, user_id and account_id yields
        // 0xfffffffe, so the reflective path runs.
        if (mask0 == 0xffffff98.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return ActivityRequest(
                requestId = requestId as UUID,
                events = events,
                profileUpdate = profileUpdate,
                userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
                accountId = accountId ?: throw Util.missingProperty("accountId", "account_id", reader),
                groupId = groupId,
                groupUpdate = groupUpdate
            )
        }
        // This matches the constructor Kotlin provides for default arguments: the nine declared
        // parameters, then the int mask and the marker. The Date and String parameters have no
        // JSON key, so they receive null and keep their bits set, which means their defaults
        // always apply on this path.
        val localConstructor: Constructor<ActivityRequest> = this.constructorRef ?:
            ActivityRequest::class.java.getDeclaredConstructor(
                UUID::class.java,
                List::class.java,
                MutableMap::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Map::class.java,
                java.util.Date::class.java,
                String::class.java,
                Integer::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // userId and accountId are checked before the call, so a missing required key throws with
        // its JSON name instead of reaching the constructor.
        val result = localConstructor.newInstance(
            requestId,
            events,
            profileUpdate,
            userId ?: throw Util.missingProperty("userId", "user_id", reader),
            accountId ?: throw Util.missingProperty("accountId", "account_id", reader),
            groupId,
            groupUpdate,
            null,
            null,
            mask0,
            null
        )
        return result
    }

    /**
     * Keys are written in this order. A null events, profile_update or group_update value is
     * passed to its adapter as it is, so the writer drops that key unless it serializes nulls.
     */
    override fun toJson(writer: JsonWriter, value_: ActivityRequest?) {
        // Null is refused rather than written; a caller that needs to write null must wrap this
        // adapter with nullSafe.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("request_id")
        this.uUIDAdapter.toJson(writer, value_.requestId)
        writer.name("events")
        this.nullableListOfEventRequestAdapter.toJson(writer, value_.events)
        writer.name("profile_update")
        this.nullableMutableMapOfStringAnyAdapter.toJson(writer, value_.profileUpdate)
        writer.name("user_id")
        this.stringAdapter.toJson(writer, value_.userId)
        writer.name("account_id")
        this.stringAdapter.toJson(writer, value_.accountId)
        writer.name("group_id")
        this.nullableStringAtSerializeNullAdapter.toJson(writer, value_.groupId)
        writer.name("group_update")
        this.nullableMapOfStringAnyAdapter.toJson(writer, value_.groupUpdate)
        writer.endObject()
    }
}
