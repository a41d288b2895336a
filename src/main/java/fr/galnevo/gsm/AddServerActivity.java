/*
 * Lets the user enter or edit a game server and then test or save it. Both actions build a Server
 * from the form and start GetServerInfoTask, first setting callbackAfterGettingServerInfo so the
 * task's onPostExecute knows whether to store the result and close, or to show a test dialog. A
 * non-zero server_id extra prefills the form from the Datastore, and that id travels into the
 * saved Server so the existing row is updated.
 */
package fr.galnevo.gsm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import fr.galnevo.gsm.Exception.InvalidPortException;

public class AddServerActivity extends Activity {
	
	private static final String TAG = "AddServerActivity";
	private EditText input_addr;
	private EditText input_port;
	private EditText input_rcon;
	private Spinner spinnerST;
	/**
	 * Zero marks a new server; a non-zero id makes Datastore.addServer update that row instead of
	 * inserting a new one.
	 */
	private long server_id = 0;
	/**
	 * Set just before each task starts; onPostExecute compares it with "saveServer" or
	 * "testServer", and the empty default matches neither.
	 */
	private String callbackAfterGettingServerInfo = "";
	/**
	 * Spinner positions index this array, so its order must match the setSelection numbers used in
	 * onCreate.
	 */
	String[] gameList = GameInfo.getGameList();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_server);

		input_addr = (EditText) findViewById(R.id.server_address);
		input_port = (EditText) findViewById(R.id.server_port);
		input_rcon = (EditText) findViewById(R.id.server_rcon);
		spinnerST = (Spinner) findViewById(R.id.spinner_server_type);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, gameList);
		
		spinnerST.setAdapter(spinnerAdapter);
		
		spinnerST.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			// Hides the rcon field for the two older Call of Duty titles and shows the selected
			// game's default port as a hint, e.g. 28960 for Call of Duty 2 and 27015 for Team
			// Fortress 2.
			public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
				
				// hide the rcon field for COD2 and COD
				if(gameList[position].equals("Call of Duty 2") || gameList[position].equals("Call of Duty")) {
					input_rcon.setVisibility(View.GONE);
				} else {
					input_rcon.setVisibility(View.VISIBLE);
				}
				
				// default port hint
				input_port.setHint(GameInfo.getDefaultPort(GameInfo.getGameCodeFromGameName(gameList[position]))+"");
				
			}
			
			public void onNothingSelected(AdapterView<?> adapter){
				// deafult case = nothing seleted
			}
		
		});
		
		// check for modify server
		Intent intent = getIntent();
		// A missing extra reads as 0, so the form opens empty for a new server.
		long in_server_id = intent.getLongExtra("server_id", 0);
		if(in_server_id != 0) {
			
			Datastore ds = Datastore.getInstance(this);
			Server srv = ds.getServer(in_server_id);
			if(srv != null) {
				server_id = srv.id;
				input_addr.setText(srv.ip);
				input_port.setText(srv.port+"");
				input_rcon.setText(srv.rcon);
				
				// Positions follow getGameList order; "cod4" has no branch because position 0,
				// Call of Duty 4, is already the spinner's default, and any other unknown type
				// also stays at position 0.
				if (srv.server_type.equals("cod2")) {
					spinnerST.setSelection(1);
				} else if (srv.server_type.equals("cod")) {
					spinnerST.setSelection(2);	
				} else if (srv.server_type.equals("cs16")) {
					spinnerST.setSelection(3);	
				} else if (srv.server_type.equals("csgo")) {
					spinnerST.setSelection(4);	
				} else if (srv.server_type.equals("cssource")) {
					spinnerST.setSelection(5);	
				} else if (srv.server_type.equals("garrysmod")) {
					spinnerST.setSelection(6);	
				} else if (srv.server_type.equals("l4d")) {
					spinnerST.setSelection(7);	
				} else if (srv.server_type.equals("tf2")) {
					spinnerST.setSelection(8);	
				}
			}
		}
	}
	
	public void saveServer(View v) {
		
		try {
			// save will try to get informations about server, if server offline, srv data will be still saved, except name
			Server srv = getServerFromUserInput();
			callbackAfterGettingServerInfo = "saveServer";
			new GetServerInfoTask().execute(srv);
		} catch (InvalidPortException e1) {
			// invalid port
			showAlert(getString(R.string.invalid_port));
		}
	}
	
	/**
	 * Reads the current form into a new Server with an empty name, zeroed counters and "-" for
	 * gametype and map. A port that is empty or not an integer, e.g. "abc", raises
	 * InvalidPortException, which every caller turns into an alert.
	 */
	private Server getServerFromUserInput() throws InvalidPortException {
		input_addr = (EditText) findViewById(R.id.server_address);
		input_port = (EditText) findViewById(R.id.server_port);
		input_rcon = (EditText) findViewById(R.id.server_rcon);
		
		int port;
		try {
			port = Integer.parseInt(input_port.getText().toString());
		} catch(NumberFormatException e) {
			throw new InvalidPortException();
		}
		String server_type = GameInfo.getGameCodeFromGameName(gameList[spinnerST.getSelectedItemPosition()]);
		Server srv = new Server(server_id, server_type, "", input_addr.getText().toString(), port, input_rcon.getText().toString(), 0, 0, 0, "-", "-", 0);
		
		return srv;
	}
	
	/**
	 * Stores srv through addServer, which inserts or updates by id or by address and port; a null
	 * srv or a null name is only logged. The returned message is null.
	 */
	public String saveServerInDS(Server srv) {
		Datastore ds = Datastore.getInstance(this);
		String msg = null;
		if(srv != null && srv.name != null) {
			
			if(srv.name == null) { // server is offline, no name found
				srv.name = "-";
			}
			ds.addServer(srv);
		} else {
			Log.d(TAG, "saveServerInDS(): srv is null, this function shouldnt be called with srv object null");
		}
		return msg;
	}
	
	private void showAlert(String message) {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setMessage(message);
		alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	// do nothing
		    }
		});
		alert.show();
	}
	
	public void testServer(View v) {
		try {
			Server srv = getServerFromUserInput();
			callbackAfterGettingServerInfo = "testServer";
			new GetServerInfoTask().execute(srv);
		} catch (InvalidPortException e1) {
			// invalid port
			showAlert(getString(R.string.invalid_port));
		}
	}
	
	/**
	 * Runs the network query in doInBackground and hands the outcome to onPostExecute through the
	 * status_ok and rcon_ok fields, both true until a step fails.
	 */
	private class GetServerInfoTask extends AsyncTask<Server, Void, Integer> {
		
		NetRcon nr;
		boolean status_ok = true;
		boolean rcon_ok = true;
		
		@Override
		protected Integer doInBackground(Server... servers) {
			
			try {
				nr = new NetRcon(servers[0]);
			
				// The rcon password is checked only when testing with a non-empty password;
				// saving, or testing without a password, just fetches server info.
				if ((servers[0].rcon == null || servers[0].rcon.equals("")) || callbackAfterGettingServerInfo != "testServer") {
					nr.getServerInfo(); // just get server info, we don't test rcon
					status_ok = true;
				} else {
					rcon_ok = nr.checkRcon();
				}
			} catch(Exception e) {
				// Any exception marks the query failed while rcon_ok keeps its true default, so a
				// test then reports the server unreachable rather than a bad rcon.
				status_ok = false;
			}
			// onPostExecute still reads nr.srv, which closing leaves in place.
			if (nr != null)
				nr.close();
			return 1;
		}
		

		@Override
		protected void onPostExecute(Integer number) {
			
			// On a successful query the server object held by NetRcon is saved with whatever the
			// query filled in; otherwise the form is read again and saved as entered, so an
			// offline server is still stored. The activity closes after either save.
			if(callbackAfterGettingServerInfo == "saveServer") {
				// server status not ok, try to save server without timed out informations
				if(status_ok) {
					Log.d(TAG, "adding server "+ nr.srv.toString());
					saveServerInDS(nr.srv);
					finish();
				} else {
					try {
						saveServerInDS(getServerFromUserInput());
						finish();
					} catch (InvalidPortException e) {
			
						// invalid port
						showAlert(getString(R.string.invalid_port));
						
					}
				}
				
			}
			if(callbackAfterGettingServerInfo == "testServer") {

				// A failed rcon check takes priority over reachability when choosing which message
				// to show.
				if(status_ok && rcon_ok) {
					showAlert(getString(R.string.connection_successful));
				} else {
					// offline or rcon bad
					if(!rcon_ok) {
						showAlert(getString(R.string.invalid_rcon));
					} else if (!status_ok) { 
						showAlert(getString(R.string.server_unreachable));
					}
				}
			}
		}
	}
}
