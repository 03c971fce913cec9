/*
 * Stand-in for the outside IconContextMenu library, which no registry here serves: a small working
 * replacement with only what FileBox calls. It shows a menu resource's items, each with its icon
 * and title, in a dialog and hands the chosen MenuItem to the listener.
 */
package yuku.iconcontextmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class IconContextMenu {

	public interface IconContextItemSelectedListener {
		void onIconContextItemSelected(MenuItem item, Object info);
	}

	private final Activity parent;
	private final List<MenuItem> items = new ArrayList<MenuItem>();
	private IconContextItemSelectedListener listener;

	public IconContextMenu(Activity parent, int menuId) {
		this.parent = parent;
		Menu menu = new PopupMenu(parent, new View(parent)).getMenu();
		parent.getMenuInflater().inflate(menuId, menu);
		for (int i = 0; i < menu.size(); i++)
			items.add(menu.getItem(i));
	}

	public void setOnIconContextItemSelectedListener(IconContextItemSelectedListener listener) {
		this.listener = listener;
	}

	public void show() {
		ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(parent, android.R.layout.select_dialog_item, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup group) {
				TextView view = (TextView) super.getView(position, convertView, group);
				view.setCompoundDrawablesWithIntrinsicBounds(getItem(position).getIcon(), null, null, null);
				return view;
			}
		};
		new AlertDialog.Builder(parent).setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null)
					listener.onIconContextItemSelected(items.get(which), null);
			}
		}).show();
	}
}
