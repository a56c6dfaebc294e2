/*
 * Calls each ComponentDialogApiHelper wrapper under Robolectric and checks that it passes through
 * to the framework. Work items keep their intent, slice specs keep their revision, shortcuts keep
 * their id and back callbacks cast through. Color mode and cutout settings land in the objects
 * passed in. The last check shows that the Notification.ProgressStyle wrapper fails with
 * NoClassDefFoundError in this sandbox.
 */
package androidx.activity

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.window.OnBackInvokedCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ComponentDialogApiHelperTest {
  @Test
  fun wrappersRunAtApi35AndProgressStyleIsAbsentThere() {
    val context = RuntimeEnvironment.getApplication()
    val intent = Intent("work")
    // assertSame checks that the work item's intent carries the very action string that was given,
    // not just equal text.
    assertSame(intent.action, ComponentDialogApiHelper.newJobWorkItem(intent).intent.action)
    val spec = ComponentDialogApiHelper.newSliceSpec("list", 2)
    assertEquals(2, spec.revision)
    val builder = ComponentDialogApiHelper.newSliceBuilderFromUri(Uri.parse("content://a/b"), spec)
    // A copied builder makes a child slice under the parent's URI.
    assertEquals("content://a/b/_gen/0", ComponentDialogApiHelper.copySliceBuilder(builder).build().uri.toString())
    assertEquals("s1", ComponentDialogApiHelper.newShortcutInfoBuilder(context, "s1").setShortLabel("x").build().id)
    val session = ComponentDialogApiHelper.newMediaSession(context, "tag", Bundle().apply { putInt("k", 1) })
    session.release()
    // Checks only that building the exception does not throw; the result is not used.
    ComponentDialogApiHelper.newUninitializedPropertyMapException()
    val callback = OnBackInvokedCallback {}
    assertSame(callback, ComponentDialogApiHelper.asOnBackInvokedCallback(callback))
    // The argument is cast, not tested, so a String fails with ClassCastException.
    assertThrows(ClassCastException::class.java) { ComponentDialogApiHelper.asOnBackInvokedCallback("no") }
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val dialog = ComponentDialog(activity)
    // The helper must return the very dispatcher the dialog's window holds.
    assertSame(dialog.window!!.onBackInvokedDispatcher, ComponentDialogApiHelper.getBackInvokedDispatcher(dialog))
    val configuration = Configuration()
    // Both flag bits are set in one call and read back through Configuration's two getters.
    ComponentDialogApiHelper.setColorMode(configuration, Configuration.COLOR_MODE_HDR_YES or Configuration.COLOR_MODE_WIDE_COLOR_GAMUT_YES)
    assertEquals(true, configuration.isScreenHdr && configuration.isScreenWideColorGamut)
    val params = WindowManager.LayoutParams()
    ComponentDialogApiHelper.setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS)
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, params.layoutInDisplayCutoutMode)
    // Notification.ProgressStyle is API 36: the API 35 framework has no such class (an SDK 36
    // sandbox needs Java 21 under Robolectric 4.18.1).
    val error = assertThrows(NoClassDefFoundError::class.java) { ComponentDialogApiHelper.newProgressStyle() }
    // The message is the missing class's internal name, with '/' separators and '$' before the
    // nested class.
    assertEquals("android/app/Notification\$ProgressStyle", error.message)
  }
}
