/*
 * The start: the launcher's MainActivity under Robolectric with the host's part done (see Host),
 * against the web API stand-in; prints what the main screen shows once the list has loaded.
 * Run: mvn -q test -Dtest=AppStart
 */
package standin;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenletor.songtaste.R;
import com.zenletor.songtaste.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		MainActivity main = Host.startMain().get();
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.list_view)).getRefreshableView();
		Host.idleUntil(() -> list.getAdapter().getCount() > 0);
		View window = main.getWindow().getDecorView();
		View player = main.findViewById(R.id.rl);
		StringBuilder screen = new StringBuilder("\n== 小众音乐 ==\n[").append(text(window, R.id.title_left))
				.append("] [").append(text(window, R.id.title_right)).append("]\n");
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			screen.append(String.format("%2d. %s  推荐人:%s  %s\n", i + 1, text(row, R.id.song_title),
					text(row, R.id.user_id), text(row, R.id.time)));
		}
		screen.append("mini player: [").append(text(player, R.id.song_name)).append("] ")
				.append(text(player, R.id.current)).append('/').append(text(player, R.id.total));
		System.out.println(screen);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
