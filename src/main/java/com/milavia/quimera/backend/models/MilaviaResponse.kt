package com.milavia.quimera.backend.models

/**
 * QuimeraBoard's answer to every call.
 */
internal data class MilaviaResponse(val data: Data?) {

    /**
     * @param value what the call returns, e.g. login's user id.
     */
    data class Data(
        val events_list: List<Event>?,
        val json_version: String?,
        val error_value: String?,
        val code: String?,
        val msg: String?,
        val value: Any?
    )

    /**
     * An event and the privateDict params sent with it.
     */
    data class Event(val name: String, val params: List<String>)
}
