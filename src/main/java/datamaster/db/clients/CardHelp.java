/*
 * Assembles a CardNode for one node by driving abstract steps in a fixed order through build().
 * Subclasses fill the shared maps (controls, vals, visConds, enConds, mpCalc, inheritData). This
 * class evaluates visibility and enable conditions against the values, turns control groups into
 * pseudo-attributes and sets per-attribute editability. All state lives in this instance, so
 * build() is meant to run once per instance.
 */
package datamaster.db.clients;

import datamaster.db.dataobjects.CardAttr;
import datamaster.db.dataobjects.CardNode;
import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Control;
import datamaster.db.dataobjects.Form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import static datamaster.db.structs.DataTable.USER_ATTR;
import static datamaster.utils.DMUtils.emptyObject;
import static datamaster.utils.DMUtils.fromBase64;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.parseInt;
import static datamaster.utils.DMUtils.toBytes;
import static datamaster.utils.StreamDM.intRange;
import static datamaster.utils.StreamDM.singleList;
import static datamaster.utils.StreamDM.streamDM;
import static datamaster.utils.StreamMap.streamMap;

public abstract class CardHelp {

  protected final Map<Integer, List<Control>> parentTables;
  protected final Map<String, Integer> faceData;
  protected Map<String, List<Cond>> mpVis;
  protected Map<String, List<Cond>> mpEn;
  /**
   * Attribute id to the names of visibility conditions that read it; doCalcConds appends to it,
   * and initAttrCore copies it onto each attribute.
   */
  protected final Map<Integer, List<String>> visConds;
  /**
   * Same as visConds, but for enable conditions, filled in the second pass of doCalcConds.
   */
  protected final Map<Integer, List<String>> enConds;
  protected Map<Integer, Integer> inheritData;
  protected Map<Integer, List<String>> controls;
  protected final Map<Integer, List<Integer>> mpCalc;
  protected final Map<Integer, String> userAttrs;
  /**
   * Becomes true after the first user-card load, so fillUserAttrs queries the user card at most
   * once per instance.
   */
  protected final AtomicBoolean initUserAttrs;
  protected final ConnectItem con;
  protected final CardNode cbuild;
  /**
   * Raw values by attribute id; fillUserAttrs may remove or replace entries, and
   * processControlConds passes the non-null ones to condition evaluation.
   */
  protected Map<Integer, byte[]> vals;

  public final int startView;
  public final List<Long> navNodes;

  /**
   * Copies the prepared per-attribute data onto ai. The condition lists exist only after
   * processControlConds, so this gives full results only when called after that step.
   */
  protected void initAttrCore(CardAttr ai) {
    ai.controls = controls.get(ai.id);
    // Flag bit 1024 with a known node loads the user-specific value. That value goes into vals
    // before the lookup below, so it wins over the stored one.
    if (ai.intParam2 != -1 && (ai.intParam2 & 1024) != 0 && idn != -1) {
      fillUserAttrs(ai.id);
    }
    // A key that maps to null leaves the attribute's existing value untouched.
    if (vals.containsKey(ai.id)) {
      if (vals.get(ai.id) != null) {
        ai.value = vals.get(ai.id);
      }
    }
    if (visConds.containsKey(ai.id)) {
      ai.visConds = visConds.get(ai.id);
    }
    if (enConds.containsKey(ai.id)) {
      ai.enConds = enConds.get(ai.id);
    }
    if (parentTables.containsKey(ai.id)) {
      ai.parentCtrl = parentTables.get(ai.id);
    }
  }

  protected abstract void fillControls();

  protected abstract void fillCardValues();

  protected abstract void initControlConds();

  protected abstract List<CardAttr> initTypeAttrs();

  protected abstract void initInherit();

  protected abstract void setLastNode();

  public abstract long nodeRights();

  public int realView;
  public int type;
  protected long idn;
  public long parent;
  public int mode;

