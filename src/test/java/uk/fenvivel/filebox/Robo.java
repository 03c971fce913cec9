package uk.fenvivel.filebox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts Main as the launcher would and waits for the file manager's threads.
 */
class Robo {
	static Main startMain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
		return main;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static FileManagerActivity tab(Main main, int text) {
		return (FileManagerActivity) main.getLocalActivityManager().getActivity(main.getString(text));
	}

	/** Lets the scan or search under way finish and its rows arrive. */
	static void settle(FileManagerActivity fm) throws InterruptedException {
		idle();
		if (fm.mDirectoryScanner != null)
			fm.mDirectoryScanner.join();
		if (fm.mSearchThread != null)
			fm.mSearchThread.join();
		idle();
	}

	static List<String> sorted(List<String> names) {
		java.util.Collections.sort(names);
		return names;
	}

	static List<String> rows(FileManagerActivity fm) {
		ListAdapter adapter = fm.getListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((IconifiedText) adapter.getItem(i)).getText());
		return names;
	}
}
