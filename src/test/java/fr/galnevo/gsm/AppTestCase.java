package fr.galnevo.gsm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import gameserver.GameServer;

/** Shared set-up: a fresh Datastore for each test, and the game server stand-ins it starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	private final java.util.List<GameServer> servers = new java.util.ArrayList<GameServer>();

	@Before
	public void freshDatastore() {
		// The singleton would still hold the previous test's database.
		ReflectionHelpers.setStaticField(Datastore.class, "ds", null);
	}

	@After
	public void stopServers() throws Exception {
		for (GameServer s : servers)
			s.stop();
	}

	Datastore ds() {
		return Datastore.getInstance(RuntimeEnvironment.getApplication());
	}

	/** A game server stand-in, stopped when the test ends; store() starts it on a free loopback port. */
	GameServer gameServer(String dialect, String password) throws Exception {
		GameServer s = new GameServer(dialect, password);
		servers.add(s);
		return s;
	}

	Server store(String type, GameServer s, String rcon) throws Exception {
		Server srv = new Server(0, type, "", "127.0.0.1", s.start(0), rcon, 0, 0, 0, "-", "-", 0);
		ds().addServer(srv);
		return srv;
	}

	/** Runs the main looper until the condition holds: AsyncTasks run on real threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Clicks the button that shows this text, as a person would. */
	static void click(View root, String label) {
		if (root instanceof Button && ((Button) root).getText().toString().equals(label)) {
			root.performClick();
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				click(((ViewGroup) root).getChildAt(i), label);
		}
	}

	static String alertMessage() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Waits for the alert that a task shows last to carry this message. */
	static void waitForMessage(String message) throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(alertMessage()));
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static Intent serverIntent(Class<?> activity, long serverId) {
		return new Intent(RuntimeEnvironment.getApplication(), activity).putExtra("server_id", serverId);
	}
}
