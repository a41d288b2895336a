package fr.galnevo.gsm;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a phone's launcher would, on Robolectric, and prints its main screen (README).
 * Not one of the tests: its name keeps it out of mvn test unless -Dtest=StartApp asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Context app = RuntimeEnvironment.getApplication();
		startCod4Sm main = Robolectric.buildActivity(startCod4Sm.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		System.out.println("== " + main.getSupportActionBar().getTitle() + " ==");
		TextView empty = (TextView) main.findViewById(R.id.emptySL);
		if (empty.getVisibility() == View.VISIBLE)
			System.out.println(empty.getText());
		ListView list = (ListView) main.findViewById(R.id.server_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(((TextView) row.findViewById(R.id.server_name)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.lvsr_player_count)).getText() + "/"
					+ ((TextView) row.findViewById(R.id.max_player)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.tv_gametype)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.latency)).getText() + " ms");
		}
	}
}
