/*
 * Recomputes an object's catalog label and parent, renames it, and moves it when the parent
 * changed, the rename succeeded or gave no label, and right 4096 is held.
 */
package datamaster.db.script.actions;

import datamaster.db.dataobjects.Node;
import datamaster.db.structs.Catalog;
import datamaster.utils.DMUtils;

public class ActionCatalog extends Action {

	@Override
	public int run() {
		long idn = objectId();
		if (idn >= 0) {
			Node nd = Catalog.of(idn, inode().type(idn)).calc(con()); 
			String label = nd.label; 
			long parent = nd.id;
			if ((DMUtils.isEmpty(label) || Node.of(idn, label).setLabel(con())) && 
					(parent >= 0 && parent != inode().parent(idn)) && nd.hasRight(4096L, con()))
				Node.of(idn).move(parent, con());
		}
		
		return 0;
	}

}
