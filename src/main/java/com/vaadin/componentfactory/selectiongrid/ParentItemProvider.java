package com.vaadin.componentfactory.selectiongrid;

import java.util.Optional;

/**
 * Provides parent items. Parent item represents an item that has the child,
 * corresponding to the parameter of this provider, as its child.
 *
 * @param <T>
 *            the type of the item
 */
public interface ParentItemProvider<T> {
    /**
     * An empty Optional means the given item has no parent.
     */
    Optional<T> getParent(T item);
}
