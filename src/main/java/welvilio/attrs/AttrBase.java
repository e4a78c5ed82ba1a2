/*
 * Binds one card attribute to the UI controls that show it on a card form. The constructor
 * captures the attribute's stored value and editability. show then wires each control as a hint
 * button, a file command button, an inherit checkbox or an ordinary value field, and registers
 * change listeners. Those listeners recompute dependent calculated attributes and re-evaluate the
 * visibility and enable conditions of other controls. Later, save and collect pick the control
 * whose value differs from the loaded data and put its new value into a map keyed by attribute id.
 * modalAttr builds subclasses for script-driven dialogs, and ChildPanelData shows child nodes
 * inside named panels.
 */
package welvilio.attrs;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.HasEnabled;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutEventListener;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.FooterRow;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.dom.DomEventListener;

import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CardAttr;
import datamaster.db.dataobjects.Control;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.Table;
import datamaster.db.dataobjects.TableParams;
import datamaster.db.dataobjects.User;
import datamaster.db.files.FileNode;
import datamaster.db.structs.STCond;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.CKEditorCtrl;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.DateCtrl;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.RadioCtrl;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ctrl.TimeCtrl;
import datamaster.uiflow.ctrl.UrlCtrl;
import datamaster.uiflow.dlg.UploadDlg;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.actions.SignaturesInfo;
import welvilio.card.ICard;
import welvilio.common.FileWorker;
import welvilio.common.StringSelector;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.function.Consumer;
import java.util.stream.DoubleStream;

public class AttrBase {

	/**
	 * The card this attribute belongs to; it may be null, in which case node() returns -1 and
	 * navigate falls back to DmData.
	 */
	protected final ICard card;
	final CardAttr cardAttr;
	/**
	 * Starts from cardAttr.changeble; show clears it when the inherit checkbox is checked
	 * (inheritParam 1), and it drives the read-only state of every value control.
	 */
	public boolean changable;

	/**
	 * Value loaded at construction; changedCtrl compares each control against it to detect an
	 * edit, so it must stay the originally loaded value.
	 */
	Object data;
	/**
	 * Null until show or setCtrl adds the first control; ctrl() treats element 0 as the main
	 * control.
	 */
	List<AttrControl> controls;

	private CheckCtrl inheritCheck;
	/**
	 * Set only when show receives a CheckCtrl for a non-type-5 attribute: 0 hides the checkbox, 1
	 * starts it checked with the controls read-only, 2 starts it unchecked and editable.
	 */
	private int inheritParam;
	protected boolean loaded = false;

	/**
	 * One entry per parent control of the attribute, skipping those whose attr is -98; stays null
	 * when the attribute has no parent controls.
	 */
	public List<ChildPanelData> childPanel = null;
	/**
	 * -1 means use the card's own id; setModalParams replaces it with the node a script dialog
	 * works on.
	 */
	long startNode = -1;
	public Object dataCtrl = null;
	/**
	 * Kept so that blur, or the next focus, removes the previous ARROW_DOWN registration instead
	 * of stacking listeners.
	 */
	private ShortcutRegistration hintShortcut = null;
	/**
	 * Copied into every AttrControl that show creates, as its aMask.
	 */
	public String mask = "";
	public TableParams tableParams;



	public AttrBase(ICard iCard, CardAttr cattr) {
		card = iCard;
		cardAttr = cattr;
		tableParams = cardAttr.tableParam;
		data = cattr.data();
		changable = cattr.changeble;

		// Child panel data exists only when the configuration lists parent controls; showChildCard
		// does nothing otherwise.
		if (DMUtils.isNotEmpty(cattr.parentCtrl)) {
			childPanel = new ArrayList<>();
			StreamDM.streamDM(cattr.parentCtrl).withAll(ctrl -> -98 != ctrl.attr, ctrl -> childPanel.add(new ChildPanelData(ctrl)));
		}
	}

	public int attr() {
		return cardAttr.id;
	}

	private int type() {
		return cardAttr.atp;
	}

	/**
	 * An override set by setModalParams wins: startNode 42 gives 42; otherwise the card id is
	 * used, or -1 when there is no card.
	 */
	public long node() {
		if (startNode != -1)
			return startNode;
		return card == null ? -1 : card.id();
	}

	public boolean isQR(Component ctrl) {
		return type() == 0 && ctrl instanceof ImageCtrl;
	}

	public boolean isChipCombo(Component ctrl) {
		return type() == 7 && ctrl instanceof CKEditorCtrl;
	}

	/**
	 * Returns null while no control has been registered, so callers such as table() check for null
	 * first.
	 */
	AttrControl ctrl() {
		return DMUtils.isEmpty(controls) ? null : controls.get(0);
	}

	GridFlow<Object[]> table() {
		return ctrl() != null && ctrl().isTable() ? ctrl().table() : null;
	}

	/**
	 * Assumes the main control exists and wraps a DivCtrl.
	 */
	protected DivCtrl layout() {
		return ctrl().divCtrl();
	}

