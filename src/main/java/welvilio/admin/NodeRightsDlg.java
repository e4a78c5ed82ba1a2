/*
 * Dialog for editing one user group's access rights on the nodes of a catalog tree, with node
 * rights and file rights shown as two checkbox lists. Selecting a node or a group calls
 * loadRights, which reads the stored bit mask and turns it into checkbox indices through
 * initRights. collectRights ORs the checked indices back into a mask. When a node change, a group
 * change or Save finds that mask different from oldRights, SaveConfirmDlg asks the user, and
 * saveRights writes the mask. oldNode, oldGroup and oldRights hold the last loaded state that
 * every change is compared against.
 */
package welvilio.admin;

import com.vaadin.flow.component.Key;

import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.Node;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.CheckboxCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.ComboItem;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.TreeGridFlow;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.common.NodeSelector;

import java.util.List;

public class NodeRightsDlg extends Dlg {

	private TreeGridFlow<Node> tree;
	private final ComboCtrl cbGroup;
	private CheckboxCtrl ogRights;
	private CheckboxCtrl ogRightsFile;

	/**
	 * -1 means no group has been recorded yet, and saveRights refuses to write while this holds.
	 */
	private long oldGroup = -1;
	private long oldRights = 0;
	private long oldNode = -1;

	/**
	 * Position in searchNodes of the next match that Find More will show.
	 */
	private int searchNode = 0;
	private List<Long> searchNodes = null;

	// bit masks of node rights, in the order of Locale.nodeRights
	private final static List<Long> rightsArray = List.of( //
			524288L, 4194304L, //
			16384L, 1024L, 32768L, 4096L, 2048L, //
			2097152L, 8192L, 8388608L //
	);

	// bit masks of file rights, in the order of Locale.fileRights
	private final static List<Long> rightsFilesArray = List.of( //
			262144L, 1048576L, 65536L, 131072L, 67108864L //
	);

	private final Locale LC = Locale.OF();

	public static void show() {
		new NodeRightsDlg().open();
	}

	/**
	 * The tree is built before splitHorPanel places it. The checkbox controls exist before the
	 * group combo is filled and given its first value, so the combo's change listener finds them
	 * in place.
	 */
	private NodeRightsDlg() {
		super(792, 490);
		setTitle(LC.rightsNav);
		// данные
		LayoutVG top = content.layoutH(46);
		top.spanBold(LC.label).withMargin(null, 6);
		var tfQuery = top.edit().withHeight(20).withBorder().withMargin(8, 4);
		top.btn(LC.find, () -> findNode(tfQuery.getValue(), false)).asStandart().withMargin(4).addClickShortcut(Key.ENTER);
		top.btn(LC.findMore, () -> findNode(tfQuery.getValue(), true)).asStandart().withMinWidth(110).withMargin(4);
		top.spanBold(LC.group).withMargin(40, 6);
		this.cbGroup = top.combo(true).withMargin(4, 0);
		var pRight = LayoutVG.verFull();
		var pCheck1 = LayoutVG.verFull();
		var pCheck2 = LayoutVG.verFull();

		initTree();
		content.splitHorPanel(tree, pRight.ctrl(), 40);
		pRight.splitHorPanel(pCheck1.ctrl(), pCheck2.ctrl(), 50);
		initCheckRights(pCheck1, pCheck2);

		this.downAnchor(LC.save, this::saveClick, 400);
		cancel.setText(LC.exit);
		// Saving goes through the Save button added by downAnchor, and the cancel button closes
		// the dialog under the Exit label.
		ok.setVisible(false);

		//Заполняем Group 
		cbGroup //
				.withItems( //
						StreamDM.streamDM(FDL.admin().groups()) //
								.filter(ug -> !DmData.isAdmins(ug.name)) //
								.mapList(ug -> ComboItem.of(ug.id, ug.name))) //
				.withChangerL(key -> groupSelected()) //
				.withValueFirst();

		enableViewRight(ogRights, ogRightsFile);
		// Selecting the node with id 0 fires treeSelected, which loads the first group's rights
		// for that node.
		tree.select(tree.find(nd -> nd.id == 0));
	}

