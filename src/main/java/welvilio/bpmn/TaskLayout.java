/*
 * Builds a vertical form from the fields of a BPMN form definition and returns what the user
 * entered to one of two callbacks. The constructor works out the task's thread and passes each
 * field to a creator picked by its type code. Each creator adds controls and records them in
 * shared maps: controls that must be filled, controls bound to process variables, and the field
 * definition behind each control. A button field later checks the required controls and collects
 * values by variable name, then calls startProcess when it is set and finishTask otherwise.
 * Default values shown on the form are kept by caption in mpInput, and displayed answers are kept
 * in mpOutput.
 */
package welvilio.bpmn;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Key;

import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.db.dataobjects.Bpmn;
import datamaster.db.dataobjects.Node;
import datamaster.db.structs.RowResults;
import datamaster.db.structs.STQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.DateCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ctrl.TimeCtrl;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.IconsDM;
import welvilio.actions.TableValueSelector;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

@SuppressWarnings("unchecked")
public class TaskLayout extends LayoutVG {

    /**
     * Controls that checkRequired must find filled before a button sends anything; date fields of
     * type 8 add both their date and time controls.
     */
    private final Set<Object> required = new HashSet<>();
    /**
     * Caption to resolved default value, filled only for fields with a non-empty default;
     * finishTask receives it as the first element of its list.
     */
    private final Map<String, String> mpInput = new HashMap<>();
    /**
     * Caption to displayed answer; collectVars replaces it on every call, so it is null until a
     * button has run collectVars.
     */
    private Map<String, String> mpOutput;
    /**
     * Process variable name to the control whose value collectVars stores under that name; a later
     * control with the same name replaces the earlier one.
     */
    private final Map<String, Object> mpVarCtrls = new HashMap<>();
    /**
     * Control to the field definition it was built from, so collectVars can read the field's type
     * and caption.
     */
    private final Map<Component, Bpmn.Field> fields = new HashMap<>();
    /**
     * Date control of a type 8 field to the time control placed beside it.
     */
    private final Map<DateCtrl, TimeCtrl> times = new HashMap<>();

    public TaskLayout(Bpmn.Form form, BiConsumer<Map<String, Object>, Map<String, String>> startProcess,
                      BiConsumer<Map<String, Object>, List<Map<String, String>>> finishTask, RunProcess process,
                      Bpmn.Task task) {
        super(false);
        withWidthFull();
        // Thread is -1 when the layout is built without a task or process, for example on a start
        // form; otherwise the process resolves the thread that runs this task.
        int thread = (task == null || process == null ? -1 : process.taskThread(task.id));
        StreamDM.streamDM(form.fields).forEach(field ->
                createField(field, process, thread, task, startProcess, finishTask));
    }

    private void createField(Bpmn.Field field, RunProcess process, int thread, Bpmn.Task task,
                             BiConsumer<Map<String, Object>, Map<String, String>> startProcess,
                             BiConsumer<Map<String, Object>, List<Map<String, String>>> finishTask) {

        // Type codes with no matching branch produce no control, and such fields are skipped
        // without error.
        if (field.type == 0 || field.type == 3 || field.type == 4)
            createTextField(field, calcDef(field, process, thread));
        else if (field.type == 2)
            createCombo(field, calcDef(field, process, thread));
        else if (field.type == 1)
            createTextArea(field, calcDef(field, process, thread));
        else if (field.type == 9)
            createCheckBox(field, process, thread);
        else if (field.type == 8 || field.type == 6 || field.type == 7)
            createDateField(field, process, thread, task);
        else if (field.type == 16 || field.type == 15)
            createButton(field, process, thread, startProcess, finishTask);
        else if (field.type == 13 || field.type == 14)
            createUserField(field, process, thread);
        else if (field.type == 10)
            createImageField(field, process, thread, task);
        else if (field.type == 11 || field.type == 12)
            createLinkField(field, process, thread);
    }

    /**
     * With no running process the raw default text is used as is; otherwise process variables
     * inside it are substituted for the given thread.
     */
    private String varValue(RunProcess process, Bpmn.Field field, int thread) {
        return process == null ? field.defValue : process.processStringVars(field.defValue, thread);
    }

