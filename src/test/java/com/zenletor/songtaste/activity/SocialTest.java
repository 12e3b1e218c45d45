/*
 * Drives the main screen's collect, like and share buttons with Robolectric and checks the toast,
 * icon or started chooser that each click yields. Each test starts from the activity and song list
 * that start prepares, with setWifi called true. Server answers come back asynchronously, so the
 * tests wait with Host.idleUntil before they assert.
 */
package com.zenletor.songtaste.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenletor.songtaste.R;
import com.zenletor.songtaste.Ui;
import com.zenletor.songtaste.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

/** The main screen's bottom bar: collect, like and share the current song. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	private MainActivity main;
	private ListView list;

	@Before
	public void start() {
		main = Ui.startWithSongs();
		list = Ui.list(main, R.id.list_view);
		Ui.setWifi(main, true);
	}

	/**
	 * Polls instead of asserting once, because these toasts follow a server answer; it returns
	 * only when the latest toast text matches exactly, so an earlier toast with other text does
	 * not satisfy it.
	 */
	private void expectToast(String text) {
		Host.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void collectNeedsASongAndALoginThenTogglesTheSongAndItsIcon() {
		ImageView collect = (ImageView) main.findViewById(R.id.iv1);
		collect.performClick();
		// No row is tapped yet, so the click is refused with the choose-a-song toast before any
		// login check.
		assertEquals("请选择一首歌曲~", ShadowToast.getTextOfLatestToast());
		Ui.tapRow(list, 1);
		collect.performClick();
		// A row is chosen now, but no uid is kept, so the login toast comes next; the song check
		// runs before the login check.
		assertEquals("请登录后在操作哦~", ShadowToast.getTextOfLatestToast());

		PrefUtils.setUid(102);
		Ui.tapRow(list, 0);
		// Choosing a song while logged in loads its collected state asynchronously; for uid 102,
		// row 0 starts as collected, so the icon turns to the yes drawable before any click.
		Host.idleUntil(() -> Ui.shows(collect, R.drawable.extend_collect_yes));

		collect.performClick();
		expectToast("已取消收藏");
		assertTrue(Ui.shows(collect, R.drawable.extend_collect_no));
		// ll_save_fav reaches the same toggle as the iv1 icon, so clicking it flips the state back
		// to collected.
		main.findViewById(R.id.ll_save_fav).performClick();
		expectToast("收藏成功");
		assertTrue(Ui.shows(collect, R.drawable.extend_collect_yes));
	}

	@Test
	public void likeNeedsALoginAndCountsOncePerUser() {
		Ui.tapRow(list, 4);
		main.findViewById(R.id.iv3).performClick();
		assertEquals("请登录后在操作哦~", ShadowToast.getTextOfLatestToast());
		PrefUtils.setUid(101);
		main.findViewById(R.id.iv3).performClick();
		expectToast("赞成功");
		// A second like from the same uid, this time through ll_click_prize, gets the
		// already-liked toast instead of counting again.
		main.findViewById(R.id.ll_click_prize).performClick();
		expectToast("你已经赞过这首歌了");
	}

	@Test
	public void shareFetchesTheMusicUrlFirstThenOpensTheChooser() {
		Ui.tapRow(list, 2);
		main.findViewById(R.id.iv2).performClick();
		// The chooser does not open on the click itself; it waits for the music URL to come back,
		// so nothing has started yet.
		assertNull(shadowOf(main).peekNextStartedActivity());
		Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		// The shared text is "name - singer", then the song page and the mp3 link on their own
		// lines, here for song 1003 in row 2.
		assertEquals("海风 - 陈晚\nhttp://www.songtaste.com/song/1003\nhttp://m.songtaste.com/mp3/1003.mp3", text);
	}
}
