/*
 * Shows statistics results in a flat grid whose cells are typed from each column's parameters.
 * load parses the rows into the grid, sets the count and footer totals, and saves the profile
 * whenever a column is resized. addCol chooses a date, text or formatted-value cell for each
 * column, with a matching comparator, and sStatVal turns raw values into display text.
 */
package welvilio.attrs.searchtable;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.function.ValueProvider;

import datamaster.db.dataobjects.Table;
import datamaster.db.structs.RowResults;
import datamaster.utils.DMUtils;

import welvilio.attrs.AttrControl;
import welvilio.attrs.AttrSearchTable;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Date;

public class STStat extends STBase {

    public STStat(AttrSearchTable attrST, AttrControl attrControl) {
        super(attrST, attrControl);
    }

    @Override
    public void load(RowResults stRes, boolean filter) {
        super.load(stRes, filter);
        if (!stRes.isEmpty())
            table.addAll(stRes.parseStatRows(tableCols));

        // allCount is the grid's row count after this load's rows are added.
        allCount = table.size();
        initContextMenu();

        setFooter(true, stRes.calcedMap);
        table.addColumnResizeListener(e -> saveProfile());
    }

    @Override
    void addCol(Table.Col col) {
        // An out-of-range index is clamped to the last column; for example, 7 with five columns
        // becomes 4.
        if (col.col >= tableCols.size()) col.col = tableCols.size() - 1;
        String colName = setColName(col.caption);
        int colType = (col.intParam1 == -3 || col.intParam1 == -4) ? 4 : col.intParam2;  //дата или интервал => дата
        if (col.intParam1 == -1 || colType == 5) colType = 1; //ссылка и чеклист - это строка просто
        // A link column and a checklist column both end as type 1 and so reach the value branch
        // below, where sStatVal still sees the original intParam2 of 5 for checklists.
        Grid.Column<Object[]> column;
        // A value that is not a Date shows as empty in a date column.
        if (colType==4){
            //дата
            column = table.colDateFormat( (ValueProvider<Object[], LocalDateTime> & Serializable) row -> row[col.col] != null && row[col.col] instanceof Date ? DMUtils.localDate(((Date)row[col.col]).getTime()) : null, "dd.MM.yyyy");
        } else if (colType == 0 || colType == 2){
            //строка
            ValueProvider<Object[],Component> provider = (ValueProvider<Object[],Component> & Serializable) row -> stringCell(DMUtils.assertNull(row[col.col]),  false, row, false, col.noWrapCol);

            column = table.colCtrl(provider);
            // Empty strings sort before others, and the rest compare in natural string order.
            column.setComparator((row1, row2) -> {
                String val1 = DMUtils.assertNull(row1[col.col]);
                String val2 = DMUtils.assertNull(row2[col.col]);
                if (DMUtils.isEmpty(val1)) return DMUtils.isEmpty(val2) ? 0 : -1;
                if (DMUtils.isEmpty(val2)) return 1;
                return val1.compareTo(val2);
            });
            table.setValueProvider(colName, provider);
        }
        else{
            // An R anywhere in strParam right-aligns the cell.
            boolean isRight = DMUtils.assertNull(col.strParam).contains("R");
            ValueProvider<Object[],Component> provider = (ValueProvider<Object[],Component> & Serializable) row -> stringCell(sStatVal(row[col.col], col),  false, row, isRight, col.noWrapCol);

            column = table.colCtrl(provider);
            // The type of the first value decides the comparison: Double and Integer values
            // compare numerically and anything else compares as text, with empty values sorting
            // first.
            column.setComparator((row1, row2) -> {
                Object val1 = row1[col.col];
                Object val2 = row2[col.col];
                if (DMUtils.emptyObject(val1)) return DMUtils.emptyObject(val2) ? 0 : -1;
                if (DMUtils.emptyObject(val2)) return 1;

                if (val1 instanceof Double)
                    return ((Double)val1).compareTo((Double)val2);
                else
                    if (val1 instanceof Integer)
                        return ((Integer)val1).compareTo((Integer)val2);
                    else
                        return DMUtils.assertNull(val1).compareTo(DMUtils.assertNull(val2));
            });
            table.setValueProvider(colName, provider);
        }
        column.setKey(colName).setId(colName);
        setColParams(column, colName, col, true);
    }

    /**
     * For intParam2 5, a Boolean becomes 1 or 0, an Integer is kept and any other value becomes
     * null. For 11, a Double in a column whose caption contains мб or mb is read as bytes and
     * converted to megabytes rounded to two places, so 1572864 becomes 1.5. Other types only go
     * through DMUtils.assertNull.
     */
    private String sStatVal(Object oData, Table.Col col) {
        Object newValue;
        if (col.intParam2==5){
            if (oData instanceof Boolean)
                newValue = ((Boolean)oData) ? 1 : 0;
            else
                if (oData instanceof Integer)
                    newValue = oData;
                else
                    newValue = null;
        }
        else{
            if (col.intParam2==11) //float
            {
                if (oData instanceof  Double && (DMUtils.checkContains(col.caption, "мб") || DMUtils.checkContains(col.caption, "mb"))){
                    oData = (Math.round((Double)oData/1024/1024 * 100) / 100d);
                }
                // A strParam longer than one character carries a format after its first character,
                // with a leading R removed, so X%.1f formats with %.1f. If formatting throws, the
                // raw value is shown instead.
                if (!DMUtils.isEmpty(col.strParam) && col.strParam.length()!=1){
                    try{
                        String sf = col.strParam.substring(1);
                        sf = sf.startsWith("R") ? sf.substring(1) : sf;
                        newValue = String.format(sf, oData);
                    } catch (Exception ex){
                        newValue = DMUtils.assertNull(oData);
                    }
                }
                else{
                    // Without a format, a Double is printed with %f and then passed through
                    // DMUtils.trimZeros.
                    if (oData instanceof Double)
                        newValue = DMUtils.trimZeros(String.format("%f", oData));
                    else
                        newValue = oData;
                }
            }
            else
                newValue = DMUtils.assertNull(oData);
        }
        return DMUtils.assertNull(newValue);
    }

    /**
     * Empty override, so this grid adds nothing to the header menu.
     */
    @Override
    public void showHeaderMenu(GridContextMenu<Object[]> menu) {
    }

}
