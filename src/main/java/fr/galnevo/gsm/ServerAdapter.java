/*
 * Fills the server list rows from a database cursor that provides name, player_count and
 * max_player columns. newView inflates the row layout and fills it, and bindView refills a reused
 * view with the current row. Both write the server name and a count/max text.
 */
package fr.galnevo.gsm;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ServerAdapter extends SimpleCursorAdapter  {

	/**
	 * Stores the row layout given to the constructor so newView can inflate it for each new row.
	 */
	private int layoutResourceId;
	
	public ServerAdapter(Context context, int layoutResourceId, Cursor c, String from[], int to[]) {
	    super(context, layoutResourceId, c, from, to);
	    this.layoutResourceId = layoutResourceId;
	}

	/**
	 * Reads from getCursor(), which is already on the row being built.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// custom view bounding
		Cursor  dbCursor = getCursor();
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(layoutResourceId, parent, false);
		
		String name;
		String player_count;
		String max_player;
		
		 // server name
	     name = dbCursor.getString(dbCursor.getColumnIndex("name"));
	     
	     // The counts are read as strings and joined as stored, so 3 and 16 show as 3/16; a null
	     // max_player would show as 3/null.
	     player_count = dbCursor.getString(dbCursor.getColumnIndex("player_count"));
	     max_player   = dbCursor.getString(dbCursor.getColumnIndex("max_player"));
	     
	     // data bounding
	     TextView tv = (TextView) v.findViewById(R.id.server_name);
	     if (tv != null) {
	         tv.setText(name);
	     }
	     
	     // Unlike the server_name view, this one isn't null-checked, so the layout must contain a
	     // player_count view.
	     tv = (TextView) v.findViewById(R.id.player_count);
	     if (player_count != null)
	         tv.setText(player_count + "/" + max_player);
	     
	     return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	     // data bounding
	     TextView tv = (TextView) view.findViewById(R.id.server_name);
	     if (tv != null) {
	         tv.setText(cursor.getString(cursor.getColumnIndex("name")));
	     }
	     
	     // A recycled row gets this row's count too, not the one it was built with.
	     tv = (TextView) view.findViewById(R.id.player_count);
	     // A null count leaves whatever text the view last showed.
	     if (cursor.getString(cursor.getColumnIndex("player_count")) != null)
	         tv.setText(cursor.getString(cursor.getColumnIndex("player_count")) + "/" + cursor.getString(cursor.getColumnIndex("max_player")));
	}
	
}
