/*
 * A full-width row of buttons that acts as a tab bar, where exactly one button is styled as
 * active. Clicking a button first moves the highlight to it and then calls command with the
 * button's index. click(idx) moves only the highlight and never calls command. enableButtons
 * enables the listed indexes and disables all the others.
 */
package datamaster.uiflow.actions;

import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.utils.StreamDM;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class TabButtons extends LayoutVG {
	/**
	 * Each button's list position equals the index it passes to command.
	 */
	private final List<BtnCtrl> lButtons = new ArrayList<>();

	public TabButtons(Consumer<Integer> command, String... buttons) {
		super(true);
		withHeight(30).withWidthFull();
		StreamDM.intRange(0, buttons.length, i -> lButtons.add(titleButton(buttons[i], i, command)));
	}

	/**
	 * Starts as button 0, which titleButton sets while the buttons are built.
	 */
	private BtnCtrl active = null;
	private void setActive(BtnCtrl btn) {
		// Selecting the active button again changes nothing.
		if (btn == active)
			return;
		activeStyle(btn);
		if (active != null)
			notActiveStyle(active);
		active = btn;
	}
	public void click(int idx) {
		setActive(lButtons.get(idx));
	}
	public void enableButtons(Integer... enButtons) {
		// Set.of throws on duplicate or null indexes. For example, with three buttons,
		// enableButtons(0, 2) enables buttons 0 and 2 and disables 1; with no arguments every
		// button is disabled.
		Set<Integer> sButtons = Set.of(enButtons);
		StreamDM.intRange(0, lButtons.size(), i -> lButtons.get(i).setEnabled(sButtons.contains(i)));
	}

	private BtnCtrl titleButton(String title, int idx, Consumer<Integer> command) {
		BtnCtrl btnProject = BtnCtrl.of(title)
				.withWidthFull().withFontM();
		btnProject.withClick(() -> {
			// The highlight is updated before command runs, so command already sees the new active
			// tab.
			setActive(btnProject);
			command.accept(idx);
		});
		if (idx==0)
			activeStyle(btnProject);
		else
			notActiveStyle(btnProject);
		add(btnProject);
		if (idx == 0)
			active = btnProject;
		return btnProject;
	}

	private void activeStyle(BtnCtrl btn) {
		Styles.set(btn, "text-align", "center", "border", "1px solid #6B8CAA", "color", "#fff", "border-radius", "0",
				"background-color", "#6B8CAA");
	}

	private void notActiveStyle(BtnCtrl btn) {
		Styles.set(btn, "text-align", "center", "border", "1px solid #6B8CAA",
				"border-radius", "0", "color", "#000",  "background-color", "#E6E7E8");
	}
}
