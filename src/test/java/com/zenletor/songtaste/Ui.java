package com.zenletor.songtaste;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenletor.songtaste.activity.MainActivity;
import com.zenletor.songtaste.constant.FileConstants;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.Supplier;

import standin.Host;

/** What the tests do as a user would: find, tap and read views. */
public final class Ui {
	private Ui() {
	}

	/** MainActivity started by the launcher, once its first page of songs is listed. */
	public static MainActivity startWithSongs() {
		MainActivity main = Host.startMain().get();
		ListView list = list(main, R.id.list_view);
		Host.idleUntil(() -> list.getAdapter().getCount() > 0);
		return main;
	}

	public static ListView list(Activity activity, int id) {
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	public static void tapRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
	}

	/** Flings the list up, as a user does, and lets it come to rest. */
	public static void flingToEnd(ListView list) {
		list.fling(20000);
		waitFrames(3000);
	}

	/** Scrolls the list to its top, then drags it down and lets go. */
	public static void pullFromTop(PullToRefreshListView pull) {
		pull.getRefreshableView().setSelection(0);
		Host.idle();
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 300, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	/**
	 * On a paged list showing its first page: a pull that fails ends, a page that fails comes with
	 * the next try, and the last row reached while a pull is out adds nothing to the new first page.
	 * The list's view is read anew at each step, as a page can make its views again.
	 */
	public static void pagesSurviveFailuresAndOverlaps(Supplier<PullToRefreshListView> view, int firstPage, int all) {
		Host.standIn().answerEmpty(502);
		pullFromTop(view.get());
		Host.idleUntil(() -> !view.get().isShownHeader());
		ShadowToast.reset();
		flingToEnd(view.get().getRefreshableView());
		Host.idleUntil(() -> "网络加载失败".equals(ShadowToast.getTextOfLatestToast()));
		Host.standIn().release();
		flingToEnd(view.get().getRefreshableView());
		Host.idleUntil(() -> view.get().getRefreshableView().getAdapter().getCount() == all);
		waitFrames(200);

		Host.standIn().holdAnswers();
		pullFromTop(view.get());
		flingToEnd(view.get().getRefreshableView());
		Host.standIn().release();
		Host.idleUntilAnswered();
		Host.idleUntil(() -> !view.get().isShownHeader());
		waitFrames(200);
		assertEquals(firstPage, view.get().getRefreshableView().getAdapter().getCount());
	}

	/** Lets the time pass frame by frame, as on a phone. */
	public static void waitFrames(int ms) {
		for (int t = 0; t < ms; t += 20) {
			Host.idle();
		}
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static boolean shows(ImageView view, int drawable) {
		return view.getDrawable().getConstantState()
				.equals(view.getResources().getDrawable(drawable).getConstantState());
	}

	public static void setWifi(Context context, boolean connected) {
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
						ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	public static File songFile(int songId, String extension) {
		return new File(FileConstants.SDCARD_PATH_SONG_TASTE + songId + extension);
	}

	/** Taps the main list's row on Wi-Fi and waits until it plays, its download saved and parsed. */
	public static void playUntilSaved(MainActivity main, int position) {
		setWifi(main, true);
		ListView list = list(main, R.id.list_view);
		tapRow(list, position);
		int songId = MainActivity.bindService.getCurrentSong().getSongid();
		Host.idleUntil(() -> songFile(songId, ".png").exists() && MainActivity.bindService.getPlayState() == 1);
	}
}
