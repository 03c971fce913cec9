package uk.fenvivel.filebox;

import java.util.Comparator;

/**
 * Orders file list rows by name, ignoring case.
 */
public class ICComparator implements Comparator<IconifiedText> {

	public int compare(IconifiedText a, IconifiedText b) {
		return a.getText().compareToIgnoreCase(b.getText());
	}
}
