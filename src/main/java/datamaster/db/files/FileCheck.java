/*
 * Immutable, serializable result of checking a file, carrying one CheckCode value plus an optional
 * string. The factory methods pass the string to a private constructor, which keeps it as url only
 * for URL and as codeName only for success or media codes. The query methods then read the code
 * back as booleans or filtered strings.
 */
package datamaster.db.files;

import java.io.Serializable;

public class FileCheck implements Serializable {

    private static final long serialVersionUID = 1000L;

    /**
     * Only one code is held per result, so at most one of the is-methods below returns true,
     * except that isMedia and isVideo overlap for VIDEO.
     */
    public static final class CheckCode {
        public static final int SUCCESS = 0;
        public static final int NO_FILE = 1;
        /**Файла/папки нет или нет прав*/
        public static final int NO_RIGHTS = 2;
        public static final int NOT_FOUND = 3;
        public static final int URL = 4;
        public static final int VIDEO = 5;
        public static final int AUDIO = 6;
    }

    /**
     * Without a string, both url and codeName end up empty whatever the code.
     */
    public static FileCheck of(int code) {
        return new FileCheck(code, "");
    }

    public static FileCheck of(int code, String url) {
        return new FileCheck(code, url);
    }

    private FileCheck(int code, String url) {
        this.code = code;
        // For example, of(URL, "x") keeps url "x" and codeName "", while of(SUCCESS, "x") keeps
        // url "" and codeName "x".
        this.url = code == CheckCode.URL? url : "";
        this.codeName = code == CheckCode.SUCCESS || isMedia()? url : "";

    }

    private final int code;
    private final String url;
    private final String codeName;


    public boolean isEmpty() {
        return code == CheckCode.NO_FILE;
    }

    public boolean isNotFound() {
        return code == CheckCode.NOT_FOUND;
    }

    public boolean isNoRights() {
        return code == CheckCode.NO_RIGHTS;
    }

    /**
     * Returns the stored string rather than a boolean; an empty result means the code is not URL.
     */
    public String isURL() {
        return code == CheckCode.URL? url : ""; 
    }
    
    public String codeName() {
        return code == CheckCode.SUCCESS || isMedia()? codeName : ""; 
    }

    public boolean isMedia() {
        return code == CheckCode.VIDEO || code == CheckCode.AUDIO;
    }

    public boolean isVideo() {
        return code == CheckCode.VIDEO;
    }

    /**
     * True for the same codes that fill codeName: SUCCESS, VIDEO and AUDIO.
     */
    public boolean canSign() {
        return code == CheckCode.SUCCESS || isMedia();
    }
}
