/*
 * Exposes a query's Attr columns and its aprefixes list; startIndex defaults to 0, and
 * isCalcFaceType to false.
 */
package datamaster.db.structs;

import datamaster.db.dataobjects.Attr;

import java.util.List;

public interface IQuery {
    List<Attr> attrCols();
    List<String> aprefixes();
    default int startIndex() { return 0; }
    default boolean isCalcFaceType() { return false; }
}
