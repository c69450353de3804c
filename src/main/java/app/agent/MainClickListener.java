/*
 * Routes a view click to a MainActivity action chosen by the type fixed at construction. Type 0
 * calls checkForUpdate(false), types 2 and 3 reload the server page, and type 1 or any other value
 * calls resolveServerChoice.
 */
package app.agent;

import android.view.View;

import com.ralvilia.mobile.MainActivity;

public final class MainClickListener implements View.OnClickListener {
	public final int type;
	public final MainActivity activity;

	public MainClickListener(MainActivity activity, int type) {
		this.type = type;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		switch(type) {
		case 0:
			activity.checkForUpdate(false);
			return;
		case 1:
			activity.resolveServerChoice();
			return;
		case 2:
			activity.loadServerPage();
			return;
		case 3:
			activity.loadServerPage();
			return;
		default:
			activity.resolveServerChoice();
			return;
		}
	}
}
