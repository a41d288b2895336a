/*
 * Turns a Call of Duty 2 gametype shortname such as "ctf" into a readable name; an unknown
 * shortname gives null.
 */
package fr.galnevo.gsm;

public class Cod2 {

	public final static String getGametypeFromShortname(String shortname) {
		if(shortname.equals("dm")) {
			return "Free for all deathmatch";
		} else if(shortname.equals("ctf")) {
			return "Capture the flag";
		} else if(shortname.equals("sd")) {
			return "Search and destroy";
		} else if(shortname.equals("hq")) {
			return "Headquarters";
		} else if(shortname.equals("tdm")) {
			return "Team deathmatch";
		}
		
		return null;
	}
	
}
