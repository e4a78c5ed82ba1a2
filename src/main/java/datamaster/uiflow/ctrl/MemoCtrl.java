/*
 * A multi-line text field for long texts that also acts as an ICtrl, so generic code can read,
 * set, append to, lock and relabel it through the interface methods. The static factories build
 * it: of(label, val) adds width, margin, padding and field styles, while of(val) and of() call the
 * constructor directly. designed and designedN start from the unstyled variant and make it
 * read-only. The with* methods change this instance and return it, so setup calls can be chained.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.textfield.TextArea;

import datamaster.uiflow.Styles;
import datamaster.utils.DMUtils;

import java.util.function.Consumer;

/** Controller for visualizing large texts (like description). */

public class MemoCtrl extends TextArea implements ICtrl {
	public static MemoCtrl of(String label, String val) { 
		MemoCtrl txt = new MemoCtrl(label, val)
			.withWidthFull(-2)
			.withMargin(null, 8)
			.withPaddingTop(8);
		Styles.setFieldBorder(txt);
		Styles.setTextFieldSize(txt);
		return txt;
	}
	/**
	 * Skips the width, margin and field styles that the two-argument of applies.
	 */
	public static MemoCtrl of(String val) {return new MemoCtrl("", val);}
	public static MemoCtrl of() {return new MemoCtrl("", "");}

	
	/**
	 * Read-only, with a border, the classic look and zero padding. designedN below is the same
	 * without the border or the classic view.
	 */
	public static MemoCtrl designed(String val) {
		MemoCtrl mc = of(val)
			.withBorder()
			.withReadOnly(true)
			.withClassicView();
		Styles.setPadding(mc, "0");
		return mc;
	}
	
	public static MemoCtrl designedN(String val) {
		MemoCtrl mc = of(val)
			.withReadOnly(true);
		Styles.setPadding(mc, "0");
		return mc;
	}
	
	private MemoCtrl(String label, String val) { 
		super();
		setLabel(label);
		setValue(val);
		
		iFontS();
	}
	


	/* Following methods provide only right typing */
	public MemoCtrl withClearBtn() {return (MemoCtrl) iClearBtn();}
	public MemoCtrl withSizeFull() {return (MemoCtrl) iSizeFull();} 
	/**
	 * Right and bottom are passed as null, so only left and top are given to iMargin.
	 */
	public MemoCtrl withMargin(Integer left, Integer top) {return (MemoCtrl) iMargin(left, top, null, null);}
	public MemoCtrl withMargin(Integer left, Integer top, Integer right, Integer bottom) {return (MemoCtrl) iMargin(left, top, right, bottom);}

	public MemoCtrl withWidthFull() {setWidthFull(); return this;} 

	public MemoCtrl withWidthFull(int offset) {Styles.setWidthFull(this, offset); return this;}
	public MemoCtrl withHeight(int h) {setHeight(h+"px"); return this;} 
	public MemoCtrl withPaddingTop(int top) {Styles.setPadding(this, null, top);	return this;}

	/** Add border around component */
	public MemoCtrl withBorder() {
		Styles.setBorder(this, true);
		return this;
	}



	public MemoCtrl withClassicView() {
		Styles.set(this,
				"--dm-tf-back-color", "white",
				"--dm-tf-border-style", "solid"); 
		return this;
	}
	
/* ICtrl implementation */
	@Override public Object value() {return getValue();}
	/**
	 * The incoming value goes through DMUtils.assertNull before it is set.
	 */
	@Override public void isetValue(Object val) {setValue(DMUtils.assertNull(val));}

	@Override public Component ctrl() {return this;}
	
	@Override public String caption() {return getLabel();}
	@Override public void setCaption(String val) {setLabel(val);}	
	

	public MemoCtrl withChanger(Consumer<String> changer) {
		// Every value change, including ones made by setValue or iappendValue, calls the consumer
		// with the new text.
		addValueChangeListener(e -> changer.accept(e.getValue()));
		return this;
	}
	
	public MemoCtrl withReadOnly(boolean val) {
		setReadOnly(val); 
		return this;
	}
	
	public MemoCtrl withVisible(boolean val) {
		setVisible(val); 
		return this;
	}
	
	public MemoCtrl withPlaceholder() {return withPlaceholder(Ctrls.Locale.OF().enterValue);}
	
	public MemoCtrl withPlaceholder(String val) {
		setPlaceholder(val); 
		return this;
	}
	
	public MemoCtrl withValue(String val) {
		setValue(val); 
		return this;
	}

	/* low-level access. use only if withChanger() or similar is not enough */
	@Override public boolean iIsReadOnly() {return isReadOnly();}
	@Override public void isetReadOnly(boolean val) {setReadOnly(val);}
	@Override public void isetId(String sid) {setId(sid);}
	/**
	 * With replace false the text is added to the end of the current value, so "ab" plus "c" gives
	 * "abc". With replace true the old text is dropped.
	 */
	@Override public void iappendValue(String v, boolean replace) {
		if (replace)
			setValue(v); 
		else
			setValue(getValue()+v);
	} 
}
