/*
 * Holds one configured server: its connection settings (type, address, port, rcon password) and
 * the last polled state, which NetRcon overwrites in place after each query.
 */
package fr.galnevo.gsm;

public class Server {
	public long   id;
	public String server_type;
	public String name;
	public String ip;
	public int    port;
	/**
	 * When this is null or empty, NetRcon skips admin commands and reads players through getstatus
	 * instead of rcon status.
	 */
	public String rcon;
	public int    status;
	public int    player_count;
	public int    max_player;
	public String map;
	public int    latency;
	public String gametype;
	/**
	 * Null until a player query runs, and it can keep null slots past the last parsed player.
	 */
	public Player[] players;
	  
	public Server(long id, String server_type, String name, String ip, int port, String rcon, int status, int player_count, int max_player, String gametype, String map, int latency) {
		this.id                 = id;
		this.server_type        = server_type;
		this.name               = name;
		this.ip                 = ip;
		this.port               = port;
		this.rcon               = rcon;
		this.status             = status;
		this.player_count       = player_count;
		this.max_player         = max_player;
		this.map                = map;
		this.latency            = latency;
		this.gametype           = gametype;
		this.players			= null;
	}
	
	/**
	 * Leaves out status, gametype and players.
	 */
	@Override
    public String toString() {
        return "Server id: " + id +
        	   ", name: " + name +
        	   ", IP:" + ip +
        	   ", port:" + port +
        	   ", rcon:" + rcon +
               ", players: " + player_count +
               ", max player: " + max_player +
               ", map:" + map +
               ", latency: " + latency;
    }
}