  public CardHelp(ConnectItem con, int startView, List<Long> navNodes) {
    this.startView = startView;
    this.navNodes = navNodes;
    this.con = con;
    parentTables = new HashMap<>();
    faceData = new HashMap<>();
    visConds = new HashMap<>();
    enConds = new HashMap<>();
    mpCalc = new HashMap<>();
    userAttrs = new HashMap<>();
    initUserAttrs = new AtomicBoolean(false);
    cbuild = new CardNode();
  }

  /**
   * True only for a pair of control names where either one contains "CheckBox" or "CheckEdit"; any
   * other list size gives false.
   */
  protected boolean isCheckBox(List<String> controls) {
    return (controls.size() == 2 && (controls.get(0).contains("CheckBox") || controls.get(1)
        .contains("CheckBox") || controls.get(0).contains("CheckEdit") || controls
        .get(1).contains("CheckEdit")));
  }

  public void fillCardAttrs() {
    // Each controls entry keyed -98 or lower becomes one pseudo-attribute. intParam1 is the first
    // positive faceData value among its control names, else 0. For example, names ["a","b"] with
    // faceData {b:3} give 3.
    streamMap(controls).filterKey(ida -> ida <= -98).map((ida, vals) -> {
      CardAttr ai = new CardAttr();
      ai.id = ida;
      ai.atp = ida;
      ai.controls = vals;
      ai.intParam1 = streamDM(vals).map(la -> faceData.getOrDefault(la, 0))
          .filterFirst(nOption -> nOption > 0, 0);
      return ai;
    }).forEach(cbuild.attrs::add);
    // Under key -97, every control name becomes its own attribute, so three names add three
    // attributes with id -97.
    if (controls.containsKey(-97)) {
      controls.get(-97).forEach(scontrol -> {
        CardAttr ai = new CardAttr();
        ai.id = -97;
        ai.atp = -97;
        ai.controls = singleList(scontrol);
        cbuild.attrs.add(ai);
      });
    }
    if (!mpCalc.isEmpty() || !inheritData.isEmpty()) {
      cbuild.attrs.forEach(cai -> {
        if (mpCalc.containsKey(cai.id)) {
          cai.calcDependAttrs = mpCalc.get(cai.id);
        }
        if (inheritData.containsKey(cai.id)) {
          // For intParam1 2, the inherit value only toggles the mode: 0 turns it into -1, anything
          // else keeps 2. Other attributes store the inherit value in inheritParam.
          if (cai.intParam1 == 2) {
            cai.intParam1 = inheritData.get(cai.id) == 0 ? -1 : 2;
          } else {
            cai.inheritParam = inheritData.get(cai.id);
          }
        }
      });
    }
  }

  /**
   * The order matters. Conditions read vals, so they need fillCardValues. initTypeAttrs replaces
   * cbuild.attrs, and fillCardAttrs then appends to and adjusts that list. Running fillCardAttrs
   * earlier would lose its attributes.
   */
  public CardNode build() {
    cbuild.init(this, idn, con);
    fillControls();
    initControlConds();
    fillCardValues();
    processControlConds();
    cbuild.attrs = initTypeAttrs();
    initInherit();
    fillCardAttrs();
    if (realView == -1) {
      setLastNode();
    }
    return cbuild;
  }

  public Form form() {
    return Form.of(type, con.role(), realView);
  }

  /**
   * Appends each argument's string form with no separator and converts the whole string at once;
   * concat("a", 1) yields the bytes of "a1".
   */
  public static byte[] concat(Object... slist) {
    StringBuilder s = new StringBuilder();
    streamDM(slist).forEach(s::append);
    return toBytes(s.toString());
  }

