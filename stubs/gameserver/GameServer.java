// Stand-in for a game server (no real one can be had here): one loopback port that answers what the app's NetRcon and Srcds send, from its own state.
package gameserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Dialects: "q3" (cod4, cod2, cod: UDP out-of-band packets and rcon), "source" (csgo, cssource,
 * garrysmod, l4d, tf2: UDP info and player queries, TCP rcon on the same port) and "goldsrc"
 * (cs16: the same UDP queries, rcon over UDP with a challenge).
 * Start it by hand: java stubs/gameserver/GameServer.java DIALECT PORT PASSWORD
 */
public class GameServer {

	/** A connected player; num is the q3 slot, or the userid for source and goldsrc. */
	public static class Player {
		public final int num;
		public final String name;
		public final String id;
		public final int score;
		public final int ping;
		public final int seconds;

		public Player(int num, String name, String id, int score, int ping, int seconds) {
			this.num = num;
			this.name = name;
			this.id = id;
			this.score = score;
			this.ping = ping;
			this.seconds = seconds;
		}
	}

	public final String dialect;
	public final String password;
	public String hostName;
	public String map;
	public String gametype = "sd";
	public int maxPlayers = 16;
	public final List<Player> players = new ArrayList<Player>();
	/** Banned ids (guid or STEAM id) and their minutes, 0 for a permanent ban. */
	public final Map<String, Integer> idBans = new LinkedHashMap<String, Integer>();
	public final List<String> ipBans = new ArrayList<String>();
	public final List<String> nameBans = new ArrayList<String>();
	/** Milliseconds between the two Source rcon auth replies; 0 sends both in one write. */
	public int authPause;
	public final List<String> maps = new ArrayList<String>(Arrays.asList("de_dust2", "de_inferno", "cs_office"));

	private final int challenge = new Random().nextInt(Integer.MAX_VALUE);
	private DatagramSocket udp;
	private ServerSocket tcp;

	public GameServer(String dialect, String password) {
		this.dialect = dialect;
		this.password = password;
		hostName = "Stand-in " + dialect + " server";
		map = dialect.equals("q3") ? "mp_crash" : "de_dust2";
	}

	/** Listens on the loopback port given (0 for any free one), UDP and TCP; returns the port. */
	public int start(int port) throws IOException {
		tcp = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		udp = new DatagramSocket(tcp.getLocalPort(), InetAddress.getLoopbackAddress());
		background(this::serveUdp);
		background(this::serveTcp);
		return tcp.getLocalPort();
	}

	public void stop() throws IOException {
		udp.close();
		tcp.close();
	}

	private Player player(int num) {
		for (Player p : players)
			if (p.num == num)
				return p;
		return null;
	}

	private static void background(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void serveUdp() {
		while (!udp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
				udp.receive(p);
				byte[] reply = answer(Arrays.copyOf(p.getData(), p.getLength()));
				if (reply != null)
					udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			} catch (IOException e) {
				// closed
			}
		}
	}

