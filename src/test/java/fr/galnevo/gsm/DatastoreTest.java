/*
 * Checks two Datastore rules on a fresh store. Adding a server whose address and port are already
 * stored updates that row and returns its id instead of adding a row. A database file left at
 * version 6, whose servers table has no map or gametype columns, can still be read and written
 * after ds() opens it.
 */
package fr.galnevo.gsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DatastoreTest extends AppTestCase {

	@Test
	public void addingTheSameAddressAndPortUpdatesThatServer() {
		Server first = new Server(0, "cod4", "First", "127.0.0.1", 28960, "", 0, 0, 0, "-", "-", 0);
		ds().addServer(first);
		Server again = new Server(0, "cod4", "Again", "127.0.0.1", 28960, "pw", 0, 0, 0, "-", "-", 0);
		assertEquals(first.id, ds().addServer(again));
		assertEquals(1, ds().getServerCount());
		assertEquals("Again", ds().getServer(first.id).name);
	}

	@Test
	public void aVersion6StoreIsUpgradedAndKeepsItsServers() {
		Context app = RuntimeEnvironment.getApplication();
		// Builds the old schema in the file the Datastore is expected to open, before this test
		// first calls ds(), so the Datastore finds version 6 already on disk.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("cod4.db"), null);
		old.execSQL("CREATE TABLE servers (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_type TEXT, name TEXT, ip TEXT,"
				+ " port INTEGER, rcon TEXT, status INTEGER, player_count INTEGER, max_player INTEGER, latency INTEGER, lastupdate TEXT)");
		old.execSQL("CREATE TABLE players (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, name TEXT, latency INTEGER,"
				+ " guid TEXT, score INTEGER)");
		ContentValues row = new ContentValues();
		for (String[] v : new String[][] {{"server_type", "cod2"}, {"name", "Old"}, {"ip", "127.0.0.1"}, {"port", "28960"}, {"rcon", ""},
				{"status", "0"}, {"player_count", "3"}, {"max_player", "20"}, {"latency", "40"}})
			row.put(v[0], v[1]);
		long id = old.insert("servers", null, row);
		old.setVersion(6);
		old.close();

		Server srv = ds().getServers()[0];
		assertEquals("Old", srv.name);
		// map had no column in version 6, so the kept row reads it back as null.
		assertNull(srv.map);
		srv.map = "mp_toujane";
		srv.gametype = "ctf";
		srv.players = new Player[] {new Player(id, "Alice", "", 30, 5, 2)};
		ds().updateServer(srv);
		assertEquals("mp_toujane", ds().getServer(id).map);
		// Here num is the last Player argument, 2; reading it back shows that the upgraded players
		// table stores it.
		assertEquals(2, ds().getPlayers(id)[0].num);
	}
}
