package bg.childcare.billing.cloud

import org.json.JSONObject

/** Sends one request to the cloud; a non-2xx answer or any local refusal throws CloudFailure. */
interface CloudTransport {
    fun request(method: String, path: String, credential: String, body: JSONObject?): JSONObject
}
