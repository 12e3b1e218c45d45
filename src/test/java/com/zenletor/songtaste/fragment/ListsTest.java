/*
 * Opens the side menu page of the main ViewPager and checks the lists behind its rows: the
 * logged-in collection with paging and pull-to-refresh, recent plays built from saved songs whose
 * files remain, and the recommendations page with its user header and its song and album tabs.
 * Tapping rows checks that the service picks up the chosen song. One test leaves before the loads
 * finish. Album pages are counted through the UPDATE_FINISH broadcasts sent to the application.
 */
package com.zenletor.songtaste.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenletor.songtaste.R;
import com.zenletor.songtaste.Ui;
import com.zenletor.songtaste.activity.AlbumActivity;
import com.zenletor.songtaste.activity.MainActivity;
import com.zenletor.songtaste.bean.Song;
import com.zenletor.songtaste.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

/** The menu's own lists: my collection, recent plays, my recommendations; and a row's avatar. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	private MainActivity main;

	@Before
	public void start() {
		main = Ui.startWithSongs();
		Ui.setWifi(main, true);
	}

	/**
	 * Page 1 of view_pager holds the menu; idling after the swipe and after the click lets the
	 * fragment change run before callers look up its views.
	 */
	private void openMenuRow(int row) {
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
		Host.idle();
		main.findViewById(row).performClick();
		Host.idle();
	}

	/**
	 * Both tabs use the list_content id, so the list is found through the given fragment's own
	 * view.
	 */
	private static ListView list(Fragment page) {
		return pull(page).getRefreshableView();
	}

	private static PullToRefreshListView pull(Fragment page) {
		return (PullToRefreshListView) page.getView().findViewById(R.id.list_content);
	}

	private static String name(ListView list, int position) {
		return ((Song) list.getAdapter().getItem(position)).getSongName();
	}

	@Test
	public void myCollectionNeedsALoginThenPagesAndPlays() {
		openMenuRow(R.id.my_collection);
		// Without a uid, the collection row only toasts.
		assertEquals("请登录后在操作哦~", ShadowToast.getTextOfLatestToast());

		PrefUtils.setUid(101);
		main.findViewById(R.id.my_collection).performClick();
		Host.idle();
		ListView list = Ui.list(main, R.id.collection);
		// The first page brings 10 rows; a fling to the end fetches the rest, 12 in all.
		Host.idleUntil(() -> list.getAdapter().getCount() == 10);
		Ui.flingToEnd(list);
		Host.idleUntil(() -> list.getAdapter().getCount() == 12);
		assertEquals("潮汐", name(list, 11));
		Ui.tapRow(list, 0);
		// A tapped row becomes the service's current song, and its name shows in the bottom
		// player.
		assertEquals("海风", MainActivity.bindService.getCurrentSong().getSongName());
		assertEquals("海风", Ui.text(main.findViewById(R.id.rl), R.id.song_name));

		PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.collection);
		Ui.pullFromTop(pull);
		// A pull from the top reloads from the first page, so the count falls back to 10.
		Host.idleUntil(() -> list.getAdapter().getCount() == 10);
		Ui.pagesSurviveFailuresAndOverlaps(() -> pull, 10, 12);
	}

	@Test
	public void recentPlaysListTheSavedSongsWhoseFileIsLeftLatestFirstAndPlayThemFromTheFile() {
		Ui.playUntilSaved(main, 0);
		Ui.playUntilSaved(main, 1);
		Ui.playUntilSaved(main, 2);
		// Three songs are saved, but 1002's file is deleted, so only 1003 and 1001 are listed,
		// latest first.
		assertTrue(Ui.songFile(1002, ".mp3").delete());
		openMenuRow(R.id.recent_play);
		ListView list = Ui.list(main, R.id.collection);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("海风", name(list, 0));
		assertEquals("晨光", name(list, 1));

		Ui.tapRow(list, 1);
		assertEquals(1001, MainActivity.bindService.getCurrentSong().getSongid());
		// The song plays from the file: the URL is empty and it is already playing without any
		// wait.
		assertEquals("", MainActivity.bindService.getCurrentUrl());
		assertTrue(MainActivity.bindService.isPlaying());
	}

	@Test
	public void myRecommendationsShowTheUserThenTheirSongsAndAlbumsPages() {
		PrefUtils.setUid(101);
		PrefUtils.setNickname("阿木");
		PrefUtils.setMyImgUrl("http://www.songtaste.com/avatar/101.png");
		openMenuRow(R.id.my_tuijian);
		// The header takes the nickname kept in PrefUtils; the avatar is awaited through its 64 px
		// drawable width.
		assertEquals("阿木", Ui.text(main.getWindow().getDecorView(), R.id.tuijian_name));
		TuijianFragment tuijian = (TuijianFragment) main.getPagerAdapter().getItem(0);
		ImageView avatar = (ImageView) tuijian.getView().findViewById(R.id.tuijian_image);
		Host.idleUntil(() -> avatar.getDrawable() != null && avatar.getDrawable().getIntrinsicWidth() == 64);

		ListView songs = list(tuijian.songFragment);
		Host.idleUntil(() -> songs.getAdapter().getCount() >= 10);
		assertEquals("晨光", name(songs, 0));
		Ui.flingToEnd(songs);
		// The songs tab pages from 10 to 11 on a fling to the end.
		Host.idleUntil(() -> songs.getAdapter().getCount() == 11);
		assertEquals("晴川", name(songs, 10));

		((ViewPager) tuijian.getView().findViewById(R.id.tuijian_content)).setCurrentItem(1);
		Host.idle();
		// Switching tabs slides the cursor with a TranslateAnimation.
		assertTrue(tuijian.getView().findViewById(R.id.cursor).getAnimation() instanceof TranslateAnimation);
		ListView albums = list(tuijian.albumFragement);
		Host.idleUntil(() -> albums.getAdapter().getCount() >= 10);
		assertEquals("海风", name(albums, 0));
		// Only one album page has come in so far.
		assertEquals(1, albumLoads());
		Ui.tapRow(albums, 1);
		assertEquals("白鸽", MainActivity.bindService.getCurrentSong().getSongName());
	}

	@Test
	public void myRecommendationsPagesSurviveAFailedLoadAndTheLastRowReachedDuringAPull() {
		PrefUtils.setUid(101);
		openMenuRow(R.id.my_tuijian);
		TuijianFragment tuijian = (TuijianFragment) main.getPagerAdapter().getItem(0);
		Host.idleUntil(() -> list(tuijian.albumFragement).getAdapter().getCount() == 10
				&& list(tuijian.songFragment).getAdapter().getCount() == 10);
		Ui.waitFrames(200);
		Ui.pagesSurviveFailuresAndOverlaps(() -> pull(tuijian.songFragment), 10, 11);

		((ViewPager) tuijian.getView().findViewById(R.id.tuijian_content)).setCurrentItem(1);
		Ui.waitFrames(200);
		Ui.pagesSurviveFailuresAndOverlaps(() -> pull(tuijian.albumFragement), 10, 12);
	}

	@Test
	public void leavingMyRecommendationsBeforeTheyLoadIsSafe() {
		PrefUtils.setUid(101);
		openMenuRow(R.id.my_tuijian);
		// Back is pressed before the loads finish; late answers then arrive while waitFrames runs,
		// and the pager must show MainFragment again.
		main.onBackPressed();
		Ui.waitFrames(1000);
		assertTrue(main.getPagerAdapter().getItem(0) instanceof MainFragment);
	}

	@Test
	public void myRecommendationsAlbumsPageStaysQuietUntilScrolledToTheEnd() {
		// For uid 102 the album tab holds only 2 rows; it must send no further load while idle and
		// exactly one more after a fling to the end.
		PrefUtils.setUid(102);
		openMenuRow(R.id.my_tuijian);
		TuijianFragment tuijian = (TuijianFragment) main.getPagerAdapter().getItem(0);
		((ViewPager) tuijian.getView().findViewById(R.id.tuijian_content)).setCurrentItem(1);
		Host.idleUntil(() -> list(tuijian.albumFragement).getAdapter().getCount() == 2);
		Ui.waitFrames(2000);
		assertEquals(1, albumLoads());

		Ui.flingToEnd(list(tuijian.albumFragement));
		assertEquals(2, albumLoads());
	}

	/** How many album pages have come in, each announced by UPDATE_FINISH. */
	private static int albumLoads() {
		// Counts every broadcast the application has sent since the test began, so the number is
		// cumulative.
		int loads = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			loads += TuijianFragment.UPDATE_FINISH.equals(intent.getAction()) ? 1 : 0;
		}
		return loads;
	}

	@Test
	public void aRowsAvatarOpensItsRecommendersList() {
		ListView list = Ui.list(main, R.id.list_view);
		// Row 1's avatar opens AlbumActivity with that row's user id, 102, under "userid".
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.song_image).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(102, intent.getIntExtra("userid", 0));
	}
}
