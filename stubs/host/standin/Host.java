/*
 * The host's part, which Android does for the app on a phone, done here under Robolectric for the
 * tests and the start (AppStart) alike: mounted external storage, media info for
 * ShadowMediaPlayer, the web API stand-in as the JVM's HTTP proxy, MusicService bound as Android
 * binds it, and the main looper run while answers arrive.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zenletor.songtaste.activity.MainActivity;
import com.zenletor.songtaste.activity.PlayerActivity;
import com.zenletor.songtaste.audio.MusicService;
import com.zenletor.songtaste.constant.FileConstants;
import com.zenletor.songtaste.db.DbHelper;
import com.zenletor.songtaste.util.Util;
import com.squareup.okhttp.Dispatcher;
import com.zhy.http.okhttp.OkHttpUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class Host {
	/** The length ShadowMediaPlayer gives every song it is handed. */
	public static final int SONG_DURATION_MS = 20000;
	private static WebApiStandIn standIn;
	private static ServiceController<MusicService> service;

	private Host() {
	}

	/** The stand-in, started once and set as the JVM's HTTP proxy; its state as shipped. */
	public static synchronized WebApiStandIn standIn() {
		if (standIn == null) {
			try {
				standIn = new WebApiStandIn(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(standIn.port()));
		}
		return standIn;
	}

	/**
	 * A phone with its SD card mounted and no songs saved yet, the stand-in as shipped, and
	 * MusicService bound as Android binds it; then the launcher starts MainActivity.
	 */
	public static ActivityController<MainActivity> startMain() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_DURATION_MS, 0));
		standIn().reset();
		// A new process: what the last run still had in flight lands first; then its service is
		// gone, and so are the app's static copy of it and its open database.
		idleUntilAnswered();
		if (service != null) {
			service.destroy();
		}
		MainActivity.bindService = null;
		try {
			Field db = DbHelper.class.getDeclaredField("db");
			db.setAccessible(true);
			db.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Util.deleteDir(new File(FileConstants.SDCARD_PATH_SONG_TASTE));
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(MusicService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
				service.get().onBind(new Intent(app, MusicService.class)));
		// The first frame is drawn as the activity shows, before the bind's answer comes back.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// From here frames come as the clock moves, as on a phone; by default each frame would move
		// the clock, and a spinning album would run songs to their end in no time.
		ShadowChoreographer.setPaused(true);
		idle();
		// In a new process PlayerActivity's copy is taken when the class first loads, after this bind.
		PlayerActivity.bindService = MainActivity.bindService;
		return main;
	}

	/** Runs the main looper until no request of the app is out and every answer is handed on. */
	public static void idleUntilAnswered() {
		Dispatcher calls = OkHttpUtils.getInstance().getOkHttpClient().getDispatcher();
		idleUntil(() -> calls.getRunningCallCount() + calls.getQueuedCallCount() == 0);
		idle();
	}

	/** Runs what the main looper has due, letting a frame (20 ms) pass on its clock. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Runs the main looper until the condition holds, failing after 20 s of real time. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not get there within 20 s");
			}
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
