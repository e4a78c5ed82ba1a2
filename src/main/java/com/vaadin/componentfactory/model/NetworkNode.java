package com.vaadin.componentfactory.model;

/**
 * A node of a network diagram. TNode is the node type itself, TEdge the type of its edges.
 */
public interface NetworkNode<TNode extends NetworkNode<TNode, TEdge>, TEdge> {
}
