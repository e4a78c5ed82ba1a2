/*
 * Lets an administrator pick a process and edit two permission bits per user group: bit 1 allows
 * running the process and bit 2 allows setting it up. Choosing a process in the combo calls load,
 * which reads the currently allowed groups into runGroups and buildGroups and builds a tree of
 * groups with their users. Selecting a tree row calls showRights, which first stores the checkbox
 * state into the previously selected group and then shows the new row's rights. On save, the
 * edited bits held in the tree's Group objects are compared with the loaded sets, and only the
 * differences are written back.
 */
package welvilio.bpmn;

import datamaster.db.dataobjects.Bpmn;
import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.User;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.CheckboxCtrl;
import datamaster.uiflow.ctrl.ComboItem;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.TreeGridFlow;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.common.SecurityItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * --RightsModelDlg модальное окно "Настройка прав на процессы"
 */
public class RightsModelDlg extends Dlg {
	/**
	 * Process chosen in the combo; it stays null until a choice is made, and while it is null load
	 * leaves the tree empty.
	 */
	private Bpmn bpmn;
	private final TreeGridFlow<SecurityItem> tree;
	private final CheckboxCtrl multiRights;
	/**
	 * Group ids, as strings, that held run or setup permission when load last ran; updateRights
	 * compares against these so that only changes are written.
	 */
	private Set<String> runGroups, buildGroups;
	/**
	 * Tree item that was shown before the current selection; its Group rights receive the checkbox
	 * state when the selection moves on.
	 */
	private SecurityItem oldId;
	private final List<Group> groups;
	private final Map<Long, List<User>> users;

	/**
	 * --show(): показать модальное окно "Настройка прав на процессы"
	 */
	public static void show() {
		new RightsModelDlg().open();
	}

	private RightsModelDlg() {
		super(700, 500);
		// создать нетривиальные компоненты интерфейса и загрузить данные
		Locale LC = Locale.OF();
		setTitle(LC.bpmnRights);
		LayoutVG top = content.layoutH(30);
		top.spanBold(LC.process).withMargin(null, 4);
		top.combo(true).withMargin(16).withPlaceholder(LC.selectProcess)
				.withChangerTag(tag -> {
					// The tag of each combo item is the Bpmn itself, so choosing a process
					// rebuilds the whole tree for it.
					bpmn = (Bpmn) tag;
					load();
				}).withItems(
				StreamDM.streamDM(FDL.bpmn().all(false)).sorted()
						.mapList(item -> ComboItem.of(item.id, item.name, item))
		);
		tree = new TreeGridFlow<>();
		tree.treeColStr((item) -> item.name);
		LayoutVG opanel = LayoutVG.verFull();
		multiRights = opanel.checkboxCtrl();
		multiRights.setSizeFull();
		multiRights.withItems(List.of(
				ComboItem.of(0, LC.runProcess),
				ComboItem.of(1, LC.bpmnSetup)
		));
		content.splitHorPanel(tree, opanel.ctrl(), 65);
		// Groups and the users of each group are read once here and reused by every load, so
		// switching processes does not query them again.
		groups = FDL.admin().groups();
		users = FDL.admin().usersInGroups();
		// связываемся с событиями интерфейса
		tree.addSelectionListener((e) -> {
			// An empty selection passes null, which only stores the previous group's rights and
			// returns.
			SecurityItem item = e.getFirstSelectedItem().orElse(null);
			showRights(item);
		});
		// Runs while bpmn is still null, so the dialog opens with an empty tree and the checkboxes
		// hidden.
		load();
	}

	/**
	 * --save(): дополнительные действия при сохранении
	 */
	@Override
	protected boolean save() {
		// принудительно обновить права для текущего элемента дерева
		showRights(null);
		// выполнить обновление прав
		updateRights();
		// The result is always true; by this point showRights(null) has copied the checkboxes into
		// the selected group, without which its last edit would be missing when updateRights reads
		// the tree.
		return true;
	}

	/**
	 * --groupSet(int op): множество групп, имеющих права операции op
	 *
	 * @param op идентификатор операции
	 * @return множество групп (string)
	 */
	private Set<String> groupSet(int op) {
		// Operation 0 is run and 1 is setup; the returned ids are compared with the string form of
		// each group id from DMUtils.assertNull.
		return StreamDM.streamDM(FDL.bpmn().allowGroups(op, bpmn.id)).toSet();
	}

	/**
	 * --load(): загрузить (обновить) данные дерева прав на заданный процесс
	 */
	private void load() {
		// очистить дерево
		tree.clear();
		// панель прав видна только при выбранном процессе
		multiRights.setVisible(bpmn != null);
		// загрузить множества групп для запуска и настройки процесса
		if (bpmn == null)
			return;
		// Both sets are replaced on each load, so updateRights always diffs against the process
		// currently shown.
		runGroups = groupSet(0);
		buildGroups = groupSet(1);
		// загрузить дерево данными
		StreamDM.streamDM(groups)
				.withAll(uig -> !DmData.isAdmins(uig.name), uig -> {
					// Groups that DmData.isAdmins accepts are skipped by the filter, so they get
					// no row and updateRights never changes them.
					final String sGroup = DMUtils.assertNull(uig.id);
					boolean canRun = runGroups.contains(sGroup);
					boolean canBuild = buildGroups.contains(sGroup);
					// Example: a group present only in runGroups gets 1, and a group present in
					// both sets gets 3.
					int rights = 0;
					// бит 1 - запуск, бит 2 - настройка
					if (canRun)
						rights |= 1;
					if (canBuild)
						rights |= 2;
					// A new Group carries the editable bits; showRights and updateRights later
					// read these back from the tree's roots.
					Group ug = Group.of(uig.id, uig.name);
					ug.rights = rights;
					SecurityItem.fillUserRights(tree, users, ug, rights);
				});
		tree.selectFirst();
		tree.refreshAll();
	}

