/*
 * Turns a Call of Duty 4 gametype shortname into a readable name, e.g. "war" to Team deathmatch
 * and "koth" to Headquarters; unknown ones give null.
 */
package fr.galnevo.gsm;

public class Cod4 {
	
	public final static String getGametypeFromShortname(String shortname) {
		if(shortname.equals("dm")) {
			return "Free for all deathmatch";
		} else if(shortname.equals("dom")) {
			return "Domination";
		} else if(shortname.equals("koth")) {
			return "Headquarters";
		} else if(shortname.equals("sab")) {
			return "Sabotage";
		} else if(shortname.equals("sd")) {
			return "Search and destroy";
		} else if(shortname.equals("war")) {
			return "Team deathmatch";
		}
		
		return null;
	}
}
