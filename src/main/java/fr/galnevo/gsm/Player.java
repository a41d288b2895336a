/*
 * Holds one player row parsed from a server reply, tagged with the id of the server it came from.
 */
package fr.galnevo.gsm;

public class Player {
	public long   server_id;
	public String name;
	public String guid;
	public int    latency;
	public int    score;
	/**
	 * Stays 0 when the five-argument constructor is used; the rcon status parse sets it from the
	 * first column.
	 */
	public int num;
	  
	public Player(long server_id, String name, String guid, int latency, int score) {
		this.server_id = server_id;
		this.name      = name;
		this.guid      = guid;
		this.latency   = latency;
		this.score     = score;
	}
	
	public Player(long server_id, String name, String guid, int latency, int score, int num) {
		this.server_id = server_id;
		this.name      = name;
		this.guid      = guid;
		this.latency   = latency;
		this.score     = score;
		this.num       = num;
	}
	
	/**
	 * Leaves out server_id and num.
	 */
	@Override
    public String toString() {
        return "Player name: " + name +
        	   ", guid: " + guid +
               ", latency: " + latency +
               ", score: " + score;
    }
}
