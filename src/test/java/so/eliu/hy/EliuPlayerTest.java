/*
 * Checks that each control call on the web player loads a javascript: URL into its own WebView,
 * naming one page function and its argument. The test first loads the player page, then runs the
 * live calls and then the replay calls. It reads each result from the last URL recorded by
 * Robolectric's WebView shadow.
 */
package so.eliu.hy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** J21: the web player view, made from code as nothing in the app places it. */
@RunWith(RobolectricTestRunner.class)
public class EliuPlayerTest {

	@Test
	public void callsThePagesFunctions() {
		// The view needs a set-up activity for its context and window before it can be created and
		// shown.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EliuPlayer player = new EliuPlayer(activity);
		activity.setContentView(player);
		ShadowWebView page = shadowOf(player);
		player.play(); // no URL yet: nothing to play
		// Nothing has been loaded yet, so the shadow still reports null.
		assertNull(page.getLastLoadedUrl());
		player.loadPath(EliuPlayer.PLAY_URL);
		assertEquals(EliuPlayer.PLAY_URL, page.getLastLoadedUrl());

		String clip = "http://127.0.0.1:8000/VideoPlay/1001/12/0/1800/c1001/a1001.flv?";
		player.play(clip);
		// The clip URL is passed whole, between single quotes, as the one argument of playVideo.
		assertEquals("javascript:playVideo('" + clip + "')", page.getLastLoadedUrl());
		player.pause();
		assertEquals("javascript:pauseVideo()", page.getLastLoadedUrl());
		player.resume();
		assertEquals("javascript:resumeVideo()", page.getLastLoadedUrl());
		player.stop();
		assertEquals("javascript:stopVideo()", page.getLastLoadedUrl());
		player.play(); // again the URL it was last given
		assertEquals("javascript:playVideo('" + clip + "')", page.getLastLoadedUrl());

		player.replayPlay(clip);
		assertEquals("javascript:replayPlayVideo('" + clip + "')", page.getLastLoadedUrl());
		// The seek second is passed as a bare number, without quotes.
		player.replaySeek(600);
		assertEquals("javascript:replaySeekVideo(600)", page.getLastLoadedUrl());
		player.replayPause();
		assertEquals("javascript:replayPauseVideo()", page.getLastLoadedUrl());
		player.replayResume();
		assertEquals("javascript:replayResumeVideo()", page.getLastLoadedUrl());
		player.replayStop();
		assertEquals("javascript:replayStopVideo()", page.getLastLoadedUrl());
	}
}
