package host

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.facebook.react.ReactApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * Stand-in for Android's launcher and system, run under Robolectric (which is Android here).
 * `mvn test -Dtest=Launcher -Dreact.script=FILE` starts the app as Android does: the application
 * from the manifest, then the launcher activity. While the React Native stand-in runs the JS
 * script, this does the rest of Android's part for what the app asked: it starts the services the
 * app started (and stops those it stopped), launches the app's activities it started (and
 * destroys those that finished), and idles the main looper. At the end it prints the
 * notifications the app posted. Where Robolectric answers unlike a phone, [Phone] sets it right.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
  private val app = RuntimeEnvironment.getApplication()
  private val activities = LinkedHashMap<String, ActivityController<out Activity>>()
  private val services = HashMap<String, ServiceController<out Service>>()
  private var startId = 0

  @Test
  fun launch() {
    Phone.setUp(app)
    launchActivity(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    val script = (app as ReactApplication).reactHost.scriptThread
    do {
      step()
      Thread.sleep(20)
    } while (script?.isAlive == true)
    repeat(25) { step(); Thread.sleep(20) }
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    for (n in shadowOf(nm).allNotifications) {
      println("notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | " +
        "${n.extras.getCharSequence(Notification.EXTRA_TEXT)} (channel ${n.channelId})")
    }
  }

  private fun step() {
    val system = shadowOf(app)
    shadowOf(Looper.getMainLooper()).idle()
    generateSequence { system.nextStartedService }.forEach { intent ->
      val name = intent.component?.className ?: return@forEach
      val service = services.getOrPut(name) {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
      }
      service.withIntent(intent).startCommand(0, ++startId)
    }
    generateSequence { system.nextStoppedService }.forEach { intent ->
      services.remove(intent.component?.className)?.destroy()
    }
    generateSequence { system.nextStartedActivity }.forEach(::launchActivity)
    activities.entries.removeIf { (_, c) ->
      c.get().isFinishing.also { if (it) c.pause().stop().destroy() }
    }
  }

  private fun launchActivity(intent: Intent) {
    val name = intent.component?.className
    if (name == null || !name.startsWith(app.packageName)) {
      println("launcher: no app here for ${intent.action} ${intent.data ?: ""}")
      return
    }
    val running = activities[name]
    if (running != null) {
      running.newIntent(intent)
      return
    }
    @Suppress("UNCHECKED_CAST")
    activities[name] = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
  }
}
