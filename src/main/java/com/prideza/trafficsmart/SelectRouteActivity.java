/*
 * Shows the user's saved routes under a fixed favourite row, lets one be picked, and has an edit
 * mode where routes can be reordered by dragging and deleted. List positions here are view
 * positions, where row 0 is the favourite route, so each index into myroutelist subtracts one. The
 * adapter reads the shared favroute, myroutelist and mode fields, and each row's and button's tag
 * carries its position back to the click handlers. Dialogs go through DialogInterfaceHandler to
 * onDialogClick, which switches on a DIALOG_ id; edits made there are saved with app.setMyRoutes
 * at once, while edit mode works on a copy that is saved or dropped when the mode is left or the
 * tab changes.
 */
package com.prideza.trafficsmart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prideza.trafficsmart.framework.ContentView;
import com.prideza.trafficsmart.framework.Inject;
import com.prideza.trafficsmart.framework.InjectView;
import com.prideza.trafficsmart.view.TouchListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ContentView(R.layout.selectroute)
public class SelectRouteActivity extends BaseActivity implements TouchListView.DropListener,
		TouchListView.RemoveListener, DialogInterfaceHandler.OnDialogListener {
	private static final String TAG = "SelectRouteActivity";
	
	@Inject TrafficSmartApplication app;
	@Inject CameraAdapter camera;
	
	//UI
	@InjectView(R.id.routelist) TouchListView lstView;
	@InjectView(R.id.modebutton) Button btnMode;
	@InjectView(R.id.routeemptytext) TextView txtRouteEmptyText;
	private MyRouteListAdapter adapter = new MyRouteListAdapter();
	
	// Used to hold the state changes of myroutes.
	private MyRoute favroute;
	/**
	 * Working list behind rows 1 to n; toggleMode swaps in a copy while editing, and refreshList
	 * reloads it from app, which discards any unsaved edits.
	 */
	private List<MyRoute> myroutelist;
	
	private static final int MODE_LIST = 1;
	private static final int MODE_EDIT = 2;
	/**
	 * Either MODE_LIST or MODE_EDIT; getCount, getView and onTabPreChanged all branch on it, so
	 * change it only through setMode, which also redraws the list.
	 */
	private int mode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// refreshList must run before setMode, which reads myroutelist to decide whether to show
		// the empty text.
		refreshList();
		
		// The window manager comes from the parent activity that hosts this one, and the
		// drag-and-drop list is given it.
		lstView.setWindowManager((WindowManager)getParent().getSystemService(Context.WINDOW_SERVICE));
		lstView.setDropListener(this);
		lstView.setRemoveListener(this);
		
		setMode(MODE_LIST);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Refresh the list on resume.
		refreshList();
	}

	/**
	 * from and to are view positions; for example, dragging row 3 to row 1 removes index 2 and
	 * reinserts that route at index 0.
	 */
	public void drop(int from, int to) {
		MyLog.v(TAG, "drop: " + from + "->" + to);
		
		//1 offset the omitted favourite route
		int offset_from = from - 1;
		int offset_to = to - 1;
		
		//remove the route
		MyRoute route = myroutelist.remove(offset_from);
		//add to the new location
		int count = myroutelist.size();
		// A drop on the favourite row (to 0) gives -1 and is clamped to 0; a drop on the add row
		// of an n-route list gives n while only n-1 routes remain after the removal, so it is
		// clamped to the end.
		if (offset_to > count) offset_to = myroutelist.size();
		else if (offset_to < 0) offset_to = 0;
		myroutelist.add(offset_to, route);
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * which is a view position, so the route index is which-1; the change is not written to app
	 * here.
	 */
	public void remove(int which) {
		myroutelist.remove(which-1);
		adapter.notifyDataSetChanged();
	}
	
	private final void refreshList() {
		favroute = app.getFavouriteAsMyRoute();
		myroutelist = app.getMyRoutes();
		// Setting the adapter again makes the list rebuild its rows from the newly loaded fields.
		lstView.setAdapter(adapter);
	}
	
	private final void setMode(int mode) {
		this.mode = mode;
		switch (mode) {
		case MODE_LIST:
			btnMode.setText(getString(R.string.button_edit));
			// With no routes, list mode would show only the favourite row, so the empty text
			// replaces the list; edit mode always shows the list so the add row stays reachable.
			if (myroutelist.isEmpty()) {
				txtRouteEmptyText.setVisibility(View.VISIBLE);
				lstView.setVisibility(View.GONE);
			} else {
				txtRouteEmptyText.setVisibility(View.GONE);
				lstView.setVisibility(View.VISIBLE);
			}
			break;
		case MODE_EDIT:
			btnMode.setText(getString(R.string.button_done));
			txtRouteEmptyText.setVisibility(View.GONE);
			lstView.setVisibility(View.VISIBLE);
			break;
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns a new ArrayList of the same entries, so reordering and deleting while editing change
	 * this copy rather than the list object it was made from, until setMyRoutes is called.
	 */
	private final List<MyRoute> cloneRouteList(List<MyRoute> list) {
		list = new ArrayList<MyRoute>(list);
		for (int i=1,len=0; i < len; i++) {
			MyRoute r = list.get(i);
			r = new MyRoute(r.getName(), new ArrayList<>(r.getList()));
			list.set(i, r);
		}
		return list;
	}
	
	public void toggleMode(@SuppressWarnings("unused") View v) {
		MyLog.v(TAG, "toggleMode");
		switch (mode) {
		case MODE_LIST:
			//make a copy of the myroutelist for edit
			myroutelist = cloneRouteList(myroutelist);
			setMode(MODE_EDIT);
			break;
		case MODE_EDIT:
			//update to the state layer.
			app.setMyRoutes(myroutelist);
			//update from state layer
			refreshList();
			setMode(MODE_LIST);
			break;
		}
	}
	
	public void selectRoute(View v) {
		// The tag holds the view position set in getView, so the result passed back counts the
		// favourite row as 0.
		int position = ((Integer)v.getTag()).intValue();
		MyLog.v(TAG, "selectRoute: " + position);
		
		setChildResult(RESULT_OK, new Intent().putExtra("selectedroute", position));
		finish();
	}
	
	public void deleteRoute(View v) {
		int position = ((Integer)v.getTag()).intValue();
		MyLog.v(TAG, "deleteRoute: " + position);
		
		// The handler carries the view position as data, and onDialogClick passes it to remove
		// only when OK is pressed.
		DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_DELETE_ROUTE, position, this);
		new AlertDialog.Builder(getDialogContext())
		.setMessage(getString(R.string.confirmdeleteroute, myroutelist.get(position - 1).getName()))
		.setPositiveButton(R.string.button_ok, listener)
		.setNegativeButton(R.string.button_cancel, listener)
		.show();
	}
	
	public void addRoute(@SuppressWarnings("unused") View v) {
		MyLog.v(TAG, "addRoute");
		
		// The field is prefilled with a default name and becomes the dialog's data, so
		// onDialogClick reads the typed name back from it.
		EditText edittext = new EditText(this);
		edittext.setText(R.string.defaultroutename);
		DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_ADD, edittext, this);
		new AlertDialog.Builder(getDialogContext())
		.setMessage(getString(R.string.inputroutetitle))
		.setView(edittext)
		.setPositiveButton(R.string.button_ok, listener)
		.setNegativeButton(R.string.button_cancel, listener)
		.show();
	}
	
	public void showAction(View v) {
		int position = ((Integer)v.getTag()).intValue();
		MyLog.v(TAG, "showAction: " + position);
		
		// The tapped menu index reaches onDialogClick as which under DIALOG_ACTION, with the view
		// position as data.
		DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_ACTION, position, this);
		new AlertDialog.Builder(getDialogContext())
		.setTitle(myroutelist.get(position - 1).getName())
		.setItems(R.array.routeActionMenu, listener)
		.setOnCancelListener(listener)
		.show();
	}
	
	private static final int DIALOG_DELETE_ROUTE = 0x01;
	private static final int DIALOG_ACTION = 0x02;
	private static final int DIALOG_RENAME = 0x03;
	private static final int DIALOG_APPEND = 0x04;
	private static final int DIALOG_ADD = 0x05;
	private static final int DIALOG_SAVE_CHANGES = 0x06;
	
	/**
	 * These are compared with the index of the tapped item in routeActionMenu, so their values
	 * must follow that array's order.
	 */
	private static final int ACTION_COPY = 0x00;
	private static final int ACTION_APPEND = 0x01;
	private static final int ACTION_REVERSE = 0x02;
	private static final int ACTION_RENAME = 0x03;
	
	public void onDialogClick(int id, Object data, DialogInterface dialog, int which) {
		switch (id) {
		case DIALOG_DELETE_ROUTE:
			//NOTE: the data is the VIEW position
			if (which == DialogInterface.BUTTON_POSITIVE)
				remove((Integer)data);
			break;
		case DIALOG_ADD:
		case DIALOG_RENAME:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				EditText edittext = (EditText)data;
				String name = edittext.getText().toString().trim();
				// Blank names are refused; break leaves the outer switch, so the dialog is still
				// dismissed and nothing is saved.
				if ("".equals(name)) {
					Toast.makeText(this, R.string.emptyroutetitle, Toast.LENGTH_SHORT).show();
					break;
				}
				
				//NOTE: set the tag to the VIEW position
				MyRoute renamedroute = (id == DIALOG_RENAME ? myroutelist.get((Integer)edittext.getTag() - 1) : null);
				// The check is by identity, so a route being renamed is not counted as its own
				// duplicate. For an add, renamedroute is null and every route is compared.
				boolean duplicate = false;
				for (MyRoute oldroute : myroutelist) {
					if (renamedroute != oldroute && oldroute.getName().equals(name)) {
						duplicate = true;
						break;
					}
				}
				if (duplicate) {
					Toast.makeText(this, R.string.duplicateroutetitle, Toast.LENGTH_SHORT).show();
					break;
				}
				
				if (renamedroute != null) {
					renamedroute.setName(name);
				} else {
					// A new route starts with an empty list of its own.
					myroutelist.add(new MyRoute(name, new ArrayList<>()));
				}
				
				app.setMyRoutes(myroutelist);
				adapter.notifyDataSetChanged();
			}
			break;
		case DIALOG_ACTION:
			// data is the view position of the route whose menu was opened.
			int index = (Integer)data;
			MyRoute myroute = myroutelist.get(index - 1);
			switch (which) {
			case ACTION_RENAME:
				EditText edittext = new EditText(this);
				edittext.setText(myroute.getName());
				edittext.setTag(data); //set to VIEW position
				DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_RENAME, edittext, this);
				new AlertDialog.Builder(getDialogContext())
				.setMessage(getString(R.string.inputroutetitle))
				.setView(edittext)
				.setPositiveButton(R.string.button_ok, listener)
				.setNegativeButton(R.string.button_cancel, listener)
				.show();

				break;
			case ACTION_COPY:
				// The copy gets its own list of the same entries, so reversing or appending to one
				// route later does not change the other's list.
				MyRoute newroute = new MyRoute(getString(R.string.routecopyname, myroute.getName()), new ArrayList<>(myroute.getList()));
				myroutelist.add(newroute);
				app.setMyRoutes(myroutelist);
				adapter.notifyDataSetChanged();
				break;
			case ACTION_APPEND:
				// names leaves out the chosen route, so it holds one fewer entry than myroutelist
				// and i only advances on kept routes; with four routes and the second one chosen,
				// names holds routes 0, 2 and 3.
				String[] names = new String[myroutelist.size()-1];
				for (int i=0,n=0; n < myroutelist.size(); n++) {
					if (myroutelist.get(n) != myroute) {
						names[i++] = myroutelist.get(n).getName();
					}
				}
				DialogInterfaceHandler appendlistener = new DialogInterfaceHandler(DIALOG_APPEND, index, this);
				new AlertDialog.Builder(getDialogContext())
				.setTitle(getString(R.string.selectappendroute))
				.setItems(names, appendlistener)
				.setOnCancelListener(appendlistener)
				.show();
				break;
			case ACTION_REVERSE:
				// Reverses the route's own list in place, then saves all routes.
				Collections.reverse(myroute.getList());
				app.setMyRoutes(myroutelist);
				adapter.notifyDataSetChanged();
				Toast.makeText(this, R.string.routereversed, Toast.LENGTH_SHORT).show();
				break;
			}
			break;
		case DIALOG_APPEND:
			// Only a tap on a list entry gives an index of 0 or more, so nothing else appends.
			if (which >= 0) {
				// data is the VIEW position
				int tgt_index = (Integer)data - 1;
				// the chosen entry list omits the target route itself
				int src_index = (which >= tgt_index ? which + 1 : which);
				MyRoute tgt_route = myroutelist.get(tgt_index);
				MyRoute src_route = myroutelist.get(src_index);
				// The source route's entries are added to the end of the target's list; the source
				// route itself is left unchanged.
				tgt_route.getList().addAll(src_route.getList());
				
				app.setMyRoutes(myroutelist);
				adapter.notifyDataSetChanged();
				Toast.makeText(this, R.string.routeappended, Toast.LENGTH_SHORT).show();
			}
			break;
		case DIALOG_SAVE_CHANGES:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				app.setMyRoutes(myroutelist);
			}
			// Both answers reload from app, so No discards the edit copy; data is the tab index
			// asked for in onTabPreChanged, handed to setParentTab once the dialog is answered.
			refreshList();
			setMode(MODE_LIST);
			setParentTab((Integer) data);
			break;
		}
		dialog.dismiss();
	}
	
	public void onDialogCancel(int id, Object data, DialogInterface dialog) {
		//do nothing
	}

	@Override
	public boolean onTabPreChanged(int oldIndex, int newIndex) {
		// When leaving edit mode, an expired free trial drops the edits without asking and lets
		// the tab change (true); otherwise the change is held back (false) until the save dialog
		// is answered.
		if (mode == MODE_EDIT) {
			if (app.isFreeTrialExpired()) {
				refreshList();
				setMode(MODE_LIST);
			} else {
				DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_SAVE_CHANGES, newIndex, this);
				new AlertDialog.Builder(getDialogContext())
				.setMessage(getString(R.string.savechangesprompt))
				.setPositiveButton(R.string.button_yes, listener)
				.setNegativeButton(R.string.button_no, listener)
				.show();
				return false;
			}
			return true;
		}
		return super.onTabPreChanged(oldIndex, newIndex);
	}
	
	public class MyRouteListAdapter extends BaseAdapter {

	    static final int ITEM_TYPE_NORMAL = 0;
	    static final int ITEM_TYPE_ADD = 1;
	    static final int ITEM_TYPE_READONLY = 2;
		
		/**
		 * Example: with 3 routes, list mode has 4 rows (favourite plus routes) and edit mode has
		 * 5, the last being the add-route row.
		 */
		@Override
		public int getCount() {
			//NOTE: the count includes the favourite route position and add-route button.
			return (mode == MODE_LIST ? myroutelist.size() + 1 : myroutelist.size() + 2);
		}
		/**
		 * Get the data from the model layer. If it is the ADD or OVERFLOW position,
		 * return null. Otherwise return the route in the model layer.
		 * 
		 * @param position the list position.
		 */
		public MyRoute getItem(int position) {
			MyRoute myroute;
			if (position == 0) {
				myroute = favroute;
			} else {
				//NOTE: the position includes the first position used for the favourite route.
				position--;
				// A position past the last route, which is the add row, gives null.
				myroute = (position >= myroutelist.size() ? null : myroutelist.get(position));
			}
			return myroute;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			MyRoute myroute = getItem(position);
			// null marks the add row; a route that reports itself as favourite is read-only and
			// gets no action, delete or grabber controls.
			return (myroute == null ? ITEM_TYPE_ADD : (myroute.isFavourite() ? ITEM_TYPE_READONLY : ITEM_TYPE_NORMAL));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyLog.v(TAG, "getView: " + position + ", " + (convertView != null));
			
			int type = getItemViewType(position);
			// The add row keeps no tag and shows no route data, so a recycled view is reused as it
			// is.
			if (type == ITEM_TYPE_ADD) {
				convertView = (convertView == null ? 
						LayoutInflater.from(SelectRouteActivity.this).inflate(R.layout.routelistitemadd, parent, false) : 
							convertView);
			} else {
				if (convertView == null) {
					convertView = LayoutInflater.from(SelectRouteActivity.this).inflate(R.layout.routelistitem, parent, false);
				}

				MyRoute myroute = getItem(position);

				// Store the list position in the tag
				convertView.setTag(position);
				
				switch (mode) {
				case MODE_LIST:
					//hide the delete and grabb button
					convertView.findViewById(R.id.button_delete).setVisibility(View.GONE);
					View btnAction = convertView.findViewById(R.id.button_action);
					// Only normal routes get the action button, so the favourite row cannot be
					// renamed, copied, appended to or reversed from here.
					btnAction.setVisibility(type == ITEM_TYPE_NORMAL ? View.VISIBLE : View.GONE);
					btnAction.setTag(position);
					convertView.findViewById(R.id.grabber).setVisibility(View.GONE);
					convertView.setClickable(true);
					
					break;
				case MODE_EDIT:
					//Disable the list item
					convertView.setClickable(false);
					//Hide the fly-out button
					convertView.findViewById(R.id.button_action).setVisibility(View.GONE);
					//list items can be deleted or reordered
					View btnDelete = convertView.findViewById(R.id.button_delete);
					btnDelete.setTag(position);
					if (type == ITEM_TYPE_NORMAL) {
						btnDelete.setVisibility(View.VISIBLE);
						convertView.findViewById(R.id.grabber).setVisibility(View.VISIBLE);
					} else {
						// INVISIBLE rather than GONE keeps the delete button's space, so the
						// read-only row stays aligned with the others.
						btnDelete.setVisibility(View.INVISIBLE);
						convertView.findViewById(R.id.grabber).setVisibility(View.GONE);
					}
					
					break;
				}

				TextView title = (TextView) convertView.findViewById(R.id.listitemtitle);
				title.setText(myroute.getName());
				TextView subtitle = (TextView) convertView.findViewById(R.id.listitemsubtitle);
				int sz = myroute.getList().size();
				// The route's entry count is filled into the pattern through MessageFormat, with
				// different wording in each mode.
				subtitle.setText(MessageFormat.format(
						getString(mode == MODE_LIST ? R.string.myroute_listitem_subtitle_list : R.string.myroute_listitem_subtitle_edit), 
						Integer.valueOf(sz)));
			}
			return convertView;
		}
		
	}
}
