/*
 * Asks for one text value in a single-line field, or in a taller multi-line memo when multi is
 * set, and passes it to the action when confirmed.
 */
package datamaster.uiflow.dlg;

import datamaster.uiflow.ctrl.Ctrls;
import datamaster.uiflow.ctrl.ICtrl;
import datamaster.utils.DMUtils;

import java.util.function.Consumer;

public class RenameDlg extends Dlg {

	private final boolean canEmpty;
	private final Consumer<String> action;
	private final ICtrl field;

	RenameDlg(boolean multi, boolean canEmpty, String title, String val, Consumer<String> action) {
		super(Ctrls.Locale.OF().enterValueL, 500, multi? 200: 140);
		this.canEmpty = canEmpty;
		this.action = action;
		field = multi? content.memo(title, val, 100).withPlaceholder().withClearBtn()
				: content.edit(title, val).withClearBtn().withPlaceholder();
	}

	@Override
	protected boolean save() {
		// Unless canEmpty is set, an empty value returns false and the action is not called.
		String sval = DMUtils.assertNull(field.value());
		if( !canEmpty && DMUtils.isEmpty(sval) )
			return false;
		action.accept(sval);
		return true;
	}
}
