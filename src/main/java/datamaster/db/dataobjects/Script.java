/*
 * Holds a script's definition: numbered objects, a list of actions with their conditions and file
 * mappings, and a few header fields. Everything converts to and from the Proto* structs that
 * DMUtils serializes. Actions point at objects by list index and also embed "[O n]" tokens in
 * text, so postDeleted must renumber both when an object is removed. Cond.check evaluates a single
 * condition against a value. Result carries the outcome of a run. The non-static inner classes
 * SetData, Update, Del and DelType are logged ActConf operations that read and change the
 * enclosing script's id and type.
 */
package datamaster.db.dataobjects;

import datamaster.db.clients.ConnectItem;
import datamaster.db.logs.LogEvent;
import datamaster.db.script.ScriptRun;
import datamaster.db.structs.AttrType;
import datamaster.db.structs.DataTable;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoScript;
import datamaster.utils.structs.ProtoScriptAction;
import datamaster.utils.structs.ProtoScriptActionCond;
import datamaster.utils.structs.ProtoScriptActionFile;
import datamaster.utils.structs.ProtoScriptObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Script owns its objects and actions lists directly, and the nested Object class hides
 * java.lang.Object inside this file. That is why the plain Java type is always written out as
 * java.lang.Object below.
 */
public class Script {
    /**
     * A value of -1 means the script has no stored id yet; Update.run uses exactly this test to
     * decide between deleting and allocating a new id.
     */
    public int id = -1;
    public int mode = 0;
    public int typeEvent = 0;
    public int type = -1;
    public String strParam1 = "";
    public String strParam2 = "";
    public String strParam3 = "";
    public int attr = -1;
    /**
     * Stays null until proto or init fills it; init also guarantees at least one entry, the root
     * object with order 0.
     */
    public List<Object> objects = null;
    public List<Action> actions = null;

    //Create one -----
    public static Script ofId(int id) {
        // Builds a script selected only by id, with type, attr and typeEvent all set to -1 and
        // mode set to 1.
        return of(id, -1, -1, -1, 1);
    }

    public static Script ofAttr(int id, int attr) {
        return of(id, -1, attr, -1, 1);
    }

    public static Script ofType(int id, int type, int typeEvent) {
        return of(id, type, -1, typeEvent, 1);
    }

    /**
     * The typeScript argument is stored in typeEvent, so ofType's typeEvent arrives here under
     * that name.
     */
    public static Script of(int id, int type, int attr, int typeScript, int mode) {
        Script bld = new Script();
        bld.id = id;
        bld.type = type;
        bld.attr = attr;
        bld.typeEvent = typeScript;
        bld.mode = mode;
        return bld;
    }

    //proto----------------
    public static Script proto(byte[] data) {
        // Returns null when the bytes do not deserialize, so callers must check for null before
        // using the result.
        ProtoScript pc = (ProtoScript) DMUtils.toClass(ProtoScript.class, data);
        if (pc == null) {
            return null;
        }
        Script script = new Script();
        script.id = pc.id;
        script.mode = pc.mode;
        script.typeEvent = pc.typeEvent;
        script.type = pc.type;
        script.strParam1 = pc.strParam1;
        script.strParam2 = pc.strParam2;
        script.strParam3 = pc.strParam3;
        script.attr = pc.attr;
        // Each proto element is converted through the matching of(...) factory, so the nested
        // lists hold Script.Object and Script.Action values, not proto structs.
        script.objects = StreamDM.streamDM(pc.objects).mapList(Object::of);
        script.actions = StreamDM.streamDM(pc.actions).mapList(Action::of);
        return script;
    }

    /**
     * Inverse of proto: the lists are converted back into proto arrays element by element through
     * each element's proto().
     */
    public byte[] bytes() {
        ProtoScript script = new ProtoScript();
        script.id = id;
        script.mode = mode;
        script.typeEvent = typeEvent;
        script.type = type;
        script.strParam1 = strParam1;
        script.strParam2 = strParam2;
        script.strParam3 = strParam3;
        script.attr = attr;
        script.objects = (ProtoScriptObject[]) StreamDM.streamDM(objects).map(Object::proto).toArray(ProtoScriptObject[]::new);
        script.actions = (ProtoScriptAction[]) StreamDM.streamDM(actions).map(Action::proto).toArray(ProtoScriptAction[]::new);
        return DMUtils.toBytes(script);
    }

