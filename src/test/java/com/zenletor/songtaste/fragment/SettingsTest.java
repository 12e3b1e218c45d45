package com.zenletor.songtaste.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ToggleButton;

import com.lidroid.xutils.db.sqlite.Selector;
import com.zenletor.songtaste.R;
import com.zenletor.songtaste.Ui;
import com.zenletor.songtaste.activity.MainActivity;
import com.zenletor.songtaste.constant.FileConstants;
import com.zenletor.songtaste.db.DbHelper;
import com.zenletor.songtaste.db.SongTable;
import com.zenletor.songtaste.service.AutoCloseService;
import com.zenletor.songtaste.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.Host;

/** The menu's settings page and the about pages below it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private MainActivity main;
	private View window;

	@Before
	public void start() {
		main = Ui.startWithSongs();
		window = main.getWindow().getDecorView();
	}

	/**
	 * Swipes to the menu page and idles so the settings fragment is in place; the title check
	 * stops the test at once if it is not.
	 */
	private void openSettings() {
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
		Host.idle();
		main.findViewById(R.id.setting).performClick();
		Host.idle();
		assertEquals("设置", Ui.text(window, R.id.content));
	}

	/**
	 * Clicks the positive button of the latest dialog, then idles so its action runs.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	public void showsTheCacheSizeAndClearingDeletesTheFilesAndTheSongTable() throws Exception {
		Ui.playUntilSaved(main, 0);
		openSettings();
		// One saved song shows as 299 or 300 KB with two decimals.
		assertTrue(Ui.text(window, R.id.space).matches("(299|300)\\.\\d\\dKB"));

		main.findViewById(R.id.clear).performClick();
		assertEquals("您确定要清空缓存吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		// Both the folder removal and the table clearing are polled; a failed lookup returns
		// false, so polling goes on.
		Host.idleUntil(() -> !new File(FileConstants.SDCARD_PATH_SONG_TASTE).exists());
		Host.idleUntil(() -> {
			try {
				return DbHelper.getDb(main).findAll(Selector.from(SongTable.class)).isEmpty();
			} catch (Exception e) {
				return false;
			}
		});

		// With storage unmounted, getSdcardPath still returns the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), FileConstants.getSdcardPath());
	}

	@Test
	public void theOffWifiToggleIsKeptAndTheListsPlayWithoutAskingWhenItIsOff() {
		openSettings();
		ToggleButton toggle = (ToggleButton) main.findViewById(R.id.togglebutton);
		// The toggle starts checked and agrees with the kept status; one click turns both off, and
		// reopening shows it still unchecked.
		assertTrue(toggle.isChecked() && PrefUtils.getToggleStatus());
		toggle.performClick();
		assertFalse(PrefUtils.getToggleStatus());
		main.onBackPressed();
		openSettings();
		assertFalse(((ToggleButton) main.findViewById(R.id.togglebutton)).isChecked());

		main.onBackPressed();
		Host.idle();
		Ui.tapRow(Ui.list(main, R.id.list_view), 0);
		// With the toggle off, a tap plays row 0 with no dialog, although setWifi is never called
		// in this test.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, MainActivity.bindService.getCurrentIndex());
	}

	/**
	 * Picks the given item in the sleep dialog and confirms, then skips other started services
	 * until it finds AutoCloseService's intent.
	 */
	private Intent chooseSleepTime(int choice) {
		main.findViewById(R.id.auto_close).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		confirm();
		Intent started;
		do {
			started = shadowOf(main.getApplication()).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(AutoCloseService.class.getName()));
		return started;
	}

	@Test
	public void sleepTimerMinutesFollowTheChoice() {
		openSettings();
		// Choices 0 to 6 map to these minutes, and the "time" extra is in milliseconds; choice 3
		// gives 30 * 60 * 1000 = 1800000.
		long[] minutes = { 0, 5, 15, 30, 60, 90, 120 };
		for (int i = 0; i < minutes.length; i++) {
			Intent intent = chooseSleepTime(i);
			assertEquals(minutes[i] * 60 * 1000, intent.getLongExtra("time", -1));
		}
		assertEquals("小众音乐将在120分钟后自动关闭~", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sleepTimerAlarmStopsPlaybackAndClosesTheAppAndNoneCancelsIt() {
		Ui.setWifi(main, true);
		Ui.tapRow(Ui.list(main, R.id.list_view), 0);
		Host.idleUntil(() -> MainActivity.bindService.getPlayState() == 1);
		openSettings();
		Intent fiveMinutes = chooseSleepTime(1);
		assertEquals("小众音乐将在5分钟后自动关闭~", ShadowToast.getTextOfLatestToast());
		// The started intent is run through a new service by hand, since Robolectric only records
		// startService calls.
		Robolectric.buildService(AutoCloseService.class, fiveMinutes).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The alarm triggers at elapsed realtime plus 300000 ms.
		assertEquals(SystemClock.elapsedRealtime() + 5 * 60 * 1000, alarm.getTriggerAtMs());

		// Choice 0 cancels: it toasts, and no alarm remains scheduled.
		Robolectric.buildService(AutoCloseService.class, chooseSleepTime(0)).create().startCommand(0, 2);
		assertEquals("您已取消自动关闭~", ShadowToast.getTextOfLatestToast());
		assertNull(alarms.peekNextScheduledAlarm());

		Robolectric.buildService(AutoCloseService.class, fiveMinutes).create().startCommand(0, 3);
		// Firing the alarm stops playback and finishes MainActivity.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Host.idle();
		assertTrue(main.isFinishing());
		assertFalse(MainActivity.bindService.isPlaying());
	}

	@Test
	public void aboutShowsTheVersionAndTheCopyrightPageAndEachBackReturns() {
		openSettings();
		main.findViewById(R.id.about).performClick();
		Host.idle();
		assertEquals("1.0", Ui.text(window, R.id.version_number));
		main.findViewById(R.id.shengming).performClick();
		Host.idle();
		assertEquals("版权声明", Ui.text(window, R.id.content));

		main.findViewById(R.id.go_back).performClick();
		Host.idle();
		assertEquals("关于", Ui.text(window, R.id.content));
		main.findViewById(R.id.up_back).performClick();
		Host.idle();
		assertEquals("设置", Ui.text(window, R.id.content));
		main.findViewById(R.id.go_back).performClick();
		Host.idle();
		assertTrue(main.getPagerAdapter().getItem(0) instanceof MainFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.title_bar_rl).getVisibility());
	}
}
