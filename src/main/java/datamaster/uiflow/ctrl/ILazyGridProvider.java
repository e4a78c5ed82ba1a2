/*
 * Contract for paging grid data: return one sorted page by offset and limit, and report the total
 * row count.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.data.provider.SortDirection;

import java.util.stream.Stream;

public interface ILazyGridProvider<T> {
     /** fetch a page of rows for the grid */
     Stream<T> fetchLazy(int offset, int limit, String sortStr, SortDirection dir);

     int lazyCount();
}
