/*
 * Runs the file steps in action.fileConds against one node, or against each id when the script
 * object holds several. Some steps act at once: they store bytes, clear or remove a cell, or fill
 * script variables with file contents, packs or built documents. Others record a resMode code with
 * its arguments in result.extra. A later step that sets these fields overwrites an earlier one, so
 * only the last such step stays in result. Cell positions and names may come from script variables
 * through varPos, varIntValue and varStrValue.
 */
package datamaster.db.script.actions;

import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileNode;
import datamaster.db.script.ScriptComplexParser;
import datamaster.db.script.WordBuilderDB;
import datamaster.db.structs.FileReceivedData;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActionFileWork extends Action {

    @Override
    public int run() {
        // A resumed run returns at once without repeating any step.
        if (resumed()) return 0;

        long id;
        // Without a script object the current node is used. An objectId of -2 means several ids,
        // each processed by runNode.
        if (action.object <= 0)
            id = node();
        else {
            id = objectId();
            if (id == -2) {
                StreamDM.streamDM(objectIds()).forEach(this::runNode);
                return 0;
            }
        }
        runNode(id);
        return 0;
    }

    protected void runNode(long node) {
        // A node of -1 or an empty step list does nothing.
        if (node == -1 || DMUtils.isEmpty(action.fileConds)) return;
        Map<Integer, Object> vars = getScriptVars();
        for (Script.File fileCond : action.fileConds) {
            switch (fileCond.action) {
                case 0:
                    result.resMode = 5;
                    result.extra = new Object[]{node, fileCond.destCellPos};
                    break;
                case 1:
                    // Source -3 means the content comes from the script variable numbered intParam
                    // rather than from another object's cell.
                    if (fileCond.sourceCellPos == -3) {
                        if (vars.containsKey(fileCond.intParam)) {
                            Object oVar = vars.get(fileCond.intParam);
                            int pos = fileCond.destCellPos;
                            String sVal = "";
                            try {
                                // The file name is the received file's own name or the text of
                                // variable sourceObject. "licenses.lcn" is used when that text is
                                // empty.
                                String varFileName = oVar instanceof FileReceivedData ?
                                        ((FileReceivedData) oVar).name : varStrValue(fileCond.sourceObject);
                                String fileName = varFileName.isEmpty() ? "licenses.lcn" : varFileName;
                                byte[] buf;
                                if (oVar instanceof FileReceivedData) {
                                    buf = Files.readAllBytes(((FileReceivedData) oVar).file.toPath());
                                } else if (oVar instanceof byte[]) {
                                    buf = (byte[]) oVar;
                                } else {
                                    sVal = DMUtils.assertNull(oVar);
                                    // A base64 image string starts with a three-character
                                    // extension. When no name was given, the file is named "img."
                                    // plus that extension, and the extension is cut off before
                                    // decoding.
                                    if (ScriptComplexParser.base64Image(sVal)) {
                                        if (DMUtils.isEmpty(varFileName)) fileName = "img." + sVal.substring(0, 3);
                                        sVal = sVal.substring(3);
                                    }
                                    buf = DMUtils.fromBase64(sVal);
                                }
                                // A target of -1000 or below reads the cell from variable -1000 -
                                // destCellPos, so -1003 reads variable 3. A value from 0 to 999 is
                                // a fixed cell; anything else adds a new cell named by that text
                                // at 1000 plus the current cell count.
                                if (fileCond.destCellPos <= -1000) {
                                    String fileCell = varStrValue(-1000 - fileCond.destCellPos);
                                    int iPos = DMUtils.parseInt(fileCell);
                                    if (iPos >= 0 && iPos < 1000)
                                        pos = iPos;
                                    else {
                                        List<Type> cell = inode().fileNodeCells(node);
                                        pos = cell == null ? 1000 : (1000 + cell.size());
                                        inode().addFileCell(fileCell, 0, node);
                                    }
                                }
                                // Empty content writes nothing.
                                if (!DMUtils.isEmpty(buf))
                                    con().storage().setFileBytes(FileNode.of(node, pos, "", fileName), buf);
                            } catch (Exception ex) {
                                // If reading or decoding fails and the value was text, the text is
                                // taken as a file path, and that file is copied into the cell
                                // under its own name.
                                if (DMUtils.isNotEmpty(sVal))
                                    con().storage().copyPathFile(FileNode.of(node, pos, "",
                                            new File(sVal).getName()), sVal);
                            }
                        }
                    } else {
                        // Otherwise a copy from another object's cell is handed back as resMode 6,
                        // but only when that object has an id.
                        long val = context.objectId(fileCond.sourceObject);
                        if (val >= 0) {
                            result.resMode = 6;
                            result.extra = new Object[]{val, fileCond.sourceCellPos,
                                    node, fileCond.destCellPos, fileCond.intParam};
                        }
                    }
                    break;
                case 2:
                    FileNode fn = FileNode.of(node, fileCond.destCellPos);
                    // Cells below 1000 are cleared in place; cells from 1000 up are removed from
                    // the node.
                    if (fileCond.destCellPos < 1000)
                        fn.setFile("", 0, con());
                    else
                        inode().delFileCell(fn);
                    break;
                case 3:
                    int iVar = fileCond.intParam;
                    // With a target variable the file is read into it. Without one, resMode 11 is
                    // returned with an optional name.
                    if (iVar != -1) {
                        int order = varPos(fileCond.destCellPos);
                        if (order >= 0) {
                            byte[] buf = con().storage().fileBytes(FileNode.of(node, order));
                            // Files under 5 MiB are stored as base64 text. Larger or missing files
                            // are stored as the raw array or as null.
                            if (buf != null && buf.length < 5 * 1024 * 1024)
                                vars.put(iVar, DMUtils.toBase64(buf));
                            else vars.put(iVar, buf);
                            // sourceObject, when set, receives the description returned by
                            // inode().file.
                            if (fileCond.sourceObject != -1)
                                vars.put(fileCond.sourceObject, inode().file(FileNode.of(node, order)));
                        }
                    } else {
                        int nameVar = fileCond.sourceObject;
                        result.resMode = 11;
                        result.extra = new Object[]{node, fileCond.destCellPos, nameVar != -1 ? varStrValue(nameVar) : ""};
                    }
                    break;
                case 4:
                    int packVar = fileCond.intParam;
                    int nameVar = fileCond.sourceObject;
                    if (packVar != -1 && nameVar != -1) {
                        // The pack is a list of serialized FileNode entries, and a missing
                        // variable starts a new list.
                        List<byte[]> pack = varPackValue(packVar);
                        if (pack == null) pack = new ArrayList<>();
                        pack.add(DMUtils.toBytes(FileNode.of(node, varPos(fileCond.destCellPos), varStrValue(nameVar))));
                        vars.put(packVar, pack);
                    }
                    break;
                case 5:
                    packVar = fileCond.intParam;
                    nameVar = fileCond.sourceObject;
                    // resMode 8 needs both a name variable and a pack variable.
                    if (packVar != -1 && nameVar != -1) {
                        result.resMode = 8;
                        result.extra = new Object[]{varStrValue(nameVar), varPackValue(packVar)};
                    }
                    break;
                case 6:
                    result.resMode = 9;
                    result.extra = new Object[]{node, varPos(fileCond.destCellPos)};
                    break;
                case 7:
                    packVar = fileCond.intParam;
                    if (packVar != -1) {
                        result.resMode = 10;
                        result.extra = new Object[]{varPackValue(packVar)};
                    }
                    break;
                case 8:
                    int dataVar = fileCond.intParam;
                    if (dataVar != -1) {
                        // The bytes from WordBuilderDB.buidScript for this node and sourceObject
                        // are stored in the variable as base64.
                        byte[] data = WordBuilderDB.buidScript(con(), node, fileCond.sourceObject);
                        vars.put(dataVar, DMUtils.toBase64(data));
                    }
                    break;
                case 9:
                    result.resMode = 12;
                    result.extra = new Object[]{node, varPos(fileCond.destCellPos),
                                                varStrValue(fileCond.intParam)};
                    break;
                case 10:
                    result.resMode = 22;
                    result.extra = new Object[]{node, varPos(fileCond.destCellPos)};
                    break;
                case 11:
                    // Like the copy in case 1 but reported as resMode 23 with the node first, and
                    // only when the source object has an id.
                    long val = context.objectId(fileCond.sourceObject);
                    if (val >= 0) {
                        result.resMode = 23;
                        result.extra = new Object[]{node, fileCond.destCellPos,
                                val, fileCond.sourceCellPos, fileCond.intParam};
                    }
                    break;
            }
        }
    }

    protected int varPos(int order) {
        // For example, -1005 returns the int in variable 5, while any value above -1000 is a
        // literal position.
        if (order <= -1000) return varIntValue(-1000 - order);
        return order;
    }

    protected int varIntValue(int idx) {
        Object obj = getScriptVars().getOrDefault(idx, null);
        // Integers pass through unchanged, doubles are truncated, and anything else goes to
        // DMUtils.parseIntO.
        if (obj instanceof Integer) return (int) obj;
        if (obj instanceof Double) return ((Double) obj).intValue();
        return DMUtils.parseIntO(obj);
    }

    private String varStrValue(int num) {
        // A missing variable reads as an empty string.
        return DMUtils.assertNull(getScriptVars().getOrDefault(num, ""));
    }

    private List<byte[]> varPackValue(int num) {
        // A missing variable yields null, which case 4 replaces with a new list.
        return (List<byte[]>) getScriptVars().getOrDefault(num, null);
    }
}
