package com.vaadin.componentfactory.addons.splide;

/**
 * A slide of the carousel, shown from its source URL.
 */
public class Slide {

    private final String src;

    /**
     * Creates a new slide for the given source URL
     *
     * @param src
     *            the source URL
     */
    public Slide(String src) {
        this.src = src;
    }

    public String getSrc() {
        return src;
    }

}
