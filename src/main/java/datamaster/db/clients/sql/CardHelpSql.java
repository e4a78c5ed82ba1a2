/*
 * Loads one node's card from SQL tables. The constructor resolves the node's type, parent and
 * mode, or takes the type from a negative node id. The overridden hooks then fill, in turn: the
 * controls per attribute, the visibility and enable conditions, the type's attribute list with
 * table parameters, the inheritance flags found by walking up the parent chain, and finally the
 * stored attribute values. They share state through inherited maps such as controls, inheritData,
 * mpVis, mpEn and vals, plus the private condsAttrs set. So fillControls must run before
 * initTypeAttrs and initInherit, and initControlConds before fillCardValues.
 */
package datamaster.db.clients.sql;

import datamaster.db.clients.CardHelp;
import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.CardAttr;
import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Control;
import datamaster.db.dataobjects.TableParams;
import datamaster.db.structs.AttrParser;
import datamaster.db.structs.AttrType;
import datamaster.db.structs.STCond;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicLong;

public class CardHelpSql extends CardHelp {

	
	/**
	 * Type, mode and parent start at -1, and a node with no row in the node table keeps them. A
	 * negative node encodes the type instead: node -7 gives type 7 and idn -1, so every later hook
	 * that tests idn==-1 skips node-specific reads and writes.
	 */
	public CardHelpSql(ConnectItem con, long node, int view, List<Long> navNodes) {
		super(con, view, navNodes);
		
		type=-1;
		mode=-1;
		parent=-1;
		if(node>=0) {
			nodeSql().rows("SELECT id_itemtype, id_parent, n_mode FROM node WHERE id_node = "+node, row->{
				type = row.ival(0);
				parent = row.lval(1);
				mode = row.ival(2);
			}); 
		} else {  // negative node carries the type id
			type = -(int)node;
		}
		idn = node<0? -1 : node;
	}

	/**
	 * Attribute ids referenced by control conditions. It is null until initControlConds runs, and
	 * fillCardValues adds the control attributes to it.
	 */
	private Set<Integer> condsAttrs = null;   
	
	protected NodeSql nodeSql() {
		return (NodeSql)con.inode();
	}

	@Override
	public long nodeRights() {
		// The holder is an AtomicLong only so the lambda can update it. Rights from every group of
		// the current user linked to the node are OR-ed, so groups granting 0x1 and 0x4 give 0x5;
		// no matching group gives 0.
		AtomicLong result = new AtomicLong(0);
		String sql = "SELECT NG.n_rights FROM node_group NG INNER JOIN user_group UG ON UG.id_group = NG.id_group WHERE NG.id_node = "+idn+" AND UG.id_user = "+con.user();
		 nodeSql().rows(sql, row->{
			 result.set(result.get() | row.lval(0, 0L));
		 }); 
		return result.get();
	}


	@Override
	protected void fillControls() {
		controls = new HashMap<>();
		// When realView is -1 the query matches the current role and card type. Otherwise role and
		// type are matched as -1, so a view's layout applies to every role and type.
		String sql = "SELECT str_name, id_attr, is_default, id_parentattr FROM controls_xml WHERE id_view = "+realView+" AND id_role = " +(realView==-1? con.role() : -1L)+" AND id_type = "+ (realView==-1? type : -1);
		 nodeSql().rows(sql, row->{

				int ida = row.ival(1);
				String ctrl = row.sval0();
				int iDefault = row.ival(2);
				int idpa = row.ival(3);
				controls.computeIfAbsent(ida, key->new ArrayList<>());
			    controls.get(ida).add(ctrl);
				// A parent attribute other than -1 files the control under that parent in
				// parentTables. Otherwise only attributes up to 100 are recorded in faceData,
				// keyed by control name.
				if(idpa!=-1) {  //many tables
					parentTables.computeIfAbsent(idpa, key->new ArrayList<>());
					parentTables.get(idpa).add(Control.of(ctrl, ida, iDefault));
				} else if(ida<=100) {
					faceData.put(ctrl, iDefault);
				}  
		}); 

		// Attributes whose control list passes isCheckBox start with inheritance flag -1, meaning
		// unresolved until initInherit.
		inheritData = StreamMap.streamMap(controls).filterVal(this::isCheckBox).toMap(key->key, val->-1);
		
	}


	@Override
	protected void initControlConds() {
		mpVis = new HashMap<>();
		mpEn = new HashMap<>();
		condsAttrs = new HashSet<>();
		
		// Rows come in n_order order, so each control's condition list keeps that order.
		String	sql = "SELECT str_name, id_fun, str_cond, str_value, op_cond FROM controls_condition WHERE id_view = "+this.realView + " AND id_role = "+(realView==-1? con.role() : -1L) 
				        +  " AND id_type = "+ (realView==-1? type : -1) +" ORDER BY n_order"; 
		
		nodeSql().rows(sql, row->{
			String ctrl = row.sval0();
			// id_fun 0 marks a visibility condition; any other value marks an enable condition.
			Map<String, List<Cond>> mp = (row.ival(1) == 0)? mpVis : mpEn;
			
			mp.computeIfAbsent(ctrl, key->new ArrayList<Cond>());
			Cond bld = new Cond();
			bld.op = row.ival(4);
			row.sval(2, s->bld.operand = s);
			row.sval(3, s->bld.value = s);
			// Attribute ids in the operand and value are collected so that fillCardValues loads
			// their data even when they have no control.
			extractIds(condsAttrs, bld.operand + bld.value);
			mp.get(ctrl).add(bld);
		}); 
		
	}

