/*
 * Carries a received file and a name as two public mutable fields.
 */
package datamaster.db.structs;

import java.io.File;

public class FileReceivedData {
    public String name;
    public File file;
}
