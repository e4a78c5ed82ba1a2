/*
 * Lets the user edit an expression as free text in a memo and passes the final text to the
 * selector callback when the dialog is saved. show builds it for a given type and adds a button
 * that opens an attribute picker; each picked string is wrapped by DMUtils.wrapAngle and appended
 * to the end of the memo text. scriptSelector builds it with type -2, which leaves out that
 * button, and then lets the caller add its own controls next to the memo.
 */
package datamaster.uiflow.actions;

import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.dlg.SelectorTypeAttr;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ExpressionDlg extends Dlg {
	private final MemoCtrl taData;
	private final Consumer<String> selector;
	private final LayoutVG hor;

	public static void scriptSelector(BiConsumer<LayoutVG, MemoCtrl> scriptPanel,
			String text, Consumer<String> selector) {
		new ExpressionDlg(scriptPanel, DMUtils.assertNull(text), selector).open();
	}

	public static void show(int type, String text, Consumer<String> selector) {
		new ExpressionDlg(type, text, selector).open();
	}

	private ExpressionDlg(int type, String text, Consumer<String> selector) {
		super(408, 317);
		Locale LC = Locale.OF();
		setTitle(LC.setExp);
		this.selector = selector;
		hor = content.layoutHBorder().withSizeFull();
		taData = hor.memo(text, true).withPlaceholder();
		// -2 is the value the scriptSelector constructor passes, so script dialogs never get the
		// add button.
		if (type != -2)
			hor.imageAdd20(LC.add, () ->
					SelectorTypeAttr.attrsFiles(type, 2, str -> taData.setValue(taData.getValue() + DMUtils.wrapAngle(str))));
	}

	private ExpressionDlg(BiConsumer<LayoutVG, MemoCtrl> scriptPanel, String text, Consumer<String> selector) {
		this(-2, text, selector);
		// This runs after this(...), so hor and taData already exist when the caller's panel
		// builder gets them.
		scriptPanel.accept(hor, taData);
	}

	@Override
	protected boolean save() {
		selector.accept(taData.getValue());
		return true;
	}

	// Fields: LOCALE ===
	private static class Locale {
		public String setExp = "Настройка выражения";
		public String add = "Добавить";

		private static ExpressionDlg.Locale OF() {
			return (Locale) UIData.LC("dlg.expression", ExpressionDlg.Locale.class);
		}
	}
}