	/**
	 * Keeps each non-negative integer that AttrParser.parseTBraceText passes to the callback. Text
	 * without '<' is not parsed, and non-numeric pieces become Integer.MIN_VALUE and are dropped.
	 * The callback's empty return matters only to the parser.
	 */
	private void extractIds(Set<Integer> condsAttrs, String txt) {
		if(!txt.contains("<")) return;
		AttrParser.parseTBraceText(txt, sattr -> {
			int attr = DMUtils.parseInt(sattr, Integer.MIN_VALUE);
			if(attr>=0) { 
				condsAttrs.add(attr);
			}
			return "";
		});
		
	}


	@Override
	protected List<CardAttr> initTypeAttrs() {
		// The card counts as changeable when the rights are negative or include bit 0x8000.
		boolean changeCard = cbuild.right<0 
				|| (cbuild.right & 0x8000L) == 0x8000L;
		List<CardAttr> aiList = new ArrayList<>();

		String sql = "SELECT TA.id_attr, TA.options, TA.add_options, VA.id_fun, VA.str_concat, CHA.is_noconnect FROM type_attr TA \n"
		    +"LEFT OUTER JOIN virtual_attrs VA on VA.id_attr = TA.id_attr AND VA.id_type = TA.id_type\n"
			+"LEFT OUTER JOIN child_attrs CHA on CHA.id_attr = TA.id_attr AND CHA.id_type = TA.id_type\n"
		    +"WHERE TA.id_type = "+type;

		 nodeSql().rows(sql, row->{

				int ida = row.ival(0);
				// Type attributes with no control loaded by fillControls are skipped.
				if(controls.containsKey(ida)) {  //creating real controls
					CardAttr ai = new CardAttr();
					ai.id = ida;
					int opt = row.ival(1);
					// Option 2 on a stored node marks the attribute -2. putIfAbsent keeps a -1
					// already set for a checkbox.
					if(opt==2 && idn!=-1) inheritData.putIfAbsent(ida, -2);
					// Option 4 with is_noconnect 1 becomes -1. A missing add_options defaults to
					// 0b01111111.
					ai.intParam1 = (opt==4 && row.ival(5)==1)?-1 : opt;
					ai.intParam2 = row.ival(2, 0b01111111);
					ai.atp = con.iconf().attrType(ida);
 					int idFun = row.ival(3);
 					String sVirt = row.sval(4);
 					// A function id or a concat string makes the attribute calculated. Only the
 					// concat-only case builds an entry in mpCalc.
 					ai.isCalc = idFun!=-1 || !sVirt.isEmpty();
 					setChangeble(ai, changeCard);
					if(idFun==-1 && !sVirt.isEmpty()) ai.initCalcMap(sVirt, mpCalc); 
					
					initAttrCore(ai);
					aiList.add(ai);
				} 
		});
		
		// Attributes of type 9 or a table type need table parameters, and their ids are joined for
		// one IN query.
		String sAttrs = String.join(",", StreamDM.streamDM(aiList).filter(ai->ai.atp==9 || AttrTypes.isTable(ai.atp)).mapList(a->DMUtils.assertNull(a.id)));
		if(DMUtils.isNotEmpty(sAttrs)) {
			nodeSql().rows("SELECT id_attr, xml_params, is_tree, stypes, id_statattr FROM tableconfig WHERE id_attr in(%s)", db->{
				int ida = db.ival(0);
				CardAttr ca = (CardAttr)StreamDM.streamDM(aiList).filterFirst(a->a.id==ida);
				if(ca!=null) {
					ca.tableParam = new TableParams(ida, IOWorker.unzipToStr(db.bytes(1)), db.bool(2), db.sval(3), db.ival(4));
				}
			}, sAttrs); 
			// Attributes with no tableconfig row still get a default TableParams, so tableParam is
			// never null for these types after this method.
			StreamDM.streamDM(aiList).withAll(ai->ai.atp==9 || AttrTypes.isTable(ai.atp), ai->{
				if(ai.tableParam==null) ai.tableParam = new TableParams(ai.id, null, false) ;
			});
		}
	
		return aiList;
	}
	
