@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER") // EventDispatcherProvider is internal to react-android

package com.syvinix.maiababywork.host

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.runtime.ReactHostDelegate
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.facebook.react.uimanager.events.RCTModernEventEmitter
import com.syvinix.maiababywork.MainActivity
import java.lang.reflect.Proxy
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * The JS side of the app under Robolectric: boots MainApplication and MainActivity, takes the
 * ReactPackages that MainApplication hands to its React host, creates their native modules and view
 * managers with one ReactApplicationContext, and records every event they send to JS.
 */
class JsHost {
  val activity: ActivityController<MainActivity>
  val context: HostContext
  /** The modules of plain ReactPackages; a BaseReactPackage's are made on first use, as JS asks for them. */
  val modules: MutableMap<String, NativeModule>
  val viewManagers: Map<String, ViewManager<*, *>>
  /** Each event sent to JS, as the printed line `event <name> <payload>`. */
  val events = java.util.Collections.synchronizedList(mutableListOf<String>())

  init {
    // Fabric asks for a frame on every frame: give frames a real interval so the looper can idle.
    ShadowChoreographer.setPostFrameCallbackDelay(16)
    activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    context = HostContext(activity.get().application, events)
    context.onHostResume(activity.get())
    modules =
      packages().filter { it !is BaseReactPackage }.flatMap { it.createNativeModules(context) }
        .associateByTo(mutableMapOf()) { it.name }
    viewManagers = packages().flatMap { it.createViewManagers(context) }.associateBy { it.name }
  }

  /** The packages exactly as MainApplication gives them to its React host. */
  fun packages(): List<ReactPackage> = hostDelegate().reactPackages

  fun hostDelegate(): ReactHostDelegate {
    val host = (activity.get().application as ReactApplication).reactHost as ReactHostImpl
    val field = ReactHostImpl::class.java.getDeclaredField("reactHostDelegate")
    field.isAccessible = true
    return field.get(host) as ReactHostDelegate
  }

  /**
   * Calls `module.method` with JSON arguments as RN's bridge does: a Promise parameter gets a
   * [HostPromise] (returned), a synchronous method's value is returned. Null for an unknown name.
   */
  fun call(module: String, method: String, args: JSONArray = JSONArray()): Any? {
    val target = module(module) ?: return null
    val function =
      target.javaClass.methods.firstOrNull { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
        ?: return null
    var promise: HostPromise? = null
    var index = 0
    val values =
      function.parameterTypes.map { type ->
        if (type == Promise::class.java) HostPromise().also { promise = it }.promise
        else if (type == Callback::class.java) Callback { record("$module.$method callback", it.toList()) }
        else argument(type, if (index < args.length()) fromJson(args.get(index++)) else null)
      }
    val result = function.invoke(target, *values.toTypedArray())
    return promise ?: result
  }

  fun record(name: String, payload: Any?) = context.record(name, payload)

  private val views = mutableMapOf<Int, Pair<ViewManager<View, *>, View>>()

  /** Makes [manager]'s view [tag] as React does and attaches it to the activity's content; null for an unknown manager. */
  @Suppress("UNCHECKED_CAST")
  fun mount(tag: Int, manager: String): View? {
    val viewManager = viewManagers[manager] as ViewManager<View, *>? ?: return null
    val view = viewManager.createView(tag, ThemedReactContext(context, activity.get(), null, -1), null, null, null)
    views[tag] = viewManager to view
    activity.get().findViewById<ViewGroup>(android.R.id.content)
      .addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    return view
  }

  /** The mounted view [tag], if any. */
  fun view(tag: Int): View? = views[tag]?.second

  /** Sets [props] on view [tag] as one React transaction; false for an unknown tag. */
  fun props(tag: Int, props: ReadableMap): Boolean {
    val (manager, view) = views[tag] ?: return false
    manager.updateProperties(view, ReactStylesDiffMap(props))
    ViewManager::class.java.getDeclaredMethod("onAfterUpdateTransaction", View::class.java)
      .apply { isAccessible = true }
      .invoke(manager, view)
    return true
  }

  /** Removes view [tag] from the window and drops it, as React does; null for an unknown tag. */
  fun drop(tag: Int): View? {
    val (manager, view) = views.remove(tag) ?: return null
    (view.parent as ViewGroup).removeView(view)
    manager.onDropViewInstance(view)
    return view
  }

  fun module(name: String): NativeModule? =
    modules[name]
      ?: packages().filterIsInstance<BaseReactPackage>().firstNotNullOfOrNull { it.getModule(name, context) }
        ?.also { modules[name] = it }

  private fun argument(type: Class<*>, value: Any?): Any? =
    when (type) {
      Int::class.javaPrimitiveType, Int::class.javaObjectType -> (value as Number?)?.toInt() ?: 0
      Long::class.javaPrimitiveType, Long::class.javaObjectType -> (value as Number?)?.toLong() ?: 0L
      Float::class.javaPrimitiveType, Float::class.javaObjectType -> (value as Number?)?.toFloat() ?: 0f
      Double::class.javaPrimitiveType, Double::class.javaObjectType -> (value as Number?)?.toDouble() ?: 0.0
      Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> value as Boolean? ?: false
      com.facebook.react.bridge.Dynamic::class.java -> com.facebook.react.bridge.DynamicFromObject(value)
      else -> value
    }

  /** Calls a promise method and waits for it to settle (idling the main looper meanwhile). */
  fun settle(module: String, method: String, args: JSONArray = JSONArray(), timeoutMs: Long = 30_000): HostPromise {
    val promise = call(module, method, args) as HostPromise
    check(await(timeoutMs) { promise.settled != null }) { "$module.$method did not settle" }
    return promise
  }

  fun idle(ms: Long = 0) {
    if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    else shadowOf(Looper.getMainLooper()).idle()
  }

  /** Waits on the main looper until [done] holds, idling it in small steps (background work runs meanwhile). */
  fun await(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
      if (System.currentTimeMillis() > end) return false
      idle(10)
      Thread.sleep(10)
    }
    return true
  }
}

