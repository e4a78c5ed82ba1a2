/*
 * Wraps one Vaadin component, normally a HorizontalLayout or VerticalLayout, in a fluent builder
 * for nesting layouts and adding controls to it. Factories create the wrapper with padding and
 * spacing switched off. The with methods style the wrapped layout and return this wrapper, while
 * the adding methods build a child, append it to the wrapped layout and return the child so the
 * caller can keep configuring it. Direction is decided on each call by an instanceof
 * HorizontalLayout test, and anything else is treated as vertical. Many methods cast the wrapped
 * component to HasComponents, HasSize, ThemableLayout or a concrete layout class, so other
 * component kinds fail with ClassCastException.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.checkbox.CheckboxGroupVariant;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.ThemableLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;

import datamaster.uiflow.Icons;
import datamaster.uiflow.Styles;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.dlg.UploadDlg;
import datamaster.utils.StreamDM;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.vaadin.addons.tatu.ColorPicker;
import org.vaadin.addons.tatu.ColorPickerVariant;

public class LayoutVG implements ICtrl
{
	/**
	 * The single component every operation acts on; it is fixed at construction and never
	 * replaced.
	 */
	private final Component layout;
	/**
	 * Payload owned by the caller; this class never reads it, and it stays null until setData is
	 * called.
	 */
	private Object ctrlData = null;

	/**
	 * Wraps an existing component. The constructor casts it to ThemableLayout to switch off
	 * padding and spacing, so passing any other kind of component throws.
	 */
	public static LayoutVG of(Component vl)
	{
		return new LayoutVG(vl);
	}

	
	/**
	 * Full-width horizontal row with a fixed height of h, applied by the inherited height helper.
	 */
	public static LayoutVG hor(int h)
	{
		return hor(true).withHeight(h);
	}

	public static LayoutVG hor(boolean widthFull)
	{
		LayoutVG l = new LayoutVG(true);
		if (widthFull)
			l.withWidthFull();
		return l;
	}
	public static LayoutVG hor()
	{
		return hor(false);
	}
	public static LayoutVG horFull()
	{
		return new LayoutVG(true).withSizeFull();
	}
	public static LayoutVG verFull()
	{
		return new LayoutVG(false).withSizeFull();
	}
	public static LayoutVG ver()
	{
		return  new LayoutVG(false);
	}
	public static LayoutVG ver(boolean widthFull)
	{
		LayoutVG l = new LayoutVG(false);
		if (widthFull)
			l.withWidthFull();
		return l;
	}

	/**
	 * Every wrapper starts with padding and spacing off. Callers who want them back call
	 * withPaddingSpacing(true) after creation.
	 */
	private LayoutVG(Component vl)
	{
		layout = vl;
		withPaddingSpacing(false);
	}

	/**
	 * Chooses the concrete layout class, which later decides every isHor branch.
	 */
	protected LayoutVG(boolean horizontal)
	{
		this(horizontal? new HorizontalLayout() : new VerticalLayout());
	}

	@Override
	public Component ctrl()
	{
		return layout;
	}

	@Override
	public String caption()
	{
		return "";
	}

	@Override
	public void setCaption(String val)
	{
	}

	public Object getData()
	{
		return ctrlData;
	}

	public void setData(Object obj)
	{
		ctrlData = obj;
	}


	/**
	 * Unchecked cast; callers test isHor first, and calling it on a vertical wrapper throws
	 * ClassCastException.
	 */
	private HorizontalLayout horLayout()
	{
		return (HorizontalLayout)layout;
	}

	/**
	 * Also unchecked; it throws when the wrapped component is not a VerticalLayout, even though
	 * isHor is false for any non-horizontal component.
	 */
	private VerticalLayout verLayout()
	{
		return (VerticalLayout)layout;
	}

	public boolean isHor()
	{
		return layout instanceof HorizontalLayout;
	}

	public LayoutVG withPaddingSpacing (boolean val)
	{
		((ThemableLayout)layout).setPadding(val);
		((ThemableLayout)layout).setSpacing(val);
		return this;
	}

	public LayoutVG withSceneStyle ()
	{
		Styles.setSceneLayout(layout);
		return this;
	}

	public LayoutVG withVisible(boolean val)
	{
		layout.setVisible(val);
		return this;
	}

	/**
	 * Passes null for the sides not given. The cast back to LayoutVG assumes the inherited helper
	 * returns this same object.
	 */
	public LayoutVG withMargin(Integer l)
	{
		return (LayoutVG)iMargin(l, null, null, null);
	}

	public LayoutVG withMargin(Integer l, Integer t)
	{
		return (LayoutVG)iMargin(l, t, null, null);
	}

	public LayoutVG withMargin(Integer l, Integer t, Integer r, Integer b)
	{
		return (LayoutVG)iMargin(l, t, r, b);
	}

	public LayoutVG withWidthFull()
	{
		return (LayoutVG)iWidthFull();
	}

	public LayoutVG withHeightFull()
	{
		return (LayoutVG)iHeightFull();
	}

	public LayoutVG withSizeFull()
	{
		return (LayoutVG)iSizeFull();
	}

	public LayoutVG withHeight(int height)
	{
		return (LayoutVG)iHeight(height);
	}

	public LayoutVG withWidth(int width)
	{
		return (LayoutVG)iWidth(width);
	}

	public LayoutVG withWidthFull(int offset)
	{
		Styles.setWidthFull(layout, offset);
		return this;
	}

	public LayoutVG withHeightFull(int offset)
	{
		Styles.setHeightFull(layout, offset);
		return this;
	}

	/**
	 * Values are plain pixels: 120 becomes the CSS size "120px".
	 */
	public LayoutVG withMinHeight(int h)
	{
		((HasSize)layout).setMinHeight(h + "px");
		return this;
	}

	public LayoutVG withMaxHeight(int h)
	{
		((HasSize)layout).setMaxHeight(h + "px");
		return this;
	}

	public LayoutVG withMinWidth(int w)
	{
		((HasSize)layout).setMinWidth(w + "px");
		return this;
	}

	public LayoutVG withMaxWidth(int w)
	{
		((HasSize)layout).setMaxWidth(w + "px");
		return this;
	}

	/**
	 * Setting the minimum to the same value keeps the layout from shrinking below w when its row
	 * runs out of space.
	 */
	public LayoutVG withWidthAndMin(int w)
	{
		withWidth(w).withMinWidth(w);
		return this;
	}

	public LayoutVG withBorderRight()
	{
		Styles.setBorderRight(layout);
		return this;
	}


	/**
	 * Returns the nested child, not this wrapper, so a chain such as root.layoutH().span("x") adds
	 * the span inside the new row.
	 */
	public LayoutVG add(LayoutVG lvg)
	{
		((HasComponents)layout).add(lvg.layout);
		return lvg;
	}

	public Component add(Component ctrl)
	{
		((HasComponents)layout).add(ctrl);
		// Returns its argument, which is why the typed helpers below can cast the result back to
		// the type they created.
		return ctrl;
	}

	public void addFirst(Component ctrl)
	{
		((HasComponents)layout).addComponentAsFirst(ctrl);
	}

	public Component addIndex(Component ctrl, int idx)
	{
		((HasComponents)layout).addComponentAtIndex(idx, ctrl);
		return ctrl;
	}

	/**
	 * The ratio is the flex-grow factor on the main axis. With two controls added at 1 and 2, the
	 * spare space is split one third to two thirds.
	 */
	public Component add(Component ctrl, double ratio)
	{
		((HasComponents)layout).add(ctrl);
		if (isHor())
			horLayout().setFlexGrow(ratio, ctrl);
		else
			verLayout().setFlexGrow(ratio, ctrl);
		return ctrl;
	}

	public void remove(Component ctrl)
	{
		((HasComponents)layout).remove(ctrl);
	}

	public void removeAll()
	{
		((HasComponents)layout).removeAll();
	}

	/**
	 * Each layoutV and layoutH variant creates a nested layout, appends it here and returns the
	 * nested wrapper.
	 */
	public LayoutVG layoutV()
	{
		return add(ver());
	}

	public LayoutVG layoutV(boolean widthFull)
	{
		return add(ver(widthFull));
	}

	/**
	 * Full width with a fixed height h, the vertical counterpart of hor(int).
	 */
	public LayoutVG layoutV(int h)
	{
		return add(ver(true).withHeight(h));
	}

	public LayoutVG layoutVFull()
	{
		return add(ver().withSizeFull());
	}

	public LayoutVG layoutH()
	{
		return add(hor());
	}

	public LayoutVG layoutH(boolean widthFull)
	{
		return add(hor(widthFull));
	}

	public LayoutVG layoutH(int h)
	{
		return add(hor(h));
	}

	public LayoutVG layoutHFull()
	{
		return add(hor().withSizeFull());
	}

	public SpanCtrl span(String txt)
	{
		return (SpanCtrl)add(SpanCtrl.of(txt));
	}

	public SpanCtrl spanXS(String txt)
	{
		return (SpanCtrl)add(SpanCtrl.of(txt).withFontXS());
	}

	public SpanCtrl spanM(String txt)
	{
		return (SpanCtrl)add(SpanCtrl.ofM(txt));
	}

	public SpanCtrl spanBold(String txt)
	{
		return (SpanCtrl)add(SpanCtrl.bold(txt));
	}

	public SpanCtrl spanBoldM(String txt)
	{
		return (SpanCtrl)add(SpanCtrl.bold(txt).withFontM());
	}

	public DivCtrl div(String txt)
	{
		return (DivCtrl)add(DivCtrl.of(txt));
	}


	public SplitCtrl splitHorPanel(Component ctrl1, Component ctrl2, float pos)
	{
		return splitPanel(ctrl1, ctrl2, pos, false);
	}

	public SplitCtrl splitVerPanel(Component ctrl1, Component ctrl2, float pos)
	{
		return splitPanel(ctrl1, ctrl2, pos, true);
	}

	private SplitCtrl splitPanel(Component ctrl1, Component ctrl2, Float pos, boolean isVerical)
	{
		// The SplitCtrl constructor receives the negation of isVerical. The panel fills the
		// available size and gets grow factor 1 so it takes the remaining space.
		SplitCtrl sp = new SplitCtrl(! isVerical, ctrl1, ctrl2);
		sp.setSplitterPosition(pos);
		sp.setSizeFull();
		add(sp, 1);
		return sp;
	}

	public void fillRatio()
	{
		// A full-width span holding one space, grown with factor 1. In a horizontal row it pushes
		// every later sibling to the far end.
		add(SpanCtrl.of(" ").withWidthFull(), 1);
	}

	public BtnCtrl ok(Runnable click)
	{
		return (BtnCtrl)add(BtnCtrl.ok().withClick(click));
	}

	public BtnCtrl btn(String txt, Runnable click)
	{
		return (BtnCtrl)add(BtnCtrl.of(txt).withClick(click));
	}

	public ImageCtrl image(ImageCtrl ctrl)
	{
		return (ImageCtrl)add(ctrl);
	}

	public ImageCtrl image(byte[] src)
	{
		return image(ImageCtrl.of(src));
	}

	public ImageCtrl image(String src, int size)
	{
		return image(ImageCtrl.of(src).withSize(size));
	}

	/**
	 * Shows a pointer cursor and a title tooltip. A click listener is registered only when action
	 * is not null.
	 */
	public ImageCtrl image(String src, int size, String hint, Runnable action)
	{
		ImageCtrl img = image(src, size);
		Styles.set(img, "cursor", "pointer");
		Styles.setProperty(img, "title", hint);
		if (action!= null)
			img.addClickListener(event-> action.run());
		add(img);
		return img;
	}

	public ImageCtrl uploadIcon(Consumer<byte[]> uploader)
	{
		// Clicking the icon opens the upload dialog, which hands the uploaded bytes to uploader.
		ImageCtrl img = Icons.scriptImport().withMargin(null, 4, 12, null).withCmd(()-> UploadDlg.bytes(uploader));
		add(img);
		return img;
	}

	public CheckCtrl check(String txt)
	{
		return check(txt, false);
	}

	public CheckCtrl check(String txt, boolean val)
	{
		CheckCtrl cc = CheckCtrl.of(txt, val).withMargin(null, 4);
		add(cc);
		return cc;
	}

	public CheckCtrl check(String txt, boolean val, Consumer<Boolean> changed)
	{
		return check(txt, val).withChanger(changed);
	}

	/**
	 * Unlike the Consumer overload, this one returns nothing, so the created checkbox cannot be
	 * chained.
	 */
	public void check(String txt, boolean val, BiConsumer<Boolean, CheckCtrl> changed)
	{
		check(txt, val).withChanger(changed);
	}

	public AnchorCtrl anchor(String txt, Consumer<AnchorCtrl> click)
	{
		return (AnchorCtrl)add(AnchorCtrl.of(txt).withClick(click));
	}

	public AnchorCtrl anchor(String txt, Runnable click)
	{
		return (AnchorCtrl)add(AnchorCtrl.of(txt).withCmd(click));
	}

	public AnchorCtrl anchor(String txt)
	{
		return (AnchorCtrl)add(AnchorCtrl.of(txt));
	}

	public AnchorCtrl anchorTune()
	{
		return (AnchorCtrl)add(AnchorCtrl.of("...").withFontL());
	}

	public AnchorCtrl anchorTune(Runnable click)
	{
		return anchorTune().withCmd(click);
	}

	public RadioCtrl radioS()
	{
		// A radio group with a fixed height of 26.
		return radio().withHeight(26);
	}

	public RadioCtrl radioS(String... items)
	{
		return radioS().withItems(items);
	}

	public RadioCtrl radio()
	{
		RadioCtrl rd = RadioCtrl.of();
		add(rd);
		return rd;
	}

	public RadioCtrl radio(String... items)
	{
		return radio().withItems(items);
	}

	public ImageCtrl imageAdd16(String hint, Runnable action)
	{
		return imageAdd(16, hint, action);
	}

	public ImageCtrl imageAdd20(String hint)
	{
		return imageAdd(20, hint, null);
	}

	public ImageCtrl imageAdd20(String hint, Runnable action)
	{
		return imageAdd(20, hint, action);
	}

	public ImageCtrl imageAdd24(String hint, Runnable action)
	{
		return imageAdd(24, hint, action);
	}

	private ImageCtrl imageAdd(int size, String hint, Runnable action)
	{
		// The minimum width equals the icon size so a crowded row cannot squeeze the icon.
		ImageCtrl im = ImageCtrl.ADD(size, hint, action).withMargin(0, 8).withMinWidth(size);
		add(im);
		return im;
	}

	public ImageCtrl imageDel()
	{
		return imageDel16(null, true);
	}

	public ImageCtrl imageDel(Runnable deleter)
	{
		return imageDel16(deleter, true);
	}

	public ImageCtrl imageDel16(Runnable deleter, boolean opacity)
	{
		return imageDel(16, deleter, opacity);
	}

	public ImageCtrl imageDel20(Runnable deleter, boolean opacity)
	{
		return imageDel(20, deleter, opacity);
	}

	public ImageCtrl imageDel(int size, Runnable deleter, boolean opacity)
	{
		// The tooltip text comes from the locale's del entry. The opacity flag only adds the
		// opacity style, and deleter may be null, as in imageDel().
		ImageCtrl icon = ImageCtrl.DEL(size, Ctrls.Locale.OF().del, deleter).withMinWidth(size).withPaddingTop(8);
		if (opacity)
			icon.withOpacity();
		add(icon);
		return icon;
	}


	public ImageCtrl imageEdit(Runnable cmd)
	{
		return imageEdit(Ctrls.Locale.OF().change, cmd);
	}

	public ImageCtrl imageEdit(String hint, Runnable cmd)
	{
		return image(Icons.edit(hint).withCmd(cmd));
	}

	public EditCtrl edit()
	{
		return edit("");
	}

	public EditCtrl edit(String val)
	{
		return edit(val, false);
	}

	public EditCtrl edit(boolean fill)
	{
		return edit("", fill);
	}

	public EditCtrl edit(String val, boolean fill)
	{
		EditCtrl sc = EditCtrl.of(val);
		if (fill)
			sc.withWidthFull();
		add(sc);
		return sc;
	}

	public EditCtrl edit(String label, String val)
	{
		return (EditCtrl)add(EditCtrl.of(label, val));
	}

	public MemoCtrl memo(String val)
	{
		// A height of 0 means no explicit height, so only the full width is applied.
		return memo(val, 0);
	}

	public MemoCtrl memo(String val, boolean fill)
	{
		MemoCtrl sc = MemoCtrl.of(val);
		if (fill)
			sc.withSizeFull();
		add(sc);
		return sc;
	}

	public MemoCtrl memo(String val, int h)
	{
		MemoCtrl sc = MemoCtrl.of(val).withWidthFull();
		if (h > 0)
			sc.withHeight(h);
		add(sc);
		return sc;
	}

	public MemoCtrl memo(String label, String val, int h)
	{
		return (MemoCtrl)add(MemoCtrl.of(label, val).withHeight(h));
	}

	public ComboCtrl combo()
	{
		return combo(false);
	}

	public ComboCtrl combo(boolean widthFull)
	{
		return (ComboCtrl)add(ComboCtrl.of(widthFull));
	}

	/**
	 * Calls horLayout() without checking direction, so it only works on a horizontal wrapper and
	 * throws on a vertical one. The combo grows with factor 1 to fill the row.
	 */
	public ComboCtrl combo(String label)
	{
		ComboCtrl cc = combo(true).withMargin(null, 0, 4, null);
		cc.setLabel(label);
		horLayout().setFlexGrow(1, cc);
		return cc;
	}

	/**
	 * Adds a bordered row of height 56 and places the labelled combo in it.
	 */
	public ComboCtrl comboField(String label)
	{
		return layoutHBorder().combo(label);
	}

	public ComboCtrl comboFieldWithEdit(String label, Runnable cmd)
	{
		return comboFieldWithEdit(label, cc-> cmd.run(), 0);
	}

	public ComboCtrl comboFieldWithEdit(String label, Consumer<ComboCtrl> cmd, int marginLeft)
	{
		LayoutVG hor = layoutHBorder();
		// A marginLeft of 0 leaves the row's margin untouched. The edit icon passes the combo
		// itself to cmd.
		if (marginLeft != 0)
			hor.withMargin(marginLeft);
		ComboCtrl cc = hor.combo(label);
		hor.imageEdit(Ctrls.Locale.OF().edit, ()-> cmd.accept(cc)).withMargin(8, 28);
		return cc;
	}
	
	public DateCtrl date()
	{
		return (DateCtrl)add(new DateCtrl(""));
	}

	public PasswordField pwdField(String label, String val)
	{
		return (PasswordField)add(Ctrls.pwdField(label, val));
	}

	public LayoutVG layoutVBorder(String label)
	{
		return layoutVBorder(label, 56);
	}

	/**
	 * Adds a bordered, full-width vertical box of the given height with the label span as its
	 * first child. It returns the box, so anything added later appears under the label.
	 */
	public LayoutVG layoutVBorder(String label, int height)
	{
		LayoutVG lay = layoutV(height).withBorder();
		SpanCtrl sc = lay.span(label).withMargin(4);
		Styles.setColor(sc, "rgba(27, 43, 65, 0.72)");
		return lay;
	}

	public LayoutVG layoutVBorderPlus(String label, int height, String hint, Consumer<ContextMenuCtrl> plusContext)
	{
		// The header row is 24 high and holds the label and a plus icon. The icon's context menu
		// goes to plusContext for filling, so plusContext must not be null.
		LayoutVG lay = layoutV(height).withBorder();
		LayoutVG hor = lay.layoutH(24);
		SpanCtrl sc = hor.span(label).withMargin(4);
		Styles.setColor(sc, "rgba(27, 43, 65, 0.72)");
		ContextMenuCtrl cm = hor.imageAdd20(hint).withMargin(32, 2).context();
		plusContext.accept(cm);
		return lay;
	}

	public LayoutVG layoutHBorder()
	{
		return layoutH(56).withBorder();
	}

	public LayoutVG layoutHBorder(String label)
	{
		return layoutHBorder(label, 56);
	}

	/**
	 * Returns the inner horizontal row, which fills the captioned box, not the box itself.
	 */
	public LayoutVG layoutHBorder(String label, int height)
	{
		LayoutVG lay = layoutVBorder(label, height);
		return lay.layoutH().withSizeFull();
	}

	public LayoutVG withBorder()
	{
		// Besides the border, it applies a margin with 8 as the second value through withMargin.
		Styles.setBorder(layout, false);
		return withMargin(null, 8);
	}

	public void hr()
	{
		// A full-width horizontal rule styled by the Styles helpers before it is added.
		Hr hr = new Hr();
		hr.setWidthFull();
		Styles.setMargin(hr, -1, -1);
		Styles.setBorder(hr, false);
		add(hr);
	}
	
	public ColorPicker colorPicker()
	{
		ColorPicker cp = (ColorPicker)add(Ctrls.colorPicker());
		cp.addThemeVariants(ColorPickerVariant.COMPACT);
		return cp;
	}
	
	public CheckboxCtrl checkboxCtrl()
	{
		return checkboxCtrl(true);
	}
	
	public CheckboxCtrl checkboxCtrl(boolean vertical)
	{
		CheckboxCtrl chb = new CheckboxCtrl();
		if (vertical)
			chb.addThemeVariants(CheckboxGroupVariant.LUMO_VERTICAL);
		add(chb);
		return chb;
	}
	
	public void commentField(String comment, Consumer<String> commentChanged)
	{
		// A comment-coloured "// " prefix, followed by an edit field grown with factor 1 to take
		// the rest of the row.
		spanM("// ").withColorComment().withMargin(24);
		EditCtrl sc = EditCtrl.of(comment, commentChanged).withWidthFull().withMargin(null, -2).withFontItalic().withColorComment();
		sc.setClearButtonVisible(false);
		add(sc, 1);
	}

	public TabsCtrl tabs(boolean multiline)
	{
		return (TabsCtrl)add(new TabsCtrl(multiline));
	}
	
	public <T> GridFlow<T> grid()
	{
		return grid(true);
	}

	public <T> GridFlow<T> grid(boolean border)
	{
		GridFlow<T> gridFlow = new GridFlow<>(border);
		add(gridFlow);
		return gridFlow;
	}

	public <T> TreeGridFlow<T> treeGrid()
	{
		TreeGridFlow<T> gridFlow = new TreeGridFlow<>();
		add(gridFlow);
		return gridFlow;
	}

	/**
	 * Always centres on the cross axis: horizontally in a vertical layout and vertically in a
	 * horizontal one.
	 */
	public void setCenterHorAlignment(Component ctrl)
	{
		if (! isHor())
			verLayout().setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, ctrl);
		else
			horLayout().setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, ctrl);
	}

	/**
	 * Sets the default cross-axis alignment for children without their own: vertical alignment in
	 * a row, horizontal in a column.
	 */
	public LayoutVG withDefAlignment(FlexComponent.Alignment alignment)
	{
		if (isHor())
			horLayout().setDefaultVerticalComponentAlignment(alignment);
		else
			verLayout().setDefaultHorizontalComponentAlignment(alignment);
		return this;
	}

	public LayoutVG withJustifyContentMode (FlexComponent.JustifyContentMode contentMode)
	{
		if (isHor())
			horLayout().setJustifyContentMode(contentMode);
		else
			verLayout().setJustifyContentMode(contentMode);
		return this;
	}

	/**
	 * Collected into a new list, so children added or removed later are not reflected in it.
	 */
	public Collection<Component> children()
	{
		if(isHor())
			return FormBuilder.childStream(horLayout()).toList();
		return FormBuilder.childStream(verLayout()).toList();
	}

	public LayoutVG withClick(Runnable cmd)
	{
		// The intersection cast makes the listener lambda Serializable along with the component
		// holding it.
		if(isHor())
			horLayout().addClickListener((ComponentEventListener<ClickEvent<HorizontalLayout>> & Serializable)event-> cmd.run());
		else
			verLayout().addClickListener((ComponentEventListener<ClickEvent<VerticalLayout>> & Serializable)event-> cmd.run());
		return this;
	}

	/** The consumer receives true on a double (or more) click. */
	public LayoutVG withClick(Consumer<Boolean> cmdByClick)
	{
		// The boolean is computed from getClickCount() > 1, so a single click gives false and a
		// double click gives true.
		if(isHor())
			horLayout().addClickListener((ComponentEventListener<ClickEvent<HorizontalLayout>> & Serializable)event-> cmdByClick.accept(event.getClickCount() > 1));
		else
			verLayout().addClickListener((ComponentEventListener<ClickEvent<VerticalLayout>> & Serializable)event-> cmdByClick.accept(event.getClickCount() > 1));
		return this;
	}

	public LayoutVG withScroll()
	{
		// Switching to display block drops the flex layout. Clearing the width of a row or the
		// height of a column lets that axis take the size of its content.
		Styles.set(ctrl(), "display", "block");
		if(isHor())
		{
			horLayout().setPadding(false);
			((HasSize)ctrl()).setWidth(null);
		}
		else
		{
			verLayout().setPadding(false);
			((HasSize)ctrl()).setHeight(null);
		}
		return this;
	}

	/**
	 * Applies the same visibility to every wrapper passed in.
	 */
	public static void setVisible(boolean val, LayoutVG... items)
	{
		StreamDM.streamDM(items).forEach(item -> item.withVisible(val));
	}

}
