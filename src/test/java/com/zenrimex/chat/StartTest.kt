/*
 * Starts the sync service with a session, then launches MainActivity and checks the root view
 * text, the registered native modules, the foreground flag and that launching starts the sync
 * service again.
 */
package com.zenrimex.chat

import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun startShowsMessengerXWithTheBridgesAndRestartsKeptSync() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    MatrixSyncService.start(app, "http://127.0.0.1:1", "tok", "@me:local")
    // Clearing the recorded starts leaves only the start caused by launching the activity for the
    // last check.
    shadowOf(app).clearStartedServices()

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()

    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
    assertEquals("MessengerX", root.text)
    assertEquals(setOf("AppConfig", "AppContacts", "LiveAvatar"), app.reactHost.nativeModules.keys)
    assertTrue(AppForeground.isForeground())
    assertEquals(MatrixSyncService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    controller.pause().stop().destroy()
  }
}
