package com.vaadin.componentfactory.addons.splide;

/**
 * Allows to know the type of the video source
 */
public enum VideoType {
    /** Youtube video type */
    YOUTUBE,
    /** Vimeo video type */
    VIMEO,
    /** HTML5 video type */
    HTML;
}
