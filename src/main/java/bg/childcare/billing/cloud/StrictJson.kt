package bg.childcare.billing.cloud

import org.json.JSONObject

/** The field as an integral JSON number; a string, fraction or missing field is refused. */
fun strictLong(json: JSONObject, name: String): Long = when (val value = json.opt(name)) {
    is Int -> value.toLong()
    is Long -> value
    else -> throw CloudFailure("INVALID_RESPONSE")
}

@JvmName("strictLongOf")
fun JSONObject.strictLong(name: String): Long = strictLong(this, name)
