/*
 * Reports whether the app is in the foreground by holding the set of Activities that have started
 * and not yet stopped or been destroyed; the answer is true while that set is non-empty. register
 * must run with the Application before isForeground means anything, and until then it returns
 * false. The set is read and changed only under a lock on itself.
 */
package com.zenrimex.chat

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.Collections
import java.util.WeakHashMap

/**
 * «Приложение на переднем плане» через жизненный цикл Activity:
 * на переднем плане, пока есть хотя бы одна запущенная Activity.
 */
object AppForeground {

  /**
   * Weak keys let a garbage-collected Activity drop out of the set instead of being held by this
   * object. The wrapped set is not synchronized by itself.
   */
  private val startedActivities =
      Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

  fun isForeground(): Boolean = synchronized(startedActivities) {
    startedActivities.isNotEmpty()
  }

  /** Зарегистрировать отслеживание жизненного цикла Activity. */
  fun register(app: Application) {
    app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityStarted(activity: Activity) {
        synchronized(startedActivities) { startedActivities.add(activity) }
      }

      override fun onActivityStopped(activity: Activity) {
        synchronized(startedActivities) { startedActivities.remove(activity) }
      }

      override fun onActivityDestroyed(activity: Activity) {
        synchronized(startedActivities) { startedActivities.remove(activity) }
      }

      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
      override fun onActivityResumed(activity: Activity) {}
      override fun onActivityPaused(activity: Activity) {}
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    })
  }
}
