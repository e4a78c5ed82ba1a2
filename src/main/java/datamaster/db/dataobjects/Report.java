/*
 * Plain report record with an id, name, template bytes, PDF flag, order and child reports, plus
 * factories.
 */
package datamaster.db.dataobjects;

import datamaster.utils.structs.ProtoReport;

import java.util.List;

public class Report {
    public int id = -1;
    public String name = "";
    public byte[] templateBytes = null;
    public int isPdf = 0;
    public int order = 0;
    /**
     * Left null by every factory here, so callers must check before walking the tree.
     */
    public List<Report> children;

    public static Report of(int id, String name) {
        Report r = new Report();
        r.id = id;
        r.name = name;
        return r;
    }

    public static Report of(int id, String name, int order) {
        Report r = of(id, name);
        r.order = order;
        return r;
    }

    /**
     * Builds a ProtoReport, not a Report, setting only its id and name.
     */
    public static ProtoReport proto(int id, String name) {
        ProtoReport res = new ProtoReport();
        res.id = id;
        res.name = name;
        return res;
    }
}