	/**
	 * Builds empty table params on first use and loads the column list only once; the loaded flag
	 * makes later calls reuse tblCols.
	 */
	public List<Table.Col> tableCols() {
		if (tableParams == null)
			tableParams = new TableParams(cardAttr.id, "", false);
		if (!tableParams.loaded)
			FDL.conf().tableParamsLoad(tableParams);
		return tableParams.tblCols;
	}

	/**
	 * Only the first call has an effect; once controls exists, later components are ignored.
	 */
	protected void setCtrl(Component ctrl) {
		if (controls == null)
			controls = StreamDM.singleList(new AttrControl(ctrl));
	}

	public void setReadOnly(boolean val) {
		StreamDM.streamDM(controls).forEach(cm -> cm.setReadOnly(val));
	}

	public void setChangable(boolean val) {
		changable = val;
	}

	public void navigate(long node) {
		if (card != null)
			card.goNode(node);
		else
			DmData.data().goNode(node);
	}

	public boolean isCalc() {
		return cardAttr.isCalc;
	}

	/**
	 * True for a calculated attribute, for an attribute shown only by a single SpanCtrl, or when
	 * intParam1 is 3.
	 */
	public boolean silentSave() {
		return isCalc() ||
				controls != null && controls.size() == 1 && controls.get(0).control() instanceof SpanCtrl ||
				cardAttr.intParam1 == 3;
	}

	/**
	 * intParam2 of -1 is excluded explicitly because -1 has every bit set, so the 0x0400 mask test
	 * alone would pass for it.
	 */
	public boolean isUserAttr() {
		return cardAttr.atp != 17 && cardAttr.intParam2 != -1 && (cardAttr.intParam2 & 0x0400) != 0;
	}

	/**
	 * Looks the dependent attribute up on the same card and recalculates it; ids without an
	 * attribute on this card are skipped.
	 */
	private void calculateAttr(int attr) {
		AttrBase aat = card.attr(attr);
		if (aat != null)
			aat.calculate();
	}

	/**
	 * Dependent calculations run on every change of this control. Visibility and enable conditions
	 * are evaluated against the card map, which is patched with the new value first.
	 */
	protected void initCondListener(AttrControl control) {
		if (DMUtils.isNotEmpty(cardAttr.calcDependAttrs))
			control.addCalcListener(value -> cardAttr.calcDependAttrs.forEach(this::calculateAttr));

		if (DMUtils.isNotEmpty(cardAttr.visConds) || DMUtils.isNotEmpty(cardAttr.enConds)) {

			Consumer<Object> listener = value -> {
				// Changes from a combo that is not focused are ignored, so programmatic combo
				// updates do not trigger condition evaluation.
				if (control.comboNotFocused())
					return;

				// A cleared date field is turned into an empty string, so the card map receives a
				// non-null entry for it.
				if (control.isDateField() && value == null)
					value = "";

				Map<Integer, Object> mpCard = card.cardMap();
				// Only fills a missing or null entry for this attribute; an existing non-null
				// value in the card map is left as it is.
				if ((!mpCard.containsKey(attr()) || mpCard.get(attr()) == null) && value != null)
					mpCard.put(attr(), value);

				if (DMUtils.isNotEmpty(cardAttr.visConds)) {
					List<DivCtrl> parentLayouts = new ArrayList<>();
					cardAttr.visConds.forEach(ctrlName -> {
						Object octrl = card.ctrl(ctrlName);
						if (octrl != null) {
							// Mode 0 evaluates visibility conditions; the enable pass below uses
							// mode 1.
							boolean res = FDL.node().calcCtrlConds(ctrlName, node(), mpCard, 0);

							if (octrl instanceof Component) {
								Component ctrl = (Component) octrl;
								// Tab pages are toggled through the card, because setVisible on
								// the page component alone would not hide its tab.
								if (card.isTabPage(ctrl))
									card.setTabVisible(ctrl, res);
								else
									ctrl.setVisible(res);
								// Parents of full-width or full-height controls are collected
								// once, so each layout is repositioned a single time after all
								// conditions are applied.
								if (ctrl.getParent().isPresent() && ctrl.getParent().get() instanceof DivCtrl &&
										(FormBuilder.isFullWidth(ctrl) || FormBuilder.isFullHeight(ctrl))) {

									DivCtrl alParent = (DivCtrl) ctrl.getParent().get();
									if (!parentLayouts.contains(alParent))
										parentLayouts.add(alParent);

								}
								// When a panel becomes visible, its search tables are loaded. The
								// parent attribute's child card is redrawn from the link id it
								// currently collects, and a missing link (-1) is skipped.
								if (res && octrl instanceof DivCtrl) {
									StreamDM.streamDM(FormBuilder.findTables((DivCtrl) octrl, null))
											.filter(st -> card.attrCtrl(st) instanceof AttrSearchTable)
											.withMap(st -> (AttrSearchTable) card.attrCtrl(st), AttrSearchTable::load);

									AttrBase parentAttr = card.parentAttrForChild((DivCtrl) octrl);
									if (parentAttr != null) {
										Map<Object, Object> collectData = new HashMap<>();
										parentAttr.collect(collectData);
										if (collectData.containsKey(parentAttr.attr())) {
											Object ov = collectData.get(parentAttr.attr());
											if (ov instanceof Long && (long) ov != -1)
												parentAttr.showChildCard((long) ov);
										}
									}
								}
							}
						}
					});
					// Recomputes top and left offsets, because hiding or showing a stretched child
					// changes the space left for its siblings.
					if (!parentLayouts.isEmpty())
						parentLayouts.forEach(al -> {
							FormBuilder.setTopValues(al);
							FormBuilder.setLeftValues(al);
						});

				}

				// Enable conditions are applied only while this attribute itself is editable.
				if (DMUtils.isNotEmpty(cardAttr.enConds) && changable)
					cardAttr.enConds.forEach(ctrlName -> {
						Object octrl = card.ctrl(ctrlName);
						if (octrl != null) {
							boolean res = FDL.node().calcCtrlConds(ctrlName, node(), mpCard, 1);

							if (octrl instanceof Component) {
								if (card.isTabPage((Component) octrl))
									card.setTabVisible((Component) octrl, res);
								else {
									// Each control type has its own way to be locked: a CKEditor
									// switches to view mode, layouts lock recursively, grids are
									// disabled, and any other control is cast to AbstractField.
									if (octrl instanceof UrlCtrl)
										((UrlCtrl) octrl).setReadOnly(!res);
									else if (octrl instanceof CKEditorCtrl)
										((CKEditorCtrl) octrl).setViewWithoutEditor(!res);
									else if (octrl instanceof DivCtrl || octrl instanceof HorizontalLayout || octrl instanceof VerticalLayout)
										FormBuilder.setReadonly((Component) octrl, !res, null);
									else if (octrl instanceof BtnCtrl)
										((BtnCtrl) octrl).withReadonly(!res);
									else if (octrl instanceof ComboCtrl)
										((ComboCtrl) octrl).setReadOnly(!res);
									else if (octrl instanceof GridFlow)
										((GridFlow<?>) octrl).setEnabled(res);
									else
										((AbstractField<?, ?>) octrl).setReadOnly(!res);
								}
							}
						}
					});
			};
			control.addChangeListener(listener);
		}
	}

