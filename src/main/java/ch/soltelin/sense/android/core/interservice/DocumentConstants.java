package ch.soltelin.sense.android.core.interservice;

/**
 * Containts all the constants used by the document manipulation
 */
public interface DocumentConstants {

    /**
     * Remote action identifier used to get a business app delegate for the Viewer business app
     */
    public static final String ACTION_GET_DOCUMENT_VIEWER = "ch.soltelin.sense.android.core.action.GET_DOCUMENT_VIEWER";

    /**
     * Remote action identifier used to dispay a PDF file
     */
    public static final String ACTION_DISPLAY_PDF = "ch.soltelin.sense.android.core.action.DISPLAY_PDF";

    /**
     * Remote action identifier used to dispay an image file
     */
    public static final String ACTION_DISPLAY_IMAGE = "ch.soltelin.sense.android.core.action.DISPLAY_IMAGE";

    /**
     * Remote action identifier used to dispay a video file
     */
    public static final String ACTION_DISPLAY_VIDEO = "ch.soltelin.sense.android.core.action.DISPLAY_VIDEO";

    /**
     * Name of the mandatory extra containing the local path of the file to display
     */
    public static final String EXTRA_FILE_PATH = "ch.soltelin.sense.android.core.EXTRA_FILE_PATH";

    /**
     * Name of the extra containing a user friendly name that can be used as a title for the document
     */
    public static final String EXTRA_FILE_NAME = "ch.soltelin.sense.android.core.EXTRA_FILE_NAME";

    /**
     * Name of the optional extra containing a boolean to tell the other app whether or not the file should be deleted upon leaving the viewer
     */
    public static final String EXTRA_DELETE_FILE = "ch.soltelin.sense.android.core.EXTRA_DELETE_FILE";

    /**
     * Remote action identifier used to store a file on the internal remote storage
     */
    public static final String ACTION_STORE_FILE = "ch.soltelin.sense.android.core.action.STORE_FILE";

    /**
     * Remote action identifier used to select a file on the internal remote storage
     */
    public static final String ACTION_SELECT_FILE = "ch.soltelin.sense.android.core.action.SELECT_FILE";

    /**
     * Defines the type of operation that we want to do on the file manipulation application
     */
    public static final String EXTRA_REQUEST_TYPE = "ch.soltelin.sense.android.core.EXTRA_REQUEST_TYPE";

    /**
     * Identifies the remote folder where the file will be stored
     */
    public static final String EXTRA_DESTINATION_FOLDER_ID = "ch.soltelin.sense.android.core.EXTRA_DESTINATION_FOLDER_ID";

    /**
     * Printable name of the remote folder where the file will be stored
     */
    public static final String EXTRA_DESTINATION_FOLDER_NAME = "ch.soltelin.sense.android.core.EXTRA_DESTINATION_FOLDER_NAME";

    /**
     * Name of the temporary file to store the stream in when receiving data or sending them
     */
    public static final String TEMP_FILE_NAME = "temp";

    /**
     * Each pattern is used with String.matches, so it must match the whole name. "^.*" accepts any
     * prefix, and the extension must end the name: "a.pdf.txt" is TEXT, not PDF.
     */
    public static final String PDF_PATTERN= "^.*\\.(pdf|PDF)";
    /**
     * Only all-lower or all-upper extensions match, so "photo.Jpg" matches none of these patterns
     * and ends up NOT_SUPPORTED.
     */
    public static final String IMAGE_PATTERN= "^.*\\.(jpg|JPG|jpeg|JPEG|png|PNG|gif|GIF|bmp|BMP)";
    public static final String VIDEO_PATTERN= "^.*\\.(3gp|3GP|mp4|MP4)";
    public static final String WORD_PATTERN= "^.*\\.(doc|DOC|docx|DOCX)";
    public static final String EXCEL_PATTERN= "^.*\\.(xls|XLS|xlsx|XLSX)";
    public static final String POWERPOINT_PATTERN= "^.*\\.(ppt|PPT|pptx|PPTX)";
    public static final String TEXT_PATTERN= "^.*\\.(txt|TXT)";

    /**
     * NOT_SUPPORTED is the fallback for names matching no pattern. A new type needs its own
     * pattern and a branch in DocumentUtils.getFileType.
     */
    public enum FileType {
        NOT_SUPPORTED, PDF, IMAGE, VIDEO, WORD, EXCEL, POWERPOINT, TEXT
    }

}
