/*
 * Holds the controls of a document card form that FormBuilder builds from zipped XML, and drives
 * its tabs, tables, panels and buttons. read() must run first: it resets state, sets the exclusion
 * lists and the attribute callback, and lets FormBuilder fill designDiv, controls and tabs. show()
 * then places designDiv into the layout. setTabsSelector wires each tab strip to swap its page
 * into a content container and to remember the chosen index per document type in a TabPagesSaver.
 * loadTables walks the controls and hands each loadable element to a caller's consumer as a
 * ConsumerData tagged by mode.
 */
package datamaster.uiflow.actions;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;

import datamaster.db.dataobjects.CardNode;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.TabsCtrl;
import datamaster.uiflow.ctrl.TreeGridFlow;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Держатель всех полей карточки документа */
public class CardCtrls {
	
	/**
	 * Keyed by the id of a tab container. Each inner map goes from the value the tab selector
	 * reports to a two-element array: [0] is the page component and [1] is its tab.
	 */
	final Map<String, Map<String, Component[]>> tabs = new HashMap<>();
		
	/** Дерево управлений */
	public Component designDiv;

	/**
	 * Filled during read, or set to an empty map when there is no form or no right; ctrl() and
	 * loadTables fail with a null map if read was never called.
	 */
	Map<String, Component> controls;
	
	/** лотки для файлов */
	private Map<Integer, Component> fileBrowseFrame = null;
	/** лоток вывода для скриптов */
	private Component subFrame = null;
		
	private final LayoutVG layout;

	/** Список исключаемых для карточки ячеек */
	List<String> notVisible;
	List<String> notEnable;
	
	private int type;
	/**
	 * True only while read is building, so tab selections fired during the build are not saved as
	 * the user's choice.
	 */
	private boolean loaded = false;
	private Consumer<FormBuilder.CtrlData> attrSet;

	/** Конструктор, задающий layout */
	public CardCtrls(LayoutVG layout, int type) {
		this.layout = layout;
		this.type = type;
	}

	/** Установка типа, когда операция с тем же layout */
	public void setType(int type) { this.type = type; }

	/** Формирование формы по данным карточки */
	public void read(CardNode cardNode, boolean hasRight, Consumer<FormBuilder.CtrlData> attrSet) {
		loaded = true;
		designDiv = null;
		notVisible = cardNode.nvisible;
		notEnable = cardNode.nenable;
		this.attrSet = attrSet;

		// Cleared before building, so tab pages from a previous card do not survive.
		tabs.clear();
			
		//	декомпрессируем данные
		String xml = IOWorker.unzipToStr(cardNode.form);

		//	декодируем данные
		if (DMUtils.isNotEmpty(xml) && hasRight)
			FormBuilder.buildCard(xml, this);
		else
			controls = new HashMap<>();
	
		loaded = false;
	}

	/** Установка аттрибутов после загрузки формы */
	void setAttr(FormBuilder.CtrlData cd) {
		// Uses the callback given to the latest read; before any read it is null.
		attrSet.accept(cd);
	}

	/** Найти компонент по идентификатору */
	public Object ctrl(String name) { return controls.getOrDefault(name, null); }
	
	/** Вывод формы */
	public void show() {
		layout.removeAll();
		if (designDiv != null)
			layout.add(designDiv);
	}

