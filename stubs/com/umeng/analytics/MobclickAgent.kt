// Stand-in for Umeng's MobclickAgent (com.umeng.umsdk:common): see UMConfigure's stand-in for why.
// Called members only; each call is recorded in UmengRecord and logged.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
  enum class PageMode { AUTO, MANUAL, LEGACY_AUTO, LEGACY_MANUAL }

  @JvmStatic fun setPageCollectionMode(mode: PageMode) = UmengRecord.add("setPageCollectionMode", mode)

  @JvmStatic fun onResume(context: Context) = UmengRecord.add("onResume", context.javaClass.simpleName)

  @JvmStatic fun onPause(context: Context) = UmengRecord.add("onPause", context.javaClass.simpleName)

  @JvmStatic fun onPageStart(page: String) = UmengRecord.add("onPageStart", page)

  @JvmStatic fun onPageEnd(page: String) = UmengRecord.add("onPageEnd", page)

  @JvmStatic fun onEvent(context: Context, eventId: String) = UmengRecord.add("onEvent", eventId)

  @JvmStatic
  fun onEventObject(context: Context, eventId: String, properties: Map<String, Any>) =
    UmengRecord.add("onEventObject", eventId, properties)

  @JvmStatic fun onProfileSignIn(userId: String) = UmengRecord.add("onProfileSignIn", userId)

  @JvmStatic
  fun onProfileSignIn(provider: String, userId: String) = UmengRecord.add("onProfileSignIn", provider, userId)

  @JvmStatic fun onProfileSignOff() = UmengRecord.add("onProfileSignOff")
}

/** What the Umeng stand-in was told, in order: each entry is the member's name and its arguments. */
object UmengRecord {
  val calls: MutableList<List<Any?>> = java.util.Collections.synchronizedList(mutableListOf())
  /** Thrown by the next call instead of recording it, as a failing SDK would. */
  @Volatile var failNext: Throwable? = null

  fun add(member: String, vararg args: Any?) {
    failNext?.let { failNext = null; throw it }
    calls.add(listOf(member, *args))
    Log.i("UmengStandIn", "$member${args.toList()}")
  }
}