  /**
   * Lists the names of conditions that evaluated false. Index 0 lists hidden items and index 1
   * disabled ones, and each is assigned only when non-empty. Null values are dropped before
   * evaluation, and an empty vals is passed as null.
   */
  protected void processControlConds() {
    if (isEmpty(mpVis) && isEmpty(mpEn)) {
      return;
    }
    Map<Integer, Object> mp =
        isEmpty(vals) ? null : streamMap(vals).filterVal(Objects::nonNull).toMap(key -> key, val -> val);
    List<List<String>> conds = doCalcConds(mp, mpVis, mpEn);
    if (conds.size() == 2 && isNotEmpty(conds.get(0))) {
      cbuild.nvisible = conds.get(0);
    }
    if (conds.size() == 2 && isNotEmpty(conds.get(1))) {
      cbuild.nenable = conds.get(1);
    }
  }

  /**
   * Runs two passes that share the result and attribute caches, so a condition part already
   * computed for visibility is reused for enable.
   */
  private List<List<String>> doCalcConds(Map<Integer, Object> values, Map<String, List<Cond>> mv, Map<String, List<Cond>> me) {
    List<List<String>> lstRes = new ArrayList<>();
    Map<String, Boolean> cashRes = new HashMap<>();
    Map<String, Set<Integer>> cashAttrs = new HashMap<>();
    // pass 0: visibility conditions, pass 1: enable conditions
    intRange(0, 2, i -> {
      Map<Integer, List<String>> condAttrs = (i == 0) ? visConds : enConds;
      List<String> idxList = new ArrayList<>();
      Map<String, List<Cond>> mp = (i == 0) ? mv : me;
      if (!isEmpty(mp)) {
        mp.forEach((strName, conds) -> {
          Set<Integer> lstaconds = new HashSet<>();
          // calcWithCache collects into lstaconds the attribute ids the condition read. Each of
          // those ids then gets the condition name, so a change to that attribute can re-trigger
          // it.
          boolean rescond = Cond.calc(conds, ci -> ci.calcWithCache(values, cashRes, cashAttrs, idn, lstaconds, con)
          );
          lstaconds.forEach(ida -> {
            condAttrs.computeIfAbsent(ida, key -> new ArrayList<>());
            condAttrs.get(ida).add(strName);
          });
          // Only failed conditions are reported. A list that is true leaves its name out, so the
          // control stays visible or enabled.
          if (!rescond) {
            idxList.add(strName);
          }
        });
      }
      lstRes.add(idxList);
    });
    return lstRes;
  }

  /**
   * Replaces vals for attr with the user's own value. The stored value is removed first, so the
   * attribute ends up with no value when the user card lacks it.
   */
  private void fillUserAttrs(int attr) {
    vals.remove(attr);
    if (!initUserAttrs.get()) {
      initUserAttrs.set(true);
      List<Object[]> dt = USER_ATTR().fromXml(con.inode().userCard(idn, con.user()), true);
      // Keeps rows whose second column is non-empty, keyed by the first column parsed as an int;
      // values are stored as Base64 text and decoded on use.
      streamDM(dt).withAll(oval -> !emptyObject(oval[1]), oval -> userAttrs.put(parseInt(oval[0].toString()), oval[1].toString()));
    }
    if (userAttrs.containsKey(attr)) {
      vals.put(attr, fromBase64(userAttrs.get(attr)));
    }
  }

  /**
   * A deleted card is never editable. Otherwise changeCard is the baseline. intParam1 3 stays
   * editable unless atp is 7, and 2, 4 and 5 are locked.
   */
  protected void setChangeble(CardAttr ai, boolean changeCard) {
    if (cbuild.deleted) {
      ai.changeble = false;
    } else {
      ai.changeble = changeCard;
      if (ai.intParam1 == 3) {
        ai.changeble = (ai.atp != 7);
      } else if ((ai.intParam1 == 2) || (ai.intParam1 == 4) || (ai.intParam1 == 5)) {
        ai.changeble = false;
      }
      // The calculated check runs last, so it overrides the intParam1 rules; only atp 17 keeps a
      // calculated attribute editable.
      if (ai.isCalc && ai.atp != 17) {
        ai.changeble = false;
      }
    }
  }
}