	private synchronized byte[] answer(byte[] d) throws IOException {
		if (d.length == 9 && d[4] == 'U') {
			if (ByteBuffer.wrap(d, 5, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() != challenge)
				return concat(new byte[] {-1, -1, -1, -1, 'A'}, le(challenge));
			return playerList();
		}
		String text = new String(d, 4, d.length - 4, StandardCharsets.ISO_8859_1).replace("\0", "");
		if (text.equals("TSource Engine Query"))
			return info();
		if (dialect.equals("q3")) {
			// Only a bare getinfo gets a reply here: getinfo followed by a challenge string
			// matches nothing and gets no answer. A real Quake 3 style server echoes that
			// challenge in its infoResponse and adds further keys such as protocol.
			if (text.trim().equals("getinfo"))
				return oob("infoResponse\n\\hostname\\" + hostName + "\\clients\\" + players.size() + "\\sv_maxclients\\"
						+ maxPlayers + "\\gametype\\" + gametype + "\\mapname\\" + map);
			if (text.equals("getstatus")) {
				String s = "statusResponse\n\\sv_hostname\\" + hostName + "\\mapname\\" + map + "\\g_gametype\\" + gametype + "\n";
				for (Player p : players)
					s += p.score + " " + p.ping + " \"" + p.name + "\"\n";
				return oob(s);
			}
			if (text.startsWith("rcon ")) {
				String[] w = text.split(" ", 3);
				return oob("print\n" + (w[1].equals(password) ? rcon(w.length > 2 ? w[2] : "") : "Bad rconpassword.\n"));
			}
		} else if (dialect.equals("goldsrc")) {
			if (text.equals("challenge rcon"))
				return oob("challenge rcon " + challenge + "\n");
			if (text.startsWith("rcon ")) {
				String[] w = text.split(" ", 4);
				if (!w[1].equals("\"" + challenge + "\""))
					return oob("lBad challenge.\n");
				return oob("l" + (w[2].equals(password) ? rcon(w.length > 3 ? w[3] : "") : "Bad rcon_password.\n"));
			}
		}
		return null;
	}

	private byte[] info() throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[] {-1, -1, -1, -1, 'I', 0x11});
		for (String s : new String[] {hostName, map, dialect, "Stand-in"})
			o.write((s + "\0").getBytes(StandardCharsets.ISO_8859_1));
		// The reply ends after the player and maximum-player bytes. A real Source engine A2S_INFO
		// reply goes on with the bot count, server type, environment, visibility, VAC flag and
		// version string.
		o.write(new byte[] {0, 0, (byte) players.size(), (byte) maxPlayers});
		return o.toByteArray();
	}

	private byte[] playerList() throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[] {-1, -1, -1, -1, 'D', (byte) players.size()});
		for (int i = 0; i < players.size(); i++) {
			Player p = players.get(i);
			o.write(i);
			o.write((p.name + "\0").getBytes(StandardCharsets.ISO_8859_1));
			o.write(le(p.score));
			o.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(p.seconds).array());
		}
		return o.toByteArray();
	}

	private void serveTcp() {
		while (!tcp.isClosed()) {
			try {
				Socket s = tcp.accept();
				background(() -> rconSession(s));
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** Source rcon: AUTH (3) and EXECCOMMAND (2) packets, each answered in one write unless authPause is set. */
	private void rconSession(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			boolean authed = false;
			while (true) {
				byte[] head = new byte[12];
				in.readFully(head);
				ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
				int size = b.getInt(), id = b.getInt(), type = b.getInt();
				byte[] body = new byte[size - 8];
				in.readFully(body);
				String text = new String(body, 0, body.length - 2, StandardCharsets.ISO_8859_1);
				if (type == 3) {
					authed = text.equals(password);
					if (authPause == 0) {
						out.write(concat(packet(id, 0, ""), packet(authed ? id : -1, 2, "")));
					} else {
						out.write(packet(id, 0, ""));
						Thread.sleep(authPause);
						out.write(packet(authed ? id : -1, 2, ""));
					}
				} else if (type == 2 && authed) {
					String output;
					synchronized (this) {
						output = rcon(text);
					}
					out.write(packet(id, 0, output));
				}
			}
		} catch (IOException | InterruptedException e) {
			// the app left
		}
	}

	private String rcon(String cmd) {
		String[] w = cmd.split(" ");
		String arg = cmd.substring(w[0].length()).trim().replace("\"", "");
		switch (w[0]) {
		case "status":
			return status();
		case "clientkick":
		case "tempBanClient":
		case "banClient":
		case "kick":
		case "kickid": {
			Player p = player(Integer.parseInt(arg.replace("#", "")));
			if (p == null)
				return "No player " + arg + "\n";
			players.remove(p);
			if (w[0].toLowerCase().endsWith("banclient"))
				nameBans.add(p.name);
			return dialect.equals("q3") ? p.name + "^7 EXE_PLAYERKICKED\n" : "\"" + p.name + "\" was kicked\n";
		}
		case "banid": {
			Player p = player(Integer.parseInt(w[2].replace("#", "")));
			if (p == null)
				return "No player " + w[2] + "\n";
			idBans.put(p.id, Integer.parseInt(w[1]));
			if (w.length > 3 && w[3].equals("kick")) {
				players.remove(p);
				return "\"" + p.name + "\" was banned and kicked\n";
			}
			return p.id + " was banned\n";
		}
		case "unbanuser":
			return nameBans.remove(arg) ? arg + " unbanned.\n" : arg + " is not banned\n";
		case "g_gametype":
			gametype = arg;
			return "\"g_gametype\" is:\"" + gametype + "^7\"\n";
		case "map":
		case "changelevel":
			map = arg;
			return "Loading " + map + "\n";
		case "maps": {
			String s = "-------------\n";
			for (String m : maps)
				s += "PENDING:   (fs) " + m + ".bsp\n";
			return s;
		}
		case "listid": {
			String s = "ID filter list: " + idBans.size() + " entries\n";
			int i = 1;
			for (Map.Entry<String, Integer> e : idBans.entrySet())
				s += i++ + " " + e.getKey() + " : " + (e.getValue() == 0 ? "permanent" : e.getValue() + " min") + "\n";
			return s;
		}
		case "removeid":
			return idBans.remove(arg) != null ? "Filter removed for " + arg + "\n" : "Couldn't find " + arg + "\n";
		case "listip": {
			String s = "IP filter list:\n";
			for (int i = 0; i < ipBans.size(); i++)
				s += (i + 1) + " " + ipBans.get(i) + " : permanent\n";
			return s;
		}
		case "removeip":
			return ipBans.remove(arg) ? "Filter removed for " + arg + "\n" : "Couldn't find " + arg + "\n";
		default:
			return "Unknown command \"" + w[0] + "\"\n";
		}
	}

	private String status() {
		String s;
		if (dialect.equals("q3")) {
			s = "map: " + map + "\nnum score ping guid name lastmsg address qport rate\n--- ----- ---- ---- ---- ------- ------- ----- -----\n";
			for (Player p : players)
				s += String.format("%3d %5d %4d %s %s^7 %7d loopback %5d %5d\n", p.num, p.score, p.ping, p.id, p.name, 0, 1000 + p.num, 25000);
			return s;
		}
		s = "hostname: " + hostName + "\nmap     : " + map + "\nplayers : " + players.size() + " (" + maxPlayers + " max)\n\n";
		for (int i = 0; i < players.size(); i++) {
			Player p = players.get(i);
			String time = String.format("%02d:%02d", p.seconds / 60, p.seconds % 60);
			if (dialect.equals("goldsrc"))
				s += String.format("#%2d \"%s\" %d %s %d %s %d 0 loopback\n", i + 1, p.name, p.num, p.id, p.score, time, p.ping);
			else
				s += String.format("# %d \"%s\" %s %s %d 0 active 30000 loopback\n", p.num, p.name, p.id, time, p.ping);
		}
		return s;
	}

	private static byte[] oob(String text) {
		return concat(new byte[] {-1, -1, -1, -1}, (text + "\0").getBytes(StandardCharsets.ISO_8859_1));
	}

	private static byte[] packet(int id, int type, String body) {
		byte[] text = (body + "\0\0").getBytes(StandardCharsets.ISO_8859_1);
		return concat(concat(le(text.length + 8), le(id)), concat(le(type), text));
	}

	private static byte[] le(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	public static void main(String[] args) throws Exception {
		GameServer server = new GameServer(args[0], args[2]);
		server.players.add(new Player(2, "Alice", args[0].equals("q3") ? "0123456789abcdef" : "STEAM_0:1:1001", 12, 48, 312));
		server.players.add(new Player(3, "Bob", args[0].equals("q3") ? "fedcba9876543210" : "STEAM_0:0:1002", 5, 95, 75));
		server.ipBans.add("192.0.2.7");
		System.out.println(args[0] + " stand-in listening on 127.0.0.1:" + server.start(Integer.parseInt(args[1])));
		Thread.sleep(Long.MAX_VALUE);
	}
}
