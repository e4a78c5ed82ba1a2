/*
 * Holds one card attribute: its type code, raw value bytes, visibility and enable conditions,
 * table parameters and the attributes its calculation depends on. initTable loads table parameters
 * for this id, initCalcMap records this attribute as a dependent of the attributes it references,
 * and data() decodes the stored bytes by type.
 */
package datamaster.db.dataobjects;

import datamaster.db.clients.ConnectItem;
import datamaster.db.structs.AttrType;
import datamaster.db.structs.STCond;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CardAttr {
    public int	id = -1;
    public int	atp = 0;
    public byte[] value = null;
    public List<String> controls = null;
    public List<String> visConds = null;
    public List<String> enConds = null;
    public TableParams tableParam = null;
    public int inheritParam = -1;
    public int intParam1 = 0;

    public boolean changeble;
    public boolean isCalc = false;
    public List<Integer> calcDependAttrs = null;
    public int intParam2 = 0;
    public List<Control> parentCtrl = null;

    public void initTable(ConnectItem con) {
        tableParam = con.iconf().tableParamsInit(id);
    }

    /**
     * Each attribute id matched in the expression becomes a key whose list gains this id, giving a
     * map from referenced attribute to dependents. An id matched twice adds this id twice.
     */
    public void initCalcMap(String calcAttr, Map<Integer, List<Integer>> calcMap) {
        List<Integer> attrs = STCond.matchAttrs(calcAttr);
            attrs.forEach(ida -> {
            calcMap.computeIfAbsent(ida, key -> new ArrayList<>());
            calcMap.get(ida).add(id);
        });
    }

    public Object data() {
        // The type code picks the AttrType that turns the raw bytes back into an object.
        return AttrType.of(atp).recover(value, true);
    }
}
