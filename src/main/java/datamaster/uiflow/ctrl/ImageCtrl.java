/*
 * Builds image controls from a URL or raw bytes and configures them through chainable with*
 * setters that return the same instance. Byte content is served through a StreamResource whose
 * factory opens a fresh ByteArrayInputStream over the given array on each request. Click commands,
 * context menus and upload dialogs attach behaviour, and upload callbacks both refresh the shown
 * picture and pass the bytes to the caller's consumer. As an ICtrl it exposes itself as the
 * control and has no caption.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.server.InputStreamFactory;
import com.vaadin.flow.server.StreamResource;

import datamaster.uiflow.Icons;
import datamaster.uiflow.Styles;
import datamaster.uiflow.dlg.UploadDlg;
import datamaster.utils.DMUtils;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.Random;
import java.util.function.Consumer;

/** Control image */
public class ImageCtrl extends Image implements ICtrl{
    public static ImageCtrl of(){return ImageCtrl.of("");}
    public static ImageCtrl of(String src){return new ImageCtrl(src);}

    /** create image, px-size = 20; if empty - create empty image */
    public static ImageCtrl of(byte[] bytes){return ImageCtrl.of(bytes, 20);}
    /** create image, px-size = size; if empty - create empty image */
    public static ImageCtrl of(byte[] bytes, int size){
        // Empty or missing bytes give an image with no source. A negative size falls back to 20px,
        // while zero is passed on unchanged.
        if (DMUtils.isEmpty(bytes)){
            return ImageCtrl.of().withSize(size<0? 20: size);
        }
        try {
            Random r=new Random();
            // The intersection cast makes the lambda serializable so the resource can be kept with
            // the session, and the resource name gets a random number from 0 to 999.
            var sr = new StreamResource("img"+ r.nextInt(1000)+".png", (InputStreamFactory & Serializable)()->new ByteArrayInputStream(bytes));
            var img=new ImageCtrl(sr);
            // In this branch only a positive size is applied, so zero or a negative value keeps
            // the image's own size.
            if (size>0) img.withSize(size);
            return img;
        }
        catch (Exception ex){
            // Any failure while building the resource is logged, and an empty image is returned
            // instead of the exception propagating.
            DMUtils.toLog("Ctrls.image", ex);
            return ImageCtrl.of();
        }
    }

    /** create add image */
    public static ImageCtrl ADD(int size, String hint, Runnable cmd){
        return Icons.add(size, hint).withCmd(cmd);
    }

    /** create delete image */
    public static ImageCtrl DEL(String hint, Runnable cmd){
        return Icons.del(16, hint).withCmd(cmd);
    }

    /** create delete image */
    public static ImageCtrl DEL(int size, String hint, Runnable cmd){
        return Icons.del(size, hint).withCmd(cmd);
    }

    /**
     * This constructor is package-private, so code outside this package goes through the of
     * factories.
     */
    ImageCtrl(String src){super(src, "");}
    private ImageCtrl(StreamResource src){super(src, "");}

    /** set margin left */
    public ImageCtrl withMargin(Integer left){return (ImageCtrl) this.iMargin(left, null, null, null);}
    /** set margin left, top */
    public ImageCtrl withMargin(Integer left, Integer top){return (ImageCtrl) this.iMargin(left, top, null, null);}
    /** set margin */
    public ImageCtrl withMargin(Integer left, Integer top, Integer right, Integer bottom){return (ImageCtrl) this.iMargin(left, top, right, bottom);}

    /** create context menu opened on click */
    public ContextMenuCtrl context(){
        return ContextMenuCtrl.onClick(this);
    }

    /** set hint text */
    public ImageCtrl withHint(String hint){return (ImageCtrl) this.iHint(hint);}
    /** set is visible */
    public ImageCtrl withVisible(boolean val){
        this.setVisible(val);
        return this;
    }
    /** set 'float: right'  */
    public ImageCtrl withFloatRight(){
        Styles.setFloat(this, "right");
        return this;
    }
    /** set min width px  */
    public ImageCtrl withMinWidth(int w){
        this.setMinWidth(w+"px");
        return this;
    }

    /** set padding top */
    public ImageCtrl withPaddingTop(int top){
        Styles.setPadding(this, null, top);
        return this;
    }

    /** set 'alt' text */
    public ImageCtrl withAlt(String alt){
        this.setAlt(alt);
        return this;
    }

    /* size: px */
    public ImageCtrl withSize(int size){
        this.iHeight(size);
        this.iWidth(size);
        return this;
    }
    /* add upload command  */
    public ImageCtrl withUpload(Consumer<byte[]> consumer){
        // A click opens the image upload dialog. The loaded bytes are shown in this image first
        // and then handed to the consumer.
        return withHint(Ctrls.Locale.OF().clickImageLoad).withCmd(()->UploadDlg.image(buf->{
            this.withValue(buf);
            consumer.accept(buf);
        }));
    }
    /* add upload command with delete image */
    public ImageCtrl withUploadClear(Consumer<byte[]> consumer){
        this.withCursorPointer();
        Ctrls.Locale L = Ctrls.Locale.OF();
        // Load and clear are offered through a context menu opened on click. Clear passes null to
        // the consumer and then empties the source.
        this.context().withItem(L.load, ()->UploadDlg.image(bytes->{
            consumer.accept(bytes);
            this.withValue(bytes);
        })).withItem(L.clear, ()->{
            consumer.accept(null);
            this.withValue(null);
        });
        return this;
    }

    /** set img byte source  */
    public ImageCtrl withValue(byte[] bytes){
        // Null clears the picture by setting an empty source. Any other array, even an empty one,
        // replaces the source with a new stream resource.
        if (bytes!= null){
            Random r=new Random();
            var sr = new StreamResource("img"+r.nextInt(1000)+".png", (InputStreamFactory & Serializable) () ->new ByteArrayInputStream(bytes));
            this.setSrc(sr);
        }
        else {
            this.setSrc("");
        }
        return this;
    }

    /** set command on click */
    public ImageCtrl withCmd(Runnable cmd){
        // A null command adds no listener, but the pointer cursor is still set. Repeated calls add
        // more listeners instead of replacing the earlier one.
        if (cmd!= null){
            this.addClickListener(
                    (ComponentEventListener & Serializable) event -> cmd.run());
        }
        Styles.setCursorPointer(this);
        return this;
    }

    /** set opacity */
    public ImageCtrl withOpacity(boolean val) {
        // True dims the image to 0.3 opacity, and false restores full opacity.
        Styles.setOpacity(this, val? "0.3" : "1");
        return this;
    }

    /** set opacity */
    public ImageCtrl withOpacity() {return withOpacity(true);}

    /** set cursor-pointer: pointer  */
    public ImageCtrl withCursorPointer() {
        Styles.setCursorPointer(this);
        return this;
    }
    /** set right-align: end */
    public ImageCtrl withRightAlign(){return (ImageCtrl) this.iRightAlign();}

    @Override public Component ctrl(){return this;}

    @Override public String caption() {return  "";}
    /**
     * Images carry no caption, so the value is ignored.
     */
    @Override public void setCaption(String val) {}

    /** "0" - contain, "1" - cover, other - fill */
    public void setObjectFit(String fit){
        // Example: "0" gives contain, "1" gives cover, and any other value, null included, keeps
        // the fill default.
        String objectFit="fill";
        if ("0".equals(fit)) objectFit="contain";
        else if ("1".equals(fit)) objectFit="cover";
        Styles.set(this,"object-fit", objectFit);
    }
}
