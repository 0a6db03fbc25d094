// Stand-in for the board server, which can't be had here: a small working one on a free port of
// this machine, set up by board.json beside it. It checks the api token and game operation
// headers, answers config with board.json's events list, login with a user id it assigns and keeps
// per device (manufacturer), first_open and open_app with how many events it holds for that user.
package board

import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File

class Board : Dispatcher() {

    class Settings(val api_token: String, val game_operation: String, val json_version: String, val events_list: List<Any>)

    val settings: Settings = Gson().fromJson(File("stubs/board/board.json").readText(), Settings::class.java)
    private val userIds = mutableMapOf<String?, String>()
    private val events = mutableMapOf<String?, MutableList<String>>()
    val server = MockWebServer().also { it.dispatcher = this; it.start() }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = request.body.readUtf8()
        val apiToken = request.getHeader("api-token")
        val gameOperation = request.getHeader("game-operation")
        println("board: ${request.method} ${request.path} api-token=$apiToken game-operation=$gameOperation $body")
        if (apiToken != settings.api_token || gameOperation != settings.game_operation)
            return answer(401, mapOf("error_value" to "001", "code" to "401", "msg" to "wrong api token or game operation"))

        val params: Map<String, String?> = Gson().fromJson(body.ifEmpty { "{}" }, Map::class.java) as Map<String, String?>
        return when (val path = request.path) {
            "/init/config" -> answer(200, mapOf("events_list" to settings.events_list, "json_version" to settings.json_version))
            "/init/login" -> answer(200, mapOf("value" to userIds.getOrPut(params["manufacturer"]) { "user-${userIds.size + 1}" }))
            "/init/first_open", "/init/open_app" -> {
                val held = events.getOrPut(params["user_id"]) { mutableListOf() }
                held += path
                answer(200, mapOf("value" to held.size))
            }
            else -> answer(404, mapOf("code" to "404", "msg" to "no such call: $path"))
        }
    }

    private fun answer(code: Int, data: Map<String, Any?>): MockResponse {
        val body = Gson().toJson(mapOf("data" to data))
        println("board: answers $code $body")
        return MockResponse().setResponseCode(code).setBody(body)
    }
}