    /**
     * Replaces only objects and actions and keeps id, type and the other header fields. Even if
     * the data is null or unparseable, the empty check below still runs. For example, with no
     * usable data and no objects, objects becomes a single root Object with order 0 and
     * parentObject -1.
     */
    public Script init(byte[] data) {
        ProtoScript pc = (ProtoScript) DMUtils.toClass(ProtoScript.class, data);
        if (pc != null) {
            objects = StreamDM.streamDM(pc.objects).mapList(Object::of);
            actions = StreamDM.streamDM(pc.actions).mapList(Action::of);
        }
        if (DMUtils.isEmpty(objects)) {
            objects = new ArrayList<>();
            Object so = new Object();
            so.order = 0;
            so.parentObject = -1;
            objects.add(so);
        }
        return this;
    }

    /**
     * Derives the file name from the id alone; for example, id 42 gives "script42.xml".
     */
    public String xmlFileName() {
        return "script" + id + ".xml";
    }

    //Object ---------------
    public static class Object {
        /**
         * Other names are derived from this number: varName and varNameMin use order - 999 and
         * varId uses order - 1000. So order 1000 yields "VAR1" and varId 0.
         */
        public int order = 0;
        public int type = 0;
        /**
         * When this list is empty, the single type field stands in for it, as both realTypes and
         * objectType show.
         */
        public List<Integer> types = null;
        public List<String> typeNames = null;
        public int parentNode = 0;
        public int parentObject = 0;
        public boolean allLevels = false;
        //VisualParams
        public String typeCaption = "";
        public String objectCaption = "";
        public String notes = "";

        /**
         * These negative codes mark special objects and are tested by EXCEL(), MODAL(), USER() and
         * GROUP(). objectType returns EXCEL and MODAL as they are even when types is filled.
         */
        public static final int EXCEL = -2;
        public static final int MODAL = -3;
        public static final int USER = -7;
        public static final int GROUP = -8;


        //proto-----------------------
        public static Object of(ProtoScriptObject pso) {
            Object ob = new Object();
            ob.order = pso.order;
            ob.type = pso.type;
            ob.types = StreamDM.streamDM(pso.types).toList();
            ob.typeNames = StreamDM.streamDM(pso.typeNames).toList();
            ob.parentNode = pso.parentNode;
            ob.parentObject = pso.parentObject;
            ob.allLevels = pso.allLevels;
            ob.typeCaption = pso.typeCaption;
            ob.objectCaption = pso.objectCaption;
            ob.notes = pso.notes;
            return ob;
        }

        //Create ---------------
        public static Object of(int type) {
            return of(type, -1, -1, "");
        }

        /**
         * New objects always start with parentObject -1, whatever parentNode is given.
         */
        public static Object of(int type, int parentNode, int order, String notes) {
            Object eoi = new Object();
            eoi.type = type;
            eoi.parentNode = parentNode;
            eoi.parentObject = -1;
            eoi.order = order;
            eoi.notes = notes;
            return eoi;
        }

        //List proto -----------------
        public static List<Object> list(byte[] data) {
            List<ProtoScriptObject> lst = DMUtils.toList(ProtoScriptObject.class, data);
            return StreamDM.streamDM(lst).mapList(Object::of);
        }

        public static byte[] bytesList(List<Object> objects) {
            return DMUtils.toBytes(StreamDM.streamDM(objects).mapList(Object::proto));
        }

        public ProtoScriptObject proto() {
            ProtoScriptObject ob = new ProtoScriptObject();
            ob.order = order;
            ob.type = type;
            // Empty or null lists become zero-length arrays, so the proto built here never carries
            // a null for types or typeNames.
            ob.types = DMUtils.isEmpty(types) ? new int[0] : StreamDM.streamDM(types).mapToInt(i -> i).toArray();
            ob.typeNames = DMUtils.isEmpty(typeNames) ? new String[0] : typeNames.toArray(new String[0]);
            ob.parentNode = parentNode;
            ob.parentObject = parentObject;
            ob.allLevels = allLevels;
            ob.typeCaption = typeCaption;
            ob.objectCaption = objectCaption;
            ob.notes = notes;
            return ob;
        }

        public String varName() {
            // The caption takes precedence; without one the name comes from order. For example,
            // order 1003 with no caption gives "VAR4".
            return DMUtils.isEmpty(objectCaption) ? "VAR" + (order - 999) : objectCaption;
        }

        public String varNameMin() {
            return "VAR" + (order - 999);
        }

        public int varId() {
            return order - 1000;
        }

        public boolean USER() {
            return type == USER;
        }

        public boolean GROUP() {
            return type == GROUP;
        }

        public boolean MODAL() {
            return type == MODAL;
        }

