/*
 * Shows one node's card as form controls and saves edits back to it, using attribute state and a
 * script runner that is handed this card. A caller constructs it with a node, type and view, then
 * calls show. Show builds the controls for the current type, then clears the attributes and loads
 * the stored card, which also replaces the type and rights. Reload repeats the clear and load
 * without rebuilding the controls. Most interface methods hand off to the attributes, the controls
 * or the script runner.
 */
package welvilio.bpmn;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.upload.receivers.FileData;

import datamaster.db.dataobjects.CardNode;
import datamaster.db.dataobjects.Form;
import datamaster.db.files.FileNode;
import datamaster.db.structs.DataTable;
import datamaster.uiflow.FDL;
import datamaster.uiflow.actions.CardCtrls;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.utils.DMUtils;

import welvilio.actions.ScriptRunner;
import welvilio.attrs.AttrBase;
import welvilio.card.CardAttrs;
import welvilio.card.ICard;
import welvilio.card.ICardWorker;
import welvilio.common.FileWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BpmnCard implements ICard, ICardWorker
{
	private         final       ScriptRunner        scripter     = new ScriptRunner(this);
	private         final       long                node;
	private         final       CardAttrs           cardAttrs    = new CardAttrs();
	/**
	 * Show builds the controls from this value, and loadForm then replaces it with the stored
	 * card's type.
	 */
	private                     int                 type;
	private         final       int                 view;
	/**
	 * Stays zero until a card loads, so checkRight fails for any nonzero mask until then.
	 */
	private                     long                nodeRights;
	private                     CardCtrls           cardCtrls;
	private         final       CardCtrls.TabPagesSaver  tabPagesSaver = new CardCtrls.TabPagesSaver();


	BpmnCard( long node, int type, int view )
	{
		this.node = node;
		this.type = type;
		this.view = view;
	}

	@Override public Object ctrl(String name)
	{
		// Requires show to have run first, because cardCtrls is only assigned there.
		return cardCtrls.ctrl(name);
	}

	private void loadForm()
	{
		CardNode card = FDL.node().card(node, view, null);
		// With no stored card, the already cleared attributes stay empty and the controls are not
		// read or shown again.
		if (card == null) return;
		type = card.type;
		nodeRights = card.right;
		cardAttrs.init(card.attrs, this);

		cardCtrls.read(card, checkRight(16384L), cardAttrs::attrSet);
		// Must follow read so that the attributes see the values just read into the controls.
		cardAttrs.postRead(cardCtrls, tabPagesSaver);

		cardCtrls.show();
	}

	void show(LayoutVG parent)
	{
		cardCtrls = new CardCtrls(parent, type);
		cardAttrs.clear();
		loadForm();
	}

	//------------------------------------------------------------------------------
	// ICard Implementation
	//------------------------------------------------------------------------------
	@Override public boolean checkRight(long right)
	{
    	// A negative value grants every right. Otherwise all requested bits must be set: rights
    	// 0b1010 pass 0b0010 but fail 0b0110, because bit 0b0100 is missing.
    	return nodeRights < 0 || (nodeRights & right) == right;
	}

	@Override public void goNode(long node)
	{
		// Only navigation to this card's own node triggers a reload; other nodes are ignored.
		if( node == this.node )
			reload();
	}

	@Override public AttrBase attr(int attr)
	{ 
		return cardAttrs.attr(attr);
	}

	@Override public Map<Integer,Object>   cardMap()					{return cardAttrs.cardMap();}
	@Override public long 			id()								{return node;}
	@Override public int 			type()								{return type;}
	@Override public Form			form()								{return Form.of( type(), FDL.roleID(), view);}
	@Override public void 			systemCommand(int command, Object tag)		{systemCommand(command, tag, -1);}
	@Override public void 			systemCommand(int command, Object tag, long node)	{scripter.runSystemCommand(command, tag, node);}
	@Override public void 			runAttrScript(int eventId, int attr, long node, int type) {scripter.runtAttrIdScript("",eventId, attr, node, type);}
	@Override public void 			runTypeScript(long node, int type, int mode, Map<Integer,Object> card) {scripter.runTypeScript(node, type, mode, card, null);}
	@Override public void 			runCommand(String logInfo, String command, boolean toolbar, long node) {runCommand(logInfo, command, toolbar, node, null);}
	@Override public void 			runCommand(String logInfo, String command, boolean toolbar, long node, Object tag) {scripter.run(logInfo, command, toolbar, node, tag);}
	@Override public void 			uploadFile(FileNode fn, FileData file, boolean checkScript) {FileWorker.uploadFileWithCell(fn, file); reload();}

	@Override public void saveCard()
	{
		Map<Integer, Object>    mpCard = new HashMap<>();
		cardAttrs.presave( mpCard, true );

		if( ! mpCard.isEmpty() )
		{
			List<Object[]>  userAttrs = new ArrayList<>();
			List<Integer>   uids = new ArrayList<>();
			mpCard.forEach( (attrId, value) ->{
				AttrBase attrDef = attr(attrId);
				if( attrDef != null &&  attrDef.isUserAttr() ) {
					// The key passes through DMUtils.assertNull, and the value is turned into
					// bytes and Base64-encoded before it becomes an XML row.
					userAttrs.add( new Object[]{ DMUtils.assertNull(attrId), DMUtils.toBase64( DMUtils.toBytes(mpCard.get(attrId)) )} );
					uids.add(attrId);
				}
			});
			// Keys are removed after the loop, because removing from a HashMap during its forEach
			// would throw ConcurrentModificationException.
			uids.forEach( mpCard::remove );

			// Plain values and user attributes go through separate calls, and each is skipped when
			// its group is empty.
			if( ! mpCard.isEmpty() ) FDL.node().setCard(node, mpCard);
			if( ! userAttrs.isEmpty() ) FDL.node().setUserCard(node, DataTable.USER_ATTR().toXml( userAttrs ));
		}

	}

	@Override public void reload()
	{
		cardAttrs.clear();
		loadForm();
	}
	@Override public Component parentPanel() { return cardCtrls.designDiv; }

	@Override public void        showCalcAttrs( Map<Integer, Object> calcData)	{ cardAttrs.showCalcAttrs(calcData); }

	@Override public void showChildren(LayoutVG parentLayout, long node, int view)
	{
		parentLayout.removeAll();
		// Replaces the layout's content with a new card for the child node, whose type is looked
		// up by node. A view of 0 becomes -1.
		new BpmnCard(node, FDL.node().type( node ), view == 0 ? -1 : view).show(parentLayout);
	}
	@Override public Map<Object,Object>     scriptCard() {return cardAttrs.scriptVals();}

	@Override public void           refreshTrash( Object tag) {}
	@Override public ICard          iCard() {return this;}

	private Component fileBrowseFrame = null;
	/**
	 * The attr argument is ignored; frame returns this one stored frame whatever pos is.
	 */
	@Override public void      setFrame( Component frame, int attr) { fileBrowseFrame = frame; }
	@Override public Component frame( int pos) { return fileBrowseFrame; }

	@Override public ScriptRunner scriptRunner() { return scripter;    }

}
