/*
 * Stand-in for the ZalsaLio v1 REST API server, which no machine here reaches. It is not shipped
 * in the library: the example and the tests start it in-process on 127.0.0.1 and point the SDK at
 * it through the `zalsalio.apiBaseUrl` system property. A blank or malformed app id answers
 * invalidAppId, an unknown one appNotFound, a disabled one appDisabled. It keeps its state (apps, subscribers,
 * subscriptions, tags, aliases, sessions, engagement events) in memory, computes every answer from
 * that state, and lets its callers read the state directly.
 */
package com.zalsalio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class ZalsalioApiStandIn(vararg apps: App) : AutoCloseable {
    /** An app the server knows, with the push client config it hands out. */
    data class App(
        val appId: String,
        val apiKey: String,
        val pushAppId: String,
        val projectId: String,
        val gcmSenderId: String,
        val storageBucket: String? = null,
        val enabled: Boolean = true,
    )

    class Subscriber(val id: String) {
        @Volatile var externalId: String? = null
        @Volatile var email: String? = null
        @Volatile var name: String? = null
        @Volatile var phone: String? = null
        @Volatile var pushEnabled: Boolean? = null
        @Volatile var token: String? = null
        @Volatile var device: JSONObject? = null
        val tags: MutableMap<String, String> = ConcurrentHashMap()
        val tagValues: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val aliases: MutableMap<String, String> = ConcurrentHashMap()
        val heartbeats: MutableList<JSONObject> = CopyOnWriteArrayList()
        val sessions: MutableList<JSONObject> = CopyOnWriteArrayList()
        /** One entry per unsubscribe call: whether it was push-only. */
        val unsubscribes: MutableList<Boolean> = CopyOnWriteArrayList()
    }

    class Subscription(val id: String, @Volatile var subscriberId: String, val channel: String) {
        @Volatile var token: String? = null
        @Volatile var pushEnabled: Boolean = false
        @Volatile var device: JSONObject? = null
    }

    data class Event(val notificationId: String, val body: JSONObject)

    data class Request(val appId: String?, val method: String, val path: String)

    val apps: Map<String, App> = apps.associateBy { it.appId }
    val subscribers: MutableMap<String, Subscriber> = ConcurrentHashMap()
    val subscriptions: MutableMap<String, Subscription> = ConcurrentHashMap()
    val events: MutableList<Event> = CopyOnWriteArrayList()
    val requests: MutableList<Request> = CopyOnWriteArrayList()

    private var outageStatus = 0
    private var outageLeft = 0

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> handle(exchange) }
        start()
    }

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    /** Simulates an outage: the next [count] requests are answered with [status]. */
    @Synchronized
    fun failNext(status: Int, count: Int) {
        outageStatus = status
        outageLeft = count
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
        val (status, reply) = try {
            route(exchange.requestHeaders.getFirst("X-ZalsaLio-App-Id"), exchange.requestMethod, uri.rawPath, uri.rawQuery, body)
        } catch (error: Exception) {
            400 to error("badRequest")
        }
        val bytes = reply?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    @Synchronized
    private fun route(appId: String?, method: String, path: String, query: String?, body: JSONObject): Pair<Int, JSONObject?> {
        requests += Request(appId, method, path)
        if (outageLeft > 0) {
            outageLeft--
            return outageStatus to null
        }
        val app = apps[appId]
        when {
            appId.isNullOrBlank() || !appId.matches(Regex("[A-Za-z0-9_-]+")) -> return 400 to error("invalidAppId")
            app == null -> return 404 to JSONObject().put(
                "error",
                JSONObject().put("code", "appNotFound").put("message", "No app with this id."),
            )
            !app.enabled -> return 403 to error("appDisabled")
        }
        val seg = path.removePrefix("/v1/").split('/').map { URLDecoder.decode(it, "UTF-8") }
        val route = "$method ${seg.joinToString("/")}"
        return when {
            route == "GET config/push" -> 200 to JSONObject().put("push", pushConfig(app!!))
            route == "POST subscribers" -> upsertSubscriber(body)
            route == "POST subscriptions" -> attachSubscription(body)
            route == "POST subscribers/login" -> login(body)
            route == "POST subscribers/logout" -> logout(body)
            seg.size >= 3 && seg[0] == "subscribers" -> subscriberCall(method, seg, query, body)
            method == "POST" && seg.size == 3 && seg[0] == "notifications" && seg[2] == "events" -> {
                events += Event(seg[1], body)
                204 to null
            }
            else -> 404 to error("notFound")
        }
    }

    private fun pushConfig(app: App) = JSONObject()
        .put("apiKey", app.apiKey)
        .put("appId", app.pushAppId)
        .put("projectId", app.projectId)
        .put("gcmSenderId", app.gcmSenderId)
        .put("storageBucket", app.storageBucket)

    private fun upsertSubscriber(body: JSONObject): Pair<Int, JSONObject?> {
        val subscriber = subscribers[body.optString("subscriberId")]
            ?: subscriptions[body.optString("subscriptionId")]?.let { subscribers[it.subscriberId] }
            ?: newSubscriber()
        if (body.has("email")) subscriber.email = body.getString("email")
        if (body.has("name")) subscriber.name = body.getString("name")
        if (body.has("phone")) subscriber.phone = body.getString("phone")
        if (body.has("pushEnabled")) subscriber.pushEnabled = body.getBoolean("pushEnabled")
        if (body.has("token")) subscriber.token = body.getString("token")
        body.optJSONObject("device")?.let { subscriber.device = it }
        return 200 to identity(subscriber, subscriptions[body.optString("subscriptionId")])
    }

    private fun attachSubscription(body: JSONObject): Pair<Int, JSONObject?> {
        val id = body.getString("subscriptionId")
        val token = body.optString("token")
        if (token.isNotEmpty() && subscriptions.values.any { it.id != id && it.token == token }) {
            return 409 to error("pushTokenInUse")
        }
        val owner = subscribers[body.optString("subscriberId")] ?: return 404 to error("subscriberNotFound")
        val subscription = subscriptions.getOrPut(id) { Subscription(id, owner.id, body.optString("channel", "push")) }
        subscription.subscriberId = owner.id
        subscription.token = token.ifEmpty { null }
        subscription.pushEnabled = body.optBoolean("pushEnabled")
        subscription.device = body.optJSONObject("device")
        return 200 to identity(owner, subscription)
    }

    private fun login(body: JSONObject): Pair<Int, JSONObject?> {
        val externalId = body.getString("externalId")
        val subscription = subscriptionFor(body)
        val current = subscribers.getValue(subscription.subscriberId)
        val target = subscribers.values.firstOrNull { it.externalId == externalId }
            ?: current.also { it.externalId = externalId }
        subscription.subscriberId = target.id
        return 200 to identity(target, subscription)
    }

    private fun logout(body: JSONObject): Pair<Int, JSONObject?> {
        val subscription = subscriptionFor(body)
        val anonymous = newSubscriber()
        subscription.subscriberId = anonymous.id
        return 200 to identity(anonymous, subscription)
    }

    private fun subscriberCall(method: String, seg: List<String>, query: String?, body: JSONObject): Pair<Int, JSONObject?> {
        val subscriber = subscribers[seg[1]] ?: return 404 to error("subscriberNotFound")
        when ("$method ${seg[2]}") {
            "POST heartbeat" -> subscriber.heartbeats += body
            "POST sessions" -> subscriber.sessions += body
            "POST unsubscribe" -> {
                val pushOnly = query.orEmpty().split('&').contains("pushOnly=true")
                subscriber.unsubscribes += pushOnly
                subscriptions.values
                    .filter { it.subscriberId == subscriber.id && (!pushOnly || it.channel == "push") }
                    .forEach { it.pushEnabled = false }
            }
            "PUT tags" -> {
                body.optJSONObject("tags")?.let { tags -> tags.keys().forEach { subscriber.tags[it] = tags.getString(it) } }
                body.optJSONArray("values")?.let { values -> subscriber.tagValues += strings(values) }
            }
            "DELETE tags" -> {
                body.optJSONArray("keys")?.let { keys -> strings(keys).forEach { subscriber.tags.remove(it) } }
                body.optJSONArray("values")?.let { values -> subscriber.tagValues -= strings(values).toSet() }
            }
            "PUT aliases" -> body.getJSONObject("aliases").let { aliases ->
                aliases.keys().forEach { subscriber.aliases[it] = aliases.getString(it) }
            }
            "DELETE aliases" -> if (seg.size == 4) subscriber.aliases.remove(seg[3]) else return 404 to error("notFound")
            else -> return 404 to error("notFound")
        }
        return 204 to null
    }

    /** The request's subscription, created for a new one on the subscriber the body names or a new one. */
    private fun subscriptionFor(body: JSONObject): Subscription {
        val id = body.getString("subscriptionId")
        return subscriptions.getOrPut(id) {
            val owner = subscribers[body.optString("subscriberId")] ?: newSubscriber()
            Subscription(id, owner.id, "push").apply { token = body.optString("token").ifEmpty { null } }
        }
    }

    private fun newSubscriber(): Subscriber =
        Subscriber(UUID.randomUUID().toString()).also { subscribers[it.id] = it }

    /** The subscriber and its subscriptions; the one the request concerns is listed last. */
    private fun identity(subscriber: Subscriber, current: Subscription?): JSONObject {
        val owned = subscriptions.values.filter { it.subscriberId == subscriber.id }.sortedBy { it === current }
        return JSONObject()
            .put("subscriber", JSONObject().put("id", subscriber.id).put("externalId", subscriber.externalId))
            .put(
                "subscriptions",
                JSONArray(owned.map { JSONObject().put("channel", it.channel).put("id", it.id).put("token", it.token) }),
            )
    }

    private fun strings(array: JSONArray): List<String> = (0 until array.length()).map { array.getString(it) }

    private fun error(code: String) = JSONObject().put("error", code)
}
