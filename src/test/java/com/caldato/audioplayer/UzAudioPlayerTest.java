/*
 * Tests UzAudioPlayer's background playback, which runs in MusicService: after each module call,
 * ModuleHost starts or stops the service and registers each path that the service was given. The
 * tests then inspect the service's mPlayer through Robolectric's MediaPlayer shadow. The songs are
 * empty files, because the host only checks that a file exists.
 */
package com.caldato.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import host.ModuleHost;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class UzAudioPlayerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ModuleHost host = new ModuleHost();
	private File fs;

	@Before
	public void load() throws Exception {
		fs = tmp.newFolder();
		host.load(UzAudioPlayer.class.getName(), tmp.newFolder(), fs);
	}

	private File song(String name) throws Exception {
		File song = new File(fs, name);
		song.createNewFile();
		return song;
	}

	private MusicService service() {
		// The host keeps only running services in this map, so null means the service was stopped
		// or never started.
		ServiceController<?> service = host.services.get(MusicService.class.getName());
		return service == null ? null : (MusicService) service.get();
	}

	private static void assertPlays(MediaPlayer player, State state, File song) {
		assertEquals(state, shadowOf(player).getState());
		assertEquals(DataSource.toDataSource(song.getPath()), shadowOf(player).getDataSource());
	}

	@Test
	public void backGroundPlayStartsServicePlayingPath() throws Exception {
		File song = song("a.mp3");
		host.call("backGroundPlay", "{\"path\":\"fs://a.mp3\"}");
		assertPlays(service().mPlayer, State.STARTED, song);
	}

	@Test
	public void backGroundPlayAgainStopsEarlierPlayer() throws Exception {
		song("a.mp3");
		File second = song("b.mp3");
		host.call("backGroundPlay", "{\"path\":\"fs://a.mp3\"}");
		MusicService first = service();
		// A plain path is passed here; makeRealPath leaves it unchanged.
		host.call("backGroundPlay", "{\"path\":\"" + second + "\"}");
		// END means the first player was released, not merely stopped.
		assertEquals(State.END, shadowOf(first.mPlayer).getState());
		assertPlays(service().mPlayer, State.STARTED, second);
	}

	@Test
	public void backGroundStopStopsAndReleasesPlayer() throws Exception {
		File song = song("a.mp3");
		host.call("backGroundPlay", "{\"path\":\"fs://a.mp3\"}");
		MusicService service = service();
		host.call("backGroundStop", "{}");
		assertPlays(service.mPlayer, State.END, song);
		// The host removes a stopped service from its map after destroying it.
		assertNull(service());
	}

	@Test
	public void backGroundPlayOfMissingFileLeavesPlayerUnstarted() throws Exception {
		host.call("backGroundPlay", "{\"path\":\"fs://missing.mp3\"}");
		// For a missing file the host registers an IOException, so setDataSource fails and the
		// player stays IDLE instead of throwing.
		assertEquals(State.IDLE, shadowOf(service().mPlayer).getState());
	}

	@Test
	public void backGroundPlayWithoutPathOnlyToasts() throws Exception {
		host.call("backGroundPlay", "{\"path\":\"\"}");
		// The empty path is rejected before any service starts.
		assertEquals("传入路径为空", ShadowToast.getTextOfLatestToast());
		assertNull(service());
	}

	@Test
	public void bindStartsAndUnbindStopsPlayer() throws Exception {
		File song = song("a.mp3");
		host.call("backGroundPlay", "{\"path\":\"fs://a.mp3\"}");
		ServiceController<?> service = host.services.get(MusicService.class.getName());
		MediaPlayer player = service().mPlayer;
		// Pausing first makes the STARTED state after bind come from the bind itself.
		player.pause();
		service.bind();
		assertPlays(player, State.STARTED, song);
		service.unbind();
		assertPlays(player, State.STOPPED, song);
	}
}