	/** настройка табов полученных */
	public void setTabsSelector(Consumer<Component> loadDivTables, TabPagesSaver pagesSaver) {
		if (!DMUtils.isEmpty(tabs)) tabs.forEach((key, mp) -> {
		
			// A container is wired only if it is a VerticalLayout holding both a TabsCtrl and a
			// DivCtrl or VerticalLayout; anything else is skipped.
			Component tabParent = controls.get(key);
			if (tabParent instanceof VerticalLayout) {
				TabsCtrl tc = (TabsCtrl) FormBuilder.childStream(tabParent).filterFirst(ctr -> ctr instanceof TabsCtrl);
				Component div = (Component) FormBuilder.childStream(tabParent).filterFirst(ctr -> 
					ctr instanceof DivCtrl || ctr instanceof VerticalLayout);
				if (tc != null && div != null) {
					tc.withSelector(tab -> {
						// The container shows one page at a time: it is emptied, then the matching
						// page is made visible and added, and loadDivTables runs for it.
						if (div instanceof DivCtrl)	((DivCtrl) div).removeAll();
						else						((VerticalLayout) div).removeAll();
						if (mp.containsKey(tab)) {
							mp.get(tab)[0].setVisible(true);
							if (div instanceof DivCtrl)	((DivCtrl) div).add(mp.get(tab)[0]);
							else						((VerticalLayout) div).add(mp.get(tab)[0]);
							loadDivTables.accept(div);
						}

						// запомнить выбранный таб для типа документов
						if (!loaded && type != -1) pagesSaver.setPage(type, key, tc.getSelectedIndex());
					});
					// восстановить нужный таб
					int idx = pagesSaver.page(type, key);
					// The saved index, default 0, is restored only when it lies within the tab
					// count; if that tab is hidden, the first visible tab is chosen instead.
					if (idx >= 0 && idx < tc.children().size()) {
						tc.setSelectedIndex(idx);
						// если выбранный таб скрыт - выбираем первый видимый таб
						if (!tc.getSelectedTab().isVisible())
							tc.getChildren().filter(Component::isVisible).findFirst()
								.ifPresent(tab -> tc.setSelectedTab((Tab) tab));
					}
				}
			}
		});
	}
	
	/** Загрузка таблиц и дивов */
	public void loadTables(Consumer<ConsumerData> loader) {
		
		//	поиск таблиц и дивов для табов
		controls.forEach((key, ctrl) -> {
			// A tab container is passed as mode 1 only when it is not nested inside another tab.
			if (FormBuilder.isTabCtrl(ctrl)) {
				VerticalLayout ver = (VerticalLayout) ctrl;
				// пропускаем табы, лежащие повнутри других табов
				if (!hasParentTab(ver, designDiv))	loader.accept(ConsumerData.tabTables(ver));
			}
			else if (ctrl instanceof GridFlow || ctrl instanceof TreeGridFlow || ctrl instanceof VerticalLayout)	{
				String sgrid = FormBuilder.ctrlId(ctrl);
				// When the layout has no id of its own, the id of its second child is used; for
				// children [a, b] the id of b is reported.
				if (DMUtils.isEmpty(sgrid) && ctrl instanceof VerticalLayout && FormBuilder.childStream(ctrl).count() > 1)
					sgrid = FormBuilder.ctrlId((Component) FormBuilder.childStream(ctrl).toList().get(1));
				if (!hasParentTab(ctrl, designDiv)) {
					Set<String> parentsId = parentCtrls(ctrl, designDiv);
					parentsId.add(sgrid);
					// The table is skipped if its own id or any ancestor id up to designDiv is in
					// notVisible.
					if (notVisible == null || StreamDM.streamDM(parentsId).noneMatch(notVisible::contains))
						loader.accept(ConsumerData.table(sgrid));
				}
			}
			else if (ctrl instanceof DivCtrl) {
				DivCtrl div = (DivCtrl) ctrl;
				String sid = FormBuilder.ctrlId(div);
				if (notVisible == null || !notVisible.contains(sid)) {
					// Panels inside a tab are still loaded; btab and the map key tell the loader
					// where they sit.
					boolean btab = hasParentTab(div, designDiv);
					loader.accept(ConsumerData.panels(sid, div, btab, key));
				}
			} else if (ctrl instanceof BtnCtrl)
				loader.accept(ConsumerData.button(FormBuilder.ctrlId(ctrl)));
		});
		
	}

	/** Проверка, лежит ли компонент внутри табов */
	private boolean hasParentTab(Component ctrl, Component top) {
		// Walks up from the parent toward top. Reaching null before top, as for a detached
		// control, counts as being inside a tab, so loadTables skips such controls.
		Component hcomps = ctrl.getParent().orElse(null);
		while (hcomps != top) {
			if (hcomps == null)
				return true;
			if (FormBuilder.isTabCtrl(hcomps))
				return true;
			hcomps = hcomps.getParent().orElse(null);
		}
		return false;
	} 

