/*
 * Fills the access-matrix report template for one user. build takes the template from UIData,
 * substitutes the user placeholders and splits out the {ROW}…{/ROW} block. fillRow then walks the
 * node tree depth-first from the given node down to maxLevel and appends one copy of the row per
 * node. parseRow fills each copy's {RIGHTn} marks from the user's rights mask for that node, and
 * its {PATH}. LogReport reuses parseRowData for its own template.
 */
package datamaster.uiflow.logs;

import datamaster.db.dataobjects.User;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Класс подготовки отчёта по матрице доступа.
 */
public class LogMatrixReport
{
    /** Построить отчёт по матрице доступа по данным пользователя user относительно раздела node
     * @param user Код пользователя
     * @param node Код раздела
     * @param maxLevel Максимальный уровень рассмотрения
     * @return Данные для отчёта или пустая строка, если шаблон пуст
     */
    public static String build(long user, long node, int maxLevel)
    {
        // Path of the starting node; child paths are built by appending a backslash and the label.
        String path=FDL.node().path(node);
        String xlsData=UIData.data().matrixTemplateContent();
        
        // An empty template gives an empty result before any user lookup is done.
        if ( DMUtils.isEmpty(xlsData) )
            return "";
        
        User ui=FDL.admin().user(user, false);
        xlsData=xlsData.
                replace(USER_FULL_NAME,ui.toString()).
                replace(LOGIN,ui.login);

        String[] rowData=parseRowData(xlsData);   // Части шаблона: до строки, после строки, строка
        // Without a valid row block, only the user placeholders are filled.
        if ( rowData == null )
            return xlsData;
        
        StringBuilder sb=new StringBuilder();
        // The starting node is level 1, so maxLevel 1 outputs that node alone and maxLevel 2 adds
        // its direct children.
        fillRow(node, 1, sb, path, rowData[2], maxLevel, user);
        
        // The row block, including its markers, is replaced by the generated rows.
        return rowData[0]+sb+rowData[1];
    }
    /** Получить блок строк по рамкам ({ROW}<row text>{/ROW}) */
    public static String[] parseRowData(String text)
    {
        int idx1=text.indexOf(ROW),
            idx2=text.indexOf(ROW_CLOSE);
        // Only the first {ROW} and the first {/ROW} count, and the opening marker must come before
        // the closing one; otherwise null is returned.
        if ( idx1 == -1 || idx2 == -1 || idx1 > idx2 )
            return null;
        // The array order is text before the block, text after it, then the inner row template.
        return new String[]{text.substring(0, idx1),text.substring(idx2+ROW_CLOSE.length()),text.substring(idx1+ROW.length(),idx2)};
    }
    /** Список проверяемых прав; индекс в списке соответствует метке {RIGHTn} шаблона
     */
    private final static List<Long> rights=List.of(524288L, 4194304L, 16384L, 1024L, 32768L,
            4096L, 2048L, 2097152L, 8192L, 8388608L, 262144L, 1048576L, 65536L, 131072L);

    private final static String USER_FULL_NAME="{USER_FULL_NAME}";
    private final static String LOGIN="{LOGIN}";
    private final static String ROW="{ROW}";
    private final static String PATH="{PATH}";
    private final static String ROW_CLOSE="{/ROW}";

    /** Построить строку отчёта для узла idn и вложенных в него узлов
     * @param idn Код узла отчёта
     * @param lvl Уровень входа
     * @param sb Строковый построитель
     * @param fullPath Полный путь узла
     * @param row Шаблон строки
     * @param maxLevel Максимальный уровень рассмотрения
     * @param user Пользователь отчёта
     */
    private static void fillRow(long idn, int lvl, StringBuilder sb, String fullPath, String row,
            int maxLevel, long user)
    {
        sb.append(parseRow(row, idn, fullPath, user));
        // Recursion depth is bounded by maxLevel, and each child's path is the parent path plus
        // "\\" and its label, as Node.path writes it.
        if (lvl < maxLevel) // рассмотрение вложенных узлов
            StreamDM.streamDM(FDL.node().children(idn))
                   .forEach(ni->fillRow(ni.id,lvl+1,sb,fullPath+"\\"+ni.label,row,maxLevel,user));
    }
    /** Проинициализировать строку row для вывода в файл
     * @param row Шаблон строки
     * @param idn Обрабатываемый узел
     * @param nodePath Полный путь узла
     * @param user Пользователь
     * @return Проинициализированная строка
     */
    private static String parseRow(String row, long idn, String nodePath, long user)
    {
        AtomicReference<String> refValue=new AtomicReference<>(row);
        // The rights mask is fetched once per node and checked against every listed right.
        long rightsMask=FDL.admin().nodeRights(idn, user);
        // Index i is applied to {RIGHTi}, so marks run from {RIGHT0} to {RIGHT13}.
        StreamDM.intRange(0,rights.size(),i->refValue.set(checkRight(refValue.get(), rightsMask, i, rights.get(i))));
        return refValue.get().replace(PATH,nodePath);
    }
    /** Проверить право right на маске rightsMask и подставить в строку отметку для права с номером n
     */
    private static String checkRight(String row, long rightsMask, int n, long right)
    {
        // The braces make each mark exact, so {RIGHT1} does not touch {RIGHT10}. A granted right
        // prints " + " and a missing one prints nothing.
        return row.replace("{RIGHT"+n+"}",DMUtils.checkRight(rightsMask, right) ? " + " : "");
    }
}