        public boolean EXCEL() {
            return type == EXCEL;
        }

        /**
         * The root object (order 0) always reports -1. Otherwise the first entry of types wins,
         * unless types is empty or the object is EXCEL or MODAL. For example, type 5 with types
         * [12, 13] gives 12.
         */
        public int objectType() {
            if (order == 0) {
                return -1;
            }
            if (DMUtils.isEmpty(types) || type == EXCEL || type == MODAL) {
                return type;
            }
            return types.get(0);
        }

        /**
         * Takes the new order from the caller and copies every other field. The two lists are
         * rebuilt through StreamDM instead of being assigned.
         */
        public Object copy(int newOrder) {
            Object eoi = new Object();
            eoi.type = type;
            eoi.order = newOrder;
            eoi.objectCaption = objectCaption;
            eoi.allLevels = allLevels;
            eoi.notes = notes;
            eoi.parentNode = parentNode;
            eoi.parentObject = parentObject;
            eoi.typeCaption = typeCaption;
            eoi.typeNames = StreamDM.streamDM(typeNames).toList();
            eoi.types = StreamDM.streamDM(types).mapList(i -> i);
            return eoi;
        }

        public List<Integer> realTypes() {
            // When types is filled, this returns that same list, not a copy, so changes made
            // through the result change this object.
            return DMUtils.isEmpty(types) ? StreamDM.singleList(type) : types;
        }

        public boolean isVarName(String name) {
            // name must not be null, because name.equals is called on it. It matches either the
            // caption or the "VAR" name derived from order.
            return name.equals(objectCaption) || name.equals(varNameMin());
        }

        public String htmlNotes() {
            // Returns an empty string when there are no notes; otherwise the notes follow
            // non-breaking spaces and "//" inside a small styled span.
            return DMUtils.isEmpty(notes) ? "" : "&nbsp&nbsp&nbsp <span style=\"font-size: 10px!important; color: #39b973;\">//" + notes + "</span>";
        }

        public String prefix() {
            // Builds the 1-based token that postDeleted rewrites in free-text conditions; for
            // example, order 0 gives "[O1]".
            return "[O" + (order + 1) + "]";
        }
    }

    //Action ---------------------
    public static class Action {
        public int id = 0;
        public int type = 0;
        /**
         * Index into Script.objects. create sets it to -1 for "no object yet", and titleTxt shows
         * it 1-based.
         */
        public int object = 0;
        public String mess = "";
        public String notes = "";
        public List<Cond> conds = null;
        public int parent = 0;
        public int order = 0;
        public List<File> fileConds = null;
        //Visual
        public Action tNext = null;
        public Action tChild = null;
        public Action tParent = null;

        //proto------------------------
        public static Action of(ProtoScriptAction psa) {
            Action act = new Action();
            act.id = psa.id;
            act.type = psa.type;
            act.object = psa.object;
            act.mess = psa.mess;
            act.notes = psa.notes;
            act.parent = psa.parent;
            act.order = psa.order;
            act.conds = StreamDM.streamDM(psa.conds).mapList(Cond::of);
            act.fileConds = StreamDM.streamDM(psa.fileConds).mapList(File::of);
            return act;
        }

        //Create ---------------------
        public static Action create(int type, int id, String newItem) {
            Action act = new Action();
            act.type = type;
            act.object = -1;
            act.id = id;
            if (act.ADD()) {
                Cond cond = new Cond();
                cond.attr = -1;
                cond.mode = 1;
                cond.value = newItem;
                act.conds = new ArrayList<>();
                act.conds.add(cond);
            }
            return act;
        }

        //Action list proto ----------------
        public static List<Action> list(byte[] data) {
            List<ProtoScriptAction> lst = DMUtils.toList(ProtoScriptAction.class, data);
            return StreamDM.streamDM(lst).mapList(Action::of);
        }

        public static byte[] bytesList(List<Action> actions) {
            return DMUtils.toBytes(StreamDM.streamDM(actions).mapList(Action::proto));
        }


        /**
         * When mess holds an "<rs>" row, it is parsed with SCRIPT_SEARCH and the sixth column is
         * returned. The result is "1" when the row is missing or has fewer than six columns. A
         * plain mess is returned unchanged, and an empty mess also gives "1".
         */
        public String parallelCycleVal() {
            if (DMUtils.assertNull(mess).startsWith("<rs>")) {
                java.lang.Object[] row = DataTable.SCRIPT_SEARCH().rowFromXml(mess);
                return (DMUtils.isEmpty(row) || row.length < 6) ? "1" : DMUtils.assertNull(row[5]);
            }
            return DMUtils.isEmpty(mess) ? "1" : mess;
        }

