/*
 * Produces a report file for a node from a stored report template and either opens it for the user
 * or returns its bytes to a caller. The format number and the non-empty template bytes decide
 * between the Excel builder, the Docx builder (which can also emit PDF) and the older text-based
 * WordBuilder. Each builder gets its data through WordBuilderUICore, which answers the core's
 * abstract lookups with calls into FDL for the bound node. The optional card map adds values from
 * the screen's controls.
 */
package welvilio.actions;

import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Table;
import datamaster.db.structs.RowResults;
import datamaster.db.structs.STQuery;
import datamaster.db.structs.WordBuilder;
import datamaster.db.structs.WordBuilderCore;
import datamaster.db.structs.WordBuilderDocx;
import datamaster.db.structs.WordBuilderExcel;
import datamaster.uiflow.FDL;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;

import welvilio.common.FileWorker;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class WordBuilderUI {
    
    /**
     * Format 2 gives .xlsx, format 1 gives .pdf and any other value gives .docx. When the binary
     * template is empty, the text template is used and the output is .doc. The file is named
     * rep_<id>_<node>_<millis>, so for id 5 and node 42 it is rep_5_42_<millis>.docx. Returns
     * false, and opens nothing, when the builder's run fails.
     */
    public static boolean buid(long node,int id,Map<Object,Object> mpCard){
        byte[] data=FDL.admin().reportData(id,true);
        int format=FDL.admin().reportFormat(id);
        WordBuilderUICore dbCore=new WordBuilderUICore(FDL.node().type(node),node,mpCard);
        if(!DMUtils.isEmpty(data)){
            if(format==2){//excel
                WordBuilderExcel wr=new WordBuilderExcel(dbCore,data);
                if(!wr.run()) return false;
                FileWorker.openReport("rep_" + id + "_" + node + "_" + (new Date().getTime()) + ".xlsx",wr.fileData);
            }else{//word
                WordBuilderDocx wr=new WordBuilderDocx(dbCore,data,format==1);
                if(!wr.run()) return false;
                FileWorker.openReport("rep_" + id + "_" + node + "_" + (new Date().getTime()) + (format==1?".pdf":".docx"),wr.fileData);
            }
        }else{
            data=FDL.admin().reportData(id,false);
            WordBuilder wr=new WordBuilder(dbCore,DMUtils.toStr(data));
            if(!wr.run()) return false;
            FileWorker.openReport("rep_" + id + "_" + node + "_" + (new Date().getTime()) + ".doc",wr.xml);
        }
        return true;
    }
    
    /**
     * Uses the same format choice as buid, but with no control card, and returns the result
     * instead of opening it. Element 0 holds the bytes, or null if run failed. Element 1 holds the
     * extension without a dot.
     */
    public static Object[] buidScript(long node,int id){
        byte[] data=FDL.admin().reportData(id,true);
        int format=FDL.admin().reportFormat(id);
        WordBuilderUICore dbCore=new WordBuilderUICore(FDL.node().type(node),node,null);
        if(!DMUtils.isEmpty(data)){
            if(format==2){//excel
                WordBuilderExcel wr=new WordBuilderExcel(dbCore,data);
                return new Object[]{wr.run()?wr.fileData:null,"xlsx"};
            }else{//word
                WordBuilderDocx wr=new WordBuilderDocx(dbCore,data,format==1);
                return new Object[]{wr.run()?wr.fileData:null,(format==1?"pdf":"docx")};
            }
        }else{
            data=FDL.admin().reportData(id,false);
            WordBuilder wr=new WordBuilder(dbCore,DMUtils.toStr(data));
            return new Object[]{wr.run()?DMUtils.toBytes(wr.xml):null,"doc"};
        }
    }
    
    /**
     * Uses the node and type given to the superclass for every FDL lookup, so one instance serves
     * exactly one node.
     */
    public static class WordBuilderUICore extends WordBuilderCore {
        /**
         * May be null; buidScript always passes null.
         */
        private final Map<Object,Object> ctrlAttrs;

        protected WordBuilderUICore(int type,long node,Map<Object,Object> mpCard) {
            super(type,node);
            ctrlAttrs=mpCard;
        }
        
        protected int attrTypeDB(int ida){
            return FDL.conf().attrType(ida);
        }
        
        protected String imageAttrVal(int ida){
            return DMUtils.toBase64(FDL.node().imgAttr(ida,node));
        }

        protected List<String> simpleAttrsVals(List<Attr> simpleAttrs){
            return FDL.node().attrSVals(node,StreamDM.streamDM(simpleAttrs).mapList(ai->ai.id));
        }

        protected List<Table.Col> tableCols(int ida){
            return FDL.conf().tableCols(ida);
        }

        protected List<List<String>> tableAttrVal(int ida){
            return FDL.node().tblAttr(ida,node);
        }

        protected Object attrVal(int ida){
            return FDL.node().attrVal(ida,node);
        }
        
        /**
         * Reads only Integer-keyed, non-null entries of the card. Missing attributes give null.
         */
        protected Object attrCtrlVal(int ida){
            return ctrlsCard().get(ida);
        }

        /**
         * Runs the search with the card's control values attached, then renders the rows as
         * strings in the query's column order.
         */
        protected List<String[]> searchTableStrings(STQuery query){
            RowResults rr=FDL.mine().stAll(query.withCard(ctrlsCard()));
            List<Table.Col> cols=query.tableCols();
            List<String[]> res=rr.strings(cols);
            //замена файл-таблицы (добавим подключение для файл-таблицы)
            if(res!=null&&rr.isFileTable){
                // Finds the first column whose intParam1 is -8 or -5; the null and -1 checks cover
                // the case where no column matches.
                Integer idx=StreamDM.intRange(0,cols.size()).filterFirst(i->cols.get(i).intParam1==-8||cols.get(i).intParam1==-5);
                if(idx!=null&&idx!=-1){
                    // Cells starting with the query's node value are replaced by the literal
                    // shown. Rows too short to have that column are left alone.
                    for(String[] row:res) if(row.length>idx) row[idx]=row[idx].startsWith(DMUtils.assertNull(query.node))?"Подключен":row[idx];
                }
            }
            return res;
        }
        
        protected int attrIdByName(String aName){
            return FDL.conf().attrIdByName(aName);
        }
        
        /**
         * Rows passed in win. Only when they are null is the card entry for the attribute used,
         * cast unchecked to string arrays.
         */
        protected List<String[]> tableVals(int ida,List<String[]> rows){
            if(rows==null) rows=(List<String[]>)ctrlsCard().getOrDefault(ida,null);
            return rows;
        }    
        
        /**
         * Takes a zero-based month index (0 gives "января", 11 gives "декабря") and returns the
         * genitive month name. Any value outside 0..11 throws ArrayIndexOutOfBoundsException.
         */
        protected String monthStr(int iMonth){
            String[] months=new String[]{"января","февраля","марта","апреля","мая","июня","июля","августа","сентября","октября","ноября","декабря"};
            return months[iMonth];
        }
        
        /**
         * Builds a new map on every call, keeping only entries whose key is an Integer and whose
         * value is not null. Other key types in the card are ignored.
         */
        private Map<Integer,Object> ctrlsCard(){
            return StreamMap.streamMap(ctrlAttrs).
                filterKey((key)->key instanceof Integer&&ctrlAttrs.get(key)!=null).toMap((key)->(Integer)key,(val)->val);
        }
        
    }
   
    
}
