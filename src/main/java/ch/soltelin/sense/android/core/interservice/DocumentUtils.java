/*
 * Classifies a file name by its extension, using the regular expressions in DocumentConstants, and
 * checks whether a display service is available for that kind of file. It also maps each request
 * type to and from a fixed integer code.
 */
package ch.soltelin.sense.android.core.interservice;

import ch.soltelin.sense.android.core.service.SenseCore;

public class DocumentUtils {

    /**
     * Defines the type of operation that we want to do on the file manipulation application
     */
    public enum RequestType {
        CREATE_FOLDER(0), RENAME_ITEM(1), DELETE_FOLDER(2), SAVE_FILE(3), MOVE_FILE(4), UPLOAD_FILE_ON_REMOTE(5), SELECT_LOCAL_FILE(6), SELECT_APPLICATION_FILE(7);

        private int value;

        private RequestType(int value) {
            this.value = value;
        }

        /**
         * Scans all constants in declaration order and returns the first one with an equal code.
         * It returns null, not an exception, for an unknown code such as 8 or -1, so callers must
         * check the result.
         */
        public static RequestType fromValue(int value) {
            for (RequestType t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            return null;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Tests the patterns in a fixed order and returns the first match. String.matches must cover
     * the whole name, so the extension has to be the very end: 'report.PDF' gives PDF, while
     * 'report.Pdf' and 'photo.jpg.bak' give NOT_SUPPORTED. A null name throws
     * NullPointerException.
     */
    public static DocumentConstants.FileType getFileType (String fileName) {
        if (fileName.matches(DocumentConstants.PDF_PATTERN)){
            return DocumentConstants.FileType.PDF;

        }else if (fileName.matches(DocumentConstants.IMAGE_PATTERN)){
            return DocumentConstants.FileType.IMAGE;

        }else if (fileName.matches(DocumentConstants.VIDEO_PATTERN)){
            return DocumentConstants.FileType.VIDEO;

        }else if (fileName.matches(DocumentConstants.WORD_PATTERN)){
            return DocumentConstants.FileType.WORD;

        }else if (fileName.matches(DocumentConstants.EXCEL_PATTERN)){
            return DocumentConstants.FileType.EXCEL;

        }else if (fileName.matches(DocumentConstants.POWERPOINT_PATTERN)){
            return DocumentConstants.FileType.POWERPOINT;

        }else if (fileName.matches(DocumentConstants.TEXT_PATTERN)){
            return DocumentConstants.FileType.TEXT;
        }
        return DocumentConstants.FileType.NOT_SUPPORTED;
    }

    /**
     * Only PDF, image and video names can be supported, and only if the service reports the
     * matching display action as available. Word, Excel, PowerPoint, text and other names return
     * false without querying the service.
     */
    public static boolean isFileSupported (String fileName, SenseCore.SenseCoreBusinessService service) {
        if (fileName.matches(DocumentConstants.PDF_PATTERN)){
            return service.isServiceAvailable(DocumentConstants.ACTION_DISPLAY_PDF);

        }else if (fileName.matches(DocumentConstants.IMAGE_PATTERN)){
            return service.isServiceAvailable(DocumentConstants.ACTION_DISPLAY_IMAGE);

        }else if (fileName.matches(DocumentConstants.VIDEO_PATTERN)){
            return service.isServiceAvailable(DocumentConstants.ACTION_DISPLAY_VIDEO);

        }
        return false;
    }
}
