/*
 * Wraps the ConfCommonData record loaded from the client's configuration and exposes its settings.
 * Each plain setter changes the record, then stores only the named field through
 * setConfCommonData. The top menu, context menu and main toolbar share one stored string:
 * parseMenu splits it on load and collectSave rebuilds it. The admin menu and card toolbar are
 * stored through their own calls. Integrations are held as a JSON array parsed from jsIntegrations
 * and written back as text on every change.
 */
package datamaster.db.conf;

import com.fasterxml.jackson.databind.node.ArrayNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.User;
import datamaster.db.structs.ConfCommonData;
import datamaster.db.structs.MDMenu;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoOption;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ConfCommonDataExt {
    private final ConfCommonData data;
    public String topMenu, cmMenu, topToolbar, cardToolbar, adminMenu;
    private final ArrayNode aIntegrations;
    private final Client cl;
    /**
     * Thirteen single-bit masks. Position i in this list is bit i of fileParam.
     */
    private static final List<Integer> codes = List.of(1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096);

    public ConfCommonDataExt(Client cl){
        this.cl=cl;
        data =  cl.conf().confCommonData();
        // Option 3 holds the combined menu string, and options 4 and 2 hold the card toolbar and
        // admin menu. A missing option falls back to a default ProtoOption.
        parseMenu(DMUtils.toStr(data.mpOptions.getOrDefault(3,new ProtoOption()).bytesParam2));
        cardToolbar=DMUtils.toStr(data.mpOptions.getOrDefault(4,new ProtoOption()).bytesParam2);
        adminMenu=DMUtils.toStr(data.mpOptions.getOrDefault(2,new ProtoOption()).bytesParam2);
        adminMenu=MDMenu.checkAdminMenu(adminMenu);
        aIntegrations= JsonWorker.arrayNode(data.jsIntegrations);
    }

    private void parseMenu(String data){
        List<String> menuData= ConfParams.parseMenu(data);
        topMenu= MDMenu.checkTopMenu(menuData.get(0));
        topToolbar=menuData.get(2);
        cmMenu=MDMenu.checkAdminMenu(menuData.get(1));
    }

    private void save(String field){
        cl.conf().setConfCommonData(data, field);
    }

    public String title(){
        return data.title;
    }

    public void setTitle(String val){
        data.title=val;
        save("title");
    }

    public String version(){
        return data.version;
    }

    public void setVersion(String val){
        data.version=val;
        save("version");
    }

    public String metaTag(){
        return data.metaTag;
    }

    public void setMetaTag(String val){
        data.metaTag=val;
        save("metaTag");
    }

    public String adminMaxStr(){
        // A limit of zero or below is shown as an empty string.
        return data.adminMax> 0? DMUtils.assertNull(data.adminMax):"";
    }

    public boolean setAdminMax(String val){
        int maxNew= DMUtils.parseInt(val);
        List<User> admins= cl.admin().groupUsers(1L);
        // Refuses a positive limit lower than the current number of users in group 1, keeping the
        // old value. Zero or a negative value is always saved. For example, with 3 such users, "2"
        // returns false while "5" or "0" is stored.
        if(admins!=null && maxNew<admins.size() && maxNew>0) {
            return false;
        } else {
            data.adminMax = maxNew;
            save("adminMax");
            return true;
        }
    }

    public boolean userInTitle(){
        return data.userInTitle;
    }

    public void setUserInTitle(boolean val){
        data.userInTitle=val;
        save("userInTitle");
    }

    public boolean noPersonalData(){
        return data.noPersonalData;
    }

    public void setNoPersonalData(boolean val){
        data.noPersonalData=val;
        save("noPersonalData");
    }

    public boolean noAdminContextMenu(){
        return data.noAdminContextMenu;
    }

    public void setNoAdminContextMenu(boolean val){
        data.noAdminContextMenu=val;
        save("noAdminContextMenu");
    }

    public int fileParam() {
        return data.fileParam;
    }

    public void setFileParam(int val) {
        data.fileParam = val;
        save("fileParam");
    }

    public void setFileParam(List<Boolean> chbs){
        AtomicInteger aparam=new AtomicInteger(0);
        if (!DMUtils.isEmpty(chbs)){
            // Sets bit i for every true entry i, so the list needs at least as many entries as
            // codes. For example, true, false, true and the rest false gives 1 | 4 = 5. A null or
            // empty list stores 0.
            StreamDM.intRange(0,codes.size()).withAll(chbs::get
              , idx->aparam.set(aparam.get() | codes.get(idx)));
        }
        setFileParam(aparam.get());
    }

    public boolean fileFlag(int idx){
        // True only when the bit for position idx is set. idx must be in 0..12.
        return (data.fileParam & codes.get(idx)) == codes.get(idx);
    }

    public List<Attr> resultAttrs() {
        return data.resultAttrs;
    }

    public void setResultAttrs(List<Attr> attrs) {
        data.resultAttrs=attrs;
        save("resultAttrs");
    }

    public List<Attr> notIndexedAttrs() {
        return data.notIndexedAttrs;
    }

    public void setNotIndexedAttrs(List<Attr> attrs) {
        data.notIndexedAttrs=attrs;
        save("notIndexedAttrs");
    }

    public boolean setTopMenu(String xml){
        topMenu=xml;
        return collectSave();
    }

    public boolean setContextMenu(String xml){
        cmMenu = xml;
        return collectSave();
    }

    public boolean setTopToolbar(String xml){
        topToolbar = xml;
        return collectSave();
    }

    public boolean setAdminMenu(String xml){
        adminMenu = xml;
        return cl.conf().setMenu(true, adminMenu);
    }

    public boolean setCardToolbar(String xml){
        cardToolbar = xml;
        return cl.conf().setToolbar(cardToolbar);
    }

    public List<Integration> integrations(){
        // Items wrap the array's own nodes, so edits through them change aIntegrations, but they
        // are stored only by setIntegrations.
        return StreamDM.streamDM(aIntegrations.spliterator()).mapList(Integration::of);
    }

    public void setIntegrations(List<Integration> integrations){
        // Emptying the array first makes the given list the complete set. A null or empty list
        // stores an empty array.
        aIntegrations.removeAll();
        if (DMUtils.isNotEmpty(integrations))
            aIntegrations.addAll(StreamDM.streamDM(integrations).mapList(item->item.node));
        data.jsIntegrations=aIntegrations.toString();
        save("integrations");
    }

    private boolean collectSave(){
        // Produces the layout parseMenu splits: the top menu, then "$CM$" plus the context menu,
        // then "$TB$" plus the toolbar. Each marker is added only when its part is not empty.
        StringBuilder sb=new StringBuilder(topMenu);
        if (DMUtils.isNotEmpty(cmMenu))
            sb.append("$CM$").append(cmMenu);
        if (DMUtils.isNotEmpty(topToolbar))
            sb.append("$TB$").append(topToolbar);
        return cl.conf().setMenu(false, sb.toString());
    }

}
