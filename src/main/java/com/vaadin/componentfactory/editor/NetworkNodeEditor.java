/*
 * Declares an editor contract that binds a network node bean to a view component, reading, writing
 * if valid, and saving it.
 */
package com.vaadin.componentfactory.editor;

import com.vaadin.componentfactory.model.NetworkNode;
import com.vaadin.flow.component.Component;

public interface NetworkNodeEditor <TNode extends NetworkNode<TNode, TEdge>, TEdge>{

    TNode save(TNode bean);

    boolean writeBeanIfValid(TNode bean);

    void readBean(TNode bean);

    Component getView();

    TNode getBean();
}
