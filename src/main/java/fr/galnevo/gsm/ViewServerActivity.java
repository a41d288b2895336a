/*
 * Shows one stored game server's details and player list, and runs RCON admin commands on it:
 * kick, tempban, ban, unban by name, id or ip, map change, gametype change and a plain refresh.
 * onCreate loads the Server for the intent's server_id from the Datastore and hides the RCON
 * buttons when no RCON password is stored. onResume and every finished command redraw the screen
 * through refreshView. Each button or dialog hands a command name and argument to ActionTask,
 * which runs it on a background thread over a NetRcon connection shared through the nr field,
 * saves the server back and then opens the follow-up or result dialog on the UI thread. List
 * commands work in two steps: the task fetches the list, then onPostExecute opens the picker that
 * starts a second task.
 */
package fr.galnevo.gsm;

import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class ViewServerActivity extends AppCompatActivity {
	private static final String TAG = "ViewServerActivity";
    /**
     * Set in onCreate only when the intent carries a nonzero server id; every read of server and
     * player data, and every save after a command, goes through it.
     */
    Datastore ds;
    /**
     * Copied from the intent extra; used to reload players in refreshView and passed on unchanged
     * to the console screen.
     */
    private long serverId;
    /**
     * Loaded once in onCreate and never reloaded from the Datastore; each ActionTask gets this
     * same object and saves it with ds.updateServer, and refreshView then reads its fields again.
     * Stays null when onCreate finishes early, which refreshView checks.
     */
    Server srv;
    /**
     * Holds only the change-map dialog so onDestroy can dismiss it; the gametype and player-action
     * dialogs are kept in locals and are not tracked here.
     */
    private AlertDialog dialog;
    /**
     * At most one processing dialog is kept: showProcessingDialog closes the previous one before
     * making a new one, and onPostExecute or onDestroy closes the current one.
     */
    private MyProgressDialog progressDialog;

    /**
     * Connection shared by successive ActionTasks: the first task creates it, later ones reuse it,
     * and onPause clears it so the first command after the screen comes back opens a new one.
     */
    NetRcon nr = null;

    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
        setContentView(R.layout.view_server);

        Intent intent = this.getIntent();
        // A missing extra reads as the default 0, so 0 is treated as no server given.
        long serverId = intent.getLongExtra("server_id",0);
        if(serverId != 0){
            this.serverId = serverId;
            ds = Datastore.getInstance(this);
        }else{
            Log.v(TAG,"invalid server id");
            // Returning right after finish keeps the rest of onCreate from running with ds and srv
            // still null.
            finish();
            return;
        }

        // RCON actions only make sense when the RCON password is filled
        srv = ds.getServer(serverId);
        // A null and an empty password both count as missing; onItemClick applies the same test,
        // so the player action dialog never opens either.
        if (srv.rcon == null || srv.rcon.equals("")) {
        	((Button)findViewById(R.id.b_change_map)).setVisibility(View.GONE);
        	((Button)findViewById(R.id.b_unban_by_name)).setVisibility(View.GONE);
        	((Button)findViewById(R.id.b_unban_by_ip)).setVisibility(View.GONE);
        	((Button)findViewById(R.id.b_unban_by_id)).setVisibility(View.GONE);
        	((Button)findViewById(R.id.b_change_gametype)).setVisibility(View.GONE);
        	((Button)findViewById(R.id.b_server_console)).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume(){
    	super.onResume();
        // Runs on every return to the screen, so the player list is reread from the Datastore
        // rather than kept from the last draw.
        refreshView();
    }
    
    @Override
    protected  void onDestroy() {
        // Dialogs still showing when the activity goes away are closed here; any exception from
        // closing them is only printed, so super.onDestroy still runs.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
    	// A task already running keeps its own reference and finishes with it; only tasks started
    	// after resuming find null here and connect again.
    	nr = null;
    	super.onPause();
    }
    
    /**
     * Draws only stored data and never touches the network: the header fields come from srv and
     * the player rows from ds.getPlayers. It also sets which unban buttons show for the server
     * type.
     */
    private void refreshView() {
    	if(srv!=null){
            // selectors
            TextView tv_server_name = (TextView)findViewById(R.id.server_name);
            TextView tv_player_count = (TextView)findViewById(R.id.player_count);
            TextView tv_max_player = (TextView)findViewById(R.id.max_player);
            TextView tv_map = (TextView)findViewById(R.id.map);
            TextView tv_vp_label_latency = (TextView)findViewById(R.id.tv_vp_label_latency);
            TextView tv_latency = (TextView)findViewById(R.id.latency);
            LinearLayout ll_vs_gametype = (LinearLayout)findViewById(R.id.ll_vs_gametype);
            TextView tv_vs_gametype = (TextView)findViewById(R.id.tv_vs_gametype);
            ImageView iv_map = (ImageView)findViewById(R.id.img_map);
            Button b_unban_by_name = (Button)findViewById(R.id.b_unban_by_name);
            Button b_unban_by_ip = (Button)findViewById(R.id.b_unban_by_ip);
            Button b_unban_by_id = (Button)findViewById(R.id.b_unban_by_id);
            ListView lv_players = (ListView)findViewById(R.id.lv_players);

            // fill out server info
            tv_server_name.setText(this.srv.name);
            // Numbers are turned into text with +"" because setText with a bare int would be read
            // as a string resource id.
            tv_player_count.setText(this.srv.player_count+"");
            tv_max_player.setText(this.srv.max_player+"");
            tv_map.setText(this.srv.map);
            tv_latency.setText(this.srv.latency+"");

            // gametype
            if (srv.gametype.equals(""))
                ll_vs_gametype.setVisibility(View.GONE);
            else {
                ll_vs_gametype.setVisibility(View.VISIBLE);
                tv_vs_gametype.setText(GameInfo.getGametypeFromShortname(srv));
            }

            // map picture, if one is bundled for this server type and map
            int imgId = 0;
            // Builds a drawable name from server type and map, e.g. type cod4 and map mp_crash
            // look up fr.galnevo.gsm:drawable/map_cod4_mp_crash; getIdentifier returns 0 when no
            // such drawable is bundled, which hides the image.
            imgId = getResources().getIdentifier("fr.galnevo.gsm:drawable/" + "map_" + srv.server_type + "_" + srv.map, null, null);
            if(imgId > 0){
                iv_map.setImageResource(imgId);
                iv_map.setVisibility(View.VISIBLE);
            } else {
                iv_map.setVisibility(View.GONE);
            }

            // cod : unban by name only
            // hlds: unban by id only
            // others: unban by ip and id
            if (srv.server_type.contains("cod")) {
            	b_unban_by_ip.setVisibility(View.GONE);
            	b_unban_by_id.setVisibility(View.GONE);
            } else if (GameInfo.isHlds(srv.server_type)) {
            	b_unban_by_ip.setVisibility(View.GONE);
            	b_unban_by_name.setVisibility(View.GONE);
            } else { // srcds, raw
            	b_unban_by_name.setVisibility(View.GONE);
            }
            // fill out server list
            srv.players = ds.getPlayers(serverId);
            if(srv.players == null){
                srv.players = new Player[0];
            }

            // Each row shows name, latency and score of the player at its position; the click
            // handler below indexes the same srv.players array by that position.
            ArrayAdapter<Player> adapter = new ArrayAdapter<Player>(this, R.layout.list_view_player_row, srv.players){
                @Override
                public View getView(int i, View convertView, ViewGroup v){
                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // A recycled row is reused as it is; a new row is inflated only when the list
                    // has none to give.
                    if( convertView == null ) convertView = inflater.inflate(R.layout.list_view_player_row,null);

                    TextView tv_name = (TextView)convertView.findViewById(R.id.lvpr_player_name);
                    tv_name.setText(getItem(i).name);
                    TextView tv_latency = (TextView)convertView.findViewById(R.id.player_latency);
                    // change LABEL to time playing, CoD is ping (Ms)
                    tv_latency.setText(getItem(i).latency+"");
                    // For srcds types the latency value is shown as minutes played, e.g. 42
                    // becomes "42min", and the row's label switches to the time-playing string;
                    // other types keep the plain number set just above.
                    if(GameInfo.isSrcds(srv.server_type)){
                    	TextView tv_label_latency = (TextView)convertView.findViewById(R.id.tv_vp_label_latency);
                    	tv_label_latency.setText(R.string.time_playing);
                    	tv_latency.setText(getItem(i).latency+"min");
                    }
                    TextView tv_score = (TextView)convertView.findViewById(R.id.player_score);
                    tv_score.setText(getItem(i).score+"");
                    return convertView;
                }
            };

            lv_players.setAdapter(adapter);
            lv_players.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    // Without an RCON password a tap on a player does nothing.
                    if (srv.rcon == null || srv.rcon.equals(""))
                    	return ;
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(ViewServerActivity.this);
                    LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    View dialogLayout = inflater.inflate(R.layout.dialog_action_player, null);
                    dialog.setView(dialogLayout);
                    dialog.setCancelable(true);
                    // show() returns the dialog so the three icon handlers can dismiss it after
                    // starting their command.
                    final AlertDialog myDialog = dialog.show();

                    // === Event
                    // Kick
                    ImageView imgKick = (ImageView)dialogLayout.findViewById(R.id.imgKick);
                    imgKick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sends the tapped player's num as text. onPostExecute runs on this
                            // thread only after this handler returns, so the processing dialog
                            // opened next is always up before the task closes it.
                            new ActionTask(srv).execute("kick", String.valueOf(srv.players[position].num));
                            showProcessingDialog();
                            myDialog.dismiss();
                        }
                    });

                    // Tempban
                    ImageView imgTempban = (ImageView)dialogLayout.findViewById(R.id.imgTempban);
                    imgTempban.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same flow as kick with a different command name; a failed tempban
                            // gets the action-failed dialog from onPostExecute.
                            new ActionTask(srv).execute("tempban", String.valueOf(srv.players[position].num));
                            showProcessingDialog();
                            myDialog.dismiss();
                        }
                    });

                    // Ban
                    ImageView imgBan = (ImageView)dialogLayout.findViewById(R.id.imgBan);
                    imgBan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same flow as kick; a failed ban gets the action-failed dialog titled
                            // for ban.
                            new ActionTask(srv).execute("ban", String.valueOf(srv.players[position].num));
                            showProcessingDialog();
                            myDialog.dismiss();
                        }
                    });

                }
            });

            // Forces the visible rows to redraw with the new adapter's data.
            lv_players.invalidateViews();
        }

    }
    
    /**
     * Picks the map source by server type: exactly cod4 gets the built-in list plus free input;
     * srcds types other than cs16 ask the server for its list, whose popup is opened later by
     * onPostExecute; every other type gets free text input only.
     */
    public void changeMap(View v) {
    	if (srv.server_type.equals("cod4")) { // we have a static list
    		ArrayList<String> maplistCod4 = new ArrayList<>();
    		// Index 0 must stay the "other" entry: with typeInput true, popupChangeMap shows the
    		// text field and reads typed input only for position 0.
    		maplistCod4.add(getString(R.string.spinner_map_other));
    		maplistCod4.add("mp_backlot");
    		maplistCod4.add("mp_bloc");
    		maplistCod4.add("mp_broadcast");
    		maplistCod4.add("mp_carentan");
    		maplistCod4.add("mp_cargoship");
    		maplistCod4.add("mp_citystreets");
    		maplistCod4.add("mp_convoy");
    		maplistCod4.add("mp_countdown");
    		maplistCod4.add("mp_crash");
    		maplistCod4.add("mp_crash_snow");
    		maplistCod4.add("mp_creek");
    		maplistCod4.add("mp_crossfire");
    		maplistCod4.add("mp_farm");
    		maplistCod4.add("mp_killhouse");
    		maplistCod4.add("mp_overgrown");
    		maplistCod4.add("mp_pipeline");
    		maplistCod4.add("mp_shipment");
    		maplistCod4.add("mp_showdown");
    		maplistCod4.add("mp_strike");
    		maplistCod4.add("mp_vacant");
    		popupChangeMap(maplistCod4, true);
    	} else if (GameInfo.isSrcds(srv.server_type) && !srv.server_type.equals("cs16")) { // we ask the server for its list
    		// No processing dialog is shown while the list is fetched; the popup appears once the
    		// task finishes, with free input instead if the fetch gave no list.
    		new ActionTask(srv).execute("getMapList");
    	} else { // there we have a hlds
    		popupChangeMap(null, true);
    	}
    }

    /**
     * A null maplist hides the spinner and leaves only free text; typeInput false hides the text
     * field so a map can only be picked from the list.
     */
    private void popupChangeMap(ArrayList<String> maplist, boolean typeInput) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.dialog_change_map_title);

        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.dialog_change_map, null);
        final Spinner spinnerMapList = (Spinner) dialogLayout.findViewById(R.id.spinner_map_list);
        final EditText etMapName = (EditText) dialogLayout.findViewById(R.id.et_map_name);

        if (!typeInput) {
        	Log.v(TAG, "popupChangeMap() hiding map input");
        	etMapName.setVisibility(View.GONE);
        }
        
        if (maplist != null) {
    		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, maplist);
    		spinnerMapList.setAdapter(spinnerArrayAdapter);

    		spinnerMapList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    			@Override 
    			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
    				// the free input field is shown only for the first ("other") entry
    				if (!typeInput) 
    					etMapName.setVisibility(View.GONE);
    				else if (position == 0)
    					etMapName.setVisibility(View.VISIBLE);
    				else
    					etMapName.setVisibility(View.GONE);
    			}
    			@Override public void onNothingSelected(AdapterView<?> parentView) {}
    		});
        } else {
        	spinnerMapList.setVisibility(View.GONE);
        }

        dialogBuilder.setView(dialogLayout);
        // Not cancelable, so only the OK and Cancel buttons close it; it is kept in the field so
        // onDestroy can close it.
        dialogBuilder.setCancelable(false);
        dialog = dialogBuilder.show();

        Button ok = (Button)dialogLayout.findViewById(R.id.b_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String map = "";
                // With the cod4 list, position 3 sends "mp_broadcast" while position 0 reads the
                // text field; with typeInput false even position 0 is a real map from the list;
                // with no list the text field is always used.
                if (maplist != null && (spinnerMapList.getSelectedItemPosition() != 0 || !typeInput)) {
                	map = maplist.get(spinnerMapList.getSelectedItemPosition());
                } else {
                	map = etMapName.getText().toString();
                }
                
                Log.v(TAG, "map name : " + map);
                // An empty name sets an error on the text field and returns; these are plain
                // layout buttons, not dialog buttons, so the dialog stays open until a name is
                // given or Cancel is pressed.
                if (map.equals("")) {
                	etMapName.setError(getString(R.string.invalid_map));
                	return ;
                }

                // The dialog is closed before the task starts, then the processing dialog shows
                // until onPostExecute closes it.
                dialog.dismiss();
                new ActionTask(srv).execute("map", map);
                showProcessingDialog();
            }
        });

        Button cancel = (Button)dialogLayout.findViewById(R.id.b_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks for a name and sends it as an unban command; an empty name sends nothing. The builder's
     * OK button closes the dialog either way, and the result dialog comes from onPostExecute
     * because the command contains "unban".
     */
    public void unbanPlayerName(View v){
        final EditText etPlayerName = new EditText(this);
        new AlertDialog.Builder(ViewServerActivity.this)
            .setTitle(R.string.unban_player)
            .setMessage(R.string.dialog_unban_player)
            .setView(etPlayerName)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String playerName = etPlayerName.getText().toString();
                    if(playerName.equals("")) return;
                    showProcessingDialog();
                    new ActionTask(srv).execute("unban", playerName);
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            })
            .show();

    }

    /**
     * Only fetches the banned id list; the picker opens from onPostExecute once the task finishes.
     */
    public void unbanPlayerId(final View v) {
    	new ActionTask(srv).execute("getBanIdList");
    }
    /**
     * A null list, which is also what a failed fetch leaves, shows the no-id-banned message;
     * otherwise each id becomes an entry, and tapping one sends unbanId with that text.
     */
    private void popupUnbanId(ArrayList<String> banIdList) {
    	if (banIdList == null) {
    		new AlertDialog.Builder(ViewServerActivity.this)
    		.setTitle(R.string.unban_id)
    		.setMessage(R.string.no_id_banned)
    		.show();
    	} else {
    		// setItems takes an array, so the list is copied into one that the click handler
    		// indexes by the tapped position.
    		final String[] ids = new String[banIdList.size()];
    		for (int i=0; i<banIdList.size(); i++)
    			ids[i] = banIdList.get(i);

    		new AlertDialog.Builder(ViewServerActivity.this)
    		.setTitle(R.string.unban_id)
    		.setItems(ids, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int i) {
    				// No processing dialog is shown here; the unban result dialog appears when
    				// this task finishes.
    				new ActionTask(srv).execute("unbanId", ids[i]);
    			}
    		})
    		.show();
    	}
    }
    
    /**
     * The console screen receives the same server_id extra this screen was started with.
     */
    public void startServerConsole(View view) {
    	Intent i = new Intent(this, ViewServerConsole.class);
    	i.putExtra("server_id", this.serverId);
    	this.startActivity(i);
    	
    }
    
    /**
     * Same two-step flow as unbanPlayerId, for banned addresses.
     */
    public void unbanPlayerIp(final View v) {
    	new ActionTask(srv).execute("getBanIpList");
    }
    /**
     * A null list shows the no-ip-banned message; otherwise tapping an address sends unbanIp with
     * it, and the result dialog follows from onPostExecute.
     */
    private void popupUnbanIp(ArrayList<String> banIpList) {
    	if (banIpList == null) {
    		new AlertDialog.Builder(ViewServerActivity.this)
    		.setTitle(R.string.unban_ip)
    		.setMessage(R.string.no_ip_banned)
    		.show();
    	} else {
    		final String[] ips = new String[banIpList.size()];
    		for (int i=0; i<banIpList.size(); i++)
    			ips[i] = banIpList.get(i);

    		new AlertDialog.Builder(ViewServerActivity.this)
    		.setTitle(R.string.unban_ip)
    		.setItems(ips, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int i) {
    				new ActionTask(srv).execute("unbanIp", ips[i]);
    			}
    		})
    		.show();
    	}
    }
    
    /**
     * Offers a fixed list of gametype short names and sends the one at the spinner's position; the
     * dialog is not cancelable, so only OK or Cancel close it.
     */
    public void changeGametype(View v) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.change_gametype);

        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.dialog_change_gametype, null);
        final Spinner spinnerGametypeList = (Spinner) dialogLayout.findViewById(R.id.spinner_gametype_list);

        // static list
        final ArrayList<String> gametypeList = new ArrayList<>();
        // Spinner positions map one to one onto this list, so this order is both the order shown
        // and the index used to pick the value sent.
        gametypeList.add("dm");
        gametypeList.add("dom");
        gametypeList.add("koth");
        gametypeList.add("sab");
        gametypeList.add("sd");
        gametypeList.add("war");

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, gametypeList);
        spinnerGametypeList.setAdapter(spinnerArrayAdapter);

        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(false);
        // A local dialog that shadows the field, so onDestroy does not see it.
        final AlertDialog dialog = dialogBuilder.show();

        Button ok = (Button)dialogLayout.findViewById(R.id.b_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                new ActionTask(srv).execute("gametype", gametypeList.get(spinnerGametypeList.getSelectedItemPosition()));
                showProcessingDialog();
            }
        });

        Button cancel = (Button)dialogLayout.findViewById(R.id.b_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
    
    /**
     * Every command that shows progress calls this, so a dialog left from an earlier command is
     * replaced rather than stacked, and the field always points at the newest one.
     */
    protected void showProcessingDialog(){
    	//= prévient au cas où processingdialog n'a jamais été fermé
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new MyProgressDialog(this);
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.show(); //Lancer la progress dialog
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_server_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh_data:
                // refresh matches none of ActionTask's command branches, so it only reloads server
                // info, saves it and redraws, with no processing or result dialog.
                new ActionTask(srv).execute("refresh");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Runs an RCON command in the background, then refreshes the server info
     * and shows the matching result dialog.
     */
    private class ActionTask extends AsyncTask<String, Void, Integer> {
        /**
         * The activity's own Server object, so what the task saves is what refreshView then reads.
         */
        private Server srv;
		private String cmd;
		private String map;
		/**
		 * Filled only by the three list commands; stays null for the others and when the fetch
		 * throws, which the popups treat as no list.
		 */
		private ArrayList<String> list;
		/**
		 * Set only by unban, unbanId, unbanIp and gametype from NetRcon's returned value; stays
		 * false for every other command.
		 */
		private boolean cmdSuccess;
		// this task's connection, which onPause clearing the activity's one does not take away
		private NetRcon nr;
        
        public ActionTask(Server srv){
            this.srv = srv;
        }

        @Override
        protected Integer doInBackground(String... params){
            try {
                // Kept so onPostExecute can choose the result dialog for this command, even when
                // connecting fails.
                cmd = params[0];
                // Reuses the activity's connection when there is one; a new one is stored both
                // here and in the activity so later tasks reuse it.
                nr = ViewServerActivity.this.nr;
                if(nr == null)
                    nr = ViewServerActivity.this.nr = new NetRcon(srv);

                // After a map change the server is polled up to 15 times, 2 seconds apart, about
                // 30 seconds in all, stopping at the first getServerInfo that does not throw. For
                // srcds types a new connection is made before each try. If all 15 fail, the task
                // still saves and returns 1.
                if(params[0].equals("map")){
                    nr.changeMap(params[1]);
                    // wait until the server answers again after the map change
                    for (int i=0; i < 15; i++) {
	                    // The sleep sits outside the inner try, so an interruption ends the whole
	                    // task with result 0 instead of retrying.
	                    Thread.sleep(2000); // let's sleep 2s for safety
	                    try {
	                    	if (GameInfo.isSrcds(nr.srv.server_type))
	                    		nr = ViewServerActivity.this.nr = new NetRcon(srv);

	                    	nr.getServerInfo();
	                    	break;
	                    } catch (Exception e) {
	                    	Log.d(TAG, "ViewServerActivity::doInBackground(): invalid server response, trying again... " + i + "," + e.getMessage());
	                    }
	                }
                }else {
                    // The results of kick, tempban and ban are not checked; they count as failed
                    // only by throwing. A command matching no branch, such as refresh, runs only
                    // the info reload below.
                    if(params[0].equals("kick"))
                        nr.kick(params[1]);
                    else if(params[0].equals("tempban"))
                        nr.tempban(params[1]);
                    else if(params[0].equals("ban"))
                        nr.ban(params[1]);
                    else if (params[0].equals("unban"))
                    	cmdSuccess = nr.unban(params[1]);
                    else if (params[0].equals("unbanId"))
                    	cmdSuccess = nr.unbanId(params[1]);
                    else if (params[0].equals("unbanIp"))
                    	cmdSuccess = nr.unbanIp(params[1]);
                    else if (params[0].equals("gametype"))
                    	cmdSuccess = nr.gametype(params[1]);
                    else if (params[0].equals("getMapList")) {
                    	Log.d(TAG, "ActionTask::doInBackground() => getMapList");
                    	list = nr.getMapList();
                    }
                    else if (params[0].equals("getBanIdList"))
                    	list = nr.getBanIdList();
                    else if (params[0].equals("getBanIpList"))
                    	list = nr.getBanIpList();
                    
                    // Reloads server info after every non-map command, so a command that worked
                    // still returns 0 if this reload throws.
                    nr.getServerInfo();
                }
                // Saves the server so refreshView and later screens read the updated data.
                ds.updateServer(srv);
            } catch(Exception e){
                e.printStackTrace();
                // the connection or the command failed: onPostExecute reports it for kicks and bans
                return 0;
            }
            // Exceptions leave cmdSuccess false. A failed unban then shows the "unable" dialog,
            // and a failed gametype change shows nothing.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result){
            // A closed or rotated screen is gone: onDestroy dismissed its dialogs, and showing new
            // ones would fail.
            if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED)
                return;
            // Redraws before any result dialog, so the dialog opens over current data.
            refreshView();
        	if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        	// result dialogs for the commands that report one
        	if (cmd != null) {
        		// Matches unban, unbanId and unbanIp alike and chooses the dialog from cmdSuccess,
        		// not from result. map and refresh match no branch here, so they end with the
        		// redraw and the closed processing dialog only.
        		if (cmd.contains("unban")) {
		        	if (cmdSuccess) {
		                new AlertDialog.Builder(ViewServerActivity.this)
		                .setTitle(R.string.unban_player)
		                .setMessage(R.string.player_unbanned)
		                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                        // Do nothing
		                    }
		                }).show();
		        	} else {
		                new AlertDialog.Builder(ViewServerActivity.this)
		                .setTitle(R.string.unban_player)
		                .setMessage(R.string.unable_to_unban)
		                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                        // Do nothing
		                    }
		                }).show();
		        	}
        		} else if (cmd.equals("gametype")) {
        			if (cmdSuccess) {
		                new AlertDialog.Builder(ViewServerActivity.this)
		                .setTitle(R.string.change_gametype)
		                .setMessage(R.string.dialog_change_gametype_success)
		                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                        // Do nothing
		                    }
		                }).show();
        			}
        		} else if (cmd.equals("kick") || cmd.equals("tempban") || cmd.equals("ban")) {
        			// Only these three commands look at result; the failure dialog's title follows
        			// the command, e.g. tempban gets the tempban title.
        			if (result == 0) {
		                new AlertDialog.Builder(ViewServerActivity.this)
		                .setTitle(cmd.equals("kick") ? R.string.kick : cmd.equals("tempban") ? R.string.tempban : R.string.ban)
		                .setMessage(R.string.action_failed)
		                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                        // Do nothing
		                    }
		                }).show();
        			}
        		} else if (cmd.equals("getMapList")){
        			// Lists from the server have no "other" entry at index 0, so free input is
        			// turned off and every position is a real map. Without a list, the name is
        			// typed.
        			popupChangeMap(list, list == null);
        		} else if (cmd.equals("getBanIdList")) {
        			// A null list, from a failed fetch or none returned, shows the no-id-banned
        			// message instead of a picker.
        			popupUnbanId(list);
        		} else if (cmd.equals("getBanIpList")) {
        			popupUnbanIp(list);
        		}
        	}
        }
    }

}