	private void initTree() {
		tree = new TreeGridFlow<Node>();
		tree.treeColStr(item -> item.label, item -> iconSrc(item));
		// Every node with children gets one placeholder child from virtualNode so it can be
		// expanded. On expand the placeholder is cleared and the real level is loaded.
		tree.addItems(null, NodeSelector.level(null), nd -> nd.hasChild, this::virtualNode);
		oldNode = 0;
		tree.addSelectionListener(e -> treeSelected());
		tree.addExpandListener(event -> {
			var items = event.getItems();
			var item = StreamDM.streamDM(items).findFirst().orElse(null);
			if (item != null) {
				tree.clear(item);
				tree.addItems(item, NodeSelector.level(item), nd -> nd.hasChild, this::virtualNode);
			}
		});
	}

	private Node virtualNode(Node item) {
		// The placeholder id is -2 and its label is the parent id plus "-2"; node 15 gives "15-2".
		return Node.of(-2L, item.id + "-2");
	}

	private String iconSrc(Node item) {
		byte[] bytes = FDL.conf().typeIcon(item.type);
		return DMUtils.toBase64Img(bytes);
	}

	private LayoutVG rightPanel(LayoutVG layout, String caption) {
		return layout.layoutVBorder(caption).withSizeFull();
	}

	private void initCheckRights(LayoutVG p1, LayoutVG p2) {
		ogRights = new CheckboxCtrl();
		ogRights.setSizeFull();
		ogRightsFile = new CheckboxCtrl();
		ogRightsFile.setSizeFull();
		initRightChecks(ogRights, ogRightsFile);
		rightPanel(p1, LC.rightsForNode).add(ogRights);
		rightPanel(p2, LC.rightsForFile).add(ogRightsFile);
	}

	public static void initRightChecks(CheckboxCtrl ogRights, CheckboxCtrl ogRightsFile) {
		Locale LC = Locale.OF();

		loadFlags(LC.nodeRights, ogRights);
		loadFlags(LC.fileRights, ogRightsFile);
		enableViewRight(ogRights, ogRightsFile);
		// Each item's enabled state depends on both lists' current selections, so every change
		// refreshes all items to re-run the enabled providers.
		ogRights.addValueChangeListener(e -> {
			ogRights.items().forEach(ci -> ogRights.getListDataView().refreshItem(ci));
			ogRightsFile.items().forEach(ci -> ogRightsFile.getListDataView().refreshItem(ci));
		});
		ogRightsFile.addValueChangeListener(key -> {
			ogRights.items().forEach(ci -> ogRights.getListDataView().refreshItem(ci));
			ogRightsFile.items().forEach(ci -> ogRightsFile.getListDataView().refreshItem(ci));
		});
	}

	private static void loadFlags(String[] rights, CheckboxCtrl cb) {
		cb.withItems( //
				StreamDM.intRange(0, rights.length) //
						.mapList(i -> ComboItem.of(i, rights[i])));
	}

	/**
	 * Index 0, the first node right, is enabled only while at most one node right and no file
	 * right is checked, so it can be unchecked only when it is the last one. Other node rights and
	 * all file rights are enabled only once some node right is checked.
	 */
	private static void enableViewRight(CheckboxCtrl ogRights, CheckboxCtrl ogRightsFile) {
		ogRights.setItemEnabledProvider(item -> {
			var cp = (ComboItem) item;
			List<Integer> list = ogRights.valueKeys();
			if (cp.key == 0) {
				return list.size() <= 1 && DMUtils.isEmpty(ogRightsFile.valueKeys());
			} else {
				return !list.isEmpty();
			}
		});
		ogRightsFile.setItemEnabledProvider(item -> DMUtils.isNotEmpty(ogRights.valueKeys()));
	}

