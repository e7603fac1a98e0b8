// A stand-in for the app's API server, written only from the app's callers (its data/api clients,
// models, view models and screens): the endpoints and JSON fields the app uses, with real
// in-memory state, for tests and local runs. It is not the product's server.
//
// Run: `mvn test-compile exec:java -Dexec.args="--port=8080"` (main class stub.StubServerKt); options in StubSettings.
package stub

import io.ktor.http.HttpMethod
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.util.AttributeKey
import io.ktor.server.plugins.BadRequestException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException

fun main(args: Array<String>) {
    val server = StubServer(StubSettings.from(args)).start()
    println("[stub] listening on ${server.baseUrl} (admin ${server.settings.adminEmail})")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}

/** The id of the signed-in user of a call, set by the token check. */
val UserIdKey = AttributeKey<Long>("stub.userId")

class StubServer(val settings: StubSettings) {
    val mail = MailStandIn()
    val store = Store(settings)
    val hub = StompHub(store)
    val ai = AiEngine(store, settings)
    private var server: EmbeddedServer<*, *>? = null

    /** The bound port, known after [start]. */
    var port: Int = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        store.tx {
            val admin = createUser(settings.adminEmail.trim().lowercase(), "超级管理员", settings.adminPassword, "SUPER_ADMIN")
            admin.bio = "站点管理员"
        }
    }

    fun start(): StubServer {
        val s = embeddedServer(CIO, host = "127.0.0.1", port = settings.port) { module() }
        s.start(wait = false)
        server = s
        port = runBlocking { s.engine.resolvedConnectors().first().port }
        return this
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    private fun Application.module() {
        install(WebSockets) { maxFrameSize = 256 * 1024L }
        intercept(ApplicationCallPipeline.Monitoring) {
            try {
                proceed()
            } catch (e: ApiError) {
                call.error(e.status, e.message)
            } catch (e: SerializationException) {
                call.error(400, "请求格式错误")
            } catch (e: BadRequestException) {
                call.error(400, "请求格式错误")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                System.err.println("[stub] ${call.request.httpMethod.value} ${call.request.path()} failed: $e")
                e.printStackTrace()
                runCatching { call.error(500, "服务器内部错误") }
            }
        }
        intercept(ApplicationCallPipeline.Plugins) {
            val path = call.request.path()
            val open = !path.startsWith("/api/") || path.startsWith("/api/v1/auth/") ||
                (call.request.httpMethod == HttpMethod.Get && (path == "/api/v1/client/status" || path.startsWith("/api/v1/blog/images/")))
            if (!open) {
                val header = call.request.headers["Authorization"]
                val token = header?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
                val user = store.tx { authenticate(token) }
                call.attributes.put(UserIdKey, user.id)
            }
        }
        routing {
            authRoutes(this@StubServer)
            userRoutes(this@StubServer)
            messageRoutes(this@StubServer)
            hub.install(this)
            blogRoutes(this@StubServer)
            aiRoutes(this@StubServer)
            adminRoutes(this@StubServer)
        }
    }
}
