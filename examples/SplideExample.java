import com.vaadin.componentfactory.addons.splide.ImageSlide;
import com.vaadin.componentfactory.addons.splide.VideoType;

/** The Splide add-on fragment: an image slide keeps the URL it was given. */
public class SplideExample {
    public static void main(String[] args) {
        ImageSlide slide = new ImageSlide("img/logo.png");
        System.out.println("slide " + slide.getSrc() + ", video types " + java.util.Arrays.toString(VideoType.values()));
    }
}
