// Part of the Seldevel analytics stand-in (see com.seldevel.Seldevel): one event of a request.
package com.seldevel.data.remote.seldevel.request;

import java.util.Map;

public class EventRequest {
    final String type;
    final String name;
    final String application_id;
    final Map<String, Object> properties;

    public EventRequest(String type, String name, String applicationId, Map<String, ?> properties) {
        this.type = type;
        this.name = name;
        this.application_id = applicationId;
        this.properties = properties == null ? null : new java.util.HashMap<>(properties);
    }
}