	/**
	 * With no node or no group, this only records the group. Otherwise unsaved edits are offered
	 * for saving before afterSaveConfirm reloads the rights for the newly chosen group.
	 */
	private void groupSelected() {
		Node fnode = tree.selected();
		if (fnode == null || cbGroup.isNull()) {
			oldGroup = cbGroup.valueKeyL();
			return;
		}
		long rights = collectRights(ogRights, ogRightsFile);
		if (rights != oldRights) {
			saveConfirm(rights, fnode.id);
		} else {
			afterSaveConfirm();
		}
	}

	private void treeSelected() {
		Node fnode = tree.selected();
		// Leaving a node whose checkboxes are visible and edited asks to save against oldNode, the
		// node just left. The new node's rights are then loaded by afterSaveConfirm in the dialog
		// callback.
		if (oldNode != -1 && ogRights.isVisible()) {
			if (cbGroup.isNull())
				return;
			long rights = collectRights(ogRights, ogRightsFile);
			if (rights != oldRights) {
				saveConfirm(rights, oldNode);
				oldNode = fnode == null ? -1 : fnode.id;
				return;
			}
		}
		if (fnode != null) {
			loadRights();
			oldNode = fnode.id;
		}
	}

	private void saveConfirm(long mask, long node) {
		// The flag tells the dialog the mask is empty. afterSaveConfirm runs whether or not the
		// user confirms, so declined edits are replaced by the stored rights.
		SaveConfirmDlg.show(mask == 0, win -> {
			if (win.bOk) {
				saveRights(mask, win.moveToChild(), node);
			}
			afterSaveConfirm();
		});
	}

	private void saveClick() {
		Node fnode = tree.selected();
		if (fnode == null || cbGroup.isNull())
			return;
		long rights = collectRights(ogRights, ogRightsFile);
		// Pressing Save with no change does nothing.
		if (rights != oldRights) {
			saveConfirm(rights, oldNode);
		}
	}

	private void afterSaveConfirm() {
		long key = cbGroup.valueKeyL();
		loadRights();
		oldGroup = key;
	}

	/**
	 * Node rights are collected first, starting from 0, and the file rights are ORed onto the same
	 * mask. Node indices {0,2} and file index {1} give 524288|16384|1048576 = 1589248.
	 */
	public static long collectRights(CheckboxCtrl ogRights, CheckboxCtrl ogRightsFile) {
		return collectRights( //
				collectRights(0, ogRights, rightsArray), //
				ogRightsFile, rightsFilesArray //
		);
	}

	private static long collectRights(long mask, CheckboxCtrl og, List<Long> array) {
		List<Integer> list = og.valueKeys();
		// Each checked key is a position in the given mask list.
		for (int key : list) {
			mask |= array.get(key);
		}
		return mask;
	}

	private void saveRights(long mask, boolean All, long node) {
		if (node == -1 || oldGroup == -1)
			return;
		FDL.admin().setNodeRights(mask, oldGroup, node, All);
		// Updating the baseline stops the same mask from being offered for saving again.
		oldRights = mask;
	}

	private void loadRights() {
		// The baseline is reset first, so an early return leaves no stale value behind.
		oldRights = 0;
		Node fnode = tree.selected();
		if (cbGroup.isNull() || fnode == null) {
			return;
		}
		long node = fnode.id;
		long group = cbGroup.valueKeyL();
		// Ищем группу, если все же есть
		List<Group> nodeGroups = FDL.admin().nodeGroups(node);
		Group grp = nodeGroups == null ? null : StreamDM.streamDM(nodeGroups).filterFirst(uig -> uig.id == group);
		// Иначе мы определяем - есть доступ к ноду или нет
		if (grp == null)
			grp = Group.of(group);
		// Заполняем поля
		oldRights = (int) grp.rights;
		// When the parent is not visible to the group, both lists are hidden and cleared.
		boolean parentVisible = FDL.node().parentVisible(node, grp.id);
		ogRights.setVisible(parentVisible);
		ogRightsFile.setVisible(parentVisible);
		initRights(parentVisible ? grp.rights : 0, ogRights, ogRightsFile);
		if (parentVisible) {
			// The baseline is rebuilt from the checkboxes, so mask bits outside both lists are
			// dropped and the implied index 0 is counted. This lets the later comparison with
			// collectRights line up.
			oldRights = collectRights(ogRights, ogRightsFile);
		}
	}

