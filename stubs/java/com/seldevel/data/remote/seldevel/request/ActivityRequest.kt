// Part of the Seldevel analytics stand-in (see com.seldevel.Seldevel): the request it builds.
package com.seldevel.data.remote.seldevel.request

import com.seldevel.data.MoshiConfiguration.SerializeNull
import java.util.Date
import java.util.UUID

class ActivityRequest(
    val requestId: UUID = UUID.randomUUID(),
    val events: List<EventRequest>? = null,
    val profileUpdate: MutableMap<String, Any?>? = null,
    val userId: String,
    val accountId: String,
    @SerializeNull val groupId: String? = null,
    val groupUpdate: Map<String, Any?>? = null,
    val sentAt: Date = Date(),
    val context: String? = null
)