	/**
	 * --showRights(SecurityItem si): отображает "режим результирующих" прав на следующий элемент дерева [si]
	 * с точки зрения текущих отмеченных пользователем в мультиселекте режимов
	 *
	 * @param si следующий элемент дерева
	 */
	private void showRights(SecurityItem si) {
		// если значение отменяется, сохранить выбранные пользователем права
		if ((oldId != null)
				&& (oldId.data instanceof Group))
			((Group) oldId.data).rights = collectRights();
		// Set only after the old item's rights are saved; a null si clears it, so the next call
		// stores nothing.
		oldId = si;
		if (si == null)
			return;
		// Top-level rows are groups and show their own bits; any row with a parent is a user.
		multiRights.setEnabled(true);
		// для группового уровня - права как есть
		if (tree.parent(si) == null)
			initRights(((Group) si.data).rights);
		else {
			// для уровня пользователей - выстраивать его результирующие права, как объединение всех его
			//  прав в группах
			// идентификатор конечного пользователя
			long uid = ((User) si.data).id;
			// здесь следует использовать AtomicLong, тк используется внутри lambda - функции
			// и у него можно получить значение через get().
			AtomicLong mask = new AtomicLong(0);
			// пройти по всем корневым значениям и найти в них текущего пользователя
			tree.roots().forEach(root ->
					tree.stream(root)
							.filter(id -> ((User) id.data).id == uid)
							.forEach(id -> mask.set(mask.get() | ((Group) root.data).rights))
			);
			// User rows show a derived union: a user in one group with bit 1 and another with bit
			// 2 gets a mask of 3, ticking both boxes. The boxes are then disabled, since rights
			// are stored only per group.
			multiRights.setVisible(true);
			initRights(mask.get());
			multiRights.setEnabled(false);
		}
	}

	/**
	 * --collectRights(): собрать в единое значение из чекбоксов мультиселекта значения прав
	 * для сохранения
	 *
	 * @return битовое поле отмеченных прав
	 */
	private int collectRights() {
		// Maps checkbox keys back to bits: key 0 gives 1 and key 1 gives 2, so both ticked returns
		// 3 and none ticked returns 0; any other key is ignored.
		AtomicInteger rights = new AtomicInteger(0);
		StreamDM.streamDM(multiRights.valueKeys()).forEach(
				key -> {
					if (key == 0)
						rights.set(rights.get() | 1);
					else if (key == 1)
						rights.set(rights.get() | 2);
				}
		);
		return rights.get();
	}

	/**
	 * --initRights(long right): инициализирует мультиселект по заданной битовой маске
	 *
	 * @param right маска с установленными признаками доступа
	 */
	private void initRights(long right) {
		// Inverse of collectRights: a mask of 2 yields the list [1], which ticks only the setup
		// box.
		List<Integer> data = new ArrayList<>();
		if (DMUtils.checkRight(right, 1L))
			data.add(0);
		if (DMUtils.checkRight(right, 2L))
			data.add(1);
		// Clearing first ensures that a bit absent from the mask is unticked rather than kept from
		// the previous row.
		multiRights.deselectAll();
		multiRights.withValue(data);
	}

	/**
	 * --updateRights(): получить значения из дерева и записать их в права
	 */
	private void updateRights() {
		// пройти по корням дерева и при необходимости применить изменения
		tree.roots().forEach(goid -> {
			// Only roots are visited, so rights are written per group; the user rows below carry
			// nothing to save.
			Group gr = (Group) goid.data;
			long right = gr.rights;
			boolean canRead = DMUtils.checkRight(right, 1L);
			boolean canBuild = DMUtils.checkRight(right, 2L);
			// A call is made only when the edited bit differs from the loaded set. For example,
			// bit 1 set for a group not in runGroups grants run, and bit 1 clear for a group in it
			// revokes run.
			final String sGroup = DMUtils.assertNull(gr.id);
			// записывать только изменившиеся права
			if (((canRead && !runGroups.contains(sGroup))
					|| (!canRead && runGroups.contains(sGroup))))
				FDL.bpmn().setAllowGroup(0, bpmn.id, gr.id, canRead);
			if (((canBuild && !buildGroups.contains(sGroup))
					|| (!canBuild && buildGroups.contains(sGroup))))
				FDL.bpmn().setAllowGroup(1, bpmn.id, gr.id, canBuild);
		});
	}

	/**
	 * --Locale - локализуемые строки
	 */
	private static class Locale {
		public String bpmnRights = "Права на процесс";
		public String process = "Процесс";
		public String selectProcess = "выберите процесс";

		public String runProcess = "Запуск процесса";
		public String bpmnSetup = "Настройка процесса";

		/**
		 * Field values are the default texts; the instance is obtained through DmData.LC under the
		 * key bpmn.rights.
		 */
		private static Locale OF() {
			return (Locale) DmData.LC("bpmn.rights", Locale.class);
		}
	}
}
