package host

import android.content.Context
import android.media.AudioManager
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo

/**
 * Stand-in for a phone's media and graphics, where Robolectric answers unlike one: the player
 * knows every sound (the app's raw beeps, the default ringtone), the streams' volumes are up, and
 * bytes that are no image decode to nothing. [Launcher] applies it before it launches the app, and so
 * do the tests that rest on it; Robolectric resets it after each test.
 */
object Phone {
  fun setUp(context: Context) {
    ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1_000, 0) }
    val audio = context.getSystemService(AudioManager::class.java)!!
    for (stream in ShadowAudioManager.ALL_STREAMS) audio.setStreamVolume(stream, audio.getStreamMaxVolume(stream), 0)
    ShadowBitmapFactory.setAllowInvalidImageData(false)
  }
}