        public ProtoScriptAction proto() {
            ProtoScriptAction act = new ProtoScriptAction();
            act.id = id;
            act.type = type;
            act.object = object;
            act.mess = mess;
            act.notes = notes;
            act.parent = parent;
            act.order = order;
            act.conds = (ProtoScriptActionCond[]) StreamDM.streamDM(conds).map(Cond::proto).toArray(ProtoScriptActionCond[]::new);
            act.fileConds = (ProtoScriptActionFile[]) StreamDM.streamDM(fileConds).map(File::proto).toArray(ProtoScriptActionFile[]::new);
            return act;
        }


        /**
         * Deep-copies conds and fileConds only when they are non-empty. An empty source list
         * therefore leaves the copy's list null, not empty.
         */
        public Action copy(int id) {
            Action na = new Action();
            na.type = type;
            na.notes = notes;
            na.id = id;
            na.parent = parent;
            na.mess = mess;
            na.object = object;
            na.order = order;
            if (DMUtils.isNotEmpty(conds)) {
                na.conds = StreamDM.streamDM(conds).mapList(Cond::copy);
            }
            if (DMUtils.isNotEmpty(fileConds)) {
                na.fileConds = StreamDM.streamDM(fileConds).mapList(File::copy);
            }
            return na;
        }

        /**
         * Each predicate compares against a fixed numeric code. Because type is written into the
         * proto, renumbering a code would make stored scripts read as a different action kind.
         */
        public boolean THEN() {
            return type == 6;
        }

        public boolean ELSE() {
            return type == 7;
        }

        public boolean IF() {
            return type == 5;
        }

        public boolean EXIT_RETURN() {
            return type == 9;
        }

        public boolean EXIT_GOTO() {
            return type == 8;
        }

        public boolean MAIL() {
            return type == 16;
        }

        public boolean FUNCTION() {
            return type == 17;
        }

        public boolean CATALOG() {
            return type == 10;
        }

        public boolean ACTION() {
            return type == 12;
        }

        public boolean ADD() {
            return type == 0;
        }

        public boolean SIGN() {
            return type == 18;
        }

        public boolean CHANGE() {
            return type == 2;
        }

        public boolean DEL() {
            return type == 1;
        }

        public boolean FILES() {
            return type == 11;
        }

        public boolean FIND() {
            return type == 3;
        }

        public boolean CYCLE() {
            return type == 4;
        }

        public boolean LOG() {
            return type == 13;
        }

        public boolean SERVICE() {
            return type == 14;
        }

        public boolean REST() {
            return type == 15;
        }

        public boolean KAFKA() {
            return type == 19;
        }

        public boolean SLEEP() {
            return type == 20;
        }

        public boolean hasNextLevel() {
            // EXIT_GOTO, EXIT_RETURN, CATALOG and ACTION are the only kinds that cannot own child
            // actions.
            return !EXIT_GOTO() && !EXIT_RETURN() && !CATALOG() && !ACTION();
        }

        public boolean hasObject() {
            return ACTION() || CATALOG() || CHANGE() || ADD() || DEL() || FILES() || FIND() || CYCLE() || IF() || SIGN();
        }

        public boolean hasConds() {
            // This is a subset of hasObject: ACTION, CATALOG and SIGN take an object but no
            // conditions.
            return CHANGE() || ADD() || DEL() || FILES() || FIND() || CYCLE() || IF();
        }

        public boolean excelAction() {
            return FIND() || CYCLE() || IF() || CHANGE() || ADD();
        }

        public boolean hasSearchPanel() {
            // object 0, the first object, never shows a search panel; only a CYCLE pointing past
            // it does.
            return CYCLE() && object > 0;
        }

