/*
 * Shared constants for the app: the log tag, intent extra keys, handler message codes, browser
 * URLs and result codes, and the folder, file name and format patterns for notes and voice memos.
 */
package uk.fenvivel.filebox;

public class Consts {
	public static final String LOG_ID = "filebox";

    public static final String KEY_CURRENT_DIRECTORY = "current_dir";
    public static final String KEY_GOTO_DIRECTORY = "goto_dir";

	/**
	 * The message codes in the 600 to 607 range are each distinct.
	 */
	public static final int MESSAGE_ADD_DIRECTORY 	 = 600;

    public static final String SUPPORT_EMAIL = "support@filebox-dev.example";
    
    public static final String[] MORE_INFO_URIS = new String[] {
        "http://www.filebox-dev.example/more-apps.htm",
        "http://social.filebox-dev.example/pages/Developer/100000000000000",
        "http://news.filebox-dev.example/Developer"};

	/**
	 * The folder names begin and end with a slash.
	 */
	public static final String NOTES_DIR = "/My Notes/";
    public static final String NOTES_MIMETYPE = "application/filebox-note";
    public static final String KEY_NOTE_NAME = "note_name";
    public static final String NOTES_EXTENSION = "fbn";
    /**
     * The browser screen fills the %s with the URL-encoded search words.
     */
    public static final String BROWSER_SEARCH_URL = "http://www.google.com/search?q=%s";
    
    public static final int MESSAGE_GOTO_DIR 	 		= 605;
    public static final int MESSAGE_GOTO_HOME 	 		= 602;
    public static final int MESSAGE_GOTO_VOICE_MEMOS 	= 601;
    public static final int MESSAGE_GOTO_NOTES 	 		= 604;
    public static final int MESSAGE_SEARCH 				= 603;
    public static final int MESSAGE_GO_BACK 			= 606;
    public static final int MESSAGE_SHOW_MENU 			= 607;
    
    /**
     * Result codes the browser returns when its home or downloads button ends it.
     */
    public static final int RESULT_HOME = 1;
	public static final int RESULT_DOWNLOADS = 2;
	public static final String BROWSER_DEFAULT_URL = "http://google.com/";

	/**
	 * The pattern puts the day before the month: year, day, month, then time down to milliseconds.
	 */
	public static final String VOICE_MEMO_DATE_FORMAT = "yyyyddMMHHmmssSSS";
	public static final String VOICE_MEMO_DIR = "/My Recordings/";
	
	public static final String FILE_MANAGER_TYPE_KEY    = "type";
	public static final int    FILE_MANAGER_TYPE_NORMAL = 0;
	public static final int    FILE_MANAGER_TYPE_FAVORITES = 1;

    public static final String VOICE_MEMO_FILENAME = "voice_memo-%s.amr";

	
}
