/*
 * Drives a JsHost from a text script. Each line that is not blank and not a # comment is split
 * into a verb and the rest and run through step, and then flush prints every promise that has
 * settled. call and start invoke module methods, view, props and drop handle views, grant and deny
 * set permissions, and idle waits. Any other verb goes to the HostSteps handlers in turn. pending
 * keeps started promises across lines, so a start result may print after later steps, and the run
 * ends by waiting up to 2 s for them.
 */
package com.syvinix.maiababywork

import com.facebook.react.bridge.JavaOnlyMap
import com.syvinix.maiababywork.host.HostPromise
import com.syvinix.maiababywork.host.cameraSteps
import com.syvinix.maiababywork.host.deviceWsSteps
import com.syvinix.maiababywork.host.editorSteps
import com.syvinix.maiababywork.host.locationSteps
import com.syvinix.maiababywork.host.mediaSteps
import com.syvinix.maiababywork.host.otaSteps
import com.syvinix.maiababywork.host.systemSteps
import com.syvinix.maiababywork.host.wifiSteps
import com.syvinix.maiababywork.host.JsHost
import com.syvinix.maiababywork.host.fromJson
import com.syvinix.maiababywork.host.toJson
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: boots the app and plays the script named by -Dscript (see README,
 * "Scripts"), printing each result and each event sent to JS. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class ScriptRunner {
  /**
   * Set at the start of run, before step, props or flush can use it.
   */
  private lateinit var host: JsHost
  private val pending = mutableListOf<Pair<String, HostPromise>>()

  @Test
  fun run() {
    val script = File(System.getProperty("script") ?: error("give the script with -Dscript=<file>"))
    // A relative script path is resolved against -Dproject.root, which defaults to "..".
    val file = if (script.isAbsolute) script else File(System.getProperty("project.root", ".."), script.path)
    host = JsHost()
    println("started ${host.activity.get().javaClass.simpleName} ${host.activity.get().lifecycle.currentState}")
    for (raw in file.readLines()) {
      val line = raw.trim()
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      val verb = line.substringBefore(' ')
      val rest = line.substringAfter(' ', "").trim()
      // A failing step is printed, unwrapped one level so a wrapped exception shows its inner
      // class and message, and the script goes on.
      try {
        step(verb, rest)
      } catch (t: Throwable) {
        println("error ${(t.cause ?: t).javaClass.simpleName}: ${(t.cause ?: t).message}")
      }
      flush()
    }
    // Waits up to 2,000 ms for the remaining promises; any still unsettled after that are never
    // printed.
    host.await(2_000) { pending.isEmpty() }
    flush()
  }

  private fun step(verb: String, rest: String) {
    when (verb) {
      "call", "start" -> {
        val name = rest.substringBefore(' ')
        // Args default to []: "call AppOta.getCrashCount" passes none, and "call
        // AppOta.hasPendingBundle ["42"]" passes one. The name is split at its first '.' into
        // module and method.
        val args = rest.substringAfter(' ', "").trim().ifEmpty { "[]" }
        val result = host.call(name.substringBefore('.'), name.substringAfter('.'), JSONArray(args))
        when {
          // A null result can mean an unknown module, an unknown method, or a method that returned
          // nothing. The module is looked up again to tell these apart, and the method is matched
          // by name only. A void method falls through and prints "return null".
          host.module(name.substringBefore('.')) == null -> println("error unknown module $name")
          result == null && host.module(name.substringBefore('.'))!!.javaClass.methods.none {
            it.name == name.substringAfter('.')
          } -> println("error unknown method $name")
          result is HostPromise -> {
            pending.add(name to result)
            // call blocks for up to 60 s; start returns at once and leaves the result for flush.
            if (verb == "call") host.await(60_000) { result.settled != null }
          }
          else -> println("$name -> return ${toJson(result)}")
        }
      }
      "view" -> {
        // Fewer than three parts fail the destructuring with IndexOutOfBoundsException, which run
        // prints.
        val (tag, manager, props) = rest.split(' ', limit = 3)
        // A null mount means the manager is unknown; return println prints and leaves step.
        host.mount(tag.toInt(), manager) ?: return println("error unknown view $manager")
        props(tag.toInt(), props)
      }
      "props" -> props(rest.substringBefore(' ').toInt(), rest.substringAfter(' '))
      "drop" -> host.drop(rest.toInt()) ?: println("error unknown view tag $rest")
      "grant" -> shadowOf(host.activity.get().application).grantPermissions(permission(rest))
      "deny" -> shadowOf(host.activity.get().application).denyPermissions(permission(rest))
      "idle" -> host.await(rest.toLong()) { false }.also { host.idle(rest.toLong()) }
      else -> if (HostSteps.all.none { it(host, verb, rest) }) println("error unknown step $verb")
    }
  }

  private fun props(tag: Int, json: String) {
    // The cast fails with ClassCastException if fromJson gives anything but a JavaOnlyMap;
    // host.props returning false means no view has that tag.
    if (!host.props(tag, fromJson(JSONObject(json)) as JavaOnlyMap)) println("error unknown view tag $tag")
  }

  /**
   * CAMERA becomes android.permission.CAMERA; a name that holds a dot is used as it stands.
   */
  private fun permission(name: String) = if (name.contains('.')) name else "android.permission.$name"

  private fun flush() {
    // Prints and removes each settled promise; unsettled ones stay for a later flush.
    pending.removeAll { (name, promise) ->
      promise.settled?.also { println("$name -> $it") } != null
    }
  }
}

/**
 * Host steps beyond the runner's own (grant, deny, idle): each area adds a handler that returns true
 * when it knows the step.
 */
object HostSteps {
  /**
   * When two handlers accept the same verb, the earlier one in this list wins.
   */
  val all: List<(JsHost, String, String) -> Boolean> =
    listOf(::systemSteps, ::mediaSteps, ::editorSteps, ::locationSteps, ::wifiSteps, ::cameraSteps, ::deviceWsSteps, ::otaSteps)
}
