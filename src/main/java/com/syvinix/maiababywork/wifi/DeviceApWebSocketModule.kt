/*
 * Bridges React Native calls to OkHttp WebSockets that run over the device access-point Network,
 * keyed by a socketId the caller picks. connect checks the AP network against the current
 * transport token and builds a client on that network's socketFactory. It then records the socket
 * and its owner token in two concurrent maps, which send, sendBinary and close look up. The
 * ownership observer, ownedSocket and the listener callbacks cancel any socket whose token
 * ApNetworkHolder no longer owns. Open, message, error and close events reach JS through
 * RCTDeviceEventEmitter, each with its socketId.
 */
package com.syvinix.maiababywork.wifi

import android.net.Network
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

/**
 * Device AP WebSocket：每个连接经 AP Network 的 socketFactory 建立，
 * 所有事件携带 `socketId`。关闭或失败后立即移除映射；AP 归属失效时取消相应连接。
 */
class DeviceApWebSocketModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Both maps are keyed by socketId. Callback cleanup removes by key and value, so a late callback
   * from an old socket cannot drop a newer socket registered under the same id.
   */
  private val sockets = ConcurrentHashMap<String, WebSocket>()
  private val owners = ConcurrentHashMap<String, DeviceApTransportToken<Network>>()
  /**
   * Registered at construction; the returned function unregisters it in invalidate.
   * remove(socketId, owner) only succeeds while the entry still holds that token, so an entry
   * replaced concurrently by a new connect is left alone.
   */
  private val removeOwnershipListener = ApNetworkHolder.observeOwnership {
    for ((socketId, owner) in owners) {
      if (!ApNetworkHolder.owns(owner) && owners.remove(socketId, owner)) {
        sockets.remove(socketId)?.cancel()
      }
    }
  }

  override fun getName(): String = "DeviceApWebSocket"

  /** 解析 AP Network，并拒绝缺失或与当前传输令牌不一致的绑定。 */
  @ReactMethod
  fun connect(socketId: String, url: String) {
    val network = ApNetworkResolver.resolve(reactContext)
    val transportOwner = ApNetworkHolder.transportToken
    // Fails closed when there is no AP network, no token, or the token's route points at another
    // network. JS then gets EVENT_ERROR with AP_NETWORK_UNAVAILABLE, and nothing is created or
    // registered.
    if (network == null || transportOwner == null || transportOwner.route.network != network) {
      Log.e(TAG, "apNetwork not available, refuse connect (fail-closed)")
      val params = Arguments.createMap().apply {
        putString("socketId", socketId)
        putString("message", "AP_NETWORK_UNAVAILABLE")
      }
      emitWithParams(EVENT_ERROR, params)
      return
    }
    Log.d(TAG, "connect id=$socketId url=$url network=$network")
    val socketFactory = network.socketFactory
    // 连接前淘汰共享连接池；新 client 不复用连接，并禁用失败重试。
    baseClient.connectionPool.evictAll()
    val client = baseClient.newBuilder().apply {
      this.socketFactory(socketFactory)
      connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
      retryOnConnectionFailure(false)
    }.build()
    val request = Request.Builder().url(url).build()
    // Shared by onClosed and onFailure so that only the first of them cleans up and emits a close
    // event. It is read again after registration below.
    val terminated = AtomicBoolean(false)

    val ws = client.newWebSocket(
      request,
      object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
          // Ownership can change after connect, so each callback checks it again. When the token
          // is stale, the socket is cancelled and no event reaches JS.
          if (!ApNetworkHolder.owns(transportOwner)) {
            webSocket.cancel()
            return
          }
          Log.d(TAG, "onOpen id=$socketId")
          emit(EVENT_OPEN, socketId)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
          if (!ApNetworkHolder.owns(transportOwner)) {
            webSocket.cancel()
            return
          }
          val params = Arguments.createMap().apply {
            putString("socketId", socketId)
            putString("data", text)
          }
          emitWithParams(EVENT_MESSAGE, params)
        }

        // 对端发起关闭时以 1000 回应关闭帧。
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
          webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
          // 仅首次终止时清理映射并通知 JS。
          if (terminated.compareAndSet(false, true)) {
            Log.d(TAG, "onClosed id=$socketId code=$code")
            // Conditional removal: if the socketId was already reused by a later connect, that
            // newer socket stays registered.
            sockets.remove(socketId, webSocket)
            owners.remove(socketId, transportOwner)
            emitClose(socketId, code, reason)
          }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
          if (terminated.compareAndSet(false, true)) {
            val reason = t.message ?: "WebSocket failure"
            Log.w(TAG, "onFailure id=$socketId: ${t.javaClass.simpleName}: $reason", t)
            sockets.remove(socketId, webSocket)
            owners.remove(socketId, transportOwner)
            // A failure is reported as a close with code 1006 and the throwable's message, not as
            // EVENT_ERROR. For example, a connect that exceeds the 10 s timeout reaches JS as
            // close 1006.
            emitClose(socketId, 1006, reason)
          }
        }
      },
    )
    // The listener may already have terminated on another thread, or ownership may have changed,
    // before these puts ran. The check below undoes the registration in either case.
    // An earlier socket under the same id is cancelled, not left open outside the map.
    sockets.put(socketId, ws)?.cancel()
    owners[socketId] = transportOwner
    if (terminated.get() || !ApNetworkHolder.owns(transportOwner)) {
      sockets.remove(socketId, ws)
      owners.remove(socketId, transportOwner)
      ws.cancel()
    }
  }

  /** 异步发送文本；连接不存在或 AP 归属失效时丢弃并记录日志，不回传 JS。 */
  @ReactMethod
  fun send(socketId: String, data: String) {
    val ws = ownedSocket(socketId)
    // The Boolean from send is not checked, so text sends give JS no result either way.
    if (ws != null) ws.send(data) else Log.w(TAG, "send: socket $socketId not found or owner expired")
  }

  /**
   * 发送二进制帧（base64 入参）。发送队列满时 reject `SEND_QUEUE_FULL`，
   * 解码或发送异常时 reject `SEND_BINARY_FAILED`。
   */
  @ReactMethod
  fun sendBinary(socketId: String, base64Data: String, promise: Promise) {
    val ws = ownedSocket(socketId)
    if (ws == null) {
      Log.w(TAG, "sendBinary: socket $socketId not found")
      // Also reached when ownedSocket has just evicted a socket whose owner expired.
      promise.reject("SOCKET_NOT_FOUND", "WebSocket not connected")
      return
    }
    try {
      // Base64.decode throws IllegalArgumentException on malformed input, which the catch below
      // reports as SEND_BINARY_FAILED.
      val bytes = Base64.decode(base64Data, Base64.NO_WRAP)
      // OkHttp returns false whenever it will not enqueue the frame, including when the socket is
      // closing or closed. Every false is reported as SEND_QUEUE_FULL.
      val ok = ws.send(bytes.toByteString(0, bytes.size))
      if (!ok) {
        Log.e(TAG, "sendBinary queue full id=$socketId size=${bytes.size}")
        promise.reject("SEND_QUEUE_FULL", "WebSocket send queue is full")
        return
      }
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e(TAG, "sendBinary failed: ${e.message}")
      promise.reject("SEND_BINARY_FAILED", e.message, e)
    }
  }

  /** 调用方主动关闭：立即移除映射并取消连接。 */
  @ReactMethod
  fun close(socketId: String) {
    Log.d(TAG, "close id=$socketId")
    // Unlike the callbacks, this removes by key alone, whatever socket or token is currently
    // stored.
    owners.remove(socketId)
    sockets.remove(socketId)?.cancel()
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // RN 内置需要实现，事件由 RCTDeviceEventEmitter 统一分发。
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // 同上。
  }

  private fun emit(eventName: String, socketId: String) {
    val params = Arguments.createMap().apply {
      putString("socketId", socketId)
    }
    emitWithParams(eventName, params)
  }

  private fun emitClose(socketId: String, code: Int, reason: String) {
    val params = Arguments.createMap().apply {
      putString("socketId", socketId)
      putInt("code", code)
      putString("reason", reason)
    }
    emitWithParams(EVENT_CLOSE, params)
  }

  private fun emitWithParams(eventName: String, params: WritableMap) {
    // Without an active React instance, the event is dropped with no retry.
    if (!reactContext.hasActiveReactInstance()) return
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  /**
   * Returns a socket only while a token is recorded and still owned; a stale entry is evicted and
   * cancelled here. The result may still be null if sockets has no entry for the id.
   */
  private fun ownedSocket(socketId: String): WebSocket? {
    val owner = owners[socketId] ?: return null
    if (ApNetworkHolder.owns(owner)) return sockets[socketId]
    owners.remove(socketId, owner)
    sockets.remove(socketId)?.cancel()
    return null
  }

  /** 模块销毁时逐个取消剩余连接。 */
  override fun invalidate() {
    // Unregistered first so that the observer does not walk the maps while they are being cleared.
    removeOwnershipListener()
    for (ws in sockets.values) ws.cancel()
    sockets.clear()
    owners.clear()
    super.invalidate()
  }

  /** 事件名常量与共享 client。 */
  companion object {
    private const val TAG = "DeviceApWs"
    const val EVENT_OPEN = "DeviceApWsOpen"
    const val EVENT_MESSAGE = "DeviceApWsMessage"
    const val EVENT_ERROR = "DeviceApWsError"
    const val EVENT_CLOSE = "DeviceApWsClose"

    /** 共享基础 client；每次 connect 以 AP Network 的 socketFactory 派生新 client。 */
    private val baseClient: OkHttpClient by lazy {
      // A read timeout of 0 disables it, so idle sockets stay open; 30 s pings detect a dead peer
      // instead.
      OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    }
  }
}
