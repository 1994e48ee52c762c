/*
 * Checks MusicPlayService under Robolectric by broadcasting player commands and reading back the
 * state, progress and buffering broadcasts it sends, along with its MediaPlayer and progress
 * thread, which are taken by reflection. ShadowMediaPlayer is given fake media: a 10-second local
 * track that is ready at once, and an 8-second network track that takes 500 ms to prepare and
 * reports 50 percent buffered 100 ms into playback. Player time moves only when a test idles the
 * main looper for a set span, so the expected positions follow from those spans. Received intents
 * are kept in order, and last picks the newest one of an action.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String ACTION = "com.solvito.WNKCJkuaijizc.tiku.action.";
	private static final String LOCAL = "/sdcard/lesson.mp3";
	private static final String NETWORK = "http://127.0.0.1/lesson.mp3";
	private static final String SECURE = "https://127.0.0.1/lesson.mp3";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private ServiceController<MusicPlayService> controller;
	private MediaPlayer player;
	private Thread workThread;

	@Before
	public void setUp() {
		// Duration 10000 ms with no preparation delay, so playing the local path starts at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(10000, 0));
		MediaInfo network = new MediaInfo(8000, 500);
		// the host's player reports half of the track buffered once it plays
		network.scheduleEventAtOffset(100, (mp, shadow) -> ReflectionHelpers
				.<MediaPlayer.OnBufferingUpdateListener>getField(mp, "mOnBufferingUpdateListener").onBufferingUpdate(mp, 50));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NETWORK), network);
		// The http and https paths share one MediaInfo, so both take the same 500 ms to prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE), network);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAY_STATE", "PLAY_UPDATE_PROGRESS", "CURRENT_MUSIC_CHANGED" })
			filter.addAction(ACTION + action);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		controller = Robolectric.buildService(MusicPlayService.class).create();
		// The fields named player and workThread are read by reflection, so renaming them in the
		// service breaks setUp.
		player = ReflectionHelpers.getField(controller.get(), "player");
		workThread = ReflectionHelpers.getField(controller.get(), "workThread");
		// Every test starts with the progress thread parked and waiting.
		awaitWorkThread(Thread.State.WAITING);
	}

	@After
	public void tearDown() {
		// Null after the destroy test, which has already destroyed the service.
		if (controller != null)
			controller.destroy();
	}

	@Test
	public void playNewMedia() {
		play(LOCAL);
		assertTrue(player.isPlaying());
		// A new local track must report playState 1 and its full 10000 ms duration.
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertEquals(10000, last("PLAY_STATE").getIntExtra("playduration", 0));
		idleFor(2000);
		long end = System.currentTimeMillis() + 5000;
		while (last("PLAY_UPDATE_PROGRESS") == null
				|| last("PLAY_UPDATE_PROGRESS").getIntExtra("currentProgress", 0) != 2000) {
			assertTrue("no progress", System.currentTimeMillis() < end);
			idleFor(0);
		}

		received.clear();
		play(NETWORK);
		// The network track is still preparing, so nothing plays until its 500 ms delay has
		// passed.
		assertFalse(player.isPlaying());
		idleFor(500);
		assertTrue(player.isPlaying());
		assertEquals(8000, last("PLAY_STATE").getIntExtra("playduration", 0));
		idleFor(200);
		// After 200 ms of play, past the 100 ms buffering event, secondaryProgress 50 must have
		// been broadcast.
		assertEquals(50, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));

		play(SECURE);
		// Switching tracks mid-play goes through preparing again for the https path.
		assertFalse(player.isPlaying());
		idleFor(500);
		assertTrue(player.isPlaying());
	}

	@Test
	public void playFromAnalysisStartsAtItsStart() {
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", LOCAL).putExtra("fromanaly", true)
				.putExtra("playduration", 6000).putExtra("playstartmills", 3000));
		assertTrue(player.isPlaying());
		assertEquals(3000, player.getCurrentPosition());
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertFalse(last("PLAY_STATE").hasExtra("playduration"));
	}

	@Test
	public void pauseThenPlayGoesOn() {
		play(LOCAL);
		idleFor(1000);
		send(new Intent(ACTION + "PAUSE"));
		idleFor(1000);
		assertFalse(player.isPlaying());
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
		idleFor(500);
		assertTrue(player.isPlaying());
		// 1000 ms before the pause plus 500 ms after resuming give 1500; the 1000 ms spent paused
		// must not count.
		assertEquals(1500, player.getCurrentPosition());
	}

	@Test
	public void stopEndsPlayback() {
		play(LOCAL);
		send(new Intent(ACTION + "STOP"));
		// The shadow must be fully STOPPED, not just paused.
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
	}

	@Test
	public void seekStaysWithinTheTrackAndTheBufferedPart() {
		play(LOCAL);
		seek(4000);
		assertEquals(4000, player.getCurrentPosition());
		seek(-1);
		seek(10000);
		// Both -1 and 10000 must be ignored, so the position stays at 4000.
		assertEquals(4000, player.getCurrentPosition());

		play(NETWORK);
		idleFor(700);
		seek(5000);
		// 700 ms is 500 ms preparing plus 200 ms playing; 50 percent of 8000 is 4000 buffered, so
		// 5000 is refused and the position stays at 200, while 3000 is accepted.
		assertEquals(200, player.getCurrentPosition());
		seek(3000);
		assertEquals(3000, player.getCurrentPosition());
	}

	@Test
	public void endOfTrackSendsState4() {
		play(LOCAL);
		// Idling 10000 ms runs the local track to its end, which must send playState 4.
		idleFor(10000);
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
	}

	@Test
	public void stopServiceEndsUpdatesAndStopsItself() {
		play(LOCAL);
		send(new Intent(ACTION + "PLAY_STOP_SERVICE"));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		awaitWorkThread(Thread.State.WAITING);
		// The service stops itself, yet the player keeps playing and the progress thread must go
		// back to waiting.
		assertTrue(player.isPlaying());
	}

	@Test
	public void destroyWhilePlayingEndsTheProgressThread() throws Exception {
		play(LOCAL);
		// TIMED_WAITING shows the thread sleeping between updates, so the update loop is active
		// when destroy comes.
		awaitWorkThread(Thread.State.TIMED_WAITING);
		controller.destroy();
		// Nulled so tearDown does not destroy the service a second time.
		controller = null;
		// The thread must end even though destroy came while it was sleeping.
		workThread.join(3000);
		assertFalse(workThread.isAlive());
	}

	@Test
	public void anotherAppCannotCommandThePlayer() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(context.getPackageManager()).installPackage(other);
		play(LOCAL);
		// A STOP sent as another package must not reach the player, so it keeps playing.
		context.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(ACTION + "STOP"));
		idleFor(0);
		assertTrue(player.isPlaying());
	}

	private void play(String path) {
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", true).putExtra("newmediapath", path));
	}

	private void seek(int position) {
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", position));
	}

	private void send(Intent intent) {
		context.sendBroadcast(intent);
		idleFor(0);
	}

	private static void idleFor(long millis) {
		// Advances the looper clock by the span and runs the tasks due within it; the shadow
		// player's position follows this clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private Intent last(String action) {
		Intent found = null;
		// Scans the whole list so the latest intent of the action wins; null when none arrived.
		for (Intent intent : received)
			if ((ACTION + action).equals(intent.getAction()))
				found = intent;
		return found;
	}

	/** The progress thread waits for a wake-up once nothing plays, and sleeps between updates while playing. */
	private void awaitWorkThread(Thread.State state) {
		long end = System.currentTimeMillis() + 5000;
		while (workThread.getState() != state) {
			assertTrue("progress thread not " + state, System.currentTimeMillis() < end);
			// Spins in real time, because the thread's state changes off the looper; it fails
			// after five seconds.
			Thread.yield();
		}
	}
}