    /**
     * Returns "" for an empty default, so the creators never receive null, and records the
     * resolved value by caption for mpInput.
     */
    private String calcDef(Bpmn.Field field, RunProcess process, int thread) {
        String def = DMUtils.isEmpty(field.defValue) ? "" : varValue(process, field, thread);
        if (DMUtils.isNotEmpty(field.defValue)) mpInput.put(field.caption, def);
        return def;
    }

    private void createTextField(Bpmn.Field field, String def) {
        EditCtrl tf = edit(field.caption, def);
        tf.setRequiredIndicatorVisible(field.required);
        if (field.required) this.required.add(tf);
        setCtrlEnabled(field.var, tf, true);
        // A "**" prefix in the field notes makes the control read-only even when it is bound to a
        // variable.
        if (field.notes.startsWith("**")) tf.setReadOnly(true);
        this.fields.put(tf, field);
    }

    private void createCombo(Bpmn.Field field, String def) {
        ComboCtrl cbx =
                comboField( field.caption).withStrings(field.dict).withValue(def.isEmpty() ? null : def);
        cbx.setRequiredIndicatorVisible(field.required);
        if (field.required) this.required.add(cbx);
        setCtrlEnabled(field.var, cbx, true);
        if (field.notes.startsWith("**")) cbx.setReadOnly(true);
        this.fields.put(cbx, field);
    }

    private void createTextArea(Bpmn.Field field, String def) {
        MemoCtrl tf = memo( field.caption, def, 88);
        tf.setRequiredIndicatorVisible(field.required);
        if (field.required) this.required.add(tf);
        setCtrlEnabled(field.var, tf, true);
        if (field.notes.startsWith("**")) tf.setReadOnly(true);
        this.fields.put(tf, field);
    }

    /**
     * The check box starts unchecked unless there is a default, which DMUtils.isTrue then
     * evaluates after variable substitution.
     */
    private void createCheckBox(Bpmn.Field field, RunProcess process, int thread) {
        boolean val = false;
        if (DMUtils.isNotEmpty(field.defValue)) {
            val = DMUtils.isTrue(varValue(process, field, thread));
            mpInput.put(field.caption, DMUtils.assertNull(val));
        }
        CheckCtrl ch = check( field.caption, val);
        this.fields.put(ch, field);
        // Passing false means an unbound check box is never hidden; it is only made read-only.
        setCtrlEnabled(field.var, ch, false);
    }

    private void createDateField(Bpmn.Field field, RunProcess process, int thread, Bpmn.Task task) {
        LocalDate dt = null;
        if (DMUtils.isNotEmpty(field.defValue)) {
            // For type 7 a literal default, one not starting with "$" or "{", is parsed with the
            // "HH:mm" pattern, and today is used when parsing fails.
            if (field.type == 7 && !(field.defValue.startsWith("$")) && !(field.defValue.startsWith("{"))) {
                LocalDate dTemp = DMUtils.parseLocalDate( field.defValue, "HH:mm");
                dt = (dTemp == null ? LocalDate.now() : dTemp);
            } else if (task != null && "$SYS_STARTTIME$".equals(field.defValue)) {
                dt = DMUtils.localDate(task.startDate).toLocalDate();
            } else if (process != null) {
                Date dtmp = process.processDateVar(field.defValue, thread);
                dt = (dtmp == null ? null : DMUtils.localDate(dtmp.getTime()).toLocalDate());
            }
            // mpInput gets a value only when a date was actually resolved, so a variable that
            // yields null leaves no entry.
            if (dt != null) mpInput.put(field.caption, DMUtils.strDateFullMin(dt));
        } else dt = LocalDateTime.now().plusDays(1).withHour(0).withMinute(0).toLocalDate();

        LayoutVG hor = layoutVBorder( field.caption);
        DateCtrl df = hor.date().withValue(dt).withWidth(160);
        df.setRequiredIndicatorVisible(field.required);
        // Type 8 also places a time control beside the date control, inside the same bordered
        // layout.
        if (field.type == 8) {
            TimeCtrl tp = timeField();
            hor.add(tp);
            times.put(df, tp);
            setCtrlEnabled(field.var, tp, false);
            if (field.notes.startsWith("**")) tp.setReadOnly(true);
            if (field.required) this.required.add(tp);
        }
        // The date control is registered after the time control under the same variable name, so
        // mpVarCtrls ends up holding the date control.
        setCtrlEnabled(field.var, df, false);
        if (field.notes.startsWith("**")) df.setReadOnly(true);
        if (field.required) this.required.add(df);
        this.fields.put(df, field);
    }

