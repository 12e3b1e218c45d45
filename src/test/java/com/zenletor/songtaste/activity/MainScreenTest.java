/*
 * Checks the main screen's first load, its rebuild after saved state, the paging of its song list,
 * and the back-button sequence. Each test starts MainActivity through Host and waits until the
 * list adapter has rows.
 */
package com.zenletor.songtaste.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenletor.songtaste.R;
import com.zenletor.songtaste.Ui;
import com.zenletor.songtaste.bean.Song;
import com.zenletor.songtaste.fragment.MainFragment;
import com.zenletor.songtaste.fragment.SettingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private PullToRefreshListView pull;
	private ListView list;

	@Before
	public void start() {
		controller = Host.startMain();
		main = controller.get();
		pull = (PullToRefreshListView) main.findViewById(R.id.list_view);
		list = pull.getRefreshableView();
		// Waiting on the row count, rather than on a single idle pass, lets the asynchronous first
		// page land.
		Host.idleUntil(() -> list.getAdapter().getCount() > 0);
	}

	@Test
	public void startShowsBothTabsAndThePageOneRowsOnceTheServiceIsConnected() {
		assertNotNull(MainActivity.bindService);
		assertEquals("推荐", ((TextView) main.findViewById(R.id.title_left)).getText().toString());
		// Page one holds 20 rows, and the loading overlay is gone once they have landed.
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("晨光", ((Song) list.getAdapter().getItem(0)).getSongName());
		assertEquals(View.GONE, main.findViewById(R.id.loading_layout).getVisibility());

		// The right title switches the pager to its second page and slides the cursor under it.
		main.findViewById(R.id.title_right).performClick();
		Host.idle();
		assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
		assertTrue(main.findViewById(R.id.cursor).getAnimation() instanceof TranslateAnimation);
		assertNotNull(main.findViewById(R.id.my_collection));
	}

	@Test
	public void aTurnOfThePhoneRebuildsTheMainScreenWithPageOneRows() {
		Bundle state = new Bundle();
		// Saving state and then destroying the activity imitates a rotation; the new activity is
		// built from that bundle and must still load page one.
		controller.saveInstanceState(state).pause().stop().destroy();
		main = Robolectric.buildActivity(MainActivity.class).setup(state).get();
		Host.idleUntilAnswered();
		ListView rows = Ui.list(main, R.id.list_view);
		assertEquals(20, rows.getAdapter().getCount());
		assertEquals("晨光", ((Song) rows.getAdapter().getItem(0)).getSongName());
	}

	@Test
	public void lastRowVisibleAppendsThenPullFromTopReloadsPageOne() {
		Ui.flingToEnd(list);
		// Page two adds 5 rows, so 20 plus 5 gives 25, with the last one at index 24.
		Host.idleUntil(() -> list.getAdapter().getCount() == 25);
		assertEquals("归雁", ((Song) list.getAdapter().getItem(24)).getSongName());

		Ui.pullFromTop(pull);
		// The header shows during the reload and hides once page one replaces the list, leaving 20
		// rows again.
		assertTrue(pull.isShownHeader());
		Host.idleUntil(() -> list.getAdapter().getCount() == 20);
		assertFalse(pull.isShownHeader());
	}

	@Test
	public void pagingSurvivesAFailedLoadAndTheLastRowReachedDuringAPull() {
		// The main list's pull view stays the same object, so the supplier returns it directly; 20
		// is page one alone and 25 is both pages.
		Ui.pagesSurviveFailuresAndOverlaps(() -> pull, 20, 25);
	}

	@Test
	public void backLeavesAMenuPageThenAsksOnceThenExits() {
		// A menu page replaces the pager's first item and hides the title bar; the first back
		// restores the main fragment, the second only toasts, and the third finishes.
		main.changeFragment(new SettingFragment());
		Host.idle();
		assertEquals(View.GONE, main.findViewById(R.id.title_bar_rl).getVisibility());
		main.onBackPressed();
		Host.idle();
		assertTrue(main.getPagerAdapter().getItem(0) instanceof MainFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.title_bar_rl).getVisibility());
		assertFalse(main.isFinishing());

		main.onBackPressed();
		assertEquals("再按一次退出程序 ", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
