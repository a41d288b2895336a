package fr.galnevo.gsm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;

public class ServerListTest extends AppTestCase {

	private startCod4Sm launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("fr.galnevo.gsm");
		return (startCod4Sm) Robolectric.buildActivity(startCod4Sm.class, launcher).setup().get();
	}

	@Test
	public void emptyStoreShowsTheEmptyMessage() {
		startCod4Sm activity = launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptySL).getVisibility());
		assertEquals(0, ((ListView) activity.findViewById(R.id.server_list)).getAdapter().getCount());
	}

	@Test
	public void startListsEveryStoredServerRefreshed() throws Exception {
		GameServer cod4 = gameServer("q3", "secret");
		cod4.players.add(new GameServer.Player(0, "Alice", "0123456789abcdef", 12, 48, 0));
		GameServer tf2 = gameServer("source", "");
		store("cod4", cod4, "secret");
		store("tf2", tf2, "");
		startCod4Sm activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.server_list);
		waitFor(() -> text(row(list, 0), R.id.server_name).startsWith("Stand-in") && text(row(list, 1), R.id.server_name).startsWith("Stand-in"));
		View first = row(list, 0);
		assertEquals("1", text(first, R.id.lvsr_player_count));
		assertEquals("16", text(first, R.id.max_player));
		assertEquals("Team deathmatch / mp_crash", text(first, R.id.tv_gametype));
		assertEquals("- / de_dust2", text(row(list, 1), R.id.tv_gametype));
		assertEquals(View.GONE, activity.findViewById(R.id.emptySL).getVisibility());
	}
}
