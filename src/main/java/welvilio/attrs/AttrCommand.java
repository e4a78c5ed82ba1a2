/*
 * Wires a button or anchor control so that a click runs a card command. runCommand uses the
 * attribute's script when one is registered. Otherwise it reads the button's configured function
 * and either saves the card, opens a mail dialog for the node's file, or forwards a system command
 * id to the card. mpComands translates the configured function ids into the ids that
 * card.systemCommand receives.
 */
package welvilio.attrs;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasEnabled;

import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.CardAttr;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileNode;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.utils.DMUtils;

import welvilio.actions.MailDlg;
import welvilio.card.ICard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttrCommand extends AttrBase {
	// button function id -> system command id
	public static final Map<Integer, Integer> mpComands = new HashMap<Integer, Integer>() {
		{
			put(-2, 1020);
			put(-5, 1002);
			put(-8, 1025);
			put(-9, 1028);
			put(-10, 1010);
			put(-11, 1014);
			put(-12, 1012);
			put(-13, 1057);
			put(-6, 1044);
			put(-17, 1082);
			put(-18, 1095);
			put(-20, 1043);
			put(-7, 1001);
			put(-14, 1093);
			put(-21, 1100);
			put(-27, 1063);
			put(-23, 1059);
			put(-22, 1058);
			put(-26, 1062);
			put(-25, 1061);
			put(-24, 1060);
			put(-28, 1064);
			put(-29, 1101);
			put(-30, 1102);
			put(-4, 1033);
			put(-15, 1032);
			put(-31, 1018);
			put(-32, 1021);
		}
	};

	public AttrCommand(ICard pcard, CardAttr cai) {
		super(pcard, cai);
	}

	@Override
	public void showModalValue(Component control, Object... args) {
		// The first modal argument must be a boxed Long and becomes the start node. With no
		// arguments the start node is -1.
		startNode = args.length == 0 ? -1 : (long) args[0];
		show(control, null);
	}

	@Override
	public void show(Component ctrl, Component bctrl) {
		if (ctrl instanceof BtnCtrl || ctrl instanceof AnchorCtrl) {
			int attrParam = cardAttr.intParam1;
			HasEnabled hasEnabled;

			// When intParam1 is 3 and the card fails this right check, the control is disabled and
			// no click handler is attached.
			if (attrParam == 3 && !card.checkRight(32768L)) {
				hasEnabled = (HasEnabled) ctrl;
				hasEnabled.setEnabled(false);
				return;
			}

			if (ctrl instanceof BtnCtrl)
				setClickBtn((BtnCtrl) ctrl, this::runCommand);
			else
				((AnchorCtrl) ctrl).withCmd(this::runCommand);
		}
	}

	private void runCommand() {
		int eventId = FDL.mine().attrScriptId(attr());
		// A registered script takes precedence over the button parameters. A negative id means
		// there is no script.
		if (eventId >= 0) {
			card.runAttrScript(eventId, attr(), node(), card.type());
			return;
		}

		CalcAttr ca = FDL.conf().buttonParams(attr());
		if (ca == null || ca.fun == -1)
			return;

		if (ca.fun == -3) {
			card.saveCard();
		} else if (ca.fun == -19) {
			List<Type> lst = FDL.conf().fileCells(card.type());

			// The second FileNode argument is 1000 when the card type has no file cells, and 0
			// otherwise.
			MailDlg.file(FileNode.of(node(), DMUtils.isEmpty(lst) ? 1000 : 0));
		} else if (mpComands.containsKey(ca.fun)) {
			Object tag = null;
			// For these six functions the expression is parsed into an integer tag. Every other
			// mapped function sends a null tag.
			if (ca.fun == -6 || ca.fun == -17 || ca.fun == -7
					|| ca.fun == -21 || ca.fun == -14 || ca.fun == -29)
				tag = DMUtils.parseInt(ca.expression);

			card.systemCommand(mpComands.get(ca.fun), tag);
		}
	}
}