	/**
	 * Converts a mask into checkbox indices. Any node right also checks index 0: a mask of 16384
	 * gives node indices [2, 0].
	 */
	public static void initRights(long right, CheckboxCtrl ogRights, CheckboxCtrl ogRightsFile) {
		List<Integer> multiRightsSel = StreamDM.intRange(0, rightsArray.size()) //
				.filterList(i -> DMUtils.checkRight(right, rightsArray.get(i)));
		if (!multiRightsSel.isEmpty() && !multiRightsSel.contains(0)) {
			multiRightsSel.add(0);
		}
		List<Integer> multiFileRightsSel = StreamDM.intRange(0, rightsFilesArray.size()) //
				.filterList(i -> DMUtils.checkRight(right, rightsFilesArray.get(i)));
		setUIRights(multiRightsSel, multiFileRightsSel, ogRights, ogRightsFile);
	}

	public static void setUIRights(List<Integer> mainRights, List<Integer> fileRights, CheckboxCtrl ogRights, CheckboxCtrl ogRightsFile) {
		ogRights.withValue(mainRights);
		ogRightsFile.withValue(fileRights);
	}

	private void findNode(String term, boolean next) {
		// Find starts a new search at the first match and reports when nothing matches, while Find
		// More continues from searchNode. An empty term on Find is ignored. Find More before any
		// search, or after the last match, shows nothing.
		if (!next) {
			if (term.isEmpty()) {
				return;
			} else {
				searchNode = 0;
				searchNodes = FDL.node().idsByLabel(term);
				if (DMUtils.isEmpty(searchNodes)) {
					FDL.error(LC.noNodeWithLabel);
				}
			}
		}
		if (!DMUtils.isEmpty(searchNodes) && searchNode < searchNodes.size()) {
			NodeSelector.showNode(searchNodes.get(searchNode++), tree, this::virtualNode);
		}
	}

	/**
	 * Dialog texts. loadFlags turns the positions in nodeRights and fileRights into checkbox keys,
	 * so these arrays must stay as long as rightsArray and rightsFilesArray.
	 */
	private static class Locale {

		public String rightsNav = "Навигатор прав доступа";
		public String label = "Метка";
		public String group = "Группа";
		public String find = "Найти";
		public String findMore = "Найти далее";
		public String save = "Сохранить";
		public String exit = "Выход";
		public String rightsForNode = "Объект права: раздел каталога";
		public String rightsForFile = "Объект права: файл";

		public String noNodeWithLabel = "Раздел с таким названием не найден";

		public String[] fileRights = { //
				"Просмотр подключенного файла", //
				"Изменение подключенного файла", //
				"Подключение файла", //
				"Удаление файла", //
				"Просмотр первого файла" //
		};

		public String[] nodeRights = { //
				"Видимость раздела", //
				"Чтение свойств раздела", //
				"Просмотр карточки", //
				"Переименование раздела", //
				"Изменение карточки", //
				"Вставка подразделов", //
				"Удаление раздела (в т.ч. подразделов)", //
				"Копирование раздела", //
				"Изменение прав доступа к разделу", //
				"Запуск отчетов" //
		};

		private static Locale OF() {
			return DmData.LC("admin.nodeRights", Locale.class);
		}
	}
}