	/** Сбор идентификаторов родительских компонентов */
	private Set<String> parentCtrls(Component ctrl, Component top) {
		Set<String> parents = new HashSet<>();
		Component hcomps = ctrl.getParent().orElse(null);
		// Also stops at null; the set holds the ids of all ancestors between the control and top,
		// excluding top itself.
		while (hcomps != top && hcomps != null) {
			parents.add(FormBuilder.ctrlId(hcomps));
			hcomps = hcomps.getParent().orElse(null);
		}
		return parents;
	} 
	
	/** Проверка, является ли контрол закладой */
	public boolean isTabPage(Component ctrl) {
		AtomicBoolean res = new AtomicBoolean(false);
		tabs.forEach((key, mp) -> {
			mp.forEach((key2, arr) -> {
				// Compares by identity, so only the exact page instance stored in tabs matches.
				if (arr[0] == (Object) ctrl)
					res.set(true);
			});
		});
		return res.get();
	}
	
	/** Видимость вкладки */
	public void setTabVisible(Component ctrl, boolean res) {
		tabs.forEach((key, mp) -> {
			mp.forEach((key2, arr) -> {
				if (arr[0] == (Object) ctrl)
					arr[1].setVisible(res);
			});
		});
	}
	
	/** Доступность вкладки */
	public void setTabEnable(Component ctrl, boolean res) {
		tabs.forEach((key, mp) -> {
			mp.forEach((key2, arr) -> {
				if (arr[0] == (Object) ctrl)
					((Tab) arr[1]).setEnabled(res);
			});
		});
	}

	/** Установка кадра файлового хранилища или выходного лотка под порядковым номером (-100 - order ) */
	public void setFrame(Component frame, int attr) {
		// выходной лоток
		if (attr < -600) {
			// Any attr below -600 sets the script output frame. Otherwise order = -100 - attr, so
			// attr -103 stores the frame under 3.
			subFrame = frame;
		} else {
			int order = -100 - attr;
			if (fileBrowseFrame == null)
				fileBrowseFrame = new HashMap<>();
			fileBrowseFrame.put(order, frame);
		}
	}
	
	/** Получить кадр браузера по порядковому номеру или -1 вывод скриптов */
	public Component frame(int pos) {
		// A position of -1 returns the script output frame; other positions read the file frames,
		// giving null when none were set.
		if (pos == -1)
			return subFrame;
		if (fileBrowseFrame == null)
			return null;
		return fileBrowseFrame.get(pos);
	}

	/** Для запоминания активных вкладок */
	public static class TabPagesSaver {
		private final Map<Integer, Map<String, Integer>> pages = new HashMap<>();

		/** Установка таба */
		void setPage(int type, String name, int idx) {
			// Creates the per-type map on first use, so a later page() call finds it.
			pages.computeIfAbsent(type, k -> new HashMap<>());
			pages.get(type).put(name, idx);
		}

		/** Получение таба */
		int page(int type, String name) { 
			// An unknown type or name yields 0, the first tab.
			return pages.containsKey(type) ? pages.get(type).getOrDefault(name, 0) : 0;
		}
	}
	
	/** Данные потребителя */
	public static class ConsumerData {
		public String sid;
		public String key;
		public Component ctrl;
		public int mode;
		public boolean btab;
		private static ConsumerData tabTables(Component ctrl) {
			final ConsumerData cd = new ConsumerData();
			// The modes are: 1 for a tab container, 2 for a table id, 3 for a panel with its
			// control, key and tab flag, and 4 for a button id.
			cd.mode = 1;
			cd.ctrl = ctrl;
			return cd;
		}
		private static ConsumerData table(String sid) {
			final ConsumerData cd = new ConsumerData();
			cd.mode = 2;
			cd.sid = sid;
			return cd;
		}
		private static ConsumerData panels(String sid, Component ctrl, boolean bTab, String key) {
			final ConsumerData cd = new ConsumerData();
			cd.mode = 3;
			cd.sid = sid;
			cd.ctrl = ctrl;
			cd.btab = bTab;
			cd.key = key;
			return cd;
		}
		private static ConsumerData button(String sid) {
			final ConsumerData cd = new ConsumerData();
			cd.mode = 4;
			cd.sid = sid;
			return cd;
		}
	}

}
