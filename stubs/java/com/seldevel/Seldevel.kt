// Stand-in for the Seldevel analytics SDK, which no registry serves. It sends nothing: each call
// becomes an ActivityRequest, turned into JSON by the project's ActivityRequestJsonAdapter and kept.
package com.seldevel

import android.content.Context
import com.seldevel.data.MoshiConfiguration
import com.seldevel.data.remote.seldevel.request.ActivityRequest
import com.seldevel.data.remote.seldevel.request.ActivityRequestJsonAdapter
import com.seldevel.data.remote.seldevel.request.EventRequest
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.UUID

enum class LoggingLevel { NONE, INFO, DEBUG }

class Seldevel(context: Context, private val accountId: String, private val applicationId: String, configuration: () -> Unit) {
    private var userId: String
        get() = users[accountId] ?: ""
        set(value) { users[accountId] = value }
    private val adapter = ActivityRequestJsonAdapter(MoshiConfiguration.moshi)
    val requests = mutableListOf<String>()

    init {
        configuration()
    }

    fun identify(userId: String, traits: Map<String, Any?>?) {
        this.userId = userId
        keep(ActivityRequest(profileUpdate = traits?.toMutableMap() ?: mutableMapOf(), userId = userId, accountId = accountId))
    }

    fun screen(name: String, properties: Map<String, Any?>?) {
        val event = EventRequest("screen", name, applicationId, properties)
        keep(ActivityRequest(events = listOf(event), userId = userId, accountId = accountId))
    }

    private fun keep(request: ActivityRequest) {
        requests.add(adapter.toJson(request))
    }

    companion object {
        // The identified user belongs to the app, as in an analytics SDK: one per account id,
        // whichever client object identified it.
        private val users = mutableMapOf<String, String>()
    }
}
