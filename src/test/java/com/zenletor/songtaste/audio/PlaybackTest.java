/*
 * Exercises MusicService, reached through MainActivity.bindService, from list rows and on-screen
 * controls: the off-Wifi confirmation, the buffering threshold, saving a played song to disk and
 * to the song table, skipping, play modes, seeking, audio focus and moving on at a song's end.
 * Each test calls start itself instead of using @Before, so a test can keep a play mode before the
 * activity exists. Downloads are paced through Host: holdDownloadsAt stops one at a byte count and
 * release lets it finish, while idleUntil runs the loopers until a condition holds.
 */
package com.zenletor.songtaste.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lidroid.xutils.db.sqlite.Selector;
import com.zenletor.songtaste.R;
import com.zenletor.songtaste.Ui;
import com.zenletor.songtaste.activity.MainActivity;
import com.zenletor.songtaste.activity.PlayerActivity;
import com.zenletor.songtaste.bean.Song;
import com.zenletor.songtaste.db.DbHelper;
import com.zenletor.songtaste.db.SongTable;
import com.zenletor.songtaste.util.ID3;
import com.zenletor.songtaste.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private MainActivity main;
	private ListView list;
	private View player;

	private void start() {
		main = Ui.startWithSongs();
		list = Ui.list(main, R.id.list_view);
		player = main.findViewById(R.id.rl);
	}

	/**
	 * The service sits in a static field on MainActivity, so it is read on each call instead of
	 * being held in a field of the test.
	 */
	private MusicService service() {
		return MainActivity.bindService;
	}

	@Test
	public void tapOffWifiAsksThenStreamsAndSavesTheSong() throws Exception {
		start();
		// The download is held at 100 KB, so the service is still buffering when the checks below
		// run.
		Host.standIn().holdDownloadsAt(100 * 1024);
		Ui.tapRow(list, 0);
		// There is no setWifi call in this test, so the tap raises the off-Wifi dialog before any
		// playback; the positive button lets playback go on.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要在非WIFI环境下播放吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Host.idleUntil(() -> player.findViewById(R.id.pb).getVisibility() == View.VISIBLE);
		assertEquals("晨光", Ui.text(player, R.id.song_name));
		assertEquals("林夏", Ui.text(player, R.id.singer));
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.current).getVisibility());
		assertEquals(PlayerState.PLAY_STATE_BUFFERING, service().getPlayState());

		// Once released, the download completes; the playing state and the .png cover extracted
		// for song 1001 are awaited together.
		Host.standIn().release();
		Host.idleUntil(() -> service().getPlayState() == PlayerState.PLAY_STATE_PLAY
				&& Ui.songFile(1001, ".png").exists());
		Host.idleUntil(() -> "00:20".equals(Ui.text(player, R.id.total)));
		assertEquals(View.GONE, player.findViewById(R.id.pb).getVisibility());
		assertTrue(Ui.shows((ImageView) player.findViewById(R.id.play), R.drawable.music_stop));
		// A secondary progress of 10000 means the whole file is buffered. The bar runs 0..10000,
		// so later 5000 maps to half of the 20 s song.
		Host.idleUntil(() -> ((SeekBar) player.findViewById(R.id.seek_bar)).getSecondaryProgress() == 10000);
		ImageView cover = (ImageView) player.findViewById(R.id.image);
		// Waits for a cover drawable 64 px wide, which comes from the extracted png, and for the
		// playing progress to have moved.
		Host.idleUntil(() -> cover.getDrawable() != null && cover.getDrawable().getIntrinsicWidth() == 64
				&& ((SeekBar) player.findViewById(R.id.seek_bar)).getProgress() > 0);
		assertTrue(Ui.text(player, R.id.current).startsWith("00:0"));
		// The file on disk grew past OnlinePlayer.MAX_CACHE_SIZE, so the whole song was written,
		// not only the part held for playback.
		assertTrue(Ui.songFile(1001, ".mp3").length() > OnlinePlayer.MAX_CACHE_SIZE);
		Host.idleUntil(() -> saved(1001) != null);
		assertEquals("晨光", saved(1001).getSong_name());

		// A 100 KB png already exists for song 1, and the cover of 1001 is extracted over it;
		// equal lengths show that the old bytes were replaced and not kept alongside.
		File older = Ui.songFile(1, ".png");
		Files.write(older.toPath(), new byte[100 * 1024]);
		assertTrue(ID3.getID3v2AlbumArtwork(Ui.songFile(1001, ".mp3").getPath(), older.getPath()));
		assertEquals(Ui.songFile(1001, ".png").length(), older.length());
	}

	@Test
	public void aSongLeftBeforeItsInfoCameLeavesNoDownloadAndNoPlayerBehind() {
		start();
		Ui.setWifi(main, true);
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every MediaPlayer created from here on asserts on calls made in an invalid state, and is
		// recorded in creation order, so the first one can be inspected.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
			players.add(shadow);
		});
		Ui.tapRow(list, 0);
		Ui.tapRow(list, 1);
		// Tapping row 1 right after row 0 ends the first player at once, before row 0's song info
		// has arrived.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		Host.idleUntil(() -> saved(1002) != null && service().getPlayState() == PlayerState.PLAY_STATE_PLAY);
		// Waits for Host.idleUntilAnswered before the file check, so a late answer for song 1001
		// has had its chance to start a download.
		Host.idleUntilAnswered();
		assertFalse(Ui.songFile(1001, ".mp3").exists());
	}

	/**
	 * Returns the song table row for songId, or null until the song is saved; any exception
	 * becomes an AssertionError, so callers inside idleUntil lambdas need no try block.
	 */
	private static SongTable saved(int songId) {
		try {
			return DbHelper.getDb(MainActivity.bindService).findFirst(Selector.from(SongTable.class).where("song_id", "=", songId));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void onlinePlaybackWaitsFor200KbUnlessTheDownloadEnds() throws Exception {
		start();
		Ui.setWifi(main, true);
		// 150 KB stays under the 200 KB start threshold the test name gives.
		Host.standIn().holdDownloadsAt(150 * 1024);
		Ui.tapRow(list, 1);
		Host.idleUntil(() -> service().getBufferLength() >= 150 * 1024);
		// The half-second sleep and the idle give the service time to start if it would; it must
		// still be buffering.
		Thread.sleep(500);
		Host.idle();
		assertEquals(PlayerState.PLAY_STATE_BUFFERING, service().getPlayState());

		// At 250 KB the threshold is passed, so play starts even though the buffered length is
		// still below the total.
		Host.standIn().holdDownloadsAt(250 * 1024);
		Ui.tapRow(list, 2);
		Host.idleUntil(() -> service().getPlayState() == PlayerState.PLAY_STATE_PLAY);
		assertTrue(service().getBufferLength() < service().getTotalLength());
		Host.standIn().release();
	}

	@Test
	public void controlsPauseResumeSkipAndAdvanceAtTheEnd() {
		start();
		main.findViewById(R.id.play).performClick();
		// With no song chosen, the play button only toasts.
		assertEquals("请选择一首歌曲~", ShadowToast.getTextOfLatestToast());

		Ui.playUntilSaved(main, 0);
		main.findViewById(R.id.play).performClick();
		assertFalse(service().isPlaying());
		// When paused, the button shows the start drawable; a second click resumes.
		assertTrue(Ui.shows((ImageView) main.findViewById(R.id.play), R.drawable.music_start));
		main.findViewById(R.id.play).performClick();
		assertTrue(service().isPlaying());

		main.findViewById(R.id.next).performClick();
		// In the default list-loop mode, next moves from index 0 to 1.
		assertEquals(1, service().getCurrentIndex());
		assertEquals("旧城", Ui.text(player, R.id.song_name));

		// The first song is saved now, so it plays from the file and its end moves on by itself.
		Ui.tapRow(list, 0);
		assertEquals("", service().getCurrentUrl());
		// Moves the main looper clock past the song's length by 100 ms, so the completion has
		// fired and list loop moves from index 0 to 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.SONG_DURATION_MS + 100));
		assertEquals(1, service().getCurrentIndex());
	}

	@Test
	public void aSongTheApiDoesNotKnowToastsAndSkipsToTheNext() {
		start();
		Song gone = new Song();
		gone.ID = 999;
		List<Song> songs = new ArrayList<Song>(Arrays.asList(gone, (Song) list.getAdapter().getItem(0)));
		// A Song with ID 999 is put first; the lookup for it fails, so playPos(0) toasts the
		// failure and skips on to index 1.
		service().updataList(songs);
		service().playPos(0);
		Host.idleUntil(() -> "获取歌曲ID失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, service().getCurrentIndex());

		ShadowToast.reset();
		// After answerEmpty(200), song lookups fail in the same way, so starting at row 2, each
		// song toasts and skips and the index ends past 2.
		Host.standIn().answerEmpty(200);
		Ui.setWifi(main, true);
		Ui.tapRow(list, 2);
		Host.idleUntil(() -> "获取歌曲ID失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(service().getCurrentIndex() > 2);
		Host.standIn().release();
	}

	@Test
	public void playModeCyclesWithIconAndToastIsKeptAndNextFollowsIt() {
		start();
		ImageView mode = (ImageView) main.findViewById(R.id.iv4);
		// Modes cycle list loop (0), single (1), random, then list loop again; each click toasts
		// the mode name, swaps the icon and keeps the number in PrefUtils.
		mode.performClick();
		assertEquals("单曲循环", ShadowToast.getTextOfLatestToast());
		assertTrue(Ui.shows(mode, R.drawable.extend_playtype_single));
		assertEquals(1, PrefUtils.getPlayMode());
		Ui.setWifi(main, true);
		Ui.tapRow(list, 3);
		main.findViewById(R.id.next).performClick();
		// In single mode, next stays on the same index, 3.
		assertEquals(3, service().getCurrentIndex());

		mode.performClick();
		assertEquals("随机模式", ShadowToast.getTextOfLatestToast());
		assertTrue(Ui.shows(mode, R.drawable.extend_playtype_random));
		mode.performClick();
		assertEquals("列表循环", ShadowToast.getTextOfLatestToast());
		assertTrue(Ui.shows(mode, R.drawable.extend_playtype_round));
		assertEquals(0, PrefUtils.getPlayMode());
		main.findViewById(R.id.next).performClick();
		// Back in list loop, next moves from 3 to 4.
		assertEquals(4, service().getCurrentIndex());
	}

	@Test
	public void aModeKeptFromAnEarlierRunIsTheOneNextFollows() {
		// Kept before start, so the activity reads mode 1 at launch; the icon shows single and
		// next from row 5 stays at 5.
		PrefUtils.setPlayMode(1);
		start();
		assertTrue(Ui.shows((ImageView) main.findViewById(R.id.iv4), R.drawable.extend_playtype_single));
		Ui.setWifi(main, true);
		Ui.tapRow(list, 5);
		main.findViewById(R.id.next).performClick();
		assertEquals(5, service().getCurrentIndex());
	}

	@Test
	public void seekBarSeeksASavedSong() {
		start();
		Ui.playUntilSaved(main, 0);
		Ui.tapRow(list, 0);
		Host.idleUntil(() -> "00:20".equals(Ui.text(player, R.id.total)));
		SeekBar bar = (SeekBar) player.findViewById(R.id.seek_bar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(5000);
		// Progress 5000 of 10000 on a 20 s song maps to 10000 ms; the seek happens during the
		// drag, on onProgressChanged with fromUser true, before onStopTrackingTouch.
		drag.onProgressChanged(bar, 5000, true);
		Host.idle();
		assertTrue(service().getCurrentPosition() >= 10000);
		drag.onStopTrackingTouch(bar);
		// After the drag ends, the position holds and the time label picks up a 00:1x time.
		Host.idleUntil(() -> service().getCurrentPosition() >= 10000);
		Host.idleUntil(() -> Ui.text(player, R.id.current).startsWith("00:1"));

		// Clicking the player area starts PlayerActivity; the test builds it from the started
		// intent, and its bar uses the same mapping, 7500 to 15000 ms.
		player.performClick();
		PlayerActivity full = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		Host.idle();
		bar = (SeekBar) full.findViewById(R.id.seek_bar);
		drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(7500);
		drag.onProgressChanged(bar, 7500, true);
		Host.idle();
		assertTrue(service().getCurrentPosition() >= 15000);
	}

	@Test
	public void audioFocusLossPausesAndGainResumes() {
		start();
		Ui.setWifi(main, true);
		Ui.tapRow(list, 0);
		Host.idleUntil(() -> service().getPlayState() == PlayerState.PLAY_STATE_PLAY);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(main.getSystemService(AudioManager.class))
				.getLastAudioFocusRequest().listener;
		// The listener registered with AudioManager is the service itself.
		assertTrue(focus == service());

		// Ducking keeps playing, transient loss pauses, gain resumes and permanent loss closes.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertTrue(service().isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(PlayerState.PLAY_STATE_PAUSE, service().getPlayState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(PlayerState.PLAY_STATE_PLAY, service().getPlayState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(PlayerState.PLAY_STATE_CLOSE, service().getPlayState());

		main.findViewById(R.id.play).performClick();
		Host.idleUntil(() -> service().getPlayState() == PlayerState.PLAY_STATE_PLAY);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		// After a permanent loss, tapping another row still starts that row.
		Ui.tapRow(list, 1);
		Host.idleUntil(() -> service().getPlayState() == PlayerState.PLAY_STATE_PLAY);
		assertEquals("旧城", Ui.text(player, R.id.song_name));
	}

	@Test
	public void anOnlineSongThatEndsPlaysTheNextAndShowsPlaying() {
		start();
		Ui.setWifi(main, true);
		Ui.tapRow(list, 0);
		Host.idleUntil(() -> service().getPlayState() == PlayerState.PLAY_STATE_PLAY);
		// With no looper time forced, idleUntil alone reaches the song's end, and the next row
		// plays with the stop icon showing.
		Host.idleUntil(() -> service().getCurrentIndex() == 1);
		assertTrue(service().isPlaying());
		assertTrue(Ui.shows((ImageView) main.findViewById(R.id.play), R.drawable.music_stop));
	}
}