    private TimeCtrl timeField() {
        return TimeCtrl.of().withStep(1).withWidth(82).withHeight(24);
    }

    /**
     * Controls bound to a variable are registered for output. Unbound controls only display data:
     * with checkVis set an empty one is hidden, and any other value field becomes read-only. For
     * example, an unbound text field with default "" is hidden, while an unbound date field stays
     * visible and read-only.
     */
    private void setCtrlEnabled(String var, Component ctrl, boolean checkVis) {
        if (!var.isEmpty()) mpVarCtrls.put(var, ctrl);
        else {
            Object val = ctrl instanceof AbstractField ? ((AbstractField) ctrl).getValue() : null;
            if (checkVis && DMUtils.emptyObject(val)) ctrl.setVisible(false);
            else if (ctrl instanceof AbstractField) ((AbstractField) ctrl).setReadOnly(true);
        }
    }

    private void createButton(
            Bpmn.Field field, RunProcess process, int thread,
            BiConsumer<Map<String, Object>, Map<String, String>> startProcess,
            BiConsumer<Map<String, Object>, List<Map<String, String>>> finishTask) {
        BtnCtrl btn = btn(field.caption, () -> {
            // Validation runs before anything is collected, so a failed check leaves mpOutput as
            // it was and calls neither callback.
            if (!checkRequired()) {
                FDL.error(LC.emptyFields);
                return;
            }
            Map<String, Object> outVars = collectVars();
            // Button parameters are written after the form values, so a parameter with the same
            // key replaces the value taken from a control. $SYS_NOW$ gives the current Date,
            // $SYS_USER$ gives the current user, and any other text is substituted against the
            // process. Without a process the value is null.
            if (field.buttonParams != null) {
                field.buttonParams.forEach((skey, sval) -> {
                    Object val = null;
                    if ("$SYS_NOW$".equals(sval)) val = new Date();
                    else if ("$SYS_USER$".equals(sval)) val = FDL.user();
                    else if (process != null) val = process.processStringVars(sval, thread);
                    outVars.put(skey, val);
                });
            }
            // startProcess is given only the displayed answers, while finishTask is given the
            // defaults and the answers as a two-element list in that order.
            if (startProcess != null)
                startProcess.accept(outVars, this.mpOutput);
            else
                finishTask.accept(outVars, Arrays.asList(this.mpInput, this.mpOutput));
        });
        // Type 16 gets the OK style and Enter as its shortcut; type 15 gets the standard style and
        // Escape.
        if (field.type == 16) btn.asOk();
        else btn.asStandart();
        btn.addClickShortcut(field.type == 16 ? Key.ENTER : Key.ESCAPE);
        setCenterHorAlignment(btn);
        this.fields.put(btn, field);
    }

    private void createUserField(Bpmn.Field field, RunProcess process, int thread) {
        createMultiField(field, process, thread, true);
    }

    @SuppressWarnings("unchecked")
    private void createMultiField(Bpmn.Field field, RunProcess process, int thread, boolean isUser) {
        // Unlike other fields, the required mark is added to the caption text, because the table
        // has no required indicator of its own.
        LayoutVG ver = layoutVBorder( field.required ? field.caption + " *" : field.caption);
        GridFlow<Node> tbl = isUser ? initMultiUserTable( field.type, ver) : initMultiLinkTable(field, field.type, ver);
        this.fields.put(tbl, field);
        ver.add(tbl);
        if (field.required) this.required.add(tbl);
        if (!field.var.isEmpty()) this.mpVarCtrls.put(field.var, tbl);

        // The table already holds one empty placeholder row from its init method. The first id
        // from the default overwrites that row, and the ids from index 1 on are added as new rows.
        // For example, ids [5, 7] give two rows and a table height for index 1, and mpInput
        // records "[5, 7]".
        if (isUser && !field.defValue.isEmpty()) {
            List<Long> users = parseIds(field.defValue, process, thread);
            this.mpInput.put(field.caption, users.toString());
            if ( !users.isEmpty()) {
                tbl.stream().findFirst().ifPresent(
                        nd -> {
                            nd.id = users.get(0);
                            nd.label = label(nd.id);
                        });
                StreamDM.intRange(1, users.size(), i ->
                        tbl.add(Node.of(users.get(i), label(users.get(i))), true));
            }
            setTableHeight(tbl.size() - 1, tbl, ver);
        }
    }