	/**
	 * Subclasses override this to fill their controls; the base attribute has nothing to load.
	 */
	public void load() {
	}


	/**
	 * Disable-on-click blocks double clicks until the handler re-enables the button. The stored
	 * values of this attribute are offered in a StringSelector, and the chosen string goes through
	 * setStringValue.
	 */
	private void initHintBtn(Component ctrl) {
		if (ctrl instanceof BtnCtrl)
			((BtnCtrl) ctrl).setDisableOnClick(true);
		ctrl.getElement().addEventListener("click", (DomEventListener & Serializable) e -> {
			List<String> values = FDL.node().attrValues(Attr.of(attr(), type()));
			if (!DMUtils.isEmpty(values))
				StringSelector.show(values, this::setStringValue);
			((HasEnabled) ctrl).setEnabled(true);
		});
	}

	/**
	 * Dispatches on the control kind. Containers create frames, buttons become hint or file
	 * buttons, an inherit checkbox gets special handling, and any other control becomes a value
	 * control. Exceptions are logged instead of thrown, so one bad control does not stop the form.
	 */
	public void show(Component ctrl, Component bctrl) {
		try {
			// Ids from -100 down to -199 create a frame (for example -150); lower ids such as -250
			// do nothing, and both return before any value handling.
			if (attr() <= -100 && ctrl instanceof HasComponents) {
				if (attr() <= -100 && attr() > -200)
					card.setFrame(ctrl, attr()); //create frame
				return;
			}

			// Hint buttons are created for textual and type 1 attributes; when the attribute is
			// not editable they are disabled and drawn at half opacity.
			if ((ctrl instanceof BtnCtrl || ctrl instanceof AnchorCtrl) &&
					(AttrTypes.isTextual(type()) || type() == 1)) { //hints button
				initHintBtn(ctrl);
				((HasEnabled) ctrl).setEnabled(changable);
				Styles.set(ctrl, "opacity", changable ? "1" : "0.5");
			} else if ((ctrl instanceof BtnCtrl || ctrl instanceof AnchorCtrl) && type() <= -100) {
				int nParam;
				// With several controls bound to one attribute, each button can carry its own
				// command in its control configuration; otherwise intParam1 of the attribute
				// decides.
				if (DMUtils.isNotEmpty(cardAttr.controls) && cardAttr.controls.size() > 1) {
					String id = FormBuilder.ctrlId(ctrl);
					Control pc = FDL.conf().ctrl(id, card.form());
					if (pc != null)
						nParam = pc.intParam;
					else
						nParam = cardAttr.intParam1;
				} else
					nParam = cardAttr.intParam1;

				// Command 5 prepares a hidden anchor with the id "dwn" plus the button id, adds it
				// to the button's DivCtrl parent and clicks it through JavaScript, so the browser
				// starts the download at once.
				if (nParam == 5) //direct download
					ctrl.getElement().addEventListener("click", (DomEventListener & Serializable) e -> {
						e.getSource().setEnabled(true);

						FileNode fn = FileNode.of(node(), -type() - 100);
						AnchorCtrl ac = FileWorker.prepareFileResource(fn);
						if (ac == null)
							return;

						Component parent = (Component) ctrl.getParent().orElse(null);
						if (parent instanceof DivCtrl) {

							String sid = "dwn" + ctrl.getId().orElse("");
							ac.setId(sid);
							Styles.set(ac, "display", "none");
							((DivCtrl) parent).add(ac, "top:0;left:0");
							UI.getCurrent().getPage().executeJs("document.getElementById('" + sid + "').click();");
						}

					});
				else {

					if (ctrl instanceof BtnCtrl)
						((BtnCtrl) ctrl).setDisableOnClick(true);
					// Command 3 also marks dataCtrl as "autoclick"; every command other than 5
					// goes through fileBtnCommand.
					if (nParam == 3)
						dataCtrl = "autoclick";
					ctrl.getElement().addEventListener("click", (DomEventListener & Serializable) e -> {
						fileBtnCommand(nParam);
						e.getSource().setEnabled(true);
					});
				}
			} else {
				if (controls == null)
					controls = new ArrayList<>();
				// A separate button control next to a textual field gets the hint behaviour too.
				if (bctrl != null && (AttrTypes.isTextual(type()) || type() == 1))
					initHintBtn(bctrl);

				// A CheckCtrl on an attribute that is not type 5 is the inherit checkbox. Its
				// state comes from cardAttr unless that holds -1; in that case the node is asked.
				if (ctrl instanceof CheckCtrl && type() != 5) { //parameters INHERIT
					inheritCheck = (CheckCtrl) ctrl;
					inheritCheck.setEnabled(changable);
					inheritParam = cardAttr.inheritParam != -1 ? cardAttr.inheritParam : FDL.node().inheritParam(attr(), node());
					if (inheritParam == 0) {
						inheritCheck.setVisible(false);
						return;
					}
					inheritCheck.setValue(inheritParam == 1);
					if (inheritParam == 1)
						changable = false;

					// Toggling the checkbox switches all value controls between read-only and
					// editable.
					inheritCheck.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> setReadOnly((Boolean) e.getValue()));
					setReadOnly(inheritParam == 1);
					// Returns before the checkbox is added to controls, so it is never read as the
					// attribute's value.
					return;
				}

				AttrControl ac = new AttrControl(ctrl);
				ac.aMask = mask;
				controls.add(ac);
				// Typing hints are offered only for type 0 EditCtrl fields that can be edited.
				if (type() == 0 && ctrl instanceof EditCtrl && changable) //try set hints
					initHintListener((EditCtrl) ctrl);

				if (type() == 3 && ctrl instanceof RadioCtrl) { //try set dict values
					RadioCtrl og = (RadioCtrl) ctrl;
					List<String> dictValues = FDL.admin().dictStrs(attr());
					if (!DMUtils.isEmpty(dictValues))
						og.setStringItems(dictValues);
				}

				// Combos are initialised with the value as a string. Other controls receive the
				// value only when it is non-null, except type 16 and CKEditor controls, which also
				// receive null.
				if (ctrl instanceof ComboCtrl)
					ac.initCombo(attr(), type(), DMUtils.assertNull(data));
				else if (data != null || type() == 16 || ac.isCKEditor())
					ac.setValue(data);

				initCondListener(ac);

				ac.setReadOnly(!changable);
				if (bctrl != null)
					((BtnCtrl) bctrl).setEnabled(changable);
				// If the inherit checkbox was handled earlier in show, its state is applied again
				// so that later value controls are locked as well.
				if (inheritParam == 1 || inheritParam == 2)
					setReadOnly(inheritParam == 1);

				if (!changable && ctrl instanceof CKEditorCtrl)
					((CKEditorCtrl) ctrl).setViewWithoutEditor(true);
			}
		} catch (Exception ex) {
			DMUtils.toLog("AttrBase.show", ex, attr());
		}
	}

	/**
	 * Registers ARROW_DOWN on the whole UI while the field has focus; each press asks for hints
	 * that match the field's current text.
	 */
	private void initHintShortCut(EditCtrl tf) {
		clearHintShortcut();
		hintShortcut = UI.getCurrent().addShortcutListener((ShortcutEventListener & Serializable) e -> {
			List<String> values = FDL.node().hints(Attr.of(attr(), type()), tf.getValue());
			if (!DMUtils.isEmpty(values))
				StringSelector.show(values, this::setStringValue);
		}, Key.ARROW_DOWN);
	}

	private void clearHintShortcut() {
		if (hintShortcut != null)
			hintShortcut.remove();
	}

	private void initHintListener(EditCtrl tf) {
		// EAGER mode keeps getValue in step with each keystroke, so the hint query sees the text
		// typed just before ARROW_DOWN.
		tf.setValueChangeMode(ValueChangeMode.EAGER);
		tf.addFocusListener((ComponentEventListener & Serializable) e -> initHintShortCut(tf));
		tf.addBlurListener((ComponentEventListener & Serializable) e -> clearHintShortcut());
	}


	/**
	 * The file slot is derived as -type - 100 for commands 6, 7 and the view commands, while
	 * upload uses file slot -1. Commands 4, 6 and 7 first check card rights and report an error
	 * without running when the right is missing.
	 */
	public void fileBtnCommand(int option) {
		Locale LC = Locale.OF();

		switch (option) {
			case 6: { //sign
				if (!card.checkRight(65536L)) {
					FDL.error(LC.noRightsOp);
					return;
				}
				FileNode fn = FileNode.of(node(), -type() - 100);
				FileWorker.signFile(LC.signature, fn, card::reload);
				break;
			}
			case 7: { //check signatures
				if (!card.checkRight(262144L)) {
					FDL.error(LC.noRightsOp);
					return;
				}
				FileNode fn = FileNode.of(node(), -type() - 100);
				// An empty result means no valid signature. Otherwise the signature dialog opens,
				// and removing a signature is allowed only with right 131072.
				List<List<byte[]>> data = FDL.storage().checkSign(fn);
				if (DMUtils.isEmpty(data))
					FDL.error(LC.signNotValid);
				else
					SignaturesInfo.show(data, card.checkRight(131072L), idx -> FDL.storage().removeSign(fn, idx));
				break;
			}
			case 4: //upload
				if (!card.checkRight(65536L)) {
					FDL.error(LC.noRightsOp);
					return;
				}
				UploadDlg.file(fileData -> card.uploadFile(FileNode.of(node(), -1), fileData, true));
				break;
			case 0:
			case 1:
			// Commands 0, 1 and 3 open the file in a separate view, or in the card's embedded
			// frame when one exists for that slot; only command 3 passes true to the panel view.
			case 3: //view
				if (card.frame(-type() - 100) == null)
					FileWorker.openFile(card, FileNode.of(node(), -type() - 100), true);
				else
					FileWorker.openPanelFile(card, -type() - 100, option == 3);

				break;
		}


	}


	/**
	 * Keeps the current label selectable even when it is missing from the list by putting it
	 * first. The page size grows to the list size when that is larger but under 200: page size 50
	 * with 120 values becomes 120, and with 300 values it stays 50.
	 */
	public static void setComboValues(ComboCtrl cb, List<String> values) {
		if (values == null)
			return;
		String val = cb.valueLabel();
		if (DMUtils.isNotEmpty(val) && !values.contains(val)) {
			List<String> dictValues2 = new ArrayList<>(values);
			dictValues2.add(0, val);
			values = dictValues2;
		}
		if (values.size() > cb.getPageSize() && values.size() < 200)
			cb.setPageSize(values.size());

		cb.withStrings(values);
		if (DMUtils.isNotEmpty(val))
			cb.withValue(val);
	}

	/**
	 * Returns the first control whose value differs from the loaded data, or null when nothing
	 * changed; a date-and-time pair is reported through the merged time control.
	 */
	public AttrControl changedCtrl() {
		if (controls == null)
			return null;
		AttrControl ac = StreamDM.streamDM(controls).filterFirst(acontrol -> acontrol.changed(data, cardAttr.atp));

		if (hasDateAndTimeCtrls() && ac != null)
			return timeCtrl();
		return ac;
	}

	private boolean hasDateAndTimeCtrls() {
		if (controls.size() < 2)
			return false;
		return StreamDM.streamDM(controls).anyMatch(AttrControl::isInlineDateTimeField) &&
				StreamDM.streamDM(controls).anyMatch(AttrControl::isDateField);
	}

	/**
	 * Merges the date and time pickers into one LocalDateTime on both controls. If the time is
	 * empty, the date control is returned; if the date is empty, the pair is cleared. Read-only is
	 * lifted briefly so the time value can be written, then restored.
	 */
	private AttrControl timeCtrl() {
		AttrControl acTime = StreamDM.streamDM(controls).filterFirst(AttrControl::isInlineDateTimeField);
		AttrControl acDate = StreamDM.streamDM(controls).filterFirst(AttrControl::isDateField);

		TimeCtrl time = acTime.inlineDateTimeField();
		DateCtrl date = acDate.dateField();
		LocalDate ld = date.getValue();
		LocalTime ldt = time.getValue();
		if (ldt == null)
			return acDate;

		boolean rd = time.isReadOnly();
		time.setReadOnly(false);
		acTime.setDateTimePair(ld == null ? null : LocalDateTime.of(ld, ldt));
		acDate.setDateTimePair(ld == null ? null : LocalDateTime.of(ld, ldt));
		if (ld == null)
			time.setValue(null);
		else
			time.setValue(ldt);
		if (rd)
			time.setReadOnly(true);

		return acTime;
	}


	public void save(Map<Integer, Object> saveData, boolean dbSave) {
		if (controls == null)
			return;

		// While inheritance stays checked (param 1), nothing is saved. Any checkbox change is
		// stored under the negated id: attribute 12 switched from 2 to checked puts the flag under
		// -12, and the value is still checked afterwards.
		if (inheritCheck != null && (inheritParam == 1 || inheritParam == 2)) {
			if (inheritParam == 1 && inheritCheck.getValue())
				return;
			if ((inheritParam == 1) != inheritCheck.getValue())
				saveData.put(-attr(), DMUtils.toBytes(inheritCheck.getValue()));

			// Only a real database save updates the remembered state, so repeated non-database
			// saves emit the checkbox change again.
			if (dbSave)                          //update parameters of saving attribute in memory
				inheritParam = inheritCheck.getValue() ? 1 : 2;
		}

		AttrControl acontrol = changedCtrl();
		if (acontrol == null)
			acontrol = ctrl();

		// The main control is the fallback when nothing changed; checkChanges decides whether a
		// value is written to saveData at all.
		acontrol.checkChanges(data, type(), isUserAttr(), onewval -> saveData.put(attr(), onewval));
	}

	/**
	 * Unchanged attributes are skipped, except user attributes, whose first control is always
	 * collected.
	 */
	public void collect(Map<Object, Object> collectData) {
		AttrControl acontrol = changedCtrl();
		if (acontrol == null && !isUserAttr())
			return;
		if (isUserAttr() && acontrol == null && !DMUtils.isEmpty(controls))
			acontrol = controls.get(0);

		if (acontrol != null)
			collectData.put(attr(), acontrol.value(type()));
	}


	/**
	 * Read-only is lifted while every control receives the value and is restored afterwards, so
	 * programmatic updates also reach locked attributes.
	 */
	public void setValue(Object oval) {
		if (ctrl() == null)
			return;
		boolean notedit = false;
		if (!changable || ctrl().isReadOnly()) {
			setReadOnly(false);
			notedit = true;
		}
		controls.forEach(maincomponent -> maincomponent.setValue(oval));
		if (notedit)
			setReadOnly(true);
	}

	/**
	 * Empty strings become null; type 1 attributes are parsed as integers and all others keep the
	 * string.
	 */
	public void setStringValue(String sval) {
		Object oval = null;
		if (DMUtils.isNotEmpty(sval))
			if (type() == 1)
				oval = DMUtils.parseInt(sval);
			else
				oval = sval;
		setValue(oval);
	}

	/**
	 * Uses the card map as input, so values collected by the change listener take part in the
	 * formula.
	 */
	private void calculate() {
		if (cardAttr.isCalc)
			setValue(FDL.mine().calcAttr(Attr.ofType(attr(), FDL.node().type(node())), node(), card.cardMap()));
	}

	public void showObjectListCard(LayoutVG parent, long child, int view) {
		card.showChildren(parent, child, view);
	}

	public void showChildCard(long child) {
		if (DMUtils.isNotEmpty(childPanel))
			childPanel.forEach(panelData -> panelData.show(child, card));
	}

	/**
	 * args[0] must be a boxed Long node id; any other type fails the cast.
	 */
	public void setModalParams(Object... args) {
		startNode = (long) args[0];
	}

	public void showModalValue(Component control, Object... args) {
	}


	/**
	 * Returns the second configured parameter of the layout panel, or -1 when fewer than two
	 * exist.
	 */
	int panelAttr() {
		List<Integer> lparams = FDL.conf().panelParams(FormBuilder.ctrlId(layout()), card.form());
		return lparams != null && lparams.size() > 1 ? lparams.get(1) : -1;
	}

	/**
	 * Returns null without adding columns when the main control is not a table; otherwise each
	 * configured column goes to addColumn in order.
	 */
	GridFlow<Object[]> initTableCore(Consumer<Table.Col> addColumn) {
		GridFlow<Object[]> tbl = table();
		if (tbl == null)
			return null;

		tableCols().forEach(addColumn);
		return tbl;
	}

	/**
	 * Returns null for non-tree tables. For tree tables it returns the first node of the first
	 * tree type, or -1 when there are no types or nodes.
	 */
	Long startParent() {
		List<STCond> conds = FDL.conf().tableCondsInit(attr());
		if (!DMUtils.isEmpty(conds) && conds.get(0).isTree) {
			List<Integer> treeTypes = FDL.conf().treeTableTypes(attr());
			if (DMUtils.isNotEmpty(treeTypes)) {
				List<Long> parents = FDL.node().typeIds(treeTypes.get(0));
				if (DMUtils.isNotEmpty(parents))
					return parents.get(0);
			}
			return -1L;
		}
		return null;
	}

	/**
	 * Double and Integer values are converted directly; anything else is parsed from its string
	 * form, and parse failures give 0.0.
	 */
	double doubleObject(Object osv) {
		if (osv instanceof Double)
			return (double) osv;
		if (osv instanceof Integer)
			return (int) osv;
		return DMUtils.parseDouble(DMUtils.assertNull(osv), 0.0);
	}

	DoubleStream colsStream(int idcol) {
		return table().stream()
				.map(row -> row[idcol])
				.map(this::doubleObject)
				.mapToDouble(dbl -> dbl);
	}


	/**
	 * Each footer entry is a pair of column index and aggregate kind; out-of-range columns are
	 * skipped. A format after "##" in the column's strParam drives the text, and a leading "R" is
	 * stripped before String.format and right-aligns the cell.
	 */
	void setFooter() {
		if (cardAttr.tableParam != null && !DMUtils.isEmpty(cardAttr.tableParam.footer)) {
			GridFlow<Object[]> table = table();
			FooterRow footer = DMUtils.isEmpty(table.getFooterRows()) ? table.appendFooterRow() : table.getFooterRows().get(0);
			for (int[] st : cardAttr.tableParam.footer) {
				int idcol = st[0];
				if (idcol < 0 || idcol >= tableCols().size())
					continue;
				String format = "";
				if (DMUtils.isNotEmpty(tableCols().get(idcol).strParam)) {
					String[] sParams = DMUtils.assertNull(tableCols().get(idcol).strParam).split("##");
					format = sParams.length > 1 ? sParams[1] : "";
				}
				int prop = st[1];
				String stotal = "";
				switch (prop) {
					case 0: //sum
						double isum = colsStream(idcol).sum();
						if (DMUtils.isNotEmpty(format))
							stotal = String.format(format.startsWith("R") ? format.substring(1) : format, isum);
						else
							stotal = DMUtils.trimZeros(Double.toString(Math.round(isum * 100.0) / 100.0));
						break;
					case 1:
					case 2: // min-1, max-2
						OptionalDouble dopt = prop == 1 ? colsStream(idcol).min() : colsStream(idcol).max();
						if (dopt.isPresent())
							stotal = DMUtils.assertNull(Math.round(dopt.getAsDouble()));
						break;
					case 3: //count total
						stotal = DMUtils.assertNull(table.size());
						break;
				}
				// Grid columns are matched by the id "col" plus the index; when no column matches,
				// the total is dropped.
				Grid.Column<Object[]> ftCol = StreamDM.streamDM(table.getColumns()).filterFirst(tc -> ("col" + idcol).equals(tc.getId().orElse("")));
				if (ftCol != null) {
					FooterRow.FooterCell fc = footer.getCell(ftCol);
					SpanCtrl totalSpan = SpanCtrl.of(stotal).withMargin(4);
					if (format.startsWith("R")) {
						Styles.setTextRight(totalSpan);
						Styles.setFloat(totalSpan, "right");
					}

					fc.setComponent(totalSpan);
				}
			}
		}
	}

	/**
	 * Builds a throwaway CardAttr from the script control, with editability taken from card right
	 * 32768, and creates the matching subclass; any other atp returns null.
	 */
	public static AttrBase modalAttr(ICard iCard, Script.Result.Control scriptControl, Component control) {
		CardAttr cardAttr = new CardAttr();
		cardAttr.id = scriptControl.attr;
		cardAttr.atp = scriptControl.atp;
		if (!scriptControl.startValue.isEmpty())
			cardAttr.value = DMUtils.toBytes(scriptControl.startValue);
		cardAttr.changeble = iCard.checkRight(32768L);

		AttrBase attr = null;
		switch (scriptControl.atp) {
			case 7:
				attr = new AttrTable(iCard, cardAttr);
				attr.setModalParams(scriptControl.node);
				attr.showModalValue(control);
				break;

			case 8:
				if (!scriptControl.startValue.isEmpty()) {
					// A reference start value becomes "id::label", so the link control can show a
					// label without another lookup.
					long idRef = DMUtils.parseLong(scriptControl.startValue);
					if (idRef != -1)
						cardAttr.value = DMUtils.toBytes(scriptControl.startValue + "::" + linkLabel(idRef, cardAttr.id));
				}

				attr = new SimpleRef(iCard, cardAttr);
				attr.setModalParams(scriptControl.node);
				((SimpleRef) attr).setScriptTag(scriptControl.tag);
				attr.showModalValue(control);
				break;

			case 9:
				attr = new MultiRef(iCard, cardAttr);
				attr.setModalParams(scriptControl.node);
				attr.showModalValue(control);
				break;

			case 16:
				attr = new AttrImage(iCard, cardAttr);
				attr.showModalValue(control, scriptControl.startValue, scriptControl.node);
				break;

			case 17:
				cardAttr.intParam2 = FDL.conf().attrParam2(Attr.ofType(scriptControl.attr, FDL.node().type(scriptControl.node)));
				setTableParams(cardAttr, scriptControl.attr);

				attr = new AttrSearchTable(iCard, cardAttr);
				if (DMUtils.isNotEmpty(scriptControl.startValue))
					attr.data = scriptControl.startValue;
				attr.setModalParams(scriptControl.node);
				attr.showModalValue(control);
				break;

			case 18:
				attr = new AttrCommand(iCard, cardAttr);
				attr.showModalValue(control, scriptControl.node);
				break;
		}

		return attr;
	}

	/**
	 * Returns an empty string for -1. User links are labelled from the user record, other links
	 * from the node label.
	 */
	public static String linkLabel(long inode, int ida) {
		String label = "";
		if (inode != -1) {
			boolean isUserLink = STCond.isUserLink(FDL.conf().tableCondsInit(ida));
			if (isUserLink) {
				User ui = FDL.admin().user(inode, false);
				label = ui == null ? "" : ui.toString();
			} else
				label = FDL.node().label(inode);
		}
		return label;
	}

	public static void setTableParams(CardAttr cardAttr, int attr) {
		List<STCond> conds = FDL.conf().tableCondsInit(attr);
		boolean isTree = !DMUtils.isEmpty(conds) && conds.get(0).isTree;
		// The tree flag comes from the first initial table condition.
		cardAttr.tableParam = new TableParams(attr, FDL.conf().tableParams(attr), isTree);
	}

	/**
	 * Disable-on-click blocks repeated clicks while the action runs; the button is enabled again
	 * after it finishes.
	 */
	public void setClickBtn(BtnCtrl btn, Runnable click) {
		btn.setDisableOnClick(true);
		btn.addClickListener((ComponentEventListener & Serializable) e -> {
			click.run();
			btn.setEnabled(true);
		});
	}

	public static class ChildPanelData {
		public Component divPanel = null;
		private LayoutVG childParent = null;
		public final String ctrlName;
		private final int view;

		ChildPanelData(Control control) {
			ctrlName = control.name;
			// A configured intParam of 0 is stored as view -1.
			view = (control.intParam == 0) ? -1 : control.intParam;
		}

		/**
		 * Finds the host panel by name on first use. Id -1 clears the shown children; any other id
		 * adds a full-height layout if needed and shows that node's children in it.
		 */
		private void show(long id, ICard card) {
			if (divPanel == null)
				divPanel = FormBuilder.findCtrl(ctrlName, card.parentPanel());
			if (prepare(id == -1))
				card.showChildren(childParent, id, view);
		}

		private boolean prepare(boolean empty) {

			// On clear, the layout is emptied and detached, so a later non-empty show creates a
			// fresh one.
			if (empty) {
				if (childParent != null) {
					childParent.removeAll();
					if (divPanel != null)
						((HasComponents) divPanel).remove(childParent.ctrl());
					childParent = null;
				}
				return false;
			} else if (childParent == null) {
				childParent = LayoutVG.verFull();
				if (divPanel != null)
					((HasComponents) divPanel).add(childParent.ctrl());
			}
			return true;

		}
	}

	static class Locale {
		public String noRightsOp = "Недостаточно прав для выполнения операции. Обратитесь в службу поддержки";
		public String signature = "Цифровая подпись";
		public String signNotValid = "Подпись не действительна";

		public String load = "Загрузить";
		public String clear = "Очистить";
		public String uploadImage = "Загрузите изображение через контекстное меню";
		public String find = "Найти";
		public String logCmdST = "Контекстное меню поисковой таблицы раздела %s пункт: '%s'";
		public String table = "Таблица";
		public String exportSuccess = "Экспорт завершен успешно";
		public String exportError = "Ошибка создания файла экспорта. Обратитесь в службу поддержки";
		public String linkWrongType = "Объект данного типа запрещено устанавливать в качестве ссылки";
		public String linkNoControl = "Отсутствует контрол типа 'список' для атрибута 'ссылка один к одному'. Установка ссылки невозможна";
		public String change = "Изменить";
		public String del = "Удалить";
		public String gotoLink = "Перейти по ссылке";


		public String addRecord = "Добавить запись";
		public String objectExistsInTable = "Объект уже присутствует в таблице";
		public String exportToExcel = "Экспорт в Excel";

		public String higher = "Выше";
		public String lower = "Ниже";

		public String copy = "Копировать";
		public String paste = "Вставить";

		/**
		 * Loads the texts registered under "attr.base" through DmData.LC; the field initialisers
		 * hold the default strings.
		 */
		static Locale OF() {
			return DmData.LC("attr.base", Locale.class);
		}
	}


}
