/*
 * Shows the user's saved routes, with the favourite route pinned on top, and lets them be renamed,
 * added, deleted, reordered and opened for editing. A list mode shows routes with an action
 * button; an edit mode shows delete buttons, drag grabbers and an extra "add" row. Entering edit
 * mode swaps myroutelist for a copied list, and reorders and deletes change only that copy until
 * the user leaves edit mode or confirms the save prompt. All dialogs route their button clicks
 * back through onDialogClick, keyed by a DIALOG_* type and a tag.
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
import java.util.Iterator;
import java.util.List;

@ContentView(R.layout.routemanage)
public class RouteManageActivity extends BaseActivity implements TouchListView.DropListener,TouchListView.RemoveListener,DialogInterfaceHandler.OnDialogListener{
	private static final String TAG = "RouteManageActivity";
	/**
	 * Current display mode; getCount and getView change their output with it, so every mode change
	 * must be followed by notifyDataSetChanged.
	 */
	private static final int MODE_LIST = 1;
	private static final int MODE_EDIT = 2;
	/**
	 * Dialog type codes passed to DialogInterfaceHandler and switched on in onDialogClick.
	 */
	private static final int DIALOG_DELETE_ROUTE = 1;
	private static final int DIALOG_ACTION = 2;
	private static final int DIALOG_RENAME = 3;
	private static final int DIALOG_APPEND = 4;
	private static final int DIALOG_ADD = 5;
	private static final int DIALOG_SAVE_CHANGES = 6;
	/**
	 * Item indexes in the action menu arrays, compared with the whichButton value that setItems
	 * reports.
	 */
	private static final int ACTION_EDIT = 0;
	private static final int ACTION_RENAME = 1;

	@Inject
	TrafficSmartApplication app;
	@InjectView(R.id.modebutton)
	Button btnMode;
	@InjectView(R.id.routelist)
	TouchListView lstView;
	@InjectView(R.id.routeemptytext)
	TextView txtRouteEmptyText;

	@Inject
	CameraAdapter camera;

	/**
	 * Shown at adapter position 0, so every route in myroutelist sits one position lower than its
	 * adapter position.
	 */
	private MyRoute favroute;

	/**
	 * In edit mode this is a working copy; it is written back through app.setMyRoutes only on
	 * toggleMode, a confirmed save prompt, rename, add or append.
	 */
	private List<MyRoute> myroutelist;
	private int mode;

	private MyRouteListAdapter adapter = new MyRouteListAdapter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		refreshList();
		// getParent() must return an activity here, so this screen only works when hosted inside a
		// parent activity.
		lstView.setWindowManager((WindowManager) getParent().getSystemService(Context.WINDOW_SERVICE));
		lstView.setDropListener(this);
		lstView.setRemoveListener(this);
		setMode(MODE_LIST);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshList();
	}

	public class MyRouteListAdapter extends BaseAdapter {
		static final int ITEM_TYPE_NORMAL     = 0;
		static final int ITEM_TYPE_ADD        = 1;
		static final int ITEM_TYPE_READONLY   = 2;
		
		@Override
		public int getCount() {
			// List mode counts the favourite plus each route; edit mode adds one more row past the
			// end. With 3 routes, list mode gives 4 rows and edit mode gives 5, the last being the
			// add row.
			return (mode == MODE_LIST ? myroutelist.size() + 1 : myroutelist.size() + 2);
		}

		/**
		 * Position 0 returns the favourite; any other position maps to index position - 1. A
		 * position past the end returns null, which marks the add row.
		 */
		@Override
		public MyRoute getItem(int position) {
			MyRoute r = null;
			if (position == 0) {
				r = favroute;
			} else {
				--position;
				r = (position >= myroutelist.size()) ? null : myroutelist.get(position);
			}
			return r;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyLog.v(TAG, "getView: " + position + ", " + (convertView != null));
			int itype = getItemViewType(position);
			// The add row is inflated from its own layout and needs no binding; type-based
			// recycling keeps it from reusing a route row.
			if (itype == ITEM_TYPE_ADD) {
				convertView  = (convertView != null) ? convertView :
					LayoutInflater.from(RouteManageActivity.this).inflate(R.layout.routelistitemadd, parent, false);
			} else {
				if (convertView == null) {
				    convertView = LayoutInflater.from(RouteManageActivity.this).inflate(R.layout.routelistitem, parent, false);  
				}		
				MyRoute r = getItem(position);		
				// The row's position is stored in the tags so click handlers such as selectRoute,
				// deleteRoute and showAction can recover it from the view.
				convertView.setTag(position);
				int sz;
				switch(mode) {
				case MODE_LIST:
					convertView.findViewById(R.id.button_delete).setVisibility(View.GONE);
					View actionbtn = convertView.findViewById(R.id.button_action);
					actionbtn.setVisibility(View.VISIBLE);
					actionbtn.setTag(position);
					convertView.findViewById(R.id.grabber).setVisibility(View.GONE);
					convertView.setClickable(true);
					break;
				case MODE_EDIT:
					convertView.setClickable(false);
					convertView.findViewById(R.id.button_action).setVisibility(View.GONE);
					View button = convertView.findViewById(R.id.button_delete);
					button.setTag(position);
					// The favourite (read-only) row stays in edit mode but gets no delete button
					// or grabber; INVISIBLE keeps the space so its text lines up with other rows.
					if (itype == ITEM_TYPE_NORMAL) {
						button.setVisibility(View.VISIBLE);
						convertView.findViewById(R.id.grabber).setVisibility(View.VISIBLE);
					} else {
						button.setVisibility(View.INVISIBLE);
						convertView.findViewById(R.id.grabber).setVisibility(View.GONE);
					}
					break;
				}
				TextView txt = (TextView) convertView.findViewById(R.id.listitemtitle);
				txt.setText(r.getName());		
				txt = (TextView) convertView.findViewById(R.id.listitemsubtitle);
				sz = r.getList().size();
				
				txt.setText(MessageFormat.format(getString(mode == MODE_LIST ? 
						R.string.myroute_listitem_subtitle_list : R.string.myroute_listitem_subtitle_edit), sz));
			}
			return convertView;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Null means the add row; a favourite route is read-only; any other route is normal,
			// matching the three types in getViewTypeCount.
			MyRoute r = getItem(position);
			return (r == null) ? ITEM_TYPE_ADD : (r.isFavourite() ? ITEM_TYPE_READONLY : ITEM_TYPE_NORMAL);
		}
		
		@Override
		public int getViewTypeCount() {
			return 3;
		}
	}

	@Override
	public void drop(int from, int to) {
		MyLog.v(TAG, "drop: " + from + "->" + to);
		// from and to are adapter positions, so 1 is subtracted to get list indexes. The target is
		// clamped to [0, size]; with 3 routes, drop(1, 3) removes index 0, leaves size 2 and
		// reinserts at index 2, the end.
		int pos = to - 1;
		MyRoute r = myroutelist.remove(from - 1);
		int sz = myroutelist.size();
		if (pos > sz) {
			pos = myroutelist.size();
		} else if (pos < 0) {
			pos = 0;
		}
		myroutelist.add(pos, r);
		adapter.notifyDataSetChanged();
	}


	@Override
	public void remove(int which) {
		// which is an adapter position, hence the - 1; this also serves confirmed deletes from the
		// delete dialog.
		myroutelist.remove(which - 1);
		adapter.notifyDataSetChanged();
	}


	/**
	 * Reloads both the favourite and the routes from the application and re-sets the adapter so
	 * the list rebinds. onResume calls it so changes made in RouteEditActivity appear on return.
	 */
	private final void refreshList() {
		favroute = app.getFavouriteAsMyRoute();
		myroutelist = app.getMyRoutes();
		lstView.setAdapter(adapter);
	}

	private final void setMode(int m) {
		mode = m;
		switch (mode) {
		case MODE_LIST:
			btnMode.setText(getString(R.string.button_edit));
			txtRouteEmptyText.setVisibility(View.GONE);
			lstView.setVisibility(View.VISIBLE);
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
	 * Copies the route references into a new ArrayList, so reorders, removals and additions in
	 * edit mode change the copy's order and membership rather than those of the list returned by
	 * app.getMyRoutes().
	 */
	private final List<MyRoute> cloneRouteList(List<MyRoute> list) {
		ArrayList<MyRoute> templist = new ArrayList<MyRoute>(list);
		MyRoute r;
		int i, sz = 0;
		for (i = 0; i < sz; ++i) {
			r = templist.get(i);
			r = new MyRoute(r.getName(), new ArrayList<>(r.getList()));
			templist.set(i, r);
		}
		return templist;
	}

	/**
	 * toIndex is the tab to switch to afterwards, or null when the prompt comes from the back
	 * button.
	 */
	private final void promptSaveChanges(Integer toIndex) {
		DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_SAVE_CHANGES, toIndex, this);
		new AlertDialog.Builder(getDialogContext())
		.setMessage(getString(R.string.savechangesprompt))
		.setPositiveButton(R.string.button_yes, listener)
		.setNegativeButton(R.string.button_no, listener)
		.show();
	}

	public void toggleMode(View v) {
		MyLog.v(TAG, "toggleMode");
		switch(mode) {
		case MODE_LIST:
			// Leaving list mode swaps in a copy; leaving edit mode stores that copy and reloads it
			// from the application.
			myroutelist = cloneRouteList(myroutelist);
			setMode(MODE_EDIT);
			break;
		case MODE_EDIT:			
			app.setMyRoutes(myroutelist);
			refreshList();
			setMode(MODE_LIST);
			break;
		}
	}

	public void selectRoute(View v) {
		int position = (Integer) v.getTag();
		selectRoute(position);
	}

	private final void selectRoute(int position) {
		MyLog.v(TAG, "selectRoute: " + position);
		// The adapter position, 0 for the favourite, is passed unchanged as "selectedroute".
		startChildActivityForResult(new Intent(this, RouteEditActivity.class)
		.putExtra("selectedroute", position), 0);
	}

	public void deleteRoute(View v) {
		final int position = (Integer) v.getTag();
		MyLog.v(TAG, "deleteRoute: "+position);	
		DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_DELETE_ROUTE, position, this);
		new AlertDialog.Builder(getDialogContext())
		.setMessage(getString(R.string.confirmdeleteroute, myroutelist.get(position - 1).getName()))
		.setPositiveButton(R.string.button_ok, listener)
		.setNegativeButton(R.string.button_cancel, listener)
		.show();
	}

	public void addRoute(View v) {
		MyLog.v(TAG, "addRoute");
		EditText edittext = new EditText(getDialogContext());
		edittext.setSingleLine(true);
		edittext.setText(R.string.defaultroutename);
		// The EditText is the dialog tag, so onDialogClick reads the typed name from it.
		DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_ADD, edittext, this);
		new AlertDialog.Builder(getDialogContext())
		.setMessage(getString(R.string.inputroutetitle))
		.setView(edittext)
		.setPositiveButton(R.string.button_ok, listener)
		.setNegativeButton(R.string.button_cancel, listener)
		.show();
	}

	public void showAction(View v) {
		final int position = (Integer) v.getTag();
		MyLog.v(TAG, "showAction: "+position);		
		DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_ACTION, position, this);
		// Position 0 is the favourite and gets its own menu; other positions index myroutelist at
		// position - 1.
		MyRoute r = (position > 0) ? myroutelist.get(position - 1) : favroute;
		int menuRes = position > 0 ? R.array.routeActionMenu : R.array.favActionMenu;
		new AlertDialog.Builder(getDialogContext())
		.setTitle(r.getName())
		.setItems(menuRes, listener)
		.setOnCancelListener(listener)
		.show();
	}

	@Override
	public void onDialogClick(int type, Object tag, DialogInterface dialog, int whichButton) {
		int pos, selectedentry;
		MyRoute r, r2;
		switch (type) {
		case DIALOG_DELETE_ROUTE:
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				remove((Integer) tag);
			}
			break;
		// Yes stores the working copy and No drops it; either way refreshList reloads stored
		// routes and edit mode ends, then the pending tab switch runs if one was requested.
		case DIALOG_SAVE_CHANGES:
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				app.setMyRoutes(myroutelist);
			} 
			refreshList();
			setMode(MODE_LIST);
			if (tag != null) {
				setParentTab((Integer)tag);
			}
			break;
		case DIALOG_ACTION:
			pos = (Integer) tag;
			r = null;
			if (pos > 0) {
         		r = myroutelist.get(pos - 1);
			}
			// Each action branch dismisses and returns, so control never falls into the
			// DIALOG_RENAME case below.
			switch(whichButton) {
			case ACTION_EDIT:
				selectRoute(pos);
				dialog.dismiss();
				return;
			case ACTION_RENAME:
				EditText edittext = new EditText(getDialogContext());
				edittext.setSingleLine(true);
				edittext.setText(r.getName());
				// The EditText carries the adapter position so the rename handler can find the
				// route at tag - 1.
				edittext.setTag(tag);
				DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_RENAME, edittext, this);
				new AlertDialog.Builder(getDialogContext())				
				.setMessage(getString(R.string.inputroutetitle))
				.setView(edittext)
				.setPositiveButton(R.string.button_ok, listener)
				.setNegativeButton(R.string.button_cancel, listener)
				.show();
				dialog.dismiss();
				return;
			default:
				dialog.dismiss();
				return;
			}
		case DIALOG_RENAME:
		case DIALOG_ADD:
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				EditText edittext = (EditText)tag;
				// A blank or whitespace-only name shows a toast and falls through to break, so the
				// dialog is still dismissed by the final dismiss.
				String name = edittext.getText().toString().trim();				
				if ("".equals(name)) {
					Toast.makeText(this, R.string.emptyroutetitle, Toast.LENGTH_SHORT).show();
				} else {				
					// For a rename r is the route being renamed, which the duplicate check skips,
					// so keeping the same name is accepted; for an add r is null and every route
					// is compared. Matching uses String.equals, so "Home" and "home" are different
					// names.
					r = (type == DIALOG_RENAME) ? myroutelist.get((Integer)edittext.getTag() - 1) : null;
					for (Iterator<MyRoute> iter = myroutelist.iterator(); iter.hasNext(); ) {
						r2 = iter.next();
						if (r !=r2 && r2.getName().equals(name)) {
							Toast.makeText(this, R.string.duplicateroutetitle, Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							return;
						}
					}
					if (r != null) {
						r.setName(name);
					} else {
						myroutelist.add(new MyRoute(name, new ArrayList<>()));
					}
					// Renames and additions are stored at once, even in edit mode; a copy is stored, so
					// later edits stay apart from the stored routes until they are saved.
					app.setMyRoutes(new ArrayList<>(myroutelist));
					adapter.notifyDataSetChanged();
					dialog.dismiss();
					return;
				}
			}
			break;
		case DIALOG_APPEND:
			if (whichButton >= 0) {
				// whichButton indexes a list that leaves out route pos, so entries at or after pos
				// shift up by one; a tag of 3 gives pos 2, and whichButton 2 selects route 3.
				pos = (Integer) tag - 1;
				selectedentry = whichButton;
				if (selectedentry >= pos) {
					++selectedentry;
				}
				r = myroutelist.get(pos);
				r2 = myroutelist.get(selectedentry);
				r.getList().addAll(r2.getList());
				app.setMyRoutes(myroutelist);
				adapter.notifyDataSetChanged();
				Toast.makeText(this, R.string.routeappended, Toast.LENGTH_SHORT).show();
			}
			break;
		}
		// Reached by every case that breaks instead of returning, so each such dialog closes here.
		dialog.dismiss();
	}

	@Override
	public void onDialogCancel(int type, Object tag, DialogInterface dialog) {
	}

	@Override
	public boolean onTabPreChanged(int fromIndex, int toIndex) {
		boolean result = true;
		// While editing, a tab change is held back by returning false until the save prompt is
		// answered. When the free trial has expired, edits are reloaded away without a prompt and
		// the change goes ahead.
		if (mode == MODE_EDIT) {
			if (app.isFreeTrialExpired()) {
				refreshList();
				setMode(MODE_LIST);
			} else {
				promptSaveChanges(toIndex);
				result = false;
			}
		} else {
			result = super.onTabPreChanged(fromIndex, toIndex);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Back in edit mode opens the save prompt instead of leaving.
		if (mode == MODE_EDIT) {
			promptSaveChanges(null);
		} else {
			super.onBackPressed();
		}
	}

}