    /**
     * Shows the user's title when the admin service has one, and otherwise falls back to the node
     * label for the same id.
     */
    private String label(long id) {
        String title = FDL.admin().userTitle(id);
        return (DMUtils.isEmpty(title) ? FDL.node().label(id) : title);
    }

    private void createImageField(Bpmn.Field field, RunProcess process, int thread, Bpmn.Task task) {
        LayoutVG ver = layoutVBorder( field.caption, 90);
        // user stays -1 when there is no process, so only the default user icon is shown, with no
        // name.
        long user = -1; String sUser = "";
        // $SYS_AUTHOR$ shows the process starter and takes the display name from the task.
        // Otherwise the default is substituted and parsed as a user id, and the name comes from
        // the admin service.
        if ("$SYS_AUTHOR$".equals(field.defValue) && task != null && process != null) {
            user = process.startUser;
            sUser = task.startUser;
        } else if (process != null) {
            user = DMUtils.parseInt(process.processStringVars(field.defValue, thread));
            sUser = FDL.admin().userTitle(user);
        }

        byte[] photo = (user == -1 ? null : FDL.admin().userPhoto(user));
        LayoutVG hor = ver.layoutHFull();

        if (photo == null) hor.image(IconsDM.bpmnUser().withSize(64));
        else hor.image(ImageCtrl.of(photo).withSize(64));
        if (user != -1) hor.span(sUser).withMargin(16);
    }

    /**
     * Both the dollar and the brace form of the start-object marker are accepted.
     */
    private boolean startObject(Bpmn.Field field) {
        return "$SYS_STARTOBJECT$".equals(field.defValue) || "{SYS_STARTOBJECT}".equals(field.defValue);
    }

    private void createLinkField(Bpmn.Field field, RunProcess process, int thread) {
        // A fixed link is shown when there is a default that is not the start-object marker, or
        // when the field has no variable. Otherwise an editable link table is built with no
        // process and thread -1. For example, default "$SYS_STARTOBJECT$" with variable "obj"
        // gives the editable table, while an empty default with no variable shows nothing.
        if ((!DMUtils.isEmpty(field.defValue) && !startObject(field)) || !DMUtils.isNotEmpty(field.var)) {
            if (!field.defValue.isEmpty()) {
                List<Long> nodes = parseIds(field.defValue, process, thread);
                long node = nodes.isEmpty() ? -1 : nodes.get(0);
                if (DMUtils.isNotEmpty(field.defValue)) mpInput.put(field.caption, DMUtils.assertNull(node));

                Bpmn.CardField cardField = field.cardField;
                int viewMode = (cardField == null ? 0 : cardField.mode);
                // The node type selects the card view: the first configured view whose type
                // matches, or -1 when none does.
                int type = (node == -1 ? -1 : FDL.node().type(node));
                int view = (cardField == null ? -1 : (int) StreamDM.streamDM(cardField.views)
                        .filter(ltv -> ltv.type == type).mapFirst(ltv -> ltv.view, -1));
                // The card height comes from the style text, with 400 used when there is no card
                // config.
                int height = (cardField == null ? 400 : DMUtils.parseInt(cardField.style, 400));

                LayoutVG ver = layoutVBorder(field.caption);

                if (node == -1) ver.span(LC.linkNotFound);
                else if (viewMode == 0) { //grid
                    GridFlow<Node> tblLinks = ver.grid();
                    // The fixed height of 32 is replaced right after by setTableHeight, which
                    // sizes the grid to the number of rows.
                    tblLinks.withHeight(32);
                    tblLinks.colCtrl(cell -> {
                        Node nd = (Node) cell;
                        return AnchorCtrl.of(nd.label).withCmd(() -> CardWin.show(new BpmnCard(nd.id, type, view), nd.label, height));
                    });
                    StreamDM.intRange(0, nodes.size(),
                            i -> tblLinks.add(Node.of(nodes.get(i), FDL.node().label(nodes.get(i))), true));
                    setTableHeight(tblLinks.size() - 1, tblLinks, ver);
                } else {
                    ver.withHeight(height);
                    new BpmnCard(node, type, view).show(ver);
                }
            }
        } else createMultiField(field, null, -1, false);
    }

