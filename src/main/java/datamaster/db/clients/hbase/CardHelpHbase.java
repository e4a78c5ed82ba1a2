/*
 * Builds the data of one node's card from HBase: controls from the node type's control map,
 * attribute metadata from the "attrs" table, values from the node row's own cells, and inheritance
 * state by walking the parent nodes. The constructor loads the node row once into nodeVals, and
 * the later steps read it. fillControls must run first, because fillCardValues and initTypeAttrs
 * test controls and initTypeAttrs and initInherit use the inheritData it seeds. Access rights are
 * OR-ed together from per-group cells of the same row.
 */
package datamaster.db.clients.hbase;

import datamaster.db.clients.CardHelp;
import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.KEYS;
import datamaster.db.dataobjects.CardAttr;
import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Control;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;
import datamaster.utils.structs.ProtoCalcAttr;
import datamaster.utils.structs.ProtoTypeAttr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CardHelpHbase extends CardHelp {
    /**
     * All cells of the node row keyed by column name; null when the node id is negative.
     */
    private final Map<String, byte[]> nodeVals;

    public CardHelpHbase(ConnectItem con, long node, int view, List<Long> navNodes) {
        super(con, view, navNodes);

        // A negative node id means there is no node row. Node -12 gives type 12, idn -1 and parent
        // and mode -1. For a real node, the ST, SP and SM cells hold its type, parent and mode.
        nodeVals = node < 0 ? null : nodeHbase().getAll("node", node);
        type = node >= 0 && nodeVals.containsKey("ST") ? DMUtils.toInt(nodeVals.get("ST")) : -(int) node;
        idn = node < 0 ? -1 : node;
        parent = nodeVals != null ? DMUtils.toLong(nodeVals.getOrDefault("SP", null)) : -1;
        mode = nodeVals != null ? DMUtils.toInt(nodeVals.getOrDefault("SM", null)) : -1;

    }

    protected NodeHbase nodeHbase() {
        return (NodeHbase) con.inode();
    }

    private ConfHbase confHbase() {
        return (ConfHbase) con.iconf();
    }

    @Override
    protected void fillControls() {
        controls = new HashMap<>();
        // The control map column is chosen by precedence: role 2 gives "r2ctrls"; with no role,
        // view 5 gives "v5ctrls"; otherwise "ctrls".
        String field = con.role() != -1 ? "r" + con.role() + "ctrls" : realView != -1 ? "v" + realView + "ctrls" : "ctrls";
        byte[] ctrlData = nodeHbase().binScalar("types", field, type);
        Map<String, byte[]> mpCtrls = DMUtils.toMap(String.class, byte[].class, ctrlData);
        if (!DMUtils.isEmpty(mpCtrls)) {
            mpCtrls.forEach((ctrl, data) -> {
                // Each control entry is an integer list: attribute id, a second value and an
                // optional parent-table attribute id.
                List<Integer> lst = DMUtils.toList(Integer.class, data);
                if (lst != null) {
                    controls.computeIfAbsent(lst.get(0), key -> new ArrayList<>());
                    controls.get(lst.get(0)).add(ctrl);
                    int idpa = lst.size() > 2 ? lst.get(2) : -1;
                    // A control with a parent table goes only to parentTables; otherwise attribute
                    // ids up to 100 record the second value in faceData.
                    if (idpa != -1) {
                        parentTables.computeIfAbsent(idpa, key -> new ArrayList<>());
                        parentTables.get(idpa).add(Control.of(ctrl, lst.get(0), lst.get(1)));
                    } else if (lst.get(0) <= 100)
                        faceData.put(ctrl, lst.get(1));
                }
            });
        }
        // Attributes whose control names pass isCheckBox start at -1, meaning their inheritance is
        // still unresolved.
        inheritData = StreamMap.streamMap(controls).filterVal(this::isCheckBox).toMap(key -> key, val -> -1);
    }

    @Override
    protected void fillCardValues() {
        vals = new HashMap<>();
        if (idn == -1 || nodeVals == null) return;

        // SC and SD values are kept under the pseudo-ids -3 and -4, which initTypeAttrs appends to
        // the type's attributes.
        if (nodeVals.containsKey("SC"))
            vals.put(-3, nodeVals.get("SC"));
        if (nodeVals.containsKey("SD"))
            vals.put(-4, nodeVals.get("SD"));

        StreamMap.streamMap(nodeVals).filterKey(KEYS::IS_ATTR_KEY)
                .filterVal(val -> !DMUtils.isEmpty(val))
                .forEach((key, val) -> {
                    // The attribute id is the text after the first two characters, and the second
                    // character picks the decoding: 'C' via toBytes, 'T' unzipped, 'M' replaced by
                    // an MD5 Base64 digest, any other character kept raw.
                    int ida = DMUtils.parseInt(key.substring(2));
                    char sl = key.charAt(1);
                    if (sl == 'C')
                        vals.put(ida, DMUtils.toBytes(val));
                    else if (sl == 'T')
                        vals.put(ida, IOWorker.unzip(val));
                    else if (sl == 'M')
                        vals.put(ida, DMUtils.toBytes(DMUtils.md5Base64(val)));
                    else vals.put(ida, val);
                });

        // Only link attributes that have a control are resolved, to "id::label" from the first
        // reference. 'S' looks up a node label and 'U' a user title; an empty label leaves no
        // value.
        StreamMap.streamMap(nodeVals).filterKey(key -> KEYS.IS_LINK_KEY(key) && (key.charAt(1) == 'S' || key.charAt(1) == 'U'))
                .forEach((key, val) -> {
                    int ida = DMUtils.parseInt(key.substring(2));
                    if (controls.containsKey(ida)) {
                        List<List<String>> lrefs = DMUtils.toDList(String.class, val);
                        if (lrefs != null) {
                            String node2 = lrefs.get(0).get(0);
                            long lnode2 = DMUtils.parseLong(node2);
                            String slabel = key.charAt(1) == 'S' ? con.inode().label(lnode2) : con.iadmin().userTitle(lnode2);
                            if (DMUtils.isNotEmpty(slabel)) {
                                vals.put(ida, concat(node2, "::", slabel));
                            }
                        }
                    }

                });

    }


    @Override
    protected void initControlConds() {
        // true loads the visibility conditions and false the enable conditions of this form.
        byte[] vis = confHbase().ctrlCondBytes(form(), true);
        byte[] en = confHbase().ctrlCondBytes(form(), false);
        mpVis = Cond.parseMap(vis);
        mpEn = Cond.parseMap(en);
    }

    @Override
    protected List<CardAttr> initTypeAttrs() {
        // The card can be changed when the right is negative or has bit 0x8000: 0x8001 qualifies,
        // 0x0001 does not.
        boolean changeCard = cbuild.right < 0 || (cbuild.right & 0x8000) == 0x8000;
        List<CardAttr> aiList = new ArrayList<>();
        List<Integer> typeAttrs = DMUtils.toList(Integer.class, nodeHbase().binScalar("types", "attrs", type));
        // A type without an attrs list yields no attributes at all, not even -3 and -4.
        if (typeAttrs != null) {
            typeAttrs.add(-3);
            typeAttrs.add(-4);
        }
        StreamDM.streamDM(typeAttrs).withAll(ida -> controls.containsKey(ida), ida -> {
            CardAttr ai = new CardAttr();
            ai.id = ida;
            if(ida==-3 || ida == -4) ai.atp = 4;
            // Columns are prefixed with the type. Index 0 is options, 1 add_options (127 when
            // missing), 2 the attribute type, 3 calc and 4 child. Option 2 on a real node marks
            // the attribute locked (-2) unless it is already set.
            nodeHbase().rowScalar("attrs", ida, row -> {
                int opt = row.ival(0);
                if (opt == 2 && idn != -1) //lock
                    inheritData.putIfAbsent(ida, -2);
                ProtoTypeAttr child = (ProtoTypeAttr) DMUtils.toClass(ProtoTypeAttr.class, row.bytes(4));
                boolean isNoConnect = child != null && child.childParam == 1;
                // Option 4 turns into -1 when the child parameter is 1.
                ai.intParam1 = opt == 4 && isNoConnect ? -1 : opt;
                ai.intParam2 = row.ival(1, 127);
                ai.atp = row.ival(2);
                ProtoCalcAttr calc = (ProtoCalcAttr) DMUtils.toClass(ProtoCalcAttr.class, row.bytes(3));
                int idFun = calc == null ? -1 : calc.fun;
                String sVirt = calc == null ? "" : calc.expression;
                // An attribute counts as calculated when it has a function or a non-empty
                // expression; only expression-based attributes fill mpCalc.
                ai.isCalc = idFun != -1 || !sVirt.isEmpty();
                setChangeble(ai, changeCard);
                if (idFun == -1 && !sVirt.isEmpty())
                    ai.initCalcMap(sVirt, mpCalc);
            }, new String[]{"t" + type + "options", "t" + type + "add_options", "id_attrtype", "t" + type + "calc", "t" + type + "child"});
            initAttrCore(ai);
            // Type 9 and table types also load their table description.
            if (ai.atp == 9 || AttrTypes.isTable(ai.atp)) {
                ai.initTable(con);
            }
            aiList.add(ai);
        });

        return aiList;
    }

    @Override
    protected void initInherit() {
        // Returns early unless some attribute is still unresolved (-1).
        if (inheritData == null || StreamDM.streamDM(inheritData.values()).noneMatch(ival -> ival == -1)) return;

        int setsize = 0;
        Set<Integer> mpDefault = new HashSet<>();

        // Cells whose keys start with "df" mark attributes that have a default value on this node.
        StreamMap.streamMap(nodeVals).filter((s, val) -> s.startsWith("df") && !DMUtils.isEmpty(val)).forEach((key, val) -> DMUtils.parseInt(key.substring(2), mpDefault::add));
        long inode = parent == -1 ? con.inode().parent(idn) : parent;

        // walk up the parent chain until every unresolved attribute is found in an ancestor type
        while (inode != -1) {
            int iType = con.inode().type(inode);
            List<Integer> typeAttrs = DMUtils.toList(Integer.class, nodeHbase().binScalar("types", "attrs", iType));

            for (int ia : inheritData.keySet()) {
                if (inheritData.get(ia) == -1 && typeAttrs != null && typeAttrs.contains(ia)) {
                    // Found in an ancestor's type: 1 when the node has its own default for it,
                    // otherwise 2.
                    inheritData.put(ia, mpDefault.contains(ia) ? 1 : 2);
                    setsize++;
                }
            }
            if (setsize == inheritData.size())
                break;
            inode = con.inode().parent(inode);
        }
        if (setsize != inheritData.size()) {
            // Attributes still unresolved after the whole chain become 0.
            StreamDM.streamDM(inheritData.keySet()).withAll(ia -> inheritData.get(ia) == -1, ia -> inheritData.replace(ia, 0));
        }
    }

    @Override
    protected void setLastNode() {
        // Records this node as the user's last node in the users table.
        if (idn != -1)
            nodeHbase().put("users", con.user(), "id_node", idn);
    }


    @Override
    public long nodeRights() {
        long result = 0L;
        byte[] groups = nodeHbase().binScalar("users", "groups", con.user());
        List<Long> lgroups = DMUtils.toList(Long.class, groups);
        if (lgroups != null) {
            for (Long group : lgroups) {
                // Rights from all of the user's groups are OR-ed, and a missing group cell counts
                // as 0. Groups holding 0x1 and 0x8000 give 0x8001.
                result |= DMUtils.toLong(nodeVals.getOrDefault(KEYS.GROUP_BUILD(group), DMUtils.toBytes(0)));
            }
        }
        return result;
    }
}
