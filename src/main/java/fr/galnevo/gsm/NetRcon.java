/*
 * Talks to one game server over UDP: it sends Quake-style queries and rcon commands, parses the
 * replies, and writes the results into the shared Server object. The constructor connects a
 * DatagramSocket to the server's address. For Source or HLDS types it also builds a Srcds helper,
 * which many methods hand Source servers to. HLDS rcon stays on the UDP path here, with an extra
 * challenge step. Queries go through sendCommand, which frames the packet, and sendRawCommand,
 * which does one send and one blocking receive. Results land in srv fields rather than being
 * returned, so callers read srv after getServerInfo and call close when done.
 */
package fr.galnevo.gsm;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetRcon {
	private static final String TAG = "NetRcon";

	/**
	 * Methods read the server type and rcon password from srv and write polled results back into
	 * it.
	 */
	public  Server        srv;
	private DatagramSocket clientSocket;
	/**
	 * Copied once at construction and used by sendCommand, while the password checks in other
	 * methods read srv.rcon, so a later change to srv.rcon alters those checks but not the
	 * password sent.
	 */
	private String		 rconPassword;
	/**
	 * Set only for Source or HLDS types and null otherwise, so each use sits behind a type check.
	 */
	private Srcds		 srcds;
	
	/**
	 * This timeout in milliseconds applies to every receive until listen replaces it with
	 * LISTEN_TIMEOUT, which then stays for later calls.
	 */
	private static int CONNECTION_TIMEOUT = 2000;
	private static int LISTEN_TIMEOUT     = 10000;

	public NetRcon(Server item) throws Exception {
		srv = item;
		rconPassword    = item.rcon;
		clientSocket    = new DatagramSocket();
		
		try {
			clientSocket.setSoTimeout(CONNECTION_TIMEOUT);
			// Connecting fixes the peer, so packets need no address and receive only accepts
			// datagrams from this server.
			clientSocket.connect(InetAddress.getByName(srv.ip), srv.port);
			
			if (GameInfo.isSrcds(srv.server_type) || GameInfo.isHlds(srv.server_type))
				srcds = new Srcds(this);
		} catch (Exception e) {
			// Closing before rethrowing means a failed constructor, for example on an unresolvable
			// host name, leaves no open socket behind.
			clientSocket.close();
			throw e;
		}
	}

	/** Releases the UDP socket and, for Source rcon, the TCP connection. */
	public void close() {
		// The UDP socket is closed first; an IOException from the Srcds connection is printed, not
		// thrown.
		clientSocket.close();
		try {
			if (srcds != null)
				srcds.closeConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills srv.players from one of three sources: srcds for Source, a password-free getstatus
	 * query when no rcon password is set, and the rcon status command otherwise.
	 */
	public void getPlayers() throws IOException {
	   Player[] ret = null;
	   
       if (GameInfo.isSrcds(srv.server_type))
          ret = srcds.getPlayers();
       else if (srv.rcon == null || srv.rcon.equals(""))
       {
    	   int c = 0;
      	   int first = 2;
      	   String[] players_array = sendCommand("getstatus", false).split("\n");
    	   String s = "([0-9]+) ?([0-9]+) *\"(.*)\"$";
    	   Pattern r = Pattern.compile(s);
  		   Matcher m;
  		   
      	   // At least one line past the header is needed before an array is made; slots for lines
      	   // that don't match stay null.
      	   if(players_array.length >= first + 1)
      	   {
      		   ret = new Player[players_array.length - first];
      		   for(int i=first;i<players_array.length;i++)
      		   {
      			 m = r.matcher(players_array[i]);
      			 if(m.matches() == true)
      			 ret[c++] = new Player(srv.id, m.group(3), "", Integer.parseInt(m.group(2)),Integer.parseInt(m.group(1)));
      		   }
      	   }
       }
       else
       {
	       // try using status command
	       int first = 4;
	   	   int c = 0;
	       
	       // Player rows in the status reply start at index 4, after the header lines.
	       String[] players_array = sendCommand("status", true).split("\n");
	 
	    	   // Group 1 is the slot number, 2 the score, 3 the ping, 4 the guid, and 5 the name
	    	   // up to the last "^7" that is followed by the remaining columns.
	    	   String s = " *([0-9]+) +([0-9]+) +([0-9]+) +([^ ]+) +(.*)\\^7 +([^ ]+) +([^ ])+ +([^ ]+) +([0-9]+)$";
	    	   Pattern r = Pattern.compile(s);
		  
	    	
		  		Matcher m;
		  		if(players_array.length >= 4)
		  		{
		  			// The array has length minus 3 slots while rows start at index 4, so it holds
		  			// one more slot than rows scanned; unused slots stay null.
		  			ret = new Player[players_array.length-(first - 1)];
		  		    for(int i=first;i<players_array.length;i++)
		  				 {
		  					 
		  					   m = r.matcher(players_array[i]);
		  					   if(m.matches() == true)
		  						 ret[c++] = new Player(srv.id, m.group(5), m.group(4), Integer.parseInt(m.group(3)),Integer.parseInt(m.group(2)),Integer.parseInt(m.group(1)));
		  				 }
		  		}
       }
	   // ret is still null here when a reply had too few lines.
	   srv.players = ret;
	}
	
	/**
	 * Source and HLDS are handled entirely by srcds; other types send getinfo, time it, then parse
	 * alternating backslash-separated keys and values.
	 */
	public void getServerInfo() throws Exception {
		if (GameInfo.isSrcds(srv.server_type) || GameInfo.isHlds(srv.server_type))
			srcds.getServerInfo();
		else 
		{
			long    start = 0;
		    long    end   = 0;
		    int 	useful = 0;
	        
	        start = System.nanoTime();
	        String res = sendCommand("getinfo", false);
		  
	        end      = System.nanoTime();
	        // nanoTime difference divided by 1,000,000 gives milliseconds, so 35,400,000 ns
	        // becomes a latency of 35.
	        srv.latency = (int) ((end - start) / 1000000);
			
		   
		   Log.v(TAG, "getServerInfo() " + srv.gametype + " => " + res);
		      // A reply like hdr\hostname\Box\clients\3 splits into [hdr, hostname, Box, clients,
		      // 3], putting keys at indexes 1 and 3.
		      String[] reg_res = res.split("\\\\");
		      
		      // Reset so that a reply without a clients key reports 0 rather than the previous
		      // count.
		      srv.player_count = 0;
		      
		      // keys and values alternate, keys at odd indexes
		      int i = 1;
			  while(i < reg_res.length)
			  {
				  // matches with a literal pattern acts as exact equality; a known key in the last
				  // slot has no value and reg_res[i+1] throws ArrayIndexOutOfBoundsException, and
				  // a non-numeric count makes parseInt throw.
				  if(reg_res[i].matches("hostname"))
				  {
					  useful = 1;
					srv.name = reg_res[i+1];
				  }
				  else if(reg_res[i].matches("clients"))
				  {
					  useful = 1;
					  srv.player_count = Integer.parseInt(reg_res[i+1]);
				  }
				  else if(reg_res[i].matches("sv_maxclients"))
				  {
					  useful = 1;
					  srv.max_player = Integer.parseInt(reg_res[i+1]);
				  }
				  else if(reg_res[i].matches("gametype"))
				  {
					  useful = 1;
					  srv.gametype = reg_res[i+1];
				  }
				  else if(reg_res[i].matches("mapname"))
				  {
					  useful = 1;
					  srv.map = reg_res[i+1];
				  }
				  
				  i += 2;
			  }
			  
	        // get players...
	        getPlayers();
			  
			// getPlayers has already run, so an invalid reply still triggers the player query, and
			// any fields parsed so far stay set when this exception is thrown.
			if(useful == 0)
			 {
				throw new Exception("invalid response");
			 }
		}
	}
	
	
	/**
	 * Returns the round trip in milliseconds, or 999 when sending or receiving throws, including a
	 * receive timeout.
	 */
	public int pingServer()
    {
		// 65507 bytes is the largest UDP payload, so any reply fits.
		byte[] recvData = new byte[65507];
		byte[] request;
		
		if(GameInfo.isSrcds(srv.server_type) || GameInfo.isHlds(srv.server_type))
			request      = Srcds.getPingRequest();
		else {
			// The four placeholder characters become 0xFF bytes; unlike sendCommand, no NUL
			// terminator is added.
			request      = ("xxxx" + " getinfo").getBytes();
			request[0] = (byte) 255;
			request[1] = (byte) 255;
			request[2] = (byte) 255;
			request[3] = (byte) 255;
		}
        
        DatagramPacket sendPacket    = new DatagramPacket(request, request.length);
	    DatagramPacket receivePacket = new DatagramPacket(recvData, recvData.length);
	    
        try
	    {
	       clientSocket.send(sendPacket);
		  
		   // The timer starts after send returns, so only the wait for the reply is counted.
		   long start = System.nanoTime();

		   clientSocket.receive(receivePacket);

		   long end = System.nanoTime();
		   
		   return (int) ((end - start) / 1000000);
	    }
        catch(Exception e)
        {
        	Log.d(TAG, "pingServer(): " + e.toString());
        }
        
        return 999;
	}
	

		/**
		 * Returns false only when no rcon password is set; the Source branch falls through to the
		 * final true, and an IOException from sendCommand propagates.
		 */
		public boolean  changeMap(String mapName) throws Exception {

	    	
			if (srv.rcon == null || srv.rcon.equals(""))
				return false;
			else if (GameInfo.isSrcds(srv.server_type))
				srcds.changeMap(mapName);
			else {
				sendCommand("map " + mapName, true);
				return true;
			}

		return true;
		}
		
		/**
		 * A map list is produced only for Source servers; every other case returns null.
		 */
		public ArrayList<String>  getMapList() throws Exception {
			if (srv.rcon == null || srv.rcon.equals(""))
				return null;
			else if (GameInfo.isSrcds(srv.server_type))
				return (srcds.getMapList());
			else
				return null;
		}

		/**
		 * HLDS ban ids come from parsing the listid reply line by line; Source goes to srcds, and
		 * the remaining cases return null.
		 */
		public ArrayList<String>  getBanIdList() throws Exception {
			if (srv.rcon == null || srv.rcon.equals(""))
				return null;
			else if (GameInfo.isSrcds(srv.server_type))
				return (srcds.getBanIdList());
			else if (GameInfo.isHlds(srv.server_type))
			{
	            String status = sendCommand("listid", true);
	            ArrayList<String> block_list = new ArrayList<String>();
	            
				BufferedReader reader = new BufferedReader(new StringReader(status));
	            Pattern r = Pattern.compile("^\\d+\\s+(STEAM[^ ]*).*");
	            String line;
				while((line = reader.readLine()) != null) {
					Matcher m = r.matcher(line);
					if (m.matches())
						block_list.add(m.group(1));
				}
			
				return block_list;
			}
			 else
				return null;
		}
		
		
		/**
		 * For HLDS, true means the removeid command was sent and a reply arrived, not that the id
		 * was found; a missing password, an IOException or other types give false.
		 */
		public boolean  unbanId(String id) {
			if (srv.rcon == null || srv.rcon.equals(""))
	            return false;
	        
	        
			if (GameInfo.isSrcds(srv.server_type))
			  return (srcds.unbanId(id));
			else if (GameInfo.isHlds(srv.server_type))
			{
			    try {
			    	sendCommand("removeid " + id, true);
			    	return true;
			    }
			    catch(IOException ioe)
			    {
			    	Log.d(TAG, "Unable to unban " + id);
			    	return false;
			    }
			}
			
			return false;
		}
		
		public ArrayList<String>  getBanIpList() throws Exception {
			if (srv.rcon == null || srv.rcon.equals(""))
				return null;
			else if (GameInfo.isSrcds(srv.server_type))
				return (srcds.getBanIpList());
			else
				return null;
		}

		public boolean  unbanIp(String ip) {
			if (srv.rcon == null || srv.rcon.equals(""))
	            return false;
	
			if (GameInfo.isSrcds(srv.server_type))
				return (srcds.unbanIp(ip));
			else
				return false;
		}
		
		/**
		 * Non-Source kicks succeed only when the reply contains PLAYERKICKED; HLDS gets a # before
		 * the argument, other types use clientkick.
		 */
		public boolean  kick(String name) {
			if (srv.rcon == null || srv.rcon.equals(""))
	            return false;
			
			if (GameInfo.isSrcds(srv.server_type))
				return (srcds.kick(name));
			else
	        {
				String command = "";
				
	            if (GameInfo.isHlds(srv.server_type))
	            	command = "kick #" + name;
	            else
	            	command = "clientkick " + name;
	            
	            try {
					String response = sendCommand(command,true);
	                Log.v(TAG,  "kick(): " + command + ",response : " + response);
	                
	                if (response != null && response.contains("PLAYERKICKED"))
	                    return true;
	                else
	                	return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
	        }
		}
		
		/**
		 * Source bans through srcds with 10; HLDS sends banid and then kicks, other types send
		 * tempBanClient.
		 */
		public boolean  tempban(String name) {
			if (srv.rcon == null || srv.rcon.equals(""))
	            return false;
			
			if (GameInfo.isSrcds(srv.server_type))
				return (srcds.ban(name, 10));
			else
	        {
				String command = "";
				
	            if (GameInfo.isHlds(srv.server_type))
	            	command = "banid 5 #" + name;
	            else
	            	command = "tempBanClient " + name;
	            
	            try {
					String response = sendCommand(command,true);
	                Log.v(TAG,  "tempban(): " + command + ",response : " + response);
	                
	                // The kick is a separate rcon round trip, and its result does not affect the
	                // return value.
	                if (GameInfo.isHlds(srv.server_type))
	                	kick(name);
	                
	                // For HLDS, success is judged from the ban reply, not from the kick.
	                if (response != null && response.contains("PLAYERKICKED"))
	                    return true;
	                else
	                	return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
	        }
		}
		
		/**
		 * Follows the same steps as tempban, with 0 passed to srcds, banid 0 for HLDS and
		 * banClient for other types.
		 */
		public boolean  ban(String name) {
			if (srv.rcon == null || srv.rcon.equals(""))
	            return false;
			
			if (GameInfo.isSrcds(srv.server_type))
				return (srcds.ban(name, 0));
			else
	        {
				String command = "";
				
	            if (GameInfo.isHlds(srv.server_type))
	            	command = "banid 0 #" + name;
	            else
	            	command = "banClient " + name;
	            
	            try {
					String response = sendCommand(command,true);
	                Log.v(TAG,  "ban(): " + command + ",response : " + response);
	                
	                if (GameInfo.isHlds(srv.server_type))
	                	kick(name);
	                
	                if (response != null && response.contains("PLAYERKICKED"))
	                    return true;
	                else
	                	return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
	        }
		}
		
		/**
		 * Sends unbanuser with the name in quotes over UDP for every server type, Source included;
		 * success means the reply contains "unbanned".
		 */
		public boolean unban(String name) {
			if (srv.rcon == null || srv.rcon.equals(""))
	            return false;
			
			String command = "unbanuser \"" + name + "\"";
			
	            try {
					String response = sendCommand(command,true);
	                Log.v(TAG,  "unban(): " + command + ",response : " + response);
	                
	                if (response != null && response.contains("unbanned"))
	                    return true;
	                else
	                	return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
		}
		
		
		
		/**
		 * Sets g_gametype to the quoted name; success means the reply contains the word gametype.
		 */
		public boolean gametype(String name) {
			if (srv.rcon == null || srv.rcon.equals(""))
	            return false;
			
			String command = "g_gametype \"" + name + "\"";
			
	            try {
					String response = sendCommand(command,true);
	                Log.v(TAG,  "unban(): " + command + ",response : " + response);
	                
	                if (response != null && response.contains("gametype"))
	                    return true;
	                else
	                	return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
		}
		
		/**
		 * Source returns true without contacting the server; other types count as valid when the
		 * status reply contains "map", and a receive timeout propagates as an IOException.
		 */
		public boolean checkRcon() throws IOException 
		{
			if (srv.rcon == null || srv.rcon.equals(""))
	            return false;
			else if (GameInfo.isSrcds(srv.server_type))
				return true;
			else
			{
				String str = sendCommand("status", true);
	            
				if (str != null && str.contains("map")) 
	                return true;
	
				return false;
			}
		}
		
		/**
		 * Drops the first 10 characters of the reply for cod4 and 5 otherwise; a shorter reply
		 * throws StringIndexOutOfBoundsException.
		 */
		public String sendConsoleCommand(String command) throws Exception {
			if (GameInfo.isSrcds(srv.server_type))
				return (new String(srcds.sendConsoleCommand(this, command)));
			else
	        {	 
			  String res = sendCommand(command, true);
			  
			  if (srv.server_type.equals("cod4"))
                  return (res.substring(10));
              else
            	  return (res.substring(5));
	        }
		}
		
		/**
		 * With rcon false the packet is just the header and the command; with rcon true the
		 * password is inserted, and HLDS first fetches a challenge number that must precede the
		 * password.
		 */
		public String sendCommand(String command, boolean rcon) throws IOException {
			byte[] sendData;

			if (rcon)
	        {
				if (GameInfo.isHlds(srv.server_type))
				{
                    // The challenge request uses the same framing: four 0xFF bytes, the text, then
                    // a NUL.
                    byte sendChallenge[] = ("xxxxchallenge rcon" + ".").getBytes();
                    
	                // tag
                    sendChallenge[0]   = (byte) 255;
                    sendChallenge[1]   = (byte) 255;
                    sendChallenge[2]   = (byte) 255;
                    sendChallenge[3]   = (byte) 255;
	                
                    sendChallenge[sendChallenge.length - 1] = (byte) 0;
                        
                    // get challenge
                    byte [] challengeData = sendRawCommand(sendChallenge);
                    String str = new String(challengeData);
                    
                    // DOTALL lets .* cross newlines, so the first digits after "challenge rcon "
                    // are taken: a reply ending in challenge rcon 123456 and a newline yields
                    // 123456.
                    Pattern r = Pattern.compile(".*challenge rcon ([0-9]+).*", Pattern.DOTALL);
                    
                    Matcher m = r.matcher(str);
                    if (m.matches() == true)
	                  {
	                      String challengeCode = m.group(1);
	                      
	                      command = "xxxxrcon \"" + challengeCode + "\" " + rconPassword + " " + command;
	                  }
	                else
	                 {
	                   // Without a challenge number the rcon command is never sent.
	                   throw new IOException("unable to get challenge code for rcon");
	                 }
                 }
	           else
	            command = "xxxxrcon " + rconPassword + " " + command;
	         }
	      else
	         command = "xxxx" + command;
		  
			// The appended "." is a placeholder whose byte becomes NUL, so xxxxgetinfo. turns into
			// FF FF FF FF getinfo 00 without losing a command character.
			sendData = (command + ".").getBytes();
	
			// tag
			sendData[0]   = (byte) 255;
			sendData[1]   = (byte) 255;
			sendData[2]   = (byte) 255;
			sendData[3]   = (byte) 255;
			
		    // replace . with 0
		    sendData[sendData.length - 1] = (byte) 0;
		      
		    byte [] recvData = sendRawCommand(sendData);
		    String str = new String(recvData);
			// The receive buffer is zero beyond the reply, so indexOf finds its end; a reply
			// filling all 10000 bytes has no NUL, and substring(0, -1) throws.
			return str.substring(0, str.indexOf("\0"));
		}
		
		/**
		 * Does one send and one blocking receive bounded by the socket timeout, and a timeout
		 * propagates as SocketTimeoutException. Returns the whole 10000-byte buffer rather than
		 * only the received length, and longer datagrams are cut to 10000 bytes.
		 */
		public byte[] sendRawCommand(byte[] data) throws IOException {
			DatagramPacket sendPacket    = new DatagramPacket(data, data.length);
		    DatagramPacket receivePacket = new DatagramPacket(new byte[10000], 10000);
		    
		  
		    clientSocket.send(sendPacket);
		    clientSocket.receive(receivePacket);
		   
		    return receivePacket.getData();
		}
		
		/**
		 * Waits for one datagram for up to LISTEN_TIMEOUT; Source servers are rejected, and the
		 * longer timeout stays on the socket for every later receive.
		 */
		public byte[] listen() throws Exception {
			if (GameInfo.isSrcds(srv.server_type))
				throw new Exception("srcds => no listen()");

		    DatagramPacket receivePacket = new DatagramPacket(new byte[10000], 10000);
			
			clientSocket.setSoTimeout(LISTEN_TIMEOUT);
		    clientSocket.receive(receivePacket);

			return receivePacket.getData();
		}
		
		final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
		/**
		 * Writes two uppercase hex digits per byte, high nibble first, so the output is twice the
		 * input length.
		 */
		public static String bytesToHex(byte[] bytes) {
			char[] hexChars = new char[bytes.length * 2];
			for(int i=0; i < bytes.length; i++) {
				// Masking with 0xFF turns negative bytes into 0 to 255, so (byte) -1 becomes 255,
				// which is written as FF.
				int v = bytes[i] & 0xFF;
				hexChars[i * 2 + 0] = hexArray[v >>> 4];
				hexChars[i * 2 + 1] = hexArray[v & 0xF];
			}
			return new String(hexChars);
		}
	
}