    /**
     * With a process, def names a variable. A numeric value gives one id, a string is parsed into
     * one, and a non-empty list is returned as is; any other value gives an empty list. Without a
     * process, def itself is parsed as one id.
     */
    private List<Long> parseIds(String def, RunProcess process, int thread) {
        List<Long> ids = new ArrayList<>();
        if (process != null) {
            Object var = process.varVal(RunProcess.parseVarName(def), thread);
            if (var instanceof Long || var instanceof Integer) ids.add(((Number) var).longValue());
            else if (var instanceof String) ids.add(DMUtils.parseLong(var.toString()));
            else if (var instanceof List && ! ((List) var).isEmpty()) ids = (List<Long>) var;
        } else ids.add(DMUtils.parseLong(def));
        return ids;
    }

    private void setLink(Node nd, Long iVal, GridFlow<Node> tbl) {
        // A null id, sent when the selector is cleared, resets the row to -1 with an empty label.
        // collectVars skips such a row, and it does not count as filled.
        nd.id = (iVal == null ? -1 : iVal);
        nd.label = (nd.id == -1 ? "" : FDL.node().label(nd.id));
        tbl.refreshAll();
    }

    private void selectLink(int attr, Node nd, GridFlow<Node> grid) {
        // Loads every row of the linked table with the columns configured for it, and opens the
        // selector only when the result has rows.
        STQuery query = STQuery.of(attr).withCols(FDL.conf().tableCols(attr));
        RowResults stRes = FDL.mine().stAll(query);
        if (!stRes.isEmpty()) {
            TableValueSelector.initFixedWidth(query.tableCols(), attr);
            TableValueSelector.show( attr, stRes.data, -1, query.tableCols(), FDL.conf().hasFilterField(attr),
                    () -> setLink(nd, null, grid), (iVal, row) -> setLink( nd, iVal, grid));
        }
    }

    /**
     * Values in vars are typed by control kind. Types 3 and 4 parse the text, and their value
     * reaches vars only through the callback passed to DMUtils.parseInt or DMUtils.parseDouble. A
     * check box gives 1 or 0, and tables give lists of ids. mpOutput always gets the display text
     * by caption.
     */
    private Map<String, Object> collectVars() {
        mpOutput = new HashMap<>();
        Map<String, Object> vars = new HashMap<String, Object>();
        mpVarCtrls.forEach((var, ctrl) -> {
            if (ctrl instanceof EditCtrl) {
                EditCtrl tf = (EditCtrl) ctrl;
                String sValue = tf.getValue();
                int fieldType = this.fields.get(tf).type;
                if (fieldType == 3) DMUtils.parseInt( sValue, ival -> vars.put(var, ival));
                else if (fieldType == 4) DMUtils.parseDouble(sValue, ival -> vars.put(var, ival));
                else vars.put(var, sValue);
                mpOutput.put(this.fields.get(tf).caption, sValue);
            } else if (ctrl instanceof MemoCtrl) {
                MemoCtrl ta = (MemoCtrl) ctrl;
                vars.put(var, ta.getValue());
                mpOutput.put(this.fields.get(ta).caption, ta.getValue());
            } else if (ctrl instanceof DateCtrl) {
                DateCtrl df = (DateCtrl) ctrl;
                LocalTime tv = times.containsKey(df) ? times.get(df).getValue() : null;
                vars.put(var, df.getValue() == null ? null : tv != null
                        ? df.getValue().atTime(tv) : df.getValue().atStartOfDay());
                mpOutput.put(this.fields.get(df).caption, DMUtils.strDateShort(df.getValue()));
            } else if (ctrl instanceof CheckCtrl) {
                CheckCtrl chb = (CheckCtrl) ctrl;
                // The Boolean is turned into 1 or 0 before it is sent to the process.
                vars.put(var, (Boolean) chb.getValue() ? 1 : 0);
                mpOutput.put(this.fields.get(chb).caption, chb.getValue().toString());
            } else if (ctrl instanceof GridFlow) {
                GridFlow<Node> tbl = (GridFlow<Node>) ctrl;
                List<Long> lVals = new ArrayList<>();
                List<String> sVals = new ArrayList<>();
                // Placeholder rows with id -1 are left out of both the id list and the label list.
                tbl.stream().withAll( nd -> nd.id != -1, nd -> {
                    lVals.add(nd.id);
                    sVals.add(nd.label);
                });
                this.mpOutput.put(this.fields.get(tbl).caption, sVals.toString());
                vars.put(var, lVals);
            } else if (ctrl instanceof ComboCtrl) {
                ComboCtrl cbUser = (ComboCtrl) ctrl;
                int fieldType = this.fields.get(ctrl).type;

                // Type 13 sends a list of at most one key; type 2 sends the selected text, under
                // the variable and by caption.
                if (fieldType == 13) {
                    List<Integer> lUsers = new ArrayList<>();
                    if (cbUser.valueKey() != -1) lUsers.add(cbUser.valueKey());
                    vars.put(var, lUsers);
                } else if (fieldType == 2) {
                    vars.put(var, cbUser.valueLabel());
                    this.mpOutput.put(this.fields.get(ctrl).caption, DMUtils.assertNull(cbUser.getValue()));
                }
            }
        });
        return vars;
    }

