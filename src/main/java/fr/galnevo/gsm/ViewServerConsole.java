/*
 * Console screen for one stored server. It reads the server id from the launching intent and loads
 * that server from the datastore. Each line the user submits, by the keyboard's done action or an
 * enter or centre key press, goes through sendCommand, which echoes it and starts a background
 * task. The task opens a connection and sends the command. It then keeps listening and publishes
 * each received chunk to the console on the UI thread until a read throws, and finally closes the
 * connection.
 */
package fr.galnevo.gsm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class ViewServerConsole extends Activity {

    private static final String TAG = "ViewServerConsole";
    private long serverId;
    Datastore ds;
    Server srv;
    EditText et_input;
    TextView tv_console;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_server_console);
		
		// A missing extra yields 0, which counts as no server, so the activity finishes and
		// returns before any view is set up.
		long serverId = this.getIntent().getLongExtra("server_id", 0);
		if(serverId != 0) {
			this.serverId = serverId;
			ds = Datastore.getInstance(this);
		}
		else {
			Log.v(TAG, "invalid server id");
			this.finish();
			return;
		}
		// Only reached with a nonzero id, which is the only case where ds has been assigned.
		srv = ds.getServer(this.serverId);
		
		tv_console = (TextView)findViewById(R.id.tv_vsc_console);
		tv_console.setMovementMethod(new ScrollingMovementMethod()); // allow scrolling
		
		et_input = (EditText)findViewById(R.id.et_vsc_input);
		et_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					sendCommand();
					return true;
				}
				return false;
			}
		});
		//Listen for ENTER key pressed
		et_input.setOnKeyListener(new View.OnKeyListener() {
 		     public boolean onKey(View v, int keyCode, KeyEvent event) {
 		        // Only the key-down event sends, so one press sends once. Any other key returns
 		        // false so normal typing still reaches the field.
 		        if (event.getAction() == KeyEvent.ACTION_DOWN
 		            && (keyCode == KeyEvent.KEYCODE_ENTER  || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
			   sendCommand();
	    		   return true;
 		        }
 		        return false;
 		     }
		});
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void sendCommand() {
		// The field is cleared and the command echoed with a "> " prefix before the network call,
		// so the command shows even if the send later fails.
		String cmd = et_input.getText().toString();
		et_input.setText("");
		tv_console.append("> " + cmd + "\n");
		SendCommandTask s = new SendCommandTask(srv);
		// From Honeycomb on, the thread pool executor lets this task run alongside others instead
		// of queuing behind them.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			s.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cmd);
		} else {
			s.execute(cmd);
		}
	}
	
	protected void appendServerMessage(String message) {
		tv_console.append(message);
	}
	
	/*
	 * SendCommandTask
	 */
	private class SendCommandTask extends AsyncTask<String, String, String> {
	    private Server srv;
	    private String cmd;
	    NetRcon nr;

        public SendCommandTask(Server srv) {
            this.srv = srv;
        }

		@Override
		protected String doInBackground(String... params) {
			// buffer is reset after each publish, so the value returned to onPostExecute is empty
			// on success and holds only the error message on failure.
			String buffer = "";
			try {
				nr = new NetRcon(this.srv);
				buffer = nr.sendConsoleCommand(params[0]);
				this.publishProgress(buffer);
				buffer = "";
				while(true) {
					try {
						 buffer = new String(nr.listen());
						 this.publishProgress(buffer);
						 buffer = "";
					}
					catch(Exception e) {
						Log.d(TAG, "No more data from server");
						break;
					}
				}
			} catch(Exception e) {
				Log.v(TAG, "Unable to send command to server");
				e.printStackTrace();
				// shown after the echoed command, so a failed send does not look like an empty reply
				buffer = getString(R.string.server_unreachable) + "\n";
			}
			// Reached on both paths. nr stays null if the connection could not be constructed.
			if (nr != null)
				nr.close();
			return buffer;
		}
		
        protected void onProgressUpdate(String... progress) {
        	appendServerMessage(progress[0]);
        	Log.d(TAG, "in onProgressUpdate()");
        }

        /**
         * Runs on the UI thread after doInBackground, appending its leftover buffer.
         */
        protected void onPostExecute(String result) {
        	appendServerMessage(result);
        }
	}
}