        // Shifts object references after the object at position number was removed
        public void postDeleted(int number, int oSize) {
            // A reference to the removed object falls back to index 0, and references above it
            // move down by one. This keeps indexes aligned with the shortened objects list.
            if (object == number) {
                object = 0;
            } else if (object > number) {
                object--;
            }
            if (DMUtils.isNotEmpty(conds)) {
                conds.forEach(cnd -> {
                    // Mode 0 conditions point at an object through valueObject and keep a matching
                    // "O" + (index + 1) label in value, so both fields change together.
                    if (cnd.mode == 0) {
                        if (cnd.valueObject == number) {
                            cnd.valueObject = 0;
                            cnd.value = "O1";
                        } else if (cnd.valueObject > number) {
                            cnd.valueObject--;
                            cnd.value = "O" + (cnd.valueObject + 1);
                        }
                    } else if (cnd.mode == 2) {
                        // Mode 2 conditions hold free text with "[O n]" tokens; the token of the
                        // removed object is deleted outright.
                        cnd.value = cnd.value.replace("[O" + (number + 1) + "]", "");
                        // Tokens are renumbered upward. With number 2, "[O4]" becomes "[O3]"
                        // first, then "[O5]" becomes "[O4]". Going in the opposite direction would
                        // shift one token twice.
                        StreamDM.intRange(number + 1, oSize + 1, i -> cnd.value = cnd.value.replace("[O" + (i + 1) + "]", "[O" + i + "]"));
                    }
                });
            }
            if (DMUtils.isNotEmpty(fileConds)) {
                // File mappings carry two object indexes, and each is shifted or reset by the same
                // rule as object.
                fileConds.forEach(cnd -> {
                    if (cnd.destObject == number) {
                        cnd.destObject = 0;
                    } else if (cnd.destObject > number) {
                        cnd.destObject--;
                    }
                    if (cnd.sourceObject == number) {
                        cnd.sourceObject = 0;
                    } else if (cnd.sourceObject > number) {
                        cnd.sourceObject--;
                    }
                });
            }
        }

        public String notesTxt() {
            return DMUtils.isEmpty(notes) ? "" : "//" + notes;
        }

        public String titleTxt(String actionName, Function<Integer, String> funName) {
            // Adds a 1-based object suffix only when the kind uses an object and object is not
            // negative. For example, "Find" with object 2 becomes "Find - O3", while object -1
            // adds nothing. FUNCTION also appends the name that funName returns for mess parsed as
            // an int.
            StringBuilder name = new StringBuilder(actionName);
            if (hasObject()) {
                String number = object >= 0 ? DMUtils.assertNull(object + 1) : "";
                if (DMUtils.isNotEmpty(number)) {
                    name.append(" - O").append(number);
                }
            }
            if (FUNCTION()) {
                name.append(" - ").append(funName.apply(DMUtils.parseInt(mess)));
            }
            return name.toString();
        }

        public void addCond(Cond cond) {
            // The duplicate test uses identity (==), so a distinct Cond with equal fields is still
            // appended. The list is created only when the first condition arrives.
            boolean isNew = DMUtils.isEmpty(conds) || StreamDM.streamDM(conds).noneMatch(cnd -> cnd == cond);
            if (isNew) {
                if (conds == null) {
                    conds = new ArrayList<>();
                }
                conds.add(cond);
            }
        }

        public void addFileCond(File cond) {
            boolean isNew = DMUtils.isEmpty(fileConds) || StreamDM.streamDM(fileConds).noneMatch(cnd -> cnd == cond);
            if (isNew) {
                if (fileConds == null) {
                    fileConds = new ArrayList<>();
                }
                fileConds.add(cond);
            }
        }

        public int userReplyId() {
            // Gives a result only for a single condition whose attr is -5 or -6, mapping them to 0
            // and 1; every other case gives -1.
            if (DMUtils.isNotEmpty(conds) && (conds.size() == 1) && ((conds.get(0).attr == -5) || (conds.get(0).attr == -6))) {
                return (conds.get(0).attr == -5) ? 0 : 1;
            }
            return -1;
        }
    }

    //Cond ----------------------
    public static class Cond {
        public int attr = 0;
        public int op = 0;
        public int mode = 0;
        public String value = "";
        public int valueAttr = 0;
        public int valueObject = 0;
        public int andor = 0;
        public int intParam = 0;
        public int order = 0;

        /**
         * Static and null-tolerant: a null input gives null instead of throwing.
         */
        public static Cond copy(Cond cond) {
            if (cond == null) {
                return null;
            }
            Cond na = new Cond();
            na.andor = cond.andor;
            na.intParam = cond.intParam;
            na.attr = cond.attr;
            na.valueAttr = cond.valueAttr;
            na.mode = cond.mode;
            na.order = cond.order;
            na.valueObject = cond.valueObject;
            na.op = cond.op;
            na.value = cond.value;
            return na;
        }

        /**
         * Builds a value-only condition, with every selector (attr, mode, op, valueObject,
         * valueAttr) set to -1.
         */
        public static Cond of(String val) {
            Cond bld = new Cond();
            bld.attr = -1;
            bld.mode = -1;
            bld.op = -1;
            bld.valueObject = -1;
            bld.valueAttr = -1;
            bld.value = val;
            return bld;
        }

