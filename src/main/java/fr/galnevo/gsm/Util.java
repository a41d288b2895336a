package fr.galnevo.gsm;

import android.util.Log;

/**
 * Some helper methods...
 */
public class Util {
	
	private static final String TAG = "Util";
	
	/**
	 * Finds end of string position in a packet
	 * @param packet the packet
	 * @param start the offset
	 * @return the 0x00 position
	 */
	public static int getIndexOfEOS(byte[] packet, int start) {
		for (int i = start; i < packet.length; ++i)
			if (packet[i] == 0x00)
				return i;
		Log.v(TAG, "getIndexOfEOS() : end of string not found");
		return start;
	}
}
