package uk.fenvivel.filebox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.fenvivel.filebox.util.MimeTypes;

@RunWith(RobolectricTestRunner.class)
public class MimeTypesTest {
	@Test
	public void aPutTypeIsFoundByItsExtensionAndUnknownNamesGetTheWildcard() {
		MimeTypes mimeTypes = new MimeTypes();
		// put takes the extension with its leading dot.
		mimeTypes.put(Consts.NOTES_MIMETYPE, "." + Consts.NOTES_EXTENSION);
		assertEquals(Consts.NOTES_MIMETYPE, mimeTypes.getMimeType("Shopping.FBN"));
		assertEquals("application/pdf", mimeTypes.getMimeType("report.v2.pdf"));
		assertEquals("*/*", mimeTypes.getMimeType("README"));
		assertEquals("*/*", mimeTypes.getMimeType("data.unknownext"));
	}
}