        public static Cond of(ProtoScriptActionCond psac) {
            Cond cond = new Cond();
            cond.andor = psac.andor;
            cond.intParam = psac.intParam;
            cond.attr = psac.attr;
            cond.valueAttr = psac.valueAttr;
            cond.mode = psac.mode;
            cond.order = psac.order;
            cond.valueObject = psac.valueObject;
            cond.op = psac.op;
            cond.value = psac.value;
            return cond;
        }

        public ProtoScriptActionCond proto() {
            ProtoScriptActionCond cond = new ProtoScriptActionCond();
            cond.andor = andor;
            cond.intParam = intParam;
            cond.attr = attr;
            cond.valueAttr = valueAttr;
            cond.mode = mode;
            cond.order = order;
            cond.valueObject = valueObject;
            cond.op = op;
            cond.value = value;
            return cond;
        }

        public boolean isGroupNoRights(boolean isGroup) {
            // True only when the caller says it is a group and attr is -20 or lower.
            return isGroup && (attr <= -20);
        }

        /**
         * valR is the value under test and val is the operand: the code checks
         * svalR.contains(val), tests whether the list valR holds val, and passes svalR first to
         * compareDouble. atp is the attribute type code. Both values are first normalized; then op
         * picks either the equality family or an ordered numeric or date comparison.
         */
        public boolean check(int atp, java.lang.Object val, java.lang.Object valR) {
            boolean resbool = true;

            // For atp 5, text or Boolean values under test become 1 or 0, so they can match
            // numeric operands.
            if ((atp == 5) && (valR instanceof String || valR instanceof Boolean)) {
                valR = DMUtils.isTrue(valR) ? 1 : 0;
            }
            // With a negative attr, an op of 1 or below, and a 1 or 0 operand, the value under
            // test is folded into a 1/0 flag. For example, "true" becomes 1 and "0.0" becomes 0.
            if ((attr < 0) && (valR != null) && DMUtils.isTrue(valR) && (DMUtils.is1(val) || DMUtils.is0(val)) && (op <= 1)) {
                valR = 1;
            }
            if ((attr < 0) && (valR != null) && isFalse(valR) && (DMUtils.is1(val) || DMUtils.is0(val)) && (op <= 1)) {
                valR = 0;
            }
            // Integer flags become Boolean when the operand is Boolean, so the string forms
            // compared later agree ("true" against "true").
            if (val instanceof Boolean && valR instanceof Integer) {
                valR = ((int) valR) == 1;
            }

            // A null operand matches a value under test that reads "null". Otherwise nulls on
            // either side become empty strings, so later toString calls cannot throw.
            if (val == null && "null".equalsIgnoreCase(DMUtils.assertNull(valR))) {
                val = "null";
            } else {
                val = val == null ? "" : val;
            }
            valR = valR == null ? "" : valR;


            String svalR = valR.toString();
            // For atp 8, an operand of -1 against an empty value under test is turned into an
            // empty string, so the two compare equal.
            if (DMUtils.isEmpty(svalR) && (atp == 8) && ((val instanceof Integer && (int) val == -1) || (val instanceof Long && (long) val == -1))) {
                val = "";
            }

            // Ops -1, 0, 1, 6, 7 and 8 form the equality family, and ops 1 and 8 negate the result
            // at the end.
            if ((op == -1) || (op == 0) || (op == 1) || (op == 6) || (op == 7) || (op == 8)) {
                if ((atp == 7) || (atp == 9)) {
                    resbool = svalR.contains(val.toString());
                } else if ((valR instanceof ArrayList) && ((val instanceof Integer || val instanceof Long))) {
                    long lval = (val instanceof Integer) ? ((Integer) val).longValue() : (long) val;
                    resbool = ((List<Long>) valR).contains(lval);
                } else if (op == 7 || op == 8) {
                    // Ops 7 and 8 do a case-insensitive prefix match on the strDate forms: a value
                    // under test of "Alpha" matches an operand of "al".
                    resbool = DMUtils.lower(DMUtils.strDate(valR)).startsWith(DMUtils.lower(DMUtils.strDate(val)));
                } else {
                    resbool = DMUtils.strDate(val).equals(DMUtils.strDate(valR));
                }
                if (op == 1 || op == 8) {
                    resbool = !resbool;
                }
            } else if ((!val.toString().isEmpty()) && (!DMUtils.isEmpty(svalR))) {
                if (AttrTypes.isNumericDate(atp) || atp == 5 || attr < 0) {
                    Double dval1 = null;
                    Double dval2 = null;
                    // A numeric parse is tried unless atp is 4 or either side contains a space. A
                    // comma counts as the decimal point, so "3,5" reads as 3.5.
                    if ((atp != 4) && !val.toString().contains(" ") && !svalR.contains(" ")) {
                        try {
                            dval1 = Double.parseDouble(svalR.replace(',', '.'));
                            dval2 = Double.parseDouble(val.toString().replace(',', '.'));
                        } catch (Exception ignored) {
                            // If either parse fails, dval1 is cleared even when it had parsed, so
                            // both sides fall through to date handling together.
                            dval1 = null;
                        }
                    }
                    if (dval1 == null) {
                        dval1 = dateSeconds(valR);
                        dval2 = dateSeconds(val);
                    }
                    // Both sides must resolve to numbers or dates; if either is null, the result
                    // is false without calling compareDouble.
                    resbool = (dval1 != null) && (dval2 != null) && AttrType.compareDouble(op, dval1, dval2, true);
                }
            } else {
                resbool = false;
            }
            return resbool;
        }