    /**
     * Each kind of control has its own test for being filled, a table needs at least one row with
     * a real id, and controls of any other kind count as filled.
     */
    private boolean requiredCtrl(Object ctrl) {
        if (ctrl instanceof EditCtrl)
            return DMUtils.isNotEmpty(((EditCtrl) ctrl).getValue());
        else if (ctrl instanceof ComboCtrl)
            return !DMUtils.emptyObject(((ComboCtrl) ctrl).getValue());
        else if (ctrl instanceof MemoCtrl)
            return DMUtils.isNotEmpty(((MemoCtrl) ctrl).getValue());
        else if (ctrl instanceof DateCtrl)
            return ((DateCtrl) ctrl).getValue() != null;
        else if (ctrl instanceof GridFlow) {
            GridFlow<Node> tbl = (GridFlow)ctrl;
            return tbl.stream().anyMatch(val -> val.id != -1);
        }
        else return true;
    }

    private boolean checkRequired() {
        return StreamDM.streamDM(this.required).allMatch(this::requiredCtrl);
    }

    /**
     * Columns are the user name, a picker that replaces the row's id and label, and for type 14
     * add and delete columns. The table always starts with one empty row.
     */
    @SuppressWarnings("unchecked")
    private GridFlow<Node> initMultiUserTable(int fieldType, LayoutVG ver) {
        GridFlow<Node> tbl = new GridFlow();
        tbl.withHeight(26);
        tbl.colCtrl( cell -> {
            Node nd = (Node)cell;
            return SpanCtrl.of(nd.label).withWidthFull();
        });

        tbl.colCtrl(40, cell -> {
            Node nd = (Node)cell;
            return IconsDM.userLoad().withCmd(() ->
                    UserSelectorDlg.show( (id, label) -> {
                        nd.id = id;
                        nd.label = label;
                        tbl.refresh(nd);
                    })).withSize(20);
        });

        if (fieldType == 14) {
            tbl.colCtrl( 70, (cell) -> Icons.add(20, LC.addVal).withCmd( () -> {
                addUserRow(tbl, ver);
                tbl.refreshAll();
            }));

            tbl.colCtrl(70, cell -> {
                Node nd = (Node)cell;
                // The delete icon appears only while there is more than one row, so the last row
                // cannot be removed.
                return tbl.size() > 1 ? delUserBtn(tbl, ver, nd) : SpanCtrl.of("");
            });
        }
        tbl.withColsResizable();
        addUserRow(tbl, ver);
        return tbl;
    }

