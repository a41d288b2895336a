/*
 * Keeps the saved game servers and their players in a local SQLite database, shared app-wide
 * through the getInstance singleton built on the application context. Each data method first
 * fetches the database into the static db field, then queries or writes it directly. Servers are
 * saved through addServer, which inserts or updates and on every path rewrites the server's player
 * rows through savePlayers; reads rebuild Server and Player objects column by column, so column
 * lists and constructor argument order must stay aligned.
 */
package fr.galnevo.gsm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The datastore class can be referenced in the whole app through a singleton. Look at getInstance().
 */
public class Datastore extends SQLiteOpenHelper {

	/**
	 * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on existing installs; a fresh
	 * install goes straight to onCreate with the current schema.
	 */
	private static final String DATABASE_NAME = "cod4.db";
	private static final int DATABASE_VERSION = 9;

	private static final String TABLE_SERVERS = "servers";
	private static final String TABLE_PLAYERS = "players";
	
	/**
	 * Static handle reassigned by each method from getWritableDatabase or getReadableDatabase;
	 * onCreate and onUpgrade also set it to the database they receive.
	 */
	private static SQLiteDatabase db;
	private static Datastore ds = null;
	private final static String TAG = "Datastore";

	public Datastore(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Synchronized so concurrent callers share one instance; keeping the application context means
	 * the singleton holds no Activity.
	 */
	public static synchronized Datastore getInstance(Context context) {
		if (ds == null)
			ds = new Datastore(context.getApplicationContext());

		return ds;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		db = database;
		db.execSQL("CREATE TABLE " + TABLE_SERVERS 
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "server_type TEXT,"
				+ "name TEXT," 
				+ "ip TEXT,"
				+ "port INTEGER," 
				+ "rcon TEXT,"
				+ "status INTEGER," 
				+ "player_count INTEGER,"
				+ "max_player INTEGER,"
				+ "gametype TEXT,"
				+ "map TEXT,"
				+ "latency INTEGER,"
				+ "lastupdate TEXT)");

		db.execSQL("CREATE TABLE " + TABLE_PLAYERS
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "server_id INTEGER," + "name TEXT," + "latency INTEGER," + "guid TEXT," + "score INTEGER," + "num INTEGER,"
				+ "FOREIGN KEY (server_id) REFERENCES " + TABLE_SERVERS
				+ "(_id))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		/**
		 * if upgrade not possible, database is destroyed and created from scratch
		 */
		
		this.db = db;
		boolean upgradeOk = false;
		Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		if(oldVersion <= 8) {
			db.execSQL("ALTER TABLE " + TABLE_SERVERS + " ADD COLUMN gametype TEXT");
			upgradeOk = true;
		}
		if(oldVersion <= 7) {
			db.execSQL("ALTER TABLE " + TABLE_PLAYERS + " ADD COLUMN num INTEGER");
			upgradeOk = true;
		}
		if(oldVersion <= 6) {
			db.execSQL("ALTER TABLE " + TABLE_SERVERS + " ADD COLUMN map TEXT");
			upgradeOk = true;
		}
		
		// Reached only when oldVersion is 9 or more, i.e. for a later schema version with no
		// matching step; both tables are then dropped and rebuilt empty, losing every saved
		// server.
		if(!upgradeOk) {
			Log.d(TAG, "Unable to upgrade to new version, recreating DB...");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYERS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVERS);
			onCreate(db);
		}
	}

	/**
	 * Resolves which row to write: a non-zero id updates that row; otherwise a row with the same
	 * address and port is reused, so re-adding a known server updates it; only then is a new row
	 * inserted and its id stored back in srv. Returns the row id.
	 */
	public long addServer(Server srv) {
		db = this.getWritableDatabase();

		if (srv.id != 0) {
			updateServer(srv);
			return srv.id;
		}
		
		int srv_exists = serverExists(srv.ip, srv.port);
		if(srv_exists > 0) {
			srv.id = srv_exists;
			updateServer(srv);
			return srv.id;
		}

		ContentValues values = new ContentValues();
		values.put("server_type", srv.server_type);
		values.put("name", srv.name);
		values.put("ip", srv.ip);
		values.put("port", srv.port);
		values.put("rcon", srv.rcon);
		values.put("status", srv.status);
		values.put("player_count", srv.player_count);
		values.put("max_player", srv.max_player);
		values.put("gametype", srv.gametype);
		values.put("map", srv.map);
		values.put("latency", srv.latency);
		
		long server_id = db.insert(TABLE_SERVERS, null, values);
		srv.id = server_id;
		savePlayers(srv);
		return server_id;
	}
	
	/**
	 * Replaces the server's player list: every existing row for srv.id is deleted, then one row is
	 * inserted per non-null entry of srv.players; a null array leaves the server with no player
	 * rows.
	 */
	private void savePlayers(Server srv) {
		db = this.getWritableDatabase();
		
		// delete existing player rows (either updating entirely)
		db.execSQL("DELETE FROM " + TABLE_PLAYERS + " WHERE server_id=" + srv.id);
		
		// save new players
		if(srv.players != null) {
			for (int i = 0; i < srv.players.length; i++) {
				
				if(srv.players[i] != null) {
					ContentValues playerValues = new ContentValues();
					playerValues.put("server_id", srv.id);
					playerValues.put("name", srv.players[i].name);
					playerValues.put("latency", srv.players[i].latency);
					playerValues.put("score", srv.players[i].score);
					playerValues.put("guid", srv.players[i].guid);
					playerValues.put("num", srv.players[i].num);
					db.insert(TABLE_PLAYERS, null, playerValues);
				}
			}
		}
	}

	/**
	 * Overwrites every stored column of the row whose _id equals srv.id, then rewrites its
	 * players; an id with no row changes nothing in servers but still clears and reinserts player
	 * rows.
	 */
	public void updateServer(Server srv) {
		db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("server_type", srv.server_type);
		values.put("name", srv.name);
		values.put("ip", srv.ip);
		values.put("port", srv.port);
		values.put("rcon", srv.rcon);
		values.put("status", srv.status);
		values.put("player_count", srv.player_count);
		values.put("max_player", srv.max_player);
		values.put("gametype", srv.gametype);
		values.put("map", srv.map);
		values.put("latency", srv.latency);
		db.update(TABLE_SERVERS, values, "_id=" + srv.id, null);
		savePlayers(srv);
	}

	/**
	 * Returns every server, or null when the table is empty. Numeric columns are read as strings
	 * and parsed, so each of port, status, player_count, max_player and latency must be non-null;
	 * addServer writes all of them.
	 */
	public Server[] getServers() {
		db = this.getReadableDatabase();

		Cursor cursorServer = db.query(TABLE_SERVERS, new String[] { "_id", "server_type", "name",
				"ip", "port", "rcon", "status", "player_count", "max_player", "gametype", "map", "latency" }, null, null, null, null, null,
				null);
		
		Server[] servers = null;
		Server server = null;
		if (cursorServer != null && cursorServer.moveToFirst()) {
			
			int i =0;
			servers = new Server[cursorServer.getCount()];
			
			do {
				server = new Server(Long.parseLong(cursorServer.getString(0)),
						cursorServer.getString(1),
						cursorServer.getString(2),
						cursorServer.getString(3),
						Integer.parseInt(cursorServer.getString(4)),
						cursorServer.getString(5),
						Integer.parseInt(cursorServer.getString(6)),
						Integer.parseInt(cursorServer.getString(7)),
						Integer.parseInt(cursorServer.getString(8)),
						cursorServer.getString(9), 
						cursorServer.getString(10), 
						Integer.parseInt(cursorServer.getString(11)));
				
				servers[i] = server;
				
				// One extra query per server row; its cursor is closed before moving to the next
				// server.
				Cursor cursorPlayers = db.query(TABLE_PLAYERS, new String[] { "_id", "name", "guid", "latency", "score" },
						"server_id = " + server.id , null, null, null, null, null);
				
				if (cursorPlayers != null && cursorPlayers.moveToFirst()) {
					Player[] players = new Player[cursorPlayers.getCount()];
					int j = 0;

					do {
						Player player = new Player(server.id, cursorPlayers
								.getString(1), cursorPlayers.getString(2),
								Integer.parseInt(cursorPlayers.getString(3)),
								Integer.parseInt(cursorPlayers.getString(4)));
						players[j] = player;
						j++;
					} while (cursorPlayers.moveToNext());
				}
				cursorPlayers.close();
				i++;
			} while (cursorServer.moveToNext());
		}
		cursorServer.close();
		return servers;
	}
	
	/**
	 * Returns null, not an empty array, when the server has no player rows; num is read with
	 * getInt while the other numbers are parsed from strings.
	 */
	public Player[] getPlayers(long server_id) {
		db = this.getReadableDatabase();
		Player[] players = null;

		Cursor cursorPlayers = db.query(TABLE_PLAYERS, new String[] { "_id", "name", "guid", "latency", "score", "num" },
				"server_id = " + server_id , null, null, null, null, null);
			
			if (cursorPlayers != null && cursorPlayers.moveToFirst()) {
				players = new Player[cursorPlayers.getCount()];
				int j = 0;
				do {
					Player player = new Player(server_id, 
							cursorPlayers.getString(1),
							cursorPlayers.getString(2),
							Integer.parseInt(cursorPlayers.getString(3)),
							Integer.parseInt(cursorPlayers.getString(4)),
							cursorPlayers.getInt(5));
					players[j] = player;
					j++;
				} while (cursorPlayers.moveToNext());
			}
			cursorPlayers.close();
		return players;
	}

	/**
	 * Returns null when no row has this id, as for an id removed by deleteServer.
	 */
	public Server getServer(long id) {
		db = this.getReadableDatabase();
		Server server = null;

		Cursor cursorServer = db.query(TABLE_SERVERS, new String[] { "_id", "server_type", "name",
				"ip", "port", "rcon", "status", "player_count", "max_player", "gametype", "map", "latency"  }, "_id = "
				+ id, null, null, null, null, null);
		
		if (cursorServer != null && cursorServer.moveToFirst()) {
			server = new Server(Long.parseLong(cursorServer.getString(0)),
					cursorServer.getString(1), 
					cursorServer.getString(2),
					cursorServer.getString(3), 
					Integer.parseInt(cursorServer.getString(4)),
					cursorServer.getString(5), 
					Integer.parseInt(cursorServer.getString(6)),
					Integer.parseInt(cursorServer.getString(7)),
					Integer.parseInt(cursorServer.getString(8)),
					cursorServer.getString(9), 
					cursorServer.getString(10),
					Integer.parseInt(cursorServer.getString(11)));
		}
		cursorServer.close();

		return server;
	}
	
	/**
	 * Returns the first matching _id, or 0 when no row has this address and port; addServer relies
	 * on 0 meaning absent, which holds because AUTOINCREMENT ids start at 1.
	 */
	public int serverExists(String address, int port) {
		db = this.getReadableDatabase();
		int result = 0;
		
		Cursor cursorServer = db.query(TABLE_SERVERS, new String[] { "_id" }, "ip = ? AND port = ?",
				new String[] { address, String.valueOf(port) }, null, null, null, null);
		if(cursorServer != null && cursorServer.moveToFirst()) {
			if(cursorServer.getCount() == 0) {
				result = 0;
			} else {
				result = cursorServer.getInt(0);
			}
		}
		cursorServer.close();

		return result;
	}
	
	/**
	 * Counts rows with a single SELECT count(*) without loading any server.
	 */
	public int getServerCount() {
		db = this.getReadableDatabase();
		int serverCount = 0;
		
		Cursor cursorServer = db.rawQuery("SELECT count(*) FROM " + TABLE_SERVERS, null);
		if(cursorServer != null && cursorServer.moveToFirst()) {
			serverCount = cursorServer.getInt(0);
		}
		cursorServer.close();
		return serverCount;
	}

	/**
	 * Deletes only the servers row; rows in players keyed to this id stay in place.
	 */
	public void deleteServer(long server_id) {
		db = this.getWritableDatabase();
		db.delete(TABLE_SERVERS, "_id = " + server_id, null);
	}

	/**
	 * Returns an open cursor over all servers with _id first, as cursor-backed list adapters
	 * require; the caller owns it and must close it.
	 */
	public Cursor getCursorAllServers() {
		db = this.getReadableDatabase();
        Cursor cursor;
        
        cursor = db.query(TABLE_SERVERS, new String[] { "_id", "name", "ip", "port", "rcon", "status", "player_count", "max_player", "latency" }, 
        		null, null, null, null, null, null);
        return cursor;
	}
	
	/**
	 * Deletes every server row; player rows are not touched.
	 */
	public void wipeServers() {
		db = this.getWritableDatabase();
		db.delete(TABLE_SERVERS, null, null);
	}
	
}
