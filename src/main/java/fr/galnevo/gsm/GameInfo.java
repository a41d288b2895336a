package fr.galnevo.gsm;

import android.util.Log;

/**
 * All functions of this class are related to games (game codes, gametypes, ...)
 */
public class GameInfo {
	
	private final static String TAG = "GameInfo";
	
	/**
	 * 
	 * @return a list of all games supported by the app
	 */
	public final static String[] getGameList() {
		// Order must match the spinner indexes used in AddServerActivity.onCreate. Each name must
		// equal a string in getGameCodeFromGameName.
		String[] serverTypes = {
				"Call of Duty 4",
				"Call of Duty 2",
				"Call of Duty",
				"Counter-Strike 1.6, TFC (any HLDS)", 
				"Counter-Strike: Global Offensive", 
				"Counter-Strike: Source",
				"Garry's Mod", 
				"Left 4 Dead 1 & 2", 
				"Team Fortress 2"   
		};
		
		return serverTypes;
	}
	
	/**
	 * 
	 * @param game_name The game name in readable form
	 * @return the associated game code, or null for an unknown game name
	 */
	public final static String getGameCodeFromGameName(String game_name) {
		// Unknown names give null, and passing that null to getDefaultPort throws, so callers need
		// a listed name.
		String result = null;
		
		if(game_name.equals("Call of Duty 4")) {
			result = "cod4";
		} else if(game_name.equals("Call of Duty 2")) {
			result = "cod2";
		} else if(game_name.equals("Call of Duty")) {
			result = "cod";
		} else if(game_name.equals("Counter-Strike 1.6, TFC (any HLDS)")) {
			result = "cs16";
		} else if(game_name.equals("Counter-Strike: Global Offensive")) {
			result = "csgo";
		} else if(game_name.equals("Counter-Strike: Source")) {
			result ="cssource";
		} else if(game_name.equals("Garry's Mod")) {
			result = "garrysmod";
		} else if(game_name.equals("Left 4 Dead 1 & 2")) {
			result = "l4d";
		} else if(game_name.equals("Team Fortress 2")) {
			result = "tf2";
		} else {
			Log.v(TAG, "getGameCodFromGameName() : invalid game name => "+game_name);
		}
		return result;
	}
	
	/**
	 * 
	 * @param game_code The game code
	 * @return The default game port : 28960 for CoD games, 27015 otherwise
	 */
	public final static int getDefaultPort(String game_code) {
		// Substring match: "cod", "cod2" and "cod4" give 28960, everything else (for example cs16)
		// gives 27015.
		if(game_code.contains("cod")) {
			return 28960;
		} else {
			return 27015;
		}
	}
	
	
	/**
	 * 
	 * @param srv The server object from where the shortname is got
	 * @return The human readable gametype
	 */
	public final static String getGametypeFromShortname(Server srv) {
		// "-" for a missing gametype or a non-CoD type. An unknown CoD short name still yields
		// null.
		if(srv.gametype == null) {
			return "-";
		}
		
		if(srv.server_type.equals("cod4")) {
			return Cod4.getGametypeFromShortname(srv.gametype);
		} else if(srv.server_type.equals("cod2")) {
			return Cod2.getGametypeFromShortname(srv.gametype);
		} else if(srv.server_type.equals("cod")) {
			return Cod.getGametypeFromShortname(srv.gametype);
		} else {
			return "-";
		}
	}
	
	/**
	 * @param server_type The server type (for example cod4)
	 * @return The id of the associated drawable
	 */
	public final static int getImageRessourceFromServerType(String server_type) {
		// Unknown types fall back to the launcher icon.
		if(server_type.equals("cod4")) {
			return R.drawable.icon_cod4;
		} else if(server_type.equals("cod2")) {
			return R.drawable.icon_cod2;
		} else if(server_type.equals("cod")) {
			return R.drawable.icon_cod;
		} else if(server_type.equals("garrysmod")) {
			return R.drawable.icon_garrysmod;
		} else if(server_type.equals("l4d")) {
			return R.drawable.icon_l4d;
		} else if(server_type.equals("tf2")) {
			return R.drawable.icon_tf2;
		} else if(server_type.equals("csgo")) {
			return R.drawable.icon_csgo;
		} else if(server_type.equals("cssource")) {
			return R.drawable.icon_cssource;
		} else if(server_type.equals("cs16")) {
			return R.drawable.icon_cs16;
		} else {
			return R.drawable.ic_launcher_app;
		}
	} 

	/**
	 * 
	 * @param server_type The server type (for example cs16)
	 * @return Returns whether the server uses a srcds query or not
	 */
	public final static boolean isSrcds(String server_type) {
		// cs16 is handled by isHlds instead. CoD types are false in both.
		if(server_type.equals("tf2") || server_type.equals("l4d") || server_type.equals("garrysmod") || server_type.equals("csgo") || server_type.equals("cssource")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 
	 * @param server_type The server type (for example cs16)
	 * @return Returns whether the server uses a hlds query or not
	 */
	public final static boolean isHlds(String server_type) {
		if(server_type.equals("cs16")) {
			return true;
		} else { 
			return false;
		}
	}
	
}
