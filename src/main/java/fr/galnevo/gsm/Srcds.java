package fr.galnevo.gsm;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides API to communicate with a srcds server.
 */
public class Srcds {
	
	// Logs 
	private static final String TAG = "Srcds";
	// Timeout for network related operations (ms)
	private static final int READ_TIMEOUT = 5000;
	
	// Transmission codes
	private static final int SERVERDATA_RESPONSEVALUE = 0;
    private static final int SERVERDATA_EXECCOMMAND = 2;
    private static final int SERVERDATA_AUTH_RESPONSE = 2;
    private static final int SERVERDATA_AUTH = 3;
	
    private NetRcon netRcon;
	private Socket socket = null;
	private InputStream input;
    private OutputStream output;


	public Srcds(NetRcon s) throws Exception {
		netRcon = s;
		if ((s.srv.rcon != null) && (!s.srv.rcon.equals("")) && !GameInfo.isHlds(s.srv.server_type)) {
			openConnection();
			try {
				auth();
			} catch (Exception e) {
				closeConnection();
				throw e;
			}
		}
	}
	
	/***
	 * Gets the list of connected players.
	 * @return the list of players
	 * @throws IOException
	 */
	public Player[] getPlayers() throws IOException {
		int i = 0;
		ArrayList<Player> playerList = new ArrayList<Player>();

		if ((netRcon.srv.rcon == null) || (netRcon.srv.rcon.equals(""))) {
			ArrayList<Player> pl = getPlayersInfo();
			Player[] ret = new Player[pl.size()];
			for (int j = 0; j < pl.size(); ++j)
				ret[j] = pl.get(j);
			return ret;	
		}

		if (GameInfo.isSrcds(netRcon.srv.server_type)) {
			try {
				byte [] response = sendCommand(createPacket(1, SERVERDATA_EXECCOMMAND, "status"));
				Pattern pl = Pattern.compile("# +([0-9]+) +\"(.*)\" +.*\n");
				Matcher m = pl.matcher(new String(response));
			
				while (m.find()) {
					Player p = new Player(netRcon.srv.id, m.group(2), "", 0, 0, Integer.parseInt(m.group(1)));
					playerList.add(p);
				}
			
				// get score and latency
				ArrayList<Player> playerInfo = getPlayersInfo();

				Player[] ret = new Player[playerList.size()];
				for (Player p : playerList) {
					for (Player p2 : playerInfo) {
						if (p.name.equals(p2.name)) {
							p.score = p2.score;
							p.latency = p2.latency;
						}
					}
					
					ret[i] = p;
					++i;
				}
				return ret;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		else {
			String status = netRcon.sendCommand("status", true);
			BufferedReader reader = new BufferedReader(new StringReader(status));
			String line;
			Pattern pl = Pattern.compile("^#\\s+\\d+\\s+\"([^\"]+)\"\\s+(\\d+)\\s+(STEAM[^ ]*)\\s+(\\d+)\\s+[^ ]+\\s+(\\d+).*");
			 
			 while ((line = reader.readLine()) != null) {
		            Matcher m = pl.matcher(line);
		            if (m.matches()) {
		            	Player player = new Player(netRcon.srv.id, m.group(1),
		            			m.group(3), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(4)),
		            			Integer.parseInt(m.group(2)));
		            	playerList.add(player);
		            }
		     }

		     Player[] ret = new Player[playerList.size()];
	         for (Player p : playerList)
	         	ret[i++] = p;
	         return ret;
		}
	}
	
	private ArrayList<Player> getPlayersInfo() throws IOException {
		ArrayList<Player> playerList = new ArrayList<Player>();

		byte[] ping = getPingRequest();
		
		byte[] req = netRcon.sendRawCommand(ping);

		// convert challenge
		ping[5] = req[5];
		ping[6] = req[6];
		ping[7] = req[7];
		ping[8] = req[8];

		// get response
		req = netRcon.sendRawCommand(ping);
		
		if (req[4] != 68) {
			Log.v(TAG, "getPlayers() invalid response : " + NetRcon.bytesToHex(req));
			return playerList;
		}
		
		int index = 6;
		
		// read response
		while (index + 10 < req.length) {
			// skip the player index byte
			index++;
			Player player = new Player(netRcon.srv.id, "", "", 0, 0);
			int strSize = 0;
			
			// read name
			for (strSize = 0; ((strSize) < 100 && req[index + strSize] != 0); ++strSize);
			
			byte[] name = new byte[strSize];
			for (int j = 0; j < strSize; ++j)
				name[j] = req[index + j];
			
			if (strSize > 1)
				player.name = new String(name);
			index += strSize + 1;
			
			// read score
			ByteBuffer bb = ByteBuffer.wrap(req, index, 4);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			player.score = bb.getInt();
			
			index += 4;
			
			// read duration
			bb = ByteBuffer.wrap(req, index, 4);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			float duration = bb.getFloat();
			
			player.latency = Math.round(duration / 60);
			index += 4;
			
			if (!player.name.equals(""))
				playerList.add(player);
		}
		return playerList;
	}
	
	/**
	 * Gets server infos.
	 * @throws Exception
	 */
	public void getServerInfo() throws Exception {
		// prepare request
		byte[] req = ("....TSource Engine Query" + (char)0x00).getBytes();
		req[0] = (byte)0xFF;
		req[1] = (byte)0xFF;
		req[2] = (byte)0xFF;
		req[3] = (byte)0xFF;
		
		byte[] res = netRcon.sendRawCommand(req);
		
		if (res == null || res.length < 5)
			throw new Exception("invalid response");
		
		if (res[4] != 'I')
			throw new Exception("invalid response");
		
		int i = 6;
		int j = Util.getIndexOfEOS(res, i);
		
		netRcon.srv.name = new String(res, i, j - i);
		
		i = j + 1;
		j = Util.getIndexOfEOS(res, i);
	
		netRcon.srv.map = new String(res, i, j - i);
		
		i = j + 1;
		j = Util.getIndexOfEOS(res, i);
		
		i = j + 1;
		j = Util.getIndexOfEOS(res, i);
		netRcon.srv.gametype = "";
		netRcon.srv.player_count = res[j + 3];
		netRcon.srv.max_player = res[j + 4];
		netRcon.srv.players = getPlayers();
		netRcon.srv.latency = netRcon.pingServer();
	}
	
	public static byte[] getPingRequest() {
		return new byte[] {(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0x55, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
	}
	
	/**
	 * Changes map.
	 * @param mapName the name of the new map
	 * @throws Exception
	 */
	public void changeMap(String mapName) throws Exception {
		Log.v(TAG, "changeMap()");
		
		byte[] req = createPacket(1, SERVERDATA_EXECCOMMAND, "changelevel " + mapName);
		sendCommand(req);
	}

	/**
	 * Sends a console command to the server.
	 * @param cmd the command
	 * @throws Exception
	 */
	public byte[] sendConsoleCommand(NetRcon s, String cmd) throws Exception {
		byte[] req = createPacket(1, SERVERDATA_EXECCOMMAND, cmd);
		return getPacketContent(sendCommand(req));
	}
	
	/**
	 * Kicks a player.
	 * @param id the id of the player
	 * @return <tt>true</tt> if the player was kicked
	 */
	public boolean kick(String id) {	
		try {
			byte[] req = createPacket(1, SERVERDATA_EXECCOMMAND, "kickid " + id);
			byte[] ret = sendCommand(req);
		
			String response = new String(ret);
		
			return response.contains("kicked");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Bans a player.
	 * @param id the id to ban
	 * @param time the duration of the ban
	 * @return <tt>true</tt> if the player was banned
	 */
	public boolean ban(String id, int time) {	
		try {
			byte[] req = createPacket(1, SERVERDATA_EXECCOMMAND, "banid " + time + " " + id + " kick");
			byte[] ret = sendCommand(req);
		
			String response = new String(ret);
		
			return response.contains("kicked");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	// close connection to the server, if one was opened
	void closeConnection() throws IOException {
		if (socket != null)
			socket.close();
	}
	
	// open connection to the server
	private void openConnection() throws IOException {
		socket = new Socket(netRcon.srv.ip, netRcon.srv.port);
		output = socket.getOutputStream();
		input = socket.getInputStream();
	}
	
	// auth
	private void auth() throws Exception {
		// send auth request
		byte[] req = createPacket(1, SERVERDATA_AUTH, netRcon.srv.rcon);
		output.write(req);

		byte[] res1 = readWithTimeout(READ_TIMEOUT);
					
		// sometimes there's only one packet (even if it would be better 2)
		int packetSize = getPacketSize(res1);
		byte[] res2;
		
		if (packetSize + 4 != res1.length) {
			// move the second packet to the beginning of the buffer
			packetSize += 4;
			for (int j = packetSize; j < res1.length; ++j)
				res1[j - packetSize] = res1[j];
			res2 = res1;
		}
		else {
			// two packets
			res2 = readWithTimeout(READ_TIMEOUT);
		}
		
		// check if auth was successful
		if (getPacketId(res2) == -1)
			throw new Exception("invalid rcon password");
	}
	
	// read from socket with a timeout
	public byte[] readWithTimeout(int timeout) throws Exception {
		int n;
		int timeSlept = 0;
		
		while ((n = input.available()) == 0) {
			// wait
			timeSlept += 250;
	
			if (timeSlept > timeout)
				throw new Exception("readWithTimeout() : timeout expired");
		
			Thread.sleep(250);
		}
		
		byte[] res = new byte[n];		
		input.read(res);
		return res;
	}
	
    // send a command to the server and return the response
    private byte[] sendCommand(byte[] cmd) throws IOException {
    	output.write(cmd);
    	
    	// as this is a TCP stream we have no idea of the packet size
    	byte[] buffer = new byte[4096];
    	int r1 = input.read(buffer);
    	
    	int packetSize = getPacketSize(buffer);
    	
    	// a packet holds at least the id, the type and the 2 final empty bytes
    	if (packetSize < 4 * 2 + 2 || packetSize > buffer.length - 4)
    		throw new IOException("invalid packet size : " + packetSize);
    	
    	// maybe we have not read everything
    	if (r1 < packetSize + 4) {
    		byte[] buffer2 = new byte[4096];
    		int r2 = input.read(buffer2);
    		
    		// merge packets
    		for (int i = 0; i < r2 && i + r1 < buffer.length; ++i)
    			buffer[i + r1] = buffer2[i];
    	}

    	// trim the end
    	byte[] res = new byte[packetSize + 4];
    	
    	for (int i = 0; i < packetSize + 4; ++i)
    		res[i] = buffer[i];
    		
    	return res;
    }
    
    // creates a packet
    private static byte[] createPacket(int id, int type, String text) {
    	byte[] packet = new byte[text.length() + 4 * 3 + 2];
    		
    	// set size
    	int size = text.length() + 4 * 2 + 2;
    	packet[0] = (byte)(size);
    	packet[1] = (byte)(size>>8);
    	packet[2] = (byte)(size>>16);
    	packet[3] = (byte)(size>>24);
    		
    	// set request id
    	packet[4] = (byte)id;
    	packet[5] = (byte)(id>>8);
    	packet[6] = (byte)(id>>16);
    	packet[7] = (byte)(id>>24);
    		
    	// set type
    	packet[8] = (byte)type;
    	packet[9] = (byte)(type>>8);
    	packet[10] = (byte)(type>>16);
    	packet[11] = (byte)(type>>24);
    		
    	for (int i = 0; i < text.length(); ++i)
    		packet[i + 4 * 3] = (byte)text.charAt(i);
    		
    	// end of the string
    	packet[text.length() + 4 * 3] = (byte)0x00;
    	// end of the packet
    	packet[text.length() + 4 * 3 + 1] = (byte)0x00;
    	return packet;
    }
    
    // get the request id of a packet
    private static int getPacketId(byte[] p) {
    	byte[] b = new byte[4];
    	for (int i = 4; i < 8; ++i)
    		b[i - 4] = p[i];
    	ByteBuffer bb = ByteBuffer.wrap(b);
    	bb.order(ByteOrder.LITTLE_ENDIAN);
    	return bb.getInt();
    }
    
    // get packet size, incl. 2 last empty bytes
    private static int getPacketSize(byte[] p) {
    	byte[] b = new byte[4];
    	for (int i = 0; i < 4; ++i)
    		b[i] = p[i];
    	ByteBuffer bb = ByteBuffer.wrap(b);
    	bb.order(ByteOrder.LITTLE_ENDIAN);
    	return bb.getInt();
    }
    
    // get content of a packet
    private static byte[] getPacketContent(byte[] p) {
    	byte[] res = new byte[getPacketSize(p) - 4 - 4 - 2];
    	for (int i = 0; i < res.length; ++i)
    		res[i] = p[i + 4 * 3];
    	return res;
    }
    
    // get map list
   
    	public ArrayList<String> getMapList() throws Exception {
    		
    		byte[] req = createPacket(1, SERVERDATA_EXECCOMMAND, "maps *");
    		byte[] p = getPacketContent(sendCommand(req));

            String maps = new String(p);
            Pattern pl = Pattern.compile("PENDING.*\\(fs\\) (.*)");
            Matcher m = pl.matcher(maps);
            ArrayList<String> mapList = new ArrayList<String>();
            while (m.find())
            	mapList.add(m.group(1).replace(".bsp", ""));
           
            if (mapList.size() == 0)
            	return null;
            
            return mapList;
    	}

	// get ban id list
    	public ArrayList<String> getBanIdList() throws Exception {
    		
    		byte[] req = createPacket(1, SERVERDATA_EXECCOMMAND, "listid");
    		
            byte[] p = getPacketContent(sendCommand(req));
            
            String list = new String(p);
            Log.v(TAG, "getBanIdList(): " + list);
            
            Pattern pl = Pattern.compile("\n[0-9]+ *([^\n]*)");
            Matcher m = pl.matcher(list);
            ArrayList<String> banList = new ArrayList<String>();
            while (m.find())
            	banList.add(m.group(1));
            
            if (banList.size() == 0)
	           	return null;
	           
	       	return banList;
    	}

	// unban an id
    	public boolean unbanId(String id) {
	
    		try {
	            // get id
    			Pattern pl = Pattern.compile("(.*) *:");
	            Matcher m = pl.matcher(id);
	            
	            if (m.find()) {
			    	byte[] req = createPacket(1, SERVERDATA_EXECCOMMAND, "removeid " + m.group(1));
	            		
	            	byte[] p = getPacketContent(sendCommand(req));
	            		
                    String response = new String(p);
	            		
	           		return response.contains("removed");
	            }
	        } catch (Exception e) {
	    	e.printStackTrace();
		}
		return false;
    }

	// get ban ip list
    	public ArrayList<String> getBanIpList() throws Exception {
    		
    		byte[] req = createPacket(1, SERVERDATA_EXECCOMMAND, "listip");
    		byte[] p = getPacketContent(sendCommand(req));
            String ipList = new String(p);
            Pattern pl = Pattern.compile("[0-9]+ (.*: .*)\n");
            Matcher m = pl.matcher(ipList);
	           	
            ArrayList<String> ipBanList = new ArrayList<String>();
            while (m.find())
            	ipBanList.add(m.group(1));
            
            if (ipBanList.size() == 0)
            	return null;
            
            return ipBanList;
    	}

	// unban an ip
    	public boolean unbanIp(String ban) {
	    
    		try {

	            Pattern pl = Pattern.compile("([0-9]+)\\. *([0-9]+)\\. *([0-9]+)\\. *([0-9]+) *:");
	            Matcher m = pl.matcher(ban);
	            
	            if (m.find()) {

		            String ip = m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4);
			    	byte[] req = createPacket(1, SERVERDATA_EXECCOMMAND, "removeip " + ip);
	            		
	            	byte[] p = getPacketContent(sendCommand(req));
	            		
                    String response = new String(p);
	            		
	           		return response.contains("removed");
	            }
	        } catch (Exception e) {
	    	e.printStackTrace();
		}
		return false;
    }
}