        private boolean isFalse(java.lang.Object val) {
            // Counts 0, the text "0.0" and "false" in any case as false.
            return DMUtils.is0(val) || "0.0".equals(val) || "false".equalsIgnoreCase(DMUtils.assertNull(val));
        }

        private Double dateSeconds(java.lang.Object val) {
            // "today" means midnight of the current date and "now" means the current time. A
            // LocalDateTime passes through unchanged, and anything else is parsed. An unparseable
            // value gives null.
            LocalDateTime ldt = "today".equalsIgnoreCase(val.toString()) ? LocalDateTime.of(LocalDate.now(), LocalTime.of(0, 0, 0))
                    : "now".equalsIgnoreCase(val.toString()) ? LocalDateTime.now()
                    : (val instanceof LocalDateTime) ? (LocalDateTime) val : DMUtils.parseLocalDateTime(val.toString());
            // Both sides go through the same UTC offset, so the seconds are only used relative to
            // each other, never as absolute instants.
            return (ldt == null) ? null : (double) ldt.toEpochSecond(ZoneOffset.UTC);
        }
    }

    //Files -------------------
    public static class File {
        public int sourceObject = 0;
        public int sourceType = 0;
        public int sourceCellPos = 0;
        public int destObject = 0;
        public int destType = 0;
        public int destCellPos = 0;
        public int action = 0;
        public int intParam = 0;
        public int order = 0;

        //static ------------
        public static File sign(Action action) {
            // Changes the action: if it has no file mappings, one default File is added with
            // destType, destObject and sourceCellPos set to -1. The first mapping is always
            // returned, so callers edit it in place.
            if (DMUtils.isEmpty(action.fileConds)) {
                File file = new File();
                file.destType = -1;
                file.destObject = -1;
                file.sourceCellPos = -1;
                action.fileConds = new ArrayList<>();
                action.fileConds.add(file);
            }
            return action.fileConds.get(0);
        }

        //proto
        public static File of(ProtoScriptActionFile psaf) {
            File file = new File();
            file.sourceObject = psaf.sourceObject;
            file.sourceType = psaf.sourceType;
            file.sourceCellPos = psaf.sourceCellPos;
            file.destObject = psaf.destObject;
            file.destType = psaf.destType;
            file.destCellPos = psaf.destCellPos;
            file.action = psaf.action;
            file.intParam = psaf.intParam;
            file.order = psaf.order;
            return file;
        }

        public ProtoScriptActionFile proto() {
            ProtoScriptActionFile file = new ProtoScriptActionFile();
            file.sourceObject = sourceObject;
            file.sourceType = sourceType;
            file.sourceCellPos = sourceCellPos;
            file.destObject = destObject;
            file.destType = destType;
            file.destCellPos = destCellPos;
            file.action = action;
            file.intParam = intParam;
            file.order = order;
            return file;
        }

        public File copy() {
            File na = new File();
            na.action = action;
            na.destCellPos = destCellPos;
            na.sourceCellPos = sourceCellPos;
            na.intParam = intParam;
            na.destObject = destObject;
            na.order = order;
            na.sourceObject = sourceObject;
            na.destType = destType;
            na.sourceType = sourceType;
            return na;
        }
    }


    //----Result-------------
    public static class Result {
        public String message = "";
        public int resMode = 0;
        public int modal = 0;
        public List<Control> controls = null;
        public ScriptRun script;
        public int error = 0;
        public java.lang.Object[] extra = null;


        public Result(ScriptRun script) {
            this.script = script;
        }

        public Result() {

        }