/** A promise as JS holds it: settles once, recording the value or the rejection's code and message. */
class HostPromise {
  @Volatile var settled: String? = null
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  val promise: Promise =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
      if (method.name == "resolve") settle("resolve " + toJson(args[0])) { value = args[0] }
      else reject(args.toList())
      null
    } as Promise

  private fun reject(args: List<Any?>) {
    val code = if (args.size > 1 && args[0] is String?) args[0] as String? else null
    val rest = if (args.size > 1 && args[0] is String?) args.drop(1) else args
    val message = rest.firstOrNull { it is String } as String? ?: (rest.firstOrNull { it is Throwable } as Throwable?)?.message
    val info = rest.firstOrNull { it is WritableMap }?.let { " " + toJson(it) } ?: ""
    settle("reject $code $message$info") {
      this.code = code
      this.message = message
    }
  }

  @Synchronized
  private fun settle(line: String, record: () -> Unit) {
    if (settled != null) return
    record()
    settled = line
  }
}

/**
 * The ReactApplicationContext the modules get: device events and view events go to [events]; the
 * current activity is the resumed MainActivity. As a React instance's context it has RN's queue
 * threads (UI on the main looper) and hands views its event dispatcher (bridgeless UIManagerHelper
 * takes it from the context as an EventDispatcherProvider).
 */
class HostContext(app: android.content.Context, private val events: MutableList<String>) :
  BridgeReactContext(app), EventDispatcherProvider {
  private val eventDispatcher =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EventDispatcher::class.java)) { _, method, args ->
      if (method.name == "dispatchEvent") (args[0] as Event<*>).dispatchModern(viewEmitter)
      null
    } as EventDispatcher
  private val viewEmitter =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(RCTModernEventEmitter::class.java)) { _, method, args ->
      if (method.name == "receiveEvent") {
        val name = args.first { it is String } as String
        val tag = args.filterIsInstance<Int>().let { if (it.size > 1) it[1] else it.first() }
        record("view $tag $name", args.lastOrNull { it is WritableMap })
      }
      null
    } as RCTModernEventEmitter
  private val uiManager =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UIManager::class.java)) { _, method, _ ->
      if (method.name == "getEventDispatcher") eventDispatcher else null
    } as UIManager

  init {
    initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { throw it })
  }

  override fun getEventDispatcher(): EventDispatcher = eventDispatcher

  fun record(prefix: String, payload: Any?) {
    val line = "event $prefix ${toJson(payload)}"
    events.add(line)
    println(line)
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(jsInterface)) { _, method, args ->
      when (method.name) {
        "emit" -> record(args[0] as String, args.getOrNull(1))
        "receiveEvent" -> record("view ${args[0]} ${args[1]}", args.getOrNull(2))
        else -> record("${jsInterface.simpleName}.${method.name}", args?.toList())
      }
      null
    } as T

  override fun hasActiveReactInstance() = true
  override fun hasActiveCatalystInstance() = true
  override fun isBridgeless() = true
  override fun getFabricUIManager(): UIManager = uiManager
}

/** JSON text of what a module hands to JS (maps, arrays, strings, numbers, booleans, null). */
fun toJson(value: Any?): String = JSONObject.wrap(plain(value))?.toString() ?: "null"

private fun plain(value: Any?): Any? =
  when (value) {
    is ReadableMap -> JSONObject(value.toHashMap().mapValues { plain(it.value) })
    is ReadableArray -> JSONArray(value.toArrayList().map { plain(it) })
    is Map<*, *> -> JSONObject(value.entries.associate { it.key.toString() to plain(it.value) })
    is List<*> -> JSONArray(value.map { plain(it) })
    is String -> value
    null -> JSONObject.NULL
    else -> value
  }

/** JS values as RN hands them to a module: objects become ReadableMap, arrays ReadableArray. */
fun fromJson(value: Any?): Any? =
  when (value) {
    is JSONObject -> JavaOnlyMap().also { map -> value.keys().forEach { putAny(map, it, fromJson(value.get(it))) } }
    is JSONArray -> JavaOnlyArray.from((0 until value.length()).map { fromJson(value.get(it)) })
    JSONObject.NULL -> null
    is Int -> value.toDouble()
    is Long -> value.toDouble()
    else -> value
  }

private fun putAny(map: JavaOnlyMap, key: String, value: Any?) {
  when (value) {
    null -> map.putNull(key)
    is Boolean -> map.putBoolean(key, value)
    is Number -> map.putDouble(key, value.toDouble())
    is String -> map.putString(key, value)
    is ReadableMap -> map.putMap(key, value)
    is ReadableArray -> map.putArray(key, value)
  }
}
