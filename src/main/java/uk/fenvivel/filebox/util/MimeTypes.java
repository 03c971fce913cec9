package uk.fenvivel.filebox.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for determining Internet Media Types, also known as MIME types, from the filename passed.
 * The type is determined by checking the filename extension, falling back to a built-in set of types defined during object creation and ultimately returning a "*&#47;*" mime-type.
 * 
 */
public class MimeTypes {

    private Map<String, String> mMimeTypes;
    
    /**
     * Creates a new MimeTypes object with an initially empty set of MIME type definitions.
     */
    public MimeTypes() {
        mMimeTypes = new HashMap<String, String>();
    }
    
    /**
     * Adds a MIME type definition, storing the type under the lower-cased extension.
     * 
     * @param type The value of the definition.
     * @param extension The key of the definition, with its leading dot; it is stored in lower case.
     */
    public void put(String type, String extension) {
        // A null extension throws NullPointerException here.
        String ext = extension.toLowerCase();
        mMimeTypes.put(ext, type);
    }
    
    /**
     * Determines the MIME type of a file based on its file name. The mime-type determination is done in the following sequence:
     * 1. Check via the MimeTypeMap
     * 2. Checks the list of additionally defined mime types (see put method)
     * 3. Returns "*&#47;*" if unsure.
     * 
     * @param filename The file name of the file to evaluate.
     * @return The determined mime type.
     */
    public String getMimeType(String filename) {
        String extension = FileUtils.getExtension(filename);
        
        // The extension includes the leading '.', which MimeTypeMap does not expect
        if (extension.length() > 0) {
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1));
            if (mimetype != null) {
                return mimetype;
            }
        }

        // Only this fallback lookup ignores case; MimeTypeMap above receives the extension in its
        // original case.
        extension = extension.toLowerCase();
        // The leading dot is kept here, so "Doc.PDF" is looked up as ".pdf".
        String mimetype = mMimeTypes.get(extension);
        if (null == mimetype) {
            // Callers never receive null: an unknown or missing extension yields the wildcard
            // type.
            mimetype = "*/*";
        }
        return mimetype;
    }
}
