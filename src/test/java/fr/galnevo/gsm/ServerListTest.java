package fr.galnevo.gsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.net.DatagramSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.GameServer;

public class ServerListTest extends AppTestCase {

	/**
	 * Set by launch; serverList and chooseFromContextMenu read it, so they need launch to run
	 * first.
	 */
	private ActivityController<startCod4Sm> list;

	private startCod4Sm launch() {
		// The intent a home screen sends for this package, with the launcher action and category.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("fr.galnevo.gsm");
		// setup() takes the activity through create, start and resume, so its first refresh has
		// already begun when launch returns.
		list = Robolectric.buildActivity(startCod4Sm.class, launcher).setup();
		return list.get();
	}

	private ListView serverList() {
		return (ListView) list.get().findViewById(R.id.server_list);
	}

	/**
	 * Binds a free UDP port and releases it at once, so a query sent there gets no answer unless
	 * something binds that port again.
	 */
	private static int deadPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			return s.getLocalPort();
		}
	}

	/** Opens the form from the list's menu item add_server, as the app does. */
	private AddServerActivity openForm(Intent intent) {
		return Robolectric.buildActivity(AddServerActivity.class, intent).setup().get();
	}

	/**
	 * game is a spinner position, not a game code. In these tests, 0 stores cod4, 3 is the cs16
	 * entry and 8 stores tf2.
	 */
	private AddServerActivity fill(AddServerActivity form, int game, String port, String rcon) {
		((Spinner) form.findViewById(R.id.spinner_server_type)).setSelection(game);
		((EditText) form.findViewById(R.id.server_address)).setText("127.0.0.1");
		((EditText) form.findViewById(R.id.server_port)).setText(port);
		((EditText) form.findViewById(R.id.server_rcon)).setText(rcon);
		return form;
	}

	private void chooseFromContextMenu(int itemId, int position) {
		View row = row(serverList(), position);
		// The item's getMenuInfo names the row, so the activity gets the same info a long press on
		// that row would give. The id argument is the position, not the row's database id.
		list.get().onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, position, position);
			}
		});
	}

	@Test
	public void emptyStoreShowsTheEmptyMessage() {
		startCod4Sm activity = launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptySL).getVisibility());
		assertEquals(0, serverList().getAdapter().getCount());
	}

	@Test
	public void startListsEveryStoredServerRefreshed() throws Exception {
		GameServer cod4 = gameServer("q3", "secret");
		cod4.players.add(new GameServer.Player(0, "Alice", "0123456789abcdef", 12, 48, 0));
		store("cod4", cod4, "secret");
		store("tf2", gameServer("source", ""), "");
		startCod4Sm activity = launch();
		// Waits on the second row because store saves an empty name and only a refresh fills it
		// in. Row 0 is read afterwards, on the expectation that it was refreshed by then.
		waitFor(() -> text(row(serverList(), 1), R.id.server_name).equals("Stand-in source server"));
		View first = row(serverList(), 0);
		assertEquals("Stand-in q3 server", text(first, R.id.server_name));
		assertEquals("1", text(first, R.id.lvsr_player_count));
		assertEquals("16", text(first, R.id.max_player));
		assertEquals("Search and destroy / mp_crash", text(first, R.id.tv_gametype));
		// 999 is what a server that does not answer is given, as the next test shows, so anything
		// else means the probe got a reply.
		assertNotEquals("999", text(first, R.id.latency));
		assertEquals("- / de_dust2", text(row(serverList(), 1), R.id.tv_gametype));
		assertEquals(View.GONE, activity.findViewById(R.id.emptySL).getVisibility());
	}

	@Test
	public void refreshFromTheMenuUpdatesEachServerAndMarksTheSilentOne() throws Exception {
		// Stored with latency 12 on a dead port, so a 999 after refresh can only come from the
		// failed query.
		Server silent = new Server(0, "cod4", "Gone", "127.0.0.1", deadPort(), "", 0, 0, 0, "-", "-", 12);
		ds().addServer(silent);
		GameServer css = gameServer("source", "pw");
		store("cssource", css, "pw");
		launch();
		waitFor(() -> text(row(serverList(), 1), R.id.tv_gametype).equals("- / de_dust2"));
		// Changed only after the first refresh has shown, so de_inferno and the player count of 1
		// can only come from the menu refresh.
		css.map = "de_inferno";
		css.players.add(new GameServer.Player(7, "Carol", "STEAM_0:1:7", 3, 20, 600));
		shadowOf(list.get()).clickMenuItem(R.id.refresh_data);
		waitFor(() -> text(row(serverList(), 1), R.id.tv_gametype).equals("- / de_inferno"));
		assertEquals("1", text(row(serverList(), 1), R.id.lvsr_player_count));
		// The silent server shows 999 on screen and keeps 999 in the store.
		assertEquals("999", text(row(serverList(), 0), R.id.latency));
		assertEquals(999, ds().getServer(silent.id).latency);
	}

	@Test
	public void addFromTheMenuProbesAndStoresEachKindOfServer() throws Exception {
		GameServer cod4 = gameServer("q3", "secret"), cod2 = gameServer("q3", ""), tf2 = gameServer("source", "pw"), cs16 = gameServer("goldsrc", "pw");
		cod2.players.add(new GameServer.Player(0, "Dave", "", 4, 30, 0));
		tf2.players.add(new GameServer.Player(5, "Erin", "STEAM_0:0:5", 9, 25, 120));
		cs16.players.add(new GameServer.Player(3, "Frank", "STEAM_0:1:3", 2, 60, 300));
		launch();
		String[][] forms = {{"0", cod4.start(0) + "", "secret"}, {"1", cod2.start(0) + "", ""}, {"8", tf2.start(0) + "", "pw"}, {"3", cs16.start(0) + "", "pw"}};
		for (String[] f : forms) {
			shadowOf(list.get()).clickMenuItem(R.id.add_server);
			// The menu item starts the form by intent; getNextStartedActivity takes that intent
			// and the form is built from it.
			AddServerActivity form = fill(openForm(shadowOf(list.get()).getNextStartedActivity()), Integer.parseInt(f[0]), f[1], f[2]);
			click(form.getWindow().getDecorView(), "Save");
			// Save's work runs off the main thread, so the test polls until the form finishes.
			waitFor(form::isFinishing);
			// A pause and resume stands in for coming back from the form; the count of 4 below
			// depends on the list reloading then.
			list.pause().resume();
		}
		assertEquals(4, serverList().getAdapter().getCount());
		Server[] stored = ds().getServers();
		assertEquals("cod4", stored[0].server_type);
		// The name comes from the probe, because the form gives none.
		assertEquals("Stand-in q3 server", stored[1].name);
		assertEquals("tf2", stored[2].server_type);
		assertEquals("Stand-in goldsrc server", stored[3].name);
		assertEquals("Dave", ds().getPlayers(stored[1].id)[0].name);
		assertEquals("Erin", ds().getPlayers(stored[2].id)[0].name);
		// The goldsrc player's ping, 60, is stored as latency.
		assertEquals(60, ds().getPlayers(stored[3].id)[0].latency);
		assertEquals("Stand-in goldsrc server", text(row(serverList(), 3), R.id.server_name));
	}

	@Test
	public void formFollowsTheChosenGame() {
		// An Intent without server_id opens an empty add form.
		AddServerActivity form = fill(openForm(new Intent()), 1, "", "");
		// Spinner selection reaches its listener through a post, so the main looper has to run
		// before the form reacts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.GONE, form.findViewById(R.id.server_rcon).getVisibility());
		// Position 1 hides the rcon field and hints port 28960, while position 5 below shows it
		// and hints 27015.
		assertEquals("28960", ((EditText) form.findViewById(R.id.server_port)).getHint().toString());
		fill(form, 5, "", "");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, form.findViewById(R.id.server_rcon).getVisibility());
		assertEquals("27015", ((EditText) form.findViewById(R.id.server_port)).getHint().toString());
	}

	@Test
	public void saveStoresAServerThatDoesNotAnswerFromTheForm() throws Exception {
		AddServerActivity form = fill(openForm(new Intent()), 0, deadPort() + "", "pw");
		click(form.getWindow().getDecorView(), "Save");
		waitFor(form::isFinishing);
		assertEquals("127.0.0.1", ds().getServers()[0].ip);
		// Save still stores a server that gives no answer, with "-" for its map.
		assertEquals("-", ds().getServers()[0].map);
	}

	@Test
	public void aPortThatIsNotANumberIsRefused() {
		AddServerActivity form = fill(openForm(new Intent()), 0, "", "");
		// No waitFor: an empty port is refused on the click itself, before any background work.
		click(form.getWindow().getDecorView(), "Save");
		assertEquals("Invalid port", alertMessage());
		fill(form, 0, "abc", "");
		// The Test button checks the port the same way, here with "abc".
		click(form.getWindow().getDecorView(), "Test");
		assertEquals("Invalid port", alertMessage());
		assertEquals(0, ds().getServerCount());
	}

	@Test
	public void testButtonTellsWhatTheServerAnswered() throws Exception {
		GameServer slowAuth = gameServer("source", "pw");
		// the auth reply comes after the empty packet, in a later read
		slowAuth.authPause = 600;
		int port = gameServer("q3", "secret").start(0), source = slowAuth.start(0);
		String[][] cases = {{"0", port + "", "secret", "Connection successful"}, {"0", port + "", "wrong", "Invalid rcon password"},
				{"0", deadPort() + "", "secret", "Server unreachable"}, {"4", source + "", "wrong", "Server unreachable"}};
		for (String[] c : cases) {
			AddServerActivity form = fill(openForm(new Intent()), Integer.parseInt(c[0]), c[1], c[2]);
			click(form.getWindow().getDecorView(), "Test");
			waitForMessage(c[3]);
			// Without this reset, the fourth case would pass at once on the third case's dialog,
			// since both expect "Server unreachable".
			ShadowAlertDialog.reset();
		}
		// Testing never stores a server.
		assertEquals(0, ds().getServerCount());
	}

	@Test
	public void serverAdapterRowsShowTheirOwnCount() {
		ds().addServer(new Server(0, "cod4", "a", "127.0.0.1", 1, "", 0, 3, 16, "sd", "mp_crash", 0));
		ds().addServer(new Server(0, "cod4", "b", "127.0.0.1", 2, "", 0, 7, 16, "sd", "mp_crash", 0));
		// No columns or views are mapped, so the row texts checked below are set by
		// ServerAdapter's own code.
		ServerAdapter adapter = new ServerAdapter(RuntimeEnvironment.getApplication(), R.layout.view_server, ds().getCursorAllServers(), new String[0], new int[0]);
		ListView parent = new ListView(RuntimeEnvironment.getApplication());
		// Row 0's view is passed back as convertView for row 1. A row that kept row 0's values
		// would show "a" and 3/16.
		View recycled = adapter.getView(1, adapter.getView(0, null, parent), parent);
		assertEquals("b", text(recycled, R.id.server_name));
		assertEquals("7/16", text(recycled, R.id.player_count));
	}

	@Test
	public void editFormReselectsEachStoredGame() {
		int port = 27000;
		for (String game : GameInfo.getGameList()) {
			// Each game gets a different port, because addServer would update one row for a
			// repeated address and port.
			Server srv = new Server(0, GameInfo.getGameCodeFromGameName(game), "", "127.0.0.1", port++, "", 0, 0, 0, "-", "-", 0);
			ds().addServer(srv);
			AddServerActivity form = openForm(serverIntent(AddServerActivity.class, srv.id));
			assertEquals(game, ((Spinner) form.findViewById(R.id.spinner_server_type)).getSelectedItem());
		}
	}

	@Test
	public void editFromTheContextMenuUpdatesThatRow() throws Exception {
		GameServer cs16 = gameServer("goldsrc", "pw");
		Server srv = store("cs16", cs16, "old");
		launch();
		chooseFromContextMenu(R.id.edit_server, 0);
		AddServerActivity form = openForm(shadowOf(list.get()).getNextStartedActivity());
		assertEquals("127.0.0.1", ((EditText) form.findViewById(R.id.server_address)).getText().toString());
		assertEquals(srv.port + "", ((EditText) form.findViewById(R.id.server_port)).getText().toString());
		assertEquals("old", ((EditText) form.findViewById(R.id.server_rcon)).getText().toString());
		// cs16 is position 3 in the spinner.
		assertEquals(3, ((Spinner) form.findViewById(R.id.spinner_server_type)).getSelectedItemPosition());
		((EditText) form.findViewById(R.id.server_rcon)).setText("pw");
		click(form.getWindow().getDecorView(), "Save");
		waitFor(form::isFinishing);
		// Saving from the edit form updates the same row, and the new probe fills in its name.
		assertEquals(1, ds().getServerCount());
		assertEquals("pw", ds().getServer(srv.id).rcon);
		assertEquals("Stand-in goldsrc server", ds().getServer(srv.id).name);
	}

	@Test
	public void deleteFromTheContextMenuRemovesTheRow() throws Exception {
		store("cod4", gameServer("q3", ""), "");
		Server kept = store("csgo", gameServer("source", ""), "");
		launch();
		chooseFromContextMenu(R.id.delete_server, 0);
		assertEquals(1, serverList().getAdapter().getCount());
		assertEquals(1, ds().getServerCount());
		assertEquals(kept.id, ds().getServers()[0].id);
		// Ids in this fresh store are consecutive, so kept.id - 1 is the deleted server's id.
		assertNull(ds().getServer(kept.id - 1));
	}
}
