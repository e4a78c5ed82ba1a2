package com.vaadin.componentfactory.addons.splide;

/**
 * Allows to set an image as a slide.
 */
public class ImageSlide extends Slide {

    /**
     * Creates a new slide, using the given image URL as src
     *
     * @param src
     *            the image URL
     */
    public ImageSlide(String src) {
        // The URL goes to Slide unchanged; nothing is checked or altered here.
        super(src);
    }

}
