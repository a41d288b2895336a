package fr.galnevo.gsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import gameserver.GameServer;

public class ServerScreenTest extends AppTestCase {

	/**
	 * Looks up the view in the activity's whole window.
	 */
	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Null when no alert has been shown since the last reset.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens the server's screen and refreshes it from its menu, so it shows what the server has. */
	private ViewServerActivity open(String type, GameServer game, String rcon) throws Exception {
		Server srv = store(type, game, rcon);
		ViewServerActivity screen = Robolectric.buildActivity(ViewServerActivity.class, serverIntent(ViewServerActivity.class, srv.id)).setup().get();
		shadowOf(screen).clickMenuItem(R.id.refresh_data);
		waitFor(() -> text(screen, R.id.server_name).startsWith("Stand-in"));
		return screen;
	}

	private static ListView players(Activity screen) {
		return (ListView) screen.findViewById(R.id.lv_players);
	}

	private GameServer withPlayer(String dialect, String password, int num, String id) throws Exception {
		GameServer game = gameServer(dialect, password);
		// Alice always has score 12, ping 48 and 300 seconds; only her slot or userid and her id
		// vary.
		game.players.add(new GameServer.Player(num, "Alice", id, 12, 48, 300));
		return game;
	}

	@Test
	public void viewFromTheListShowsTheServerAndItsPlayers() throws Exception {
		GameServer cod4 = gameServer("q3", "secret");
		cod4.players.add(new GameServer.Player(1, "Alice", "0123456789abcdef", 12, 48, 0));
		cod4.gametype = "sd";
		store("cod4", cod4, "secret");
		startCod4Sm list = Robolectric.buildActivity(startCod4Sm.class).setup().get();
		ListView servers = (ListView) list.findViewById(R.id.server_list);
		// The list refreshes on its own start, and the screen below shows what that refresh
		// stored. The screen itself is never refreshed here.
		waitFor(() -> text(row(servers, 0), R.id.server_name).startsWith("Stand-in"));
		servers.performItemClick(row(servers, 0), 0, 0);
		// The click starts the screen by intent; building it from that intent checks that the
		// server id was passed.
		ViewServerActivity screen = Robolectric.buildActivity(ViewServerActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("Stand-in q3 server", text(screen, R.id.server_name));
		assertEquals("1", text(screen, R.id.player_count));
		assertEquals("16", text(screen, R.id.max_player));
		assertEquals("mp_crash", text(screen, R.id.map));
		assertEquals("Search and destroy", text(screen, R.id.tv_vs_gametype));
		View player = row(players(screen), 0);
		assertEquals("Alice", text(player, R.id.lvpr_player_name));
		assertEquals("48", text(player, R.id.player_latency));
		assertEquals("12", text(player, R.id.player_score));
		// A cod4 screen offers only unban by name.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.b_unban_by_name).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.b_unban_by_id).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.b_unban_by_ip).getVisibility());
	}

	@Test
	public void withoutRconTheCommandsAreHiddenAndSourcePlayersShowTheirTime() throws Exception {
		GameServer tf2 = withPlayer("source", "", 4, "STEAM_0:1:4");
		ViewServerActivity screen = open("tf2", tf2, "");
		// With no rcon password, every command button and the gametype row are hidden.
		for (int id : new int[] {R.id.b_change_map, R.id.b_change_gametype, R.id.b_server_console, R.id.b_unban_by_id, R.id.b_unban_by_ip, R.id.b_unban_by_name, R.id.ll_vs_gametype})
			assertEquals(View.GONE, screen.findViewById(id).getVisibility());
		View player = row(players(screen), 0);
		assertEquals("Time playing", text(player, R.id.tv_vp_label_latency));
		// Source players show their time in place of latency: 300 seconds is shown as "5min".
		assertEquals("5min", text(player, R.id.player_latency));
		players(screen).performItemClick(player, 0, 0);
		// Without rcon, tapping a player opens no dialog.
		assertNull(dialog());
	}

	@Test
	public void refreshShowsTheServersNewState() throws Exception {
		GameServer cs16 = gameServer("goldsrc", "pw");
		ViewServerActivity screen = open("cs16", cs16, "pw");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.b_unban_by_id).getVisibility());
		// A cs16 screen offers unban by id but not by ip.
		assertEquals(View.GONE, screen.findViewById(R.id.b_unban_by_ip).getVisibility());
		cs16.map = "de_aztec";
		cs16.players.add(new GameServer.Player(9, "Bob", "STEAM_0:0:9", 3, 70, 60));
		shadowOf(screen).clickMenuItem(R.id.refresh_data);
		waitFor(() -> text(screen, R.id.map).equals("de_aztec"));
		assertEquals("1", text(screen, R.id.player_count));
		assertEquals("70", text(row(players(screen), 0), R.id.player_latency));
	}

	@Test
	public void kickTempbanAndBanTakeThePlayerOff() throws Exception {
		// Each case pairs a game with the player dialog's kick, tempban or ban image.
		Object[][] cases = {{"cod4", withPlayer("q3", "pw", 3, "0123456789abcdef"), R.id.imgKick},
				{"cs16", withPlayer("goldsrc", "pw", 5, "STEAM_0:1:5"), R.id.imgTempban},
				{"csgo", withPlayer("source", "pw", 6, "STEAM_0:1:6"), R.id.imgBan}};
		for (Object[] c : cases) {
			GameServer game = (GameServer) c[1];
			ViewServerActivity screen = open((String) c[0], game, "pw");
			players(screen).performItemClick(row(players(screen), 0), 0, 0);
			dialog().findViewById((Integer) c[2]).performClick();
			waitFor(() -> players(screen).getAdapter().getCount() == 0);
			assertTrue(game.players.isEmpty());
		}
		assertEquals(Integer.valueOf(5), ((GameServer) cases[1][1]).idBans.get("STEAM_0:1:5"));
		assertEquals(Integer.valueOf(0), ((GameServer) cases[2][1]).idBans.get("STEAM_0:1:6"));

		GameServer gone = withPlayer("q3", "pw", 3, "0123456789abcdef");
		ViewServerActivity screen = open("cod4", gone, "pw");
		gone.stop();
		players(screen).performItemClick(row(players(screen), 0), 0, 0);
		dialog().findViewById(R.id.imgKick).performClick();
		waitForMessage("The server did not confirm the action.");
	}

	private void changeMap(ViewServerActivity screen, int position, String typed) {
		Spinner maps = (Spinner) dialog().findViewById(R.id.spinner_map_list);
		// A negative position leaves the spinner as it is, so the typed name or the current
		// selection decides.
		if (position >= 0)
			maps.setSelection(position);
		((EditText) dialog().findViewById(R.id.et_map_name)).setText(typed);
		dialog().findViewById(R.id.b_ok).performClick();
	}

	@Test
	public void changeMapFromTheListOrByName() throws Exception {
		GameServer cod4 = gameServer("q3", "pw"), css = gameServer("source", "pw"), cs16 = gameServer("goldsrc", "pw");
		ViewServerActivity screen = open("cod4", cod4, "pw");
		screen.findViewById(R.id.b_change_map).performClick();
		assertEquals("Other…", ((Spinner) dialog().findViewById(R.id.spinner_map_list)).getSelectedItem());
		changeMap(screen, -1, "");
		assertEquals("Invalid map name", ((EditText) dialog().findViewById(R.id.et_map_name)).getError().toString());
		assertEquals("mp_crash", cod4.map);
		((Spinner) dialog().findViewById(R.id.spinner_map_list)).setSelection(3);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Choosing a listed map hides the name field, and position 3 sends mp_broadcast.
		assertEquals(View.GONE, dialog().findViewById(R.id.et_map_name).getVisibility());
		changeMap(screen, -1, "");
		waitFor(() -> text(screen, R.id.map).equals("mp_broadcast"));

		ViewServerActivity source = open("cssource", css, "pw");
		source.findViewById(R.id.b_change_map).performClick();
		// The source map list comes from the server, so the dialog's spinner appears only after
		// that reply.
		waitFor(() -> dialog() != null && dialog().findViewById(R.id.spinner_map_list) != null);
		assertEquals(View.GONE, dialog().findViewById(R.id.et_map_name).getVisibility());
		changeMap(source, 1, "");
		waitFor(() -> text(source, R.id.map).equals("de_inferno"));
		// NetRcon's changeMap is called directly here, on both the source and the q3 server.
		assertTrue(new NetRcon(source.srv).changeMap("cs_office"));
		assertTrue(new NetRcon(screen.srv).changeMap("mp_vacant"));
		// without a list from the server, the name is typed
		css.maps.clear();
		ShadowAlertDialog.reset();
		source.findViewById(R.id.b_change_map).performClick();
		// The dialog waits for the server's empty map list before it shows, this time with the
		// name field.
		waitFor(() -> dialog() != null);
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.et_map_name).getVisibility());
		changeMap(source, -1, "de_nuke");
		waitFor(() -> text(source, R.id.map).equals("de_nuke"));

		ViewServerActivity goldsrc = open("cs16", cs16, "pw");
		goldsrc.findViewById(R.id.b_change_map).performClick();
		// goldsrc gets no map list at all, only the typed name.
		assertEquals(View.GONE, dialog().findViewById(R.id.spinner_map_list).getVisibility());
		changeMap(goldsrc, -1, "de_nuke");
		waitFor(() -> text(goldsrc, R.id.map).equals("de_nuke"));
	}

	@Test
	public void changeGametypeShowsTheNewLabel() throws Exception {
		ViewServerActivity screen = open("cod4", gameServer("q3", "pw"), "pw");
		screen.findViewById(R.id.b_change_gametype).performClick();
		((Spinner) dialog().findViewById(R.id.spinner_gametype_list)).setSelection(1);
		dialog().findViewById(R.id.b_ok).performClick();
		waitForMessage("The gametype was changed.");
		// Position 1 sends a gametype whose label is "Domination", and the screen shows it once
		// the change succeeds.
		assertEquals("Domination", text(screen, R.id.tv_vs_gametype));
	}

	private AlertDialog unbanName(ViewServerActivity screen, String name) {
		screen.findViewById(R.id.b_unban_by_name).performClick();
		AlertDialog ask = dialog();
		((EditText) shadowOf(ask).getView()).setText(name);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return ask;
	}

	@Test
	public void unbanByName() throws Exception {
		GameServer cod4 = gameServer("q3", "pw");
		cod4.nameBans.add("Mallory");
		ViewServerActivity screen = open("cod4", cod4, "pw");
		unbanName(screen, "Mallory");
		waitForMessage("The player was unbanned.");
		assertTrue(cod4.nameBans.isEmpty());
		unbanName(screen, "Nobody");
		// A name that is not banned gets the failure message.
		waitForMessage("Unable to unban this player.");
		AlertDialog ask = unbanName(screen, "");
		// An empty name starts nothing: the ask dialog stays the latest dialog of any kind.
		assertEquals(ask, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aTaskEndingAfterTheScreenClosedShowsNothing() throws Exception {
		GameServer cod4 = gameServer("q3", "pw");
		cod4.nameBans.add("Mallory");
		Server srv = store("cod4", cod4, "pw");
		ActivityController<ViewServerActivity> screen = Robolectric.buildActivity(ViewServerActivity.class, serverIntent(ViewServerActivity.class, srv.id)).setup();
		Dialog processing;
		// the stand-in answers nothing while its lock is held, so the task is still running
		synchronized (cod4) {
			unbanName(screen.get(), "Mallory");
			// Lets the processing dialog show before the screen is destroyed.
			shadowOf(Looper.getMainLooper()).idle();
			processing = ShadowDialog.getLatestDialog();
			ShadowAlertDialog.reset();
			screen.pause().stop().destroy();
		}
		// SERIAL_EXECUTOR runs tasks one at a time in order, so once this empty task ends, a task
		// queued earlier on it has ended too.
		FutureTask<Void> after = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get();
		// Lets the task's main-thread end run after the screen is gone.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cod4.nameBans.isEmpty());
		assertFalse(processing.isShowing());
		// The processing dialog is gone and no result alert was shown.
		assertNull(dialog());
	}

	private void unbanFromList(ViewServerActivity screen, int button) throws InterruptedException {
		ShadowAlertDialog.reset();
		screen.findViewById(button).performClick();
		// The ban list comes from the server, so the dialog appears later.
		waitFor(() -> dialog() != null);
	}

	@Test
	public void unbanByIdAndByIpFromTheServersLists() throws Exception {
		GameServer css = gameServer("source", "pw"), cs16 = gameServer("goldsrc", "pw");
		css.idBans.put("STEAM_0:1:77", 0);
		css.ipBans.add("192.0.2.9");
		cs16.idBans.put("STEAM_0:0:88", 30);
		ViewServerActivity source = open("cssource", css, "pw");
		unbanFromList(source, R.id.b_unban_by_id);
		// Source items copy the listid line after its index: the id, then "permanent".
		assertEquals("STEAM_0:1:77 : permanent", shadowOf(dialog()).getItems()[0]);
		shadowOf(dialog()).clickOnItem(0);
		waitForMessage("The player was unbanned.");
		assertTrue(css.idBans.isEmpty());
		unbanFromList(source, R.id.b_unban_by_id);
		// Once the list is empty, source shows a message instead of a dialog.
		waitForMessage("No id is banned.");
		unbanFromList(source, R.id.b_unban_by_ip);
		shadowOf(dialog()).clickOnItem(0);
		waitForMessage("The player was unbanned.");
		assertTrue(css.ipBans.isEmpty());
		unbanFromList(source, R.id.b_unban_by_ip);
		waitForMessage("No ip is banned.");

		ViewServerActivity goldsrc = open("cs16", cs16, "pw");
		unbanFromList(goldsrc, R.id.b_unban_by_id);
		// goldsrc items show only the id, without the duration.
		assertEquals("STEAM_0:0:88", shadowOf(dialog()).getItems()[0]);
		shadowOf(dialog()).clickOnItem(0);
		waitForMessage("The player was unbanned.");
		assertTrue(cs16.idBans.isEmpty());
		unbanFromList(goldsrc, R.id.b_unban_by_id);
		// goldsrc with nothing banned opens a list dialog with no items, where source shows a
		// message.
		assertEquals(0, shadowOf(dialog()).getItems().length);
	}

	@Test
	public void consoleShowsTheCommandThenTheServersReply() throws Exception {
		String[][] cases = {{"cod4", "q3", "map: mp_crash"}, {"cs16", "goldsrc", "hostname: Stand-in goldsrc server"}, {"tf2", "source", "hostname: Stand-in source server"}};
		boolean enter = false;
		for (String[] c : cases) {
			ViewServerActivity screen = open(c[0], withPlayer(c[1], "pw", 2, c[1].equals("q3") ? "0123456789abcdef" : "STEAM_0:1:2"), "pw");
			screen.findViewById(R.id.b_server_console).performClick();
			ViewServerConsole console = Robolectric.buildActivity(ViewServerConsole.class, shadowOf(screen).getNextStartedActivity()).setup().get();
			EditText input = (EditText) console.findViewById(R.id.et_vsc_input);
			input.setText("status");
			if (enter)
				input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			else
				input.onEditorAction(EditorInfo.IME_ACTION_DONE);
			// Alternates between the IME done action and the Enter key, so both ways of sending
			// are exercised across the three cases.
			enter = !enter;
			TextView out = (TextView) console.findViewById(R.id.tv_vsc_console);
			waitFor(() -> out.getText().toString().contains("Alice"));
			String shown = out.getText().toString();
			// The output starts with the echoed command, then the server's first line.
			assertTrue(shown, shown.startsWith("> status\n" + c[2]));
			// No byte from 0x00 to 0x09 and no U+FFFD replacement character: packet headers and
			// padding do not reach the text.
			assertFalse(shown, shown.matches("(?s).*[\\x00-\\x09\\uFFFD].*"));
		}
	}
}
