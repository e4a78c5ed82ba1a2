/*
 * Wraps Vaadin context menus so that every item gets the small font style, and builds grid context
 * menus from bit masks, file rows, type lists or an XML item tree. ContextMenuCtrl adds items at
 * the top level or under a parent item's submenu, and wraps plain Runnable callbacks into
 * serializable click listeners. GridSimpleCM is a thin builder over a GridContextMenu. GridCM can
 * take over that same menu and rebuild it, recording which items run system commands (by integer
 * code) and which run script handlers in two public maps that callers read to dispatch clicks.
 * Every construct method calls clear first, so the items and both maps describe only the latest
 * build.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.grid.contextmenu.GridMenuItem;
import com.vaadin.flow.component.grid.contextmenu.GridSubMenu;

import datamaster.db.conf.ConfParams;
import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileCheck;
import datamaster.db.files.FileNode;
import datamaster.db.structs.AttrParser;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.Styles;
import datamaster.uiflow.UtilConsts;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.w3c.dom.Node;

public class ContextMenuCtrl extends ContextMenu {
	/**
	 * Returns a menu that also opens on a plain click of the target component, not only on a right
	 * click.
	 */
	public static ContextMenuCtrl onClick(Component ac) {
		ContextMenuCtrl cm = new ContextMenuCtrl(ac);
		cm.setOpenOnClick(true);
		return cm;
	}
	public ContextMenuCtrl(Component ac) {
		super(ac);
	}
	@Override
	public MenuItem addItem(String text) {
		// Both overrides go through the base addItem and then apply the small font, so items added
		// through any overload look the same.
		MenuItem mi = super.addItem(text);
		Styles.setFontS(mi);
		return mi;
	}
	@Override
	public MenuItem addItem(String text, ComponentEventListener<ClickEvent<MenuItem>> cmd) {
		MenuItem mi = super.addItem(text, cmd);
		Styles.setFontS(mi);
		return mi;
	}
	public MenuItem addItem(MenuItem child, String text) {
		// A null parent means top level. Otherwise the item goes into the parent's submenu, and
		// adding to it makes the parent a parent item.
		if (child == null)
			return addItem(text);
		MenuItem mi = ((SubMenu) child.getSubMenu()).addItem(text);
		Styles.setFontS(mi);
		return mi;
	}	
	public MenuItem addItem(MenuItem child, String text, ComponentEventListener<ClickEvent<MenuItem>> cmd) {
		if (child == null)
			return addItem(text, cmd);
		MenuItem mi = ((SubMenu) child.getSubMenu()).addItem(text, cmd);
		Styles.setFontS(mi);
		return mi;
	}
	public ContextMenuCtrl withItem(String txt, Runnable cmd) {
		// The intersection cast makes the lambda Serializable, which Vaadin needs when it
		// serializes listeners with the session.
		addItem(txt, (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) e -> {
			cmd.run();
		});
		return this;
	}
	public ContextMenuCtrl withItem(String txt, ImageCtrl icon, Runnable cmd) {
		// The item content is a horizontal layout with a 24px icon whose hint repeats the text,
		// followed by the text itself.
		LayoutVG hor = LayoutVG.hor(true);
		hor.add(icon.withSize(24).withMinWidth(24).withHint(txt));
		hor.span(txt);
		addItem(hor.ctrl(), (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) e -> {
			cmd.run();
		});
		return this;
	}
	public void hr() {add(Ctrls.hr());}
	/**
	 * Unlike the addItem overloads, this has no null fallback to the top level, so child must be
	 * non-null.
	 */
	public void hr(MenuItem child) {((SubMenu) child.getSubMenu()).add(Ctrls.hr());}

	/**
	 * Упрощенное формирование CM для Grid-таблицы
	 */
	public static class GridSimpleCM<T> {
		/**
		 * This is set only in of(), so an instance made with new directly has a null menu.
		 */
		private GridContextMenu<T> cm;
		
		public static <T> GridSimpleCM<T> of(GridContextMenu<T> cm) {
			GridSimpleCM<T> gcm = new GridSimpleCM<>();
			gcm.cm = cm;
			return gcm;
		}
		
		public GridMenuItem<T> currentLevel(String txt) {
			GridMenuItem<T> gmi = cm.addItem(txt);
			Styles.setFontS(gmi);
			return gmi;
		}
		
		public GridMenuItem<T> nextLevel(String txt) {
			GridMenuItem<T> gmi = cm.addItem(txt);
			Styles.setFontS(gmi);
			return gmi;
		}
		
		public GridSimpleCM<T> withItem(String name, Runnable click) {
			GridMenuItem<T> gmi = cm.addItem(name, (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<T>> & Serializable) e -> {
				click.run();
			});
			Styles.setFontS(gmi);
			return this;
		}
		
		public GridSimpleCM<T> withSeparator() {cm.add(Ctrls.hr()); return this;}
		
		/**
		 * The item is always placed under child's submenu, so child must be non-null and becomes a
		 * parent item.
		 */
		public void addItem(GridMenuItem<T> child, String text, Runnable cmd) {
			GridMenuItem<T> mi = ((GridSubMenu<T>) child.getSubMenu()).addItem(text, (ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<T>> & Serializable) e -> {
				cmd.run();
			});
			Styles.setFontS(mi);
		}	
	}
	
	/**
	 * Построение контекстного меню таблицы
	 */
	public static class GridCM<T> {
		private GridContextMenu<T> cm;
		/**
		 * After a build, callers look up the clicked item here to get the command code it should
		 * run.
		 */
		public final Map<GridMenuItem<T>,Integer> systemItems = new HashMap<>(); // системные команды, определенные в UtilConsts
		public final Map<GridMenuItem<T>,String[]> scriptItems = new HashMap<>(); // обработчики на скриптах
		private String fontSize = "var(--lumo-font-size-s)";
		private String fontFamily = "var(--lumo-font-family)";
		private String fontWeight = "500";

		public static <T> GridCM<T> of(GridSimpleCM<T> cm) {
			GridCM<T> gcm = new GridCM<>();
			// Both builders share the same GridContextMenu, so any GridCM construct call also
			// removes items that were added through the simple builder.
			gcm.cm = cm.cm;
			return gcm;
		}
				
		public static <T> GridCM<T> of(GridContextMenu<T> cm) {
			GridCM<T> gcm = new GridCM<>();
			gcm.cm = cm;
			return gcm;
		}
		
		private static List<Integer> standartCommands;
		
		/**
		 * The list is built lazily and is immutable. Its order is the order in which
		 * constructStandard adds the items.
		 */
		public static List<Integer> standartCommands() {
			if (standartCommands == null)
				standartCommands = List.of(1000,
						1001,
						1002,
						1003,
						1004,
						1005,
						1006,
						1007,
						1008,
						1021,
						1010,
						1080
				);
			return standartCommands;
		}
		
		public void setClassName(String style) {
			// Missing properties fall back to the Lumo defaults. The values affect only items
			// created afterwards, because spanStyled reads them at creation time.
			Map<String, String> mp = Styles.fillCssMap(style);
			fontSize = mp.getOrDefault("--dm-menu-item-font-size", "var(--lumo-font-size-s)");
			fontFamily = mp.getOrDefault("--dm-menu-item-font-family", "var(--lumo-font-family)");
			fontWeight = mp.getOrDefault("--dm-menu-item-font-weight", "500");
		}
		
		private void clear() {
			// The maps are cleared together with the items, so a stale item can never map to a
			// command.
			cm.removeAll();
			systemItems.clear();
			scriptItems.clear();
		}

		/**
		 * Добавление пунктов меню для файлов таблицы
		 */
		public void initFilesMenu(GridMenuItem<?> pItem, List<List<String>> files, 
				Supplier<Boolean> hasRights, Consumer<Integer> clickPos) {
			// Each row is read as position, a value that is non-empty when the file exists, and a
			// label. Rows with non-positive positions are always shown. For positive ones,
			// hasRights is called once per row. Example: ["3","x","Scan"] with no rights is
			// skipped, while ["0","","Main"] is added but disabled.
			StreamDM.streamDM(files).forEach(lFile -> {
				int pos = DMUtils.parseInt(lFile.get(0));
				if (pos <= 0 || hasRights.get())
					addFileItem(pItem, DMUtils.isNotEmpty(lFile.get(1)), lFile.get(2), () -> {clickPos.accept(pos);});
			});
			// If no row was added, the submenu was never touched and isParentItem is false, so the
			// parent is disabled instead of opening an empty dropdown.
			pItem.setEnabled(pItem.isParentItem());
		}
		
		@SuppressWarnings({"rawtypes", "unchecked"})
		private void addFileItem(GridMenuItem<?> pItem, boolean hasFile, String cell, Runnable onClick) {
			GridMenuItem<?> itemDM = pItem.getSubMenu().addItem(spanStyled(cell));
			// A missing file leaves the item visible but disabled, with no listener attached.
			if (!hasFile)
				itemDM.setEnabled(false);
			else
				itemDM.addMenuItemClickListener((ComponentEventListener & Serializable) e -> {
					onClick.run();
				});
		}
		
		@SuppressWarnings({"rawtypes", "unchecked"})
		public void initCreateMenu(GridMenuItem<?> pItem, List<Type> types, Consumer<Integer> clickPos) {
			// Each type becomes a 16px icon plus its name, and a click passes the type id. A null
			// or empty list disables the parent.
			if (DMUtils.isNotEmpty(types))
				types.forEach(ti -> {
					GridMenuItem<?> itemDM = pItem.getSubMenu().addItem(itemCtrl(ti.name, 
						Icons.typeIcon(ti.id)).ctrl());
					itemDM.addMenuItemClickListener((ComponentEventListener & Serializable) e -> {
						clickPos.accept(ti.id);
					});
				});
			else
				pItem.setEnabled(false);
		}
		
		private LayoutVG itemCtrl(String title, ImageCtrl icon) {
			LayoutVG hor = LayoutVG.hor(true);
			if (icon != null)
				hor.add(icon.withSize(16));
			hor.add(spanStyled(title).withMargin(4));
			return hor;
		}
		
		public SpanCtrl spanStyled(String txt) {
			SpanCtrl sc = SpanCtrl.of(txt);
			// Applies the font values from setClassName as they stand when the span is created.
			Styles.set(sc, "font-family", fontFamily, "font-size", fontSize, "font-weight", fontWeight);
			return sc;
		}
		
		public void constructStandard() {
			clear();
			standartCommands().forEach(this::systemCommand);			
		}
		
		public void constructFixed(String title, Runnable cmd) {
			clear();
			// Adds a single top-level item. It gets no entry in systemItems, so clicks reach only
			// cmd.
			addSubMenu(null, title, null).addMenuItemClickListener((ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<T>> & Serializable) e -> {
				cmd.run();
			});
		}
		
		public void constructTable(int mask) {
			clear();
			
			// Each bit of the mask selects one command, and bit 7 is checked first so that its
			// item comes first. Example: mask 131 (bits 7, 1 and 0) yields 1071, 1002 and 1010, in
			// that order.
			if (checkMask(mask, 7))
				systemCommand(1071);
			if (checkMask(mask, 0))
				systemCommand(1002);
			if (checkMask(mask, 1))
				systemCommand(1010);
			if (checkMask(mask, 2))
				systemCommand(1075);	
			if (checkMask(mask, 3))
				systemCommand(1093);		}
		
		public void constructFileTable(int mask, long id, int pos, String sigTitle, Function<Long,Boolean> checkRight) {
			clear();
			
			// These commands need both the mask bit and a passing checkRight call, which receives
			// the flag value 65536L or 131072L.
			if (checkMask(mask, 0) && checkRight.apply(65536L))
				systemCommand(1099);
			if (checkMask(mask, 7) && checkRight.apply(65536L))
				systemCommand(1085);
			// When pos is -1, only the two items gated above can appear. All per-position commands
			// and the signature submenu are skipped.
			if (pos != -1) {
				// This command also requires pos to be at least 1000 and a second rights flag.
				if (checkMask(mask, 1) && pos >= 1000 && checkRight.apply(131072L))
					systemCommand(1100);
				if (checkMask(mask, 2))
					systemCommand(1088);		
				if (checkMask(mask, 3))
					systemCommand(1087);		
				if (checkMask(mask, 4))
					systemCommand(1089);		
				if (checkMask(mask, 5))
					systemCommand(1086);
				if (checkMask(mask, 6))
					systemCommand(1092);	
				
				if (checkMask(mask, 7)) {
					// The signature submenu is considered only if storage reports that the file at
					// (id, pos) can be signed. Its companion node with the SIG suffix is then
					// checked.
					FileCheck fOrig = FDL.storage().checkFile(FileNode.of(id, pos));
					if (fOrig != null && fOrig.canSign()) {
						FileCheck fch = FDL.storage().checkFile(FileNode.of(id, pos, "", "SIG"));
					    boolean hasSig = fch != null && fch.canSign();
					    boolean canAdd = checkRight.apply(65536L);
					
					    // The submenu is created only when it will have at least one child. The
					    // add command needs canAdd, the other two need hasSig, and the last one
					    // also needs the 131072L right.
					    if (hasSig || canAdd) {
					    	GridMenuItem<T> signItem = addSubMenu(null, sigTitle, null);
					    	if (canAdd)
					    		systemCommand(signItem, 1084);
					    	if (hasSig) {
					    		systemCommand(signItem, 1097);
					    		if (checkRight.apply(131072L))
					    			systemCommand(signItem, 1098);		
					    	}
					    }
					}
				}		
			}
		}
				
		private boolean checkMask(int mask, int bit) {
			// Example: bit 3 gives 1 << 3 = 8, and 12 & 8 = 8, which is not 0, so the result is
			// true.
			return (mask & (1 << bit)) != 0;
		}
		
		private void systemCommand(int command) {
			systemCommand(null, command);
		}
		
		private void systemCommand(GridMenuItem<T> parent, int command) {
			// The label comes from UtilConsts.actionName. Recording the code lets a click be
			// dispatched by command number.
			systemItems.put(addSubMenu(parent, UtilConsts.actionName(command), null), command);
		}
		
		public void removeItem(GridMenuItem<T> mi) {
			cm.remove(mi);
		}
		
		public GridMenuItem<T> addSubMenu(GridMenuItem<T> parent, String title, ImageCtrl icon) {
			LayoutVG hor = LayoutVG.hor(true);
			if (icon != null)
				hor.add(icon.withSize(16));
			// withEllipsis keeps long titles on one line. The new item is returned so callers can
			// attach listeners or nest items under it.
			hor.add(spanStyled(title).withMargin(4).withEllipsis());
			return parent == null ? cm.addItem(hor.ctrl()) : ((GridSubMenu<T>) parent.getSubMenu()).addItem(hor.ctrl()); 
		}
				
		public void construct(String xml, Map<String,List<Cond>> visConds, long node) {
			clear();
			// If the decoded XML has no items node, the menu stays empty after clear.
			Node record = ConfParams.xmlItemsNode(AttrParser.decodeBrackets(xml));
			if (record != null)
				ConfParams.streamChildren(record).forEach(child -> constructItem(child, null, visConds, node));
		}
		
		private void constructItem(Node root, GridMenuItem<T> parent, Map<String,List<Cond>> visConds, long node) {
			Map<String, Object> tags = ConfParams.collectAttrs(root);
			
			String name = tagVal(tags, "Name");
			// An item whose Name has conditions that evaluate false is skipped together with its
			// whole subtree. Items with no Name, or with a name not in visConds, are always shown.
			if (!name.isEmpty() && visConds != null && visConds.containsKey(name) && !calcConds(node, visConds.get(name))) 
				return;
			
			String text = tagVal(tags, "Text");
			String image = tagVal(tags, "Image");
		    // The Image attribute holds base64 image data, which is decoded into the item's icon.
		    ImageCtrl im = DMUtils.isEmpty(image) ? null : ImageCtrl.of(DMUtils.fromBase64(image));
		    GridMenuItem<T> item = addSubMenu(parent, text, im);
		    // A Separator value of 1 adds the rule inside this item itself, not as a separate menu
		    // entry.
		    if (DMUtils.is1(tagVal(tags, "Separator")))
		    	item.add(Ctrls.hr());
			
			String sfont = tagVal(tags, "Font");
			if (DMUtils.isNotEmpty(sfont))
				ToolbarDM.setUserStyle(item, sfont);

			String tag = tagVal(tags, "Tag");
			if (!tag.isEmpty()) { // команда вызова
				// A zero first element marks a system command whose code is in the second element.
				// Anything else is stored as a script handler with the item text and the raw tag.
				int[] iAction = UtilConsts.parseActionCode(tag, false);
				if (iAction[0] == 0)
					systemItems.put(item, iAction[1]);
				else
					scriptItems.put(item, new String[] {text, tag});
			}
			
			// Children under DropDownItems are built recursively with this item as their parent,
			// to whatever depth the XML nests.
			Node childrenItem = (Node) tags.getOrDefault("DropDownItems", null);
			if (childrenItem != null)
				ConfParams.streamChildren(childrenItem).forEach(record -> constructItem(record, item, visConds, node));

		}

		static String tagVal(Map<String, Object> tags, String name) {
			// A missing attribute yields an empty string, so callers can test isEmpty without null
			// checks.
			return tags.getOrDefault(name, "").toString();
		}

		static Cond parseCond(Cond cond) {
			// подставим дополнительные настройки по-умолчанию
			if (cond.atp == -1 && (cond.op == 0 || cond.op == 1))
				cond.atp = 0;
			
			// The placeholder values are matched without regard to case and replaced with the
			// current user's name or id.
			if (cond.value.equalsIgnoreCase("user_full_name")) 
				cond.value = FDL.admin().user(false).name;
			else if (cond.value.equalsIgnoreCase("user_id"))
				cond.value = DMUtils.assertNull(FDL.user());
			return cond;
		}
		
		/**
		 * Расчет условий видимости
		 */
		private boolean calcConds(long node, List<Cond> conds) {
			// A null list counts as visible. Otherwise Cond.calc combines the per-condition
			// results, and each condition is evaluated against node after parseCond.
			return conds == null || Cond.calc(conds, oci -> {
	    		return FDL.mine().calcConds(parseCond(oci), node);
	    	});
		}
		
	}
	
}
