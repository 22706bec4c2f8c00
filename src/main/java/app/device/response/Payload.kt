/*
 * Wraps a command type and an optional map of values and serializes them as a JSON object with
 * keys "type" and "json"; toString returns the same text.
 */
package app.device.response

import command.CommandType
import org.json.JSONStringer

class Payload(
    val data: Map<String, Any?>?,
    val type: CommandType
) {
    fun toJson(): String {
        val json = JSONStringer()
        json.`object`()
                .key("type")
                .value(type)
                .key("json")
                .value(data)
                .endObject()
        return json.toString()
    }

    override fun toString(): String {
        return toJson()
    }
}