    private void addUserRow(GridFlow<Node> tbl, LayoutVG ver) {
        tbl.add(Node.of(-1), true);
        setTableHeight(tbl.size() - 1, tbl, ver);
    }

    /**
     * Each row takes 32 pixels plus 1, counting idx + 1 rows, and the surrounding layout gets 24
     * more but never more than 100. For example, idx 0 gives 33px and 57, and idx 2 gives 97px and
     * 100.
     */
    private void setTableHeight(int idx, GridFlow<Node> tbl, LayoutVG ver) {
        int tHeight = 32 * (idx + 1) + 1;
        tbl.setHeight(tHeight + "px");
        ver.withHeight(Math.min(tHeight + 24, 100));
    }

    /**
     * Used by both user and link tables. After a row is removed the table is resized to the new
     * row count.
     */
    private ImageCtrl delUserBtn(GridFlow<Node> tbl, LayoutVG ver, Node nd) {
        return ImageCtrl.DEL(LC.del, () -> {
            tbl.remove(nd);
            setTableHeight(tbl.size() - 1, tbl, ver);
        });
    }

    /**
     * The anchor opens the linked node's card only when a card config exists. The picker column
     * asks for a link target and reports an error when none is configured. Type 12 adds add and
     * delete columns, and the table starts with one empty row.
     */
    private GridFlow<Node> initMultiLinkTable(Bpmn.Field field, int fieldType, LayoutVG ver) {
        GridFlow<Node> tbl = new GridFlow();
        tbl.setHeight("26px");
        tbl.colCtrl( cell -> {
            Node nd = (Node)cell;
            return AnchorCtrl.of(nd.label).withCmd( () -> {
                Bpmn.CardField bli = field.cardField;
                if (bli != null) { //open card in window
                    int type = FDL.node().type(nd.id);
                    int view = (int) StreamDM.streamDM(bli.views).filter( ltv -> ltv.type == type)
                            .mapFirst(ltv -> ltv.view, -1);
                    BpmnCard cc = new BpmnCard(nd.id, type, view);
                    // An empty style gives the default height of 400.
                    int iHeight = bli.style.isEmpty() ? 400 : DMUtils.parseInt(bli.style);
                    CardWin.show(cc, FDL.node().label(nd.id), iHeight);
                }
            });
        });

        tbl.colCtrl(40, cell -> {
            Node nd = (Node)cell;
            return IconsDM.open().withHint(LC.select).withCmd( () -> {
                Bpmn.CardField bli = field.cardField;
                if (bli == null) FDL.error(LC.linkNotConfigured);
                else selectLink(bli.linkAttr, nd, tbl);
            });
        });

        if (fieldType == 12) {
            tbl.colCtrl( 40, cell -> Icons.add(20, LC.addVal).withCmd( () -> {
                addLinkRow( tbl, fieldType, ver);
                tbl.refreshAll();
            }));

            tbl.colCtrl( 40, cell -> {
                Node nd = (Node)cell;
                return tbl.size() > 1 ? delUserBtn(tbl, ver, nd) : SpanCtrl.of("");});
        }
        tbl.withColumns();
        addLinkRow(tbl, fieldType, ver);
        return tbl;
    }

    private void addLinkRow(GridFlow<Node> tbl, int fieldType, LayoutVG ver) {
        // Empty rows get an empty label so the anchor has text to show. Only type 12 resizes the
        // table, so a type 11 table keeps its 26px height.
        tbl.add(Node.of(-1, ""));
        if (fieldType == 12) setTableHeight(tbl.size() - 1, tbl, ver);
    }

    /**
     * Holds the default message texts; OF() loads the instance through DmData.LC with the
     * "bpmn.taskLayout" key.
     */
    private static class Locale  {
        public String emptyFields = "Обязательные поля не заданы",
                linkNotFound = "Ссылка не найдена",
                addVal = "Добавить значение",
                del = "Удалить",
                select = "Выбрать",
                linkNotConfigured = "Ссылка не настроена";

        private static Locale OF() {
            return (Locale) DmData.LC("bpmn.taskLayout", Locale.class);
        }
    }

    /**
     * Instance field initializers run in textual order after super(false) and before the
     * constructor body, so LC is set before any creator or button runs.
     */
    private final Locale LC = Locale.OF();
}
