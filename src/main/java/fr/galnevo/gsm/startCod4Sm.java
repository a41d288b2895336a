/*
 * Main screen listing the stored servers. A custom adapter shows each server's name, player
 * counts, latency, gametype, map and icons, and an empty-list notice appears when the store has
 * none. On creation and from the refresh menu item, a background task queries every server, saves
 * the results to the datastore and rebuilds the list when done. Tapping a row opens the server's
 * detail screen. The options menu opens the add screen, and the long-press menu edits or deletes
 * that row, with the server id passed as an intent extra.
 */
package fr.galnevo.gsm;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class startCod4Sm extends AppCompatActivity implements
		android.view.View.OnClickListener,
		AdapterView.OnItemClickListener {

	static final int DIALOG_ADD_SERVER = 0;

	private static final String TAG = "startCod4Sm";
	ListView listView = null;
	ArrayAdapter<Server> arrayAdapter = null;
	Datastore	ds;
	
	/** Called when the activity is first created. */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		/*
		 * Initialize datastore
		 */
		ds = Datastore.getInstance(this);

		listView = (ListView) findViewById(R.id.server_list);

		/*
		 * Add contextmenu
		 */
		registerForContextMenu(listView);
		listView.setOnItemClickListener(this);

		// With an empty store, only the notice is shown here. onResume, which follows onCreate,
		// builds the adapter either way.
		if (ds.getServerCount() == 0) {
			TextView emptyStatus = (TextView) findViewById(R.id.emptySL);
			emptyStatus.setVisibility(View.VISIBLE);
		} else {
			this.updateServerList();
		}
		
		// get all server info on start
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			new GetAllServerInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ds);
		} else {
			new GetAllServerInfoTask().execute(ds);
		}
	}

	/**
	 * Update value of array adapters with new server list
	 */
	public void updateServerList() {
		// A null result becomes an empty array, so the adapter is never given null.
		Server[] servers = ds.getServers();
		if (servers == null) {
			servers = new Server[0];
		}
		// A new adapter is built on each call and replaces the list's previous one instead of
		// updating it.
		arrayAdapter = new ArrayAdapter<Server>(this, R.layout.list_view_servers_row, servers) {

			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Recycled rows are reused, and only a fresh row is inflated.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.list_view_servers_row, null);
				}
				Server srv = getItem(position);
				
				((TextView) convertView.findViewById(R.id.server_name)).setText(srv.name);
				((TextView) convertView.findViewById(R.id.lvsr_player_count)).setText(srv.player_count + "");
				((TextView) convertView.findViewById(R.id.max_player)).setText(srv.max_player + "");
				((TextView) convertView.findViewById(R.id.latency)).setText(srv.latency + "");
				((TextView) convertView.findViewById(R.id.tv_gametype)).setText(GameInfo.getGametypeFromShortname(srv) +  " / " + srv.map);
				((ImageView) convertView.findViewById(R.id.img_lvsr_server_type_icon)).setImageResource(GameInfo.getImageRessourceFromServerType(srv.server_type));
				ImageView image = (ImageView) convertView.findViewById(R.id.img_lvsr);
				
				// The map picture is looked up by name at runtime, built from server type and map.
				// For example, type T and map M give drawable map_T_M. getIdentifier returns 0
				// when no such drawable exists.
				int drawableResourceId = getResources().getIdentifier("fr.galnevo.gsm:drawable/map_"+ srv.server_type + "_" + srv.map, null, null);
				
				if(drawableResourceId > 0) {
					image.setImageResource(drawableResourceId);
					image.setVisibility(View.VISIBLE);
				}
				else {
					// Hiding the image when nothing matches keeps a recycled row from showing a
					// previous server's map.
					image.setVisibility(View.GONE);
				}
				
				return convertView;
			}
		};
		listView.setAdapter(arrayAdapter);
		TextView emptyStatus = (TextView) findViewById(R.id.emptySL);
		// Visibility follows the store's count, not the length of the array just loaded.
		if (ds.getServerCount() == 0) {
			emptyStatus.setVisibility(View.VISIBLE);
		} else {
			emptyStatus.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilding here on every return makes servers added, edited or refreshed elsewhere appear.
	 */
	protected void onResume () {
		super.onResume();
		this.updateServerList();
	}

	/*
	 * Creating option menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater infl = getMenuInflater();
		infl.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_server: {
			Intent intent = new Intent(this, AddServerActivity.class);
			startActivity(intent);
			return true;
		}
		case R.id.refresh_data: {
			// Starts with plain execute, without the executor choice made in onCreate.
			new GetAllServerInfoTask().execute(ds);
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.server_list) {
			getMenuInflater().inflate(R.menu.context_menu_list_server, menu);
		}
	}

	public void deleteServer(long serverId) {
		// Deletes through a new Datastore object, then rebuilds the list by reading through the
		// shared instance in ds.
		Datastore ds = new Datastore(this);
		ds.deleteServer(serverId);
		this.updateServerList();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info holds the adapter position of the long-pressed row, which selects the
		// server whose id the chosen action uses.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		Server s = arrayAdapter.getItem(info.position);
		long server_id = s.id;
		switch (item.getItemId()) {
		case R.id.delete_server: {
			deleteServer(server_id);
			return true;
		}
		case R.id.edit_server: {
			Intent intent = new Intent(this, AddServerActivity.class);
			intent.putExtra("server_id", server_id);
			startActivity(intent);
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
	}

	public void onClick(View v) {}

	public void onClick(DialogInterface dialog, int which) {}

	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Intent i = new Intent(this, ViewServerActivity.class);
		// position indexes the current adapter, so the clicked row's server id is what reaches the
		// detail screen.
		Server s = arrayAdapter.getItem(position);

		i.putExtra("server_id", s.id);
		startActivity(i);
	}
	
	private class GetAllServerInfoTask extends AsyncTask<Datastore, Void, Integer> {
		private Datastore ds;
		@Override
		protected Integer doInBackground(Datastore ... params) {
			ds = params[0];
			// Servers are queried one after another on this background thread, and each is saved
			// back whether or not its query succeeded.
			Server[] servers = ds.getServers();
			if(servers != null) {
				for(int i = 0; i < servers.length; i++) {
					NetRcon nr = null;
					try {
						nr = new NetRcon(servers[i]);
						nr.getServerInfo();
					}
					catch(Exception e){
						// set latency as 999
						servers[i].latency = 999;
						Log.d(TAG, servers[i] + " unreachable:" + e.getMessage());
					}
					// Closed on both paths. nr stays null only when the connection could not be
					// constructed.
					if (nr != null)
						nr.close();
					ds.updateServer(servers[i]);
				}
				return 1;
			}
			else {
				Log.d(TAG, "empty server list");
			}
			return 1;
		}
		
		@Override
		protected void onPostExecute(Integer i) {
			updateServerList();
		}
		
	}
	/**
	 * Queries one server through the connection it is given and saves it through the outer
	 * activity's datastore.
	 */
	private class GetServerInfoTask extends AsyncTask<NetRcon, Void, Void> {
		
		@Override
		protected Void doInBackground(NetRcon ... params) {
			try {
				// On failure the exception is only printed and nothing is saved.
				params[0].getServerInfo();
				ds.updateServer(params[0].srv);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected void onProgressUpdate(Integer ... progress) {
			// Progress update (nothing to do)
		}
		
		protected void onPostExecute(Long ... result) {
			updateServerList();
		}
	}
}