	@Override protected void initInherit() {
		// Nothing to do when no attribute is still -1.
		if(inheritData==null || StreamDM.streamDM(inheritData.values()).noneMatch(ival->ival==-1)) return;
		int setsize = 0;
		Set<Integer> mpDefault = con.inode().inheritNodeAttrs(idn);
		// The parent read in the constructor saves a lookup; otherwise inode supplies it.
		long inode = (parent==-1)? con.inode().parent(idn) : parent;
		while(inode!=-1) {
			int iType = con.inode().type(inode);
			for(int ia:inheritData.keySet()) {
				// An unresolved attribute is settled at the first ancestor whose type declares it:
				// 1 if the node's inherit set holds it, else 2.
				if(inheritData.get(ia)==-1 && nodeSql().exists("SELECT id_attr FROM type_attr WHERE id_attr = "+ia+" AND id_type = "+iType)) {
					inheritData.put(ia, mpDefault.contains(ia) ? 1 : 2);
					setsize++;
				}
			}
			// setsize counts only entries resolved here, so the walk ends early only when every
			// entry started at -1.
			if(setsize == inheritData.size()) break;
			inode = con.inode().parent(inode);
		}
		// Entries still -1 after reaching the root become 0.
		if(setsize!=inheritData.size()) { 
			StreamDM.streamDM(inheritData.keySet()).withAll(ia->inheritData.get(ia)==-1, 
					ia->inheritData.replace(ia, 0));
		} 
	}

	@Override protected void setLastNode() {
		if(idn!=-1) {
			// There is one row per user. ON CONFLICT on id_user overwrites the stored node instead
			// of adding a row.
			String sql = "INSERT INTO user_config(id_user, id_node) VALUES("+this.con.user()+","+idn+")" 
			              + "  ON CONFLICT (id_user) DO UPDATE SET id_node=EXCLUDED.id_node";
			
			nodeSql().runSql(sql);
		}
	}

//////////////////////////////////////////////////////////////  Node Data	
	
  @Override protected void fillCardValues() {
	  vals = new HashMap<>();
	  // A card without a stored node keeps an empty value map.
	  if(idn==-1) return;
	  StringJoiner needAttrs = new StringJoiner(",");
	  // This needs initControlConds to have run, since condsAttrs is null before it.
	  condsAttrs.addAll(controls.keySet());
	  
	  StreamDM.streamDM(condsAttrs).forEach(ida->{
		  int atp = con.iconf().attrType(ida);
		  // Only textual, numeric or date attributes and types 5, 8 and 16 are read from attrval.
		  if(AttrTypes.isTextual(atp) || AttrTypes.isNumericDate(atp)
			|| atp==5 || atp==8 || atp==16) {
			  needAttrs.add(DMUtils.assertNull(ida));
		  }
	  });
	  String sAttrs = needAttrs.toString();
	  if(DMUtils.isEmpty(sAttrs)) return; 
	  
	  Map<Integer, Long> labelLinks = new HashMap<>();
	  nodeSql().rows("SELECT id_attr, data FROM attrval WHERE id_node = "+idn+" AND id_attr IN(%s)", row->{
		  	int ida = row.ival(0);
		  	int atp = con.iconf().attrType(ida);
		  	row.bytes(1, val->{
			  // Type 8 values are link targets; null or -1 links get no value here.
			  if(atp==8) {
				  Object linkVal = AttrType.of(atp).fromDB(val);
				  if(linkVal!=null && (long)linkVal != -1) labelLinks.put(ida, (long)linkVal);
			  } else if(atp==16) {
				  // Type 16 stores the Base64 MD5 digest of the data rather than the data itself.
				  vals.put(ida, DMUtils.toBytes(DMUtils.md5Base64(val)));  
			  } else if(atp==2) {
				  vals.put(ida, IOWorker.unzip(val));  
			  } else if(AttrTypes.isStringable(atp) || AttrTypes.isNumericDate(atp)  || atp==5) {
				  vals.put(ida, val);
			  } 
	  });
	  }, sAttrs);
	  
	  if(!DMUtils.isEmpty(labelLinks)) {
		  	Map<Long, String> labels;
	  		// A single link takes one label call, while several links share one batched labels
	  		// query.
	  		if(labelLinks.size()==1) {
	  			int ida = labelLinks.keySet().iterator().next();
	  			long ref = labelLinks.get(ida);
	  			labels = Map.of(ref, con.inode().label(ref));
	  		} else labels = ((MineSql)con.imine()).labels(labelLinks.values());
	  
	  		labelLinks.forEach((ida, ref)->
	  			setLinkLabel(ref, ida, labels)
	  		);	
	  		
	  		
	  }
			
  }
	/**
	 * The admin user title is used when no label was found, or when ref is at most 2 and the
	 * attribute's table conditions mark a user link. The value stored is concat of ref, "::" and
	 * the label.
	 */
	private void setLinkLabel(long ref, int ida, Map<Long, String> labels) {
		String label;
		if(!labels.containsKey(ref) || (ref<=2  && STCond.isUserLink(con.iconf().tableCondsInit(ida)) ) ) {
				label = con.iadmin().userTitle(ref);
			} else label = labels.get(ref);
		vals.put(ida, concat(ref, "::", label) );
	}

	

}
