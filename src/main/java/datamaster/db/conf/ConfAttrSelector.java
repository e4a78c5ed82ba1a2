/*
 * Builds a lazily expanded tree of configuration types, type folders, attribute folders and
 * attributes, one level per call to level(). Each node is an Attr: intParam2 holds its kind (one
 * of the constants below), intParam1 holds the owning type id or a tag, and isInherit tells
 * whether it can be expanded. level() reads these fields back from the parent to choose the
 * folders(type, folder) query. If withCalcRootLevel runs first, the root becomes a prepared list
 * instead of a query.
 */
package datamaster.db.conf;

import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Folder;
import datamaster.db.dataobjects.Script;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.ArrayList;
import java.util.List;

public class ConfAttrSelector {

    /**
     * Allowed attribute atp values. Null shows every attribute, and folders are never filtered.
     */
    private final List<Integer>atps;
    /**
     * Root level prepared by withCalcRootLevel. While it is null, the root is queried like any
     * other level.
     */
    private List<Attr> rootLevel;
    private final boolean service;
    /**
     * A value of -1 starts the tree at the type folders (TYPES). Any other value is the type id
     * whose attributes form the root.
     */
    private final int rootType;
    private final Client client;
    public static final int ATTR = 10;
    public static final int TYPE = 11;
    public static final int ATTR_FOLDER = 12;
    public static final int TYPE_FOLDER = 13;
    public static final int TYPES = 14;

    public ConfAttrSelector(List<Integer> atps, Client client){
        this(-1, atps, false, client);
    }

    /**
     *
     * @param rootType - тип верхнего уровня
     * @param atps - кого показывать
     * @param service - показать service attrs
     * @param client данные клиента
     */
    public ConfAttrSelector(int rootType, List<Integer> atps, boolean service,
                            Client client){
        this.rootType=rootType;
        this.atps=atps;
        this.service=service;
        this.client=client;
    }

    /**
     * Replaces any earlier prepared root. Script variables come first, with atp -1000 and id equal
     * to minus their order. Fixed service entries with negative ids follow, then one expandable
     * TYPE node per id in types, labelled with its type name.
     */
    public ConfAttrSelector withCalcRootLevel(List<Integer> types, List<Script.Object> vars, String catalogName){
        rootLevel=new ArrayList<>();
        vars.forEach(v->addServiceAttr(v.varName(), -1000, -v.order));
        addServiceAttr(catalogName,0,-1);
        addServiceAttr("CHILD",8,-2);
        addServiceAttr("PARENT",8,-3);
        addServiceAttr("NODE",8,-4);
        addServiceAttr("TYPE",0,-7);
        addServiceAttr("USER_YES",5,-5);
        addServiceAttr("USER_NO",5,-6);
        StreamDM.streamDM(types)
          .withMap(id->treeAttr(client.conf().typeName(id), id, TYPE, -1,true)
            , rootLevel::add);
        return this;
    }

    /**
     * At the root, the prepared list itself is returned, so every caller shares that list object.
     * For example, with rootType -1 the root runs folders(-1, -1). Expanding a TYPE node with id 7
     * runs folders(7, -1), and expanding an ATTR_FOLDER with id 20 under it runs folders(7, 20),
     * taking 7 from its intParam1. ATTR leaves match neither branch and get an empty list.
     */
    public List<Attr> level(Attr parent, String[] serviceAttrs){
        if (parent==null && rootLevel!=null)
            return rootLevel;

        List<Attr> children=new ArrayList<>();
        // serviceAttrs must then hold at least three labels.
        if(parent==null && service) {
            children.add(leafAttr(serviceAttrs[0], 0, -1));
            children.add(leafAttr(serviceAttrs[1], 4, -3));
            children.add(leafAttr(serviceAttrs[2], 4, -4));
        }

        int confType=rootType==-1?TYPES:TYPE;
        int parentType=parent==null?confType: parent.intParam2;
        if(parentType==TYPES || parentType==TYPE_FOLDER){
            int folder=parent==null || parentType== TYPES?-1: parent.id;
            List<Folder> types= client.conf().folders(-1, folder);
            if(!DMUtils.isEmpty(types))
                types.forEach(tafi->{
                    int id=tafi.isFolder?tafi.id:tafi.attr;
                    int ctype=tafi.isFolder?TYPE_FOLDER:TYPE;
                    children.add(treeAttr(tafi.name, id, ctype, -1, tafi.hasChild));
                });
        } else if(parentType==TYPE || parentType==ATTR_FOLDER){
            int folder=parent!=null && parentType!= TYPE?parent.id: -1;
            // An attribute folder carries its type in intParam1, which is set through the tag
            // argument of treeAttr.
            int type=parent==null?rootType:parentType==TYPE?parent.id: parent.intParam1;
            List<Folder> attrs= client.conf().folders(type, folder);
            if(!DMUtils.isEmpty(attrs))
                attrs.forEach(tafi->{
                    if(tafi.isFolder)
                        children.add(treeAttr(tafi.name, tafi.id, ATTR_FOLDER, type, tafi.hasChild));
                    else if(atps==null || atps.contains(tafi.atp))
                        children.add(leafAttr(tafi.name, tafi.atp, tafi.attr, type));
                });
        }
        return children;
    }

    private Attr leafAttr(String label, int atp, int id){
        return leafAttr(label,atp,id, -1);
    }

    private Attr leafAttr(String label, int atp, int id, int type){
        Attr attr= Attr.of(id,label, atp);
        attr.intParam1=type;
        attr.intParam2=ATTR;
        return attr;
    }

    private void addServiceAttr(String label, int atp, int id){
        Attr attr=Attr.of(id,label,atp);
        attr.intParam2=ATTR;
        rootLevel.add(attr);
    }

    private Attr treeAttr(String label,int id, int type, int tag, boolean hasChild){
        Attr attr=Attr.of(id,label);
        attr.intParam1=tag;
        attr.intParam2=type;
        attr.isInherit=hasChild;
        return attr;
    }

}
