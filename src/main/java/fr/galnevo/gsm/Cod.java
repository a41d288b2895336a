/*
 * Turns a Call of Duty gametype shortname such as "sd" into a readable name; an unknown shortname
 * gives null.
 */
package fr.galnevo.gsm;

public class Cod {

	public final static String getGametypeFromShortname(String shortname) {
		if(shortname.equals("dm")) {
			return "Free for all deathmatch";
		} else if(shortname.equals("tdm")) {
			return "Team deathmatch";
		} else if(shortname.equals("re")) {
			return "Retrieval";
		} else if(shortname.equals("bel")) {
			return "Behind enemy lines";
		} else if(shortname.equals("sd")) {
			return "Search and destroy";
		}
		
		return null;
	}
	
}
