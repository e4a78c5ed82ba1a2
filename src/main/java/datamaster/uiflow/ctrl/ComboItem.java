/*
 * One combo entry: a label with either an int key or a long key, plus an optional tag object,
 * displayed through toString as its label.
 */
package datamaster.uiflow.ctrl;

public class ComboItem {
    /**
     * Set only by the int factories; items made with a long key keep 0.
     */
    public int key;
    /**
     * Set only by the long factory; items made with an int key keep 0.
     */
    public long lKey;
    public final String label;
    public Object tag;

    public static ComboItem of(int key, String label) {
        return new ComboItem(key, label);
    }

    public static ComboItem of(int key, String label, Object tag) {
        return new ComboItem(key, label, tag);
    }

    public static ComboItem of(long key, String label) {
        return new ComboItem(key, label);
    }

    private ComboItem(int key, String label) {
        this.key = key;
        this.label = label;
    }

    private ComboItem(int key, String label, Object tag) {
        this(key, label);
        this.tag = tag;
    }

    private ComboItem(long key, String label) {
        lKey = key;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
