/*
 * Adds typed columns to the grid returned by grid(), so an implementing view only supplies the
 * Grid and then calls these helpers. Most overloads pass their arguments to a full-argument
 * variant that adds the column, applies the width rules and returns the column for further
 * chaining. A positive width w fixes the column at w pixels with flex grow 0, while zero or a
 * negative value leaves it auto-sized. Date columns wrap the value provider in a
 * LocalDateTimeRenderer, so cells show formatted text instead of the raw LocalDateTime.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.LocalDateTimeRenderer;
import com.vaadin.flow.data.renderer.Renderer;
import com.vaadin.flow.function.ValueProvider;

import datamaster.utils.DMUtils;

import java.time.LocalDateTime;

/** Helpers for adding grid columns */
public interface IGridTree<T>{
    /** access to grid component */
    Grid<T> grid();

    /** add custom ui control with width = auto */
    default Grid.Column<T> colCtrl(ValueProvider<T, ?> valueProvider){return colCtrl("", 0, valueProvider);}
    /** add custom ui control with header and width = auto */
    default Grid.Column<T> colCtrl(String header, ValueProvider<T, ?> valueProvider){return colCtrl(header, 0,valueProvider);}
    /** add custom ui control without header with known width */
    default void colCtrl(int w, ValueProvider<T, ?> valueProvider){colCtrl("", w, valueProvider);}
    /** add custom ui control with known width */
    default Grid.Column<T> colCtrl(String header, int w, ValueProvider<T, ?> valueProvider){
        // The raw Renderer cast lets a ComponentRenderer over arbitrary components be added as a
        // column of T, and each row's cell is built by calling valueProvider with that row.
        Grid.Column<T> c=grid().addColumn((Renderer) new ComponentRenderer(valueProvider));
        // Auto width is switched off and flex grow set to 0 so the grid keeps the column at the
        // given size; for example, w=80 gives a fixed "80px" column.
        if (w>0) c.setAutoWidth(false).setFlexGrow(0).setWidth(w+"px");
        else c.setAutoWidth(true);
        // The header is set only when text is present, so the overloads that pass "" leave the
        // column without a header.
        if(DMUtils.isNotEmpty(header)) c.setHeader(header);
        return c;
    }

    /** add String field with auto width */
    default Grid.Column<T> colString(String header, ValueProvider<T, String> valueProvider){return colString(header, 0, valueProvider);}
    /** add String field with known width */
    default Grid.Column<T> colString(String header, int w, ValueProvider<T, String> valueProvider){
        // Unlike colCtrl, the header is set unconditionally here, and auto width is on exactly
        // when w is zero or negative.
        var c= grid().addColumn(valueProvider).setHeader(header).setAutoWidth(w<=0);
        if (w>0) c.setFlexGrow(0).setWidth(w+"px");
        return c;
    }

    /** add String field with auto width */
    default Grid.Column<T> colString(ValueProvider<T, String> valueProvider){
        return grid().addColumn(valueProvider);
    }

    /** add custom Date field with auto width*/
    default Grid.Column<T> colDate(ValueProvider<T, LocalDateTime> valueProvider){
        // Cells show day.month.year with 24-hour time and seconds, and no header or width is set.
        LocalDateTimeRenderer<T> renderer = new LocalDateTimeRenderer<>(valueProvider, "dd.MM.yyyy HH:mm:ss");
        return grid().addColumn(renderer);
    }

    /** add custom Date field with auto width*/
    default Grid.Column<T> colDate(String header, ValueProvider<T, LocalDateTime> valueProvider){
        LocalDateTimeRenderer<T> renderer = new LocalDateTimeRenderer<>(valueProvider, "dd.MM.yyyy HH:mm:ss");
        return grid().addColumn(renderer).setHeader(header);
    }

    /** add custom Date field with known width*/
    default Grid.Column<T> colDate(String header, int w, ValueProvider<T, LocalDateTime> valueProvider){
        LocalDateTimeRenderer<T> renderer = new LocalDateTimeRenderer<>(valueProvider, "dd.MM.yyyy HH:mm:ss");
        var c = grid().addColumn(renderer).setHeader(header).setAutoWidth(w<=0);
        if (w>0) c.setFlexGrow(0).setWidth(w+"px");
        return c;
    }
    /** add date field with custom format */
    default Grid.Column<T> colDateFormat(ValueProvider<T, LocalDateTime> valueProvider, String format){
        LocalDateTimeRenderer<T> renderer = new LocalDateTimeRenderer<>(valueProvider, format);
        return grid().addColumn(renderer);
    }
}