        /**
         * Overwrites both the mode and the message together.
         */
        public void setMode(int mode, String mess) {
            resMode = mode;
            message = mess;
        }

        public void setError(int code) {
            resMode = 1;
            error = code;
        }

        public boolean result() {
            return resMode != 20;
        }

        public boolean returned() {
            return resMode != 0;
        }


        /**
         * visConds and enConds hold the package-level datamaster.db.dataobjects.Cond, not
         * Script.Cond, so the type must stay fully qualified here.
         */
        public static class Control {
            public String name = "";
            public String startValue = "";
            public int attr = 0;
            public long node = 0;
            public int atp = 0;
            public boolean required = false;
            public int childAttr = 0;
            public long childParent = 0;
            public List<datamaster.db.dataobjects.Cond> visConds = null;
            public List<datamaster.db.dataobjects.Cond> enConds = null;
            public String tag = "";
            public boolean childAttrEdit = false;
        }

        /**
         * Builds a result with only the modal set; it has no ScriptRun attached and resMode stays
         * 0.
         */
        public static Result modal(int modal) {
            Result er = new Result();
            er.modal = modal;
            return er;
        }


        public void setModalClose(int modal) {
            // Replaces any earlier controls with a single "form" control whose start value is
            // "close", and sets resMode to 3.
            Control ec = new Control();
            ec.name = "form";
            ec.startValue = "close";
            this.modal = modal;
            controls = new ArrayList<>();
            controls.add(ec);
            resMode = 3;
        }

    }

    //SetData --------------
    public class SetData extends LogEvent.ActConf {
        private final LogEvent event;
        private final Script data;

        public SetData(ConnectItem con, Script data, LogEvent event) {
            super(con);
            this.data = data;
            this.event = event;
        }

        @Override
        protected int logEvent() {
            return 713;
        }

        @Override
        protected void log() {
            event.write(con);
        }

        @Override
        protected boolean run() {
            // If no script is stored under this id, a new header is built with mode 1 and
            // typeEvent -1, and isNew tells the storage call to insert instead of update.
            Script script = con.imine().script(id, false);
            boolean isNew = script == null;
            if (isNew) {
                script = new Script();
                script.id = id;
                script.mode = 1;
                script.typeEvent = -1;
            }
            script.objects = data.objects;
            script.actions = data.actions;
            // The bytes are zipped before storage, so anything reading this data must unzip it
            // before calling proto or init.
            return con.imine().setScriptDataDB(id, IOWorker.zip(script.bytes()), isNew);
        }
    }

    //--update ------------
    public class Update extends LogEvent.ActConf {
        private final LogEvent event;

        public Update(ConnectItem con, LogEvent event) {
            super(con);
            this.event = event;
        }

        @Override
        protected int logEvent() {
            return 712;
        }

        @Override
        protected void log() {
            event.write(con);
        }

        @Override
        protected boolean run() {
            // For a known id this only calls delScript, and success then depends on id, not on
            // that call's result.
            if (id != -1) {
                con.imine().delScript(id);
            } else {
                // A new id comes from seqConfInt first. The id returned by setScriptParams then
                // replaces it, and -1 at either step means failure.
                id = con.iconf().seqConfInt();
                if (id == -1) {
                    return false;
                }
                id = con.imine().setScriptParams(Script.this);
            }
            return id != -1;
        }

        /**
         * Calls the inherited act() and then returns the enclosing script's id, which run may have
         * replaced or left at -1.
         */
        public int result() {
            act();
            return id;
        }
    }

    //Del script
    public class Del extends LogEvent.ActConf {
        private final LogEvent event;

        public Del(ConnectItem con, LogEvent event) {
            super(con);
            this.event = event;
        }

        @Override
        protected int logEvent() {
            return 714;
        }

        @Override
        protected void log() {
            event.write(con);
        }

        @Override
        protected boolean run() {
            // Removes the stored script by the enclosing script's id; success is whatever
            // delScript reports.
            return con.imine().delScript(id);
        }
    }

    //DelType
    public class DelType extends LogEvent.ActConf {
        public DelType(ConnectItem con) {
            super(con);
        }

        @Override
        protected int logEvent() {
            return 714;
        }

        /**
         * The log entry combines strParam1 with the name of the enclosing script's type.
         */
        @Override
        protected String logInfo() {
            return item(0, strParam1, con.iconf().typeName(type));
        }

        @Override
        protected long logId() {
            return type;
        }

        @Override
        protected boolean run() {
            // Passes the whole enclosing script, so its type and parameters select what
            // delTypeScript removes.
            return con.imine().delTypeScript(Script.this);
        }

    }

}
