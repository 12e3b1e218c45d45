/*
 * Covers the full-screen player opened from the mini player: what it shows, cover loading, next
 * and previous, play toggling, the recommender's list, skipping after screens are rebuilt, and
 * collecting. The setup plays the first main-list row on Wi-Fi, with downloads held at 100 KB, so
 * each test decides with release when the download may finish.
 */
package com.zenletor.songtaste.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenletor.songtaste.R;
import com.zenletor.songtaste.Ui;
import com.zenletor.songtaste.bean.Song;
import com.zenletor.songtaste.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	private ActivityController<MainActivity> mainScreen;
	private MainActivity main;
	private ActivityController<PlayerActivity> playerScreen;
	private PlayerActivity player;

	/** The first song tapped, its download held at 100 KB, and the mini player tapped. */
	@Before
	public void openPlayer() {
		mainScreen = Host.startMain();
		main = mainScreen.get();
		Host.idleUntil(() -> Ui.list(main, R.id.list_view).getAdapter().getCount() > 0);
		// With Wi-Fi on, the tap downloads the song as well as playing it.
		Ui.setWifi(main, true);
		Host.standIn().holdDownloadsAt(100 * 1024);
		Ui.tapRow(Ui.list(main, R.id.list_view), 0);
		// rl is the mini player; its tap starts PlayerActivity, which is built here from the
		// caught intent.
		main.findViewById(R.id.rl).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		playerScreen = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		player = playerScreen.get();
		Host.idle();
	}

	@Test
	public void showsTheSongAndItsRecommenderThenTheCoverOnceSavedAndSpinsWhilePlaying() {
		ImageView album = (ImageView) player.findViewById(R.id.album);
		assertEquals("晨光", Ui.text(player.getWindow().getDecorView(), R.id.play_title));
		assertEquals("阿木", Ui.text(player.getWindow().getDecorView(), R.id.tuijianren_name));
		ImageView recommender = (ImageView) player.findViewById(R.id.tuijianren_image);
		// The recommender's 64-wide picture arrives while the held download keeps the cover at 160
		// wide.
		Host.idleUntil(() -> recommender.getDrawable() != null && recommender.getDrawable().getIntrinsicWidth() == 64);
		assertEquals(160, album.getDrawable().getIntrinsicWidth());

		// Releasing the download lets the saved 120-wide cover replace it and fill the background.
		Host.standIn().release();
		Host.idleUntil(() -> album.getDrawable().getIntrinsicWidth() == 120
				&& player.findViewById(R.id.player_bg).getBackground() instanceof BitmapDrawable);
		// A changing rotation shows that the cover spins while the song plays.
		float angle = album.getRotation();
		Host.idleUntil(() -> album.getRotation() != angle);

		player.findViewById(R.id.back_to_main).performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void nextPreviousAndPlayWorkThereAndTheFirstSongHasNoPrevious() {
		Host.standIn().release();
		// Next moves to the second row; previous, pressed twice, goes back once and then refuses
		// at index 0 with a toast, leaving the index unchanged.
		player.findViewById(R.id.next).performClick();
		assertEquals("旧城", Ui.text(player.getWindow().getDecorView(), R.id.play_title));
		player.findViewById(R.id.pre).performClick();
		assertEquals("晨光", Ui.text(player.getWindow().getDecorView(), R.id.play_title));
		player.findViewById(R.id.pre).performClick();
		assertEquals("当前已经是第一首歌曲了", ShadowToast.getTextOfLatestToast());
		assertEquals(0, MainActivity.bindService.getCurrentIndex());

		// The first tap on play pauses and shows the start icon; the second resumes and shows the
		// stop icon.
		Host.idleUntil(() -> MainActivity.bindService.getPlayState() == 1);
		player.findViewById(R.id.play).performClick();
		assertTrue(Ui.shows((ImageView) player.findViewById(R.id.play), R.drawable.music_start));
		player.findViewById(R.id.play).performClick();
		assertTrue(Ui.shows((ImageView) player.findViewById(R.id.play), R.drawable.music_stop));
	}

	@Test
	public void recommenderPictureOpensTheirListWhereATapPlays() {
		Host.standIn().release();
		player.findViewById(R.id.tuijianren_image).performClick();
		Intent intent = shadowOf(player).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
		// The intent carries the recommender's uid as userid; the list then loads 10 rows, a
		// failed page toasts, and the retry adds the other 2.
		assertEquals(101, intent.getIntExtra("userid", 0));

		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
		ListView list = Ui.list(album, R.id.list_content);
		Host.idleUntil(() -> list.getAdapter().getCount() == 10);
		Host.standIn().answerEmpty(502);
		Ui.flingToEnd(list);
		Host.idleUntil(() -> "网络加载失败".equals(ShadowToast.getTextOfLatestToast()));
		Host.standIn().release();
		Ui.flingToEnd(list);
		Host.idleUntil(() -> list.getAdapter().getCount() == 12);
		// The tap hands the album list to the service, so its first row plays.
		Ui.tapRow(list, 0);
		assertEquals("海风", MainActivity.bindService.getCurrentSong().getSongName());
	}

	@Test
	public void screensClosedOrOpenedAgainLeaveOneSkipPerError() {
		ListView rows = Ui.list(main, R.id.list_view);
		// A song with ID 999, which the server cannot resolve, heads the list, followed by three
		// real rows.
		Song gone = new Song();
		gone.ID = 999;
		List<Song> songs = new ArrayList<Song>(Arrays.asList(gone, (Song) rows.getAdapter().getItem(1),
				(Song) rows.getAdapter().getItem(2), (Song) rows.getAdapter().getItem(3)));
		// Both screens are destroyed and a new main screen is built; one failed song must then
		// move the index from 0 to exactly 1.
		playerScreen.pause().stop().destroy();
		mainScreen.pause().stop().destroy();
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.idle();
		MainActivity.bindService.updataList(songs);
		MainActivity.bindService.playPos(0);
		Host.idleUntil(() -> "获取歌曲ID失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, MainActivity.bindService.getCurrentIndex());
	}

	@Test
	public void collectInThePlayerTogglesItsIconWhichFollowsTheSong() {
		Host.standIn().release();
		// The song details asked for before the login land first; one landing with the answer to a
		// collect would set the icon back.
		Host.idleUntilAnswered();
		ImageView collect = (ImageView) player.findViewById(R.id.iv1);
		collect.performClick();
		assertEquals("请登录后在操作哦~", ShadowToast.getTextOfLatestToast());

		// Setting a uid is enough for the player to count as logged in; each collect tap flips the
		// icon and toasts the result.
		PrefUtils.setUid(103);
		collect.performClick();
		Host.idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Ui.shows(collect, R.drawable.extend_collect_yes));
		collect.performClick();
		Host.idleUntil(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Ui.shows(collect, R.drawable.extend_collect_no));

		// The icon follows the current song: after next it shows the new song's uncollected state
		// and stays visible.
		collect.performClick();
		Host.idleUntil(() -> Ui.shows(collect, R.drawable.extend_collect_yes));
		player.findViewById(R.id.next).performClick();
		Host.idleUntil(() -> Ui.shows(collect, R.drawable.extend_collect_no));
		assertEquals(View.VISIBLE, collect.getVisibility());
	}
}
