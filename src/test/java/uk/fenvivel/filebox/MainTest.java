package uk.fenvivel.filebox;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Test
	public void startShowsFourTabsAndTheHeader() throws Exception {
		Main main = Robo.startMain();
		TabWidget tabs = main.mTabHost.getTabWidget();
		assertEquals(4, tabs.getTabCount());
		assertEquals("Files", ((TextView) tabs.getChildTabViewAt(0).findViewById(R.id.tab_text)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.logo).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.add_button).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.clear_button).getVisibility());
	}
}
