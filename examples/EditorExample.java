/*
 * Shows one editor round trip on a Node: readBean keeps the node and copies its label into the
 * text field, the field is then set to "end", and save writes the field back into the node and
 * returns it, so the printed label is "end".
 */
import com.vaadin.componentfactory.editor.NetworkNodeEditor;
import com.vaadin.componentfactory.model.NetworkNode;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.textfield.TextField;

/** The editor add-on fragment: an editor of a network node, bound to the node type and its edge type. */
public class EditorExample {
    static class Node implements NetworkNode<Node, String> { String label = "start"; }

    static class LabelEditor implements NetworkNodeEditor<Node, String> {
        final TextField field = new TextField();
        Node bean;
        public Node save(Node b) { writeBeanIfValid(b); return b; }
        /**
         * An empty field leaves the label as it was; save ignores this false result and returns
         * the node anyway.
         */
        public boolean writeBeanIfValid(Node b) { if (field.isEmpty()) return false; b.label = field.getValue(); return true; }
        public void readBean(Node b) { bean = b; field.setValue(b.label); }
        public Component getView() { return field; }
        public Node getBean() { return bean; }
    }

    public static void main(String[] args) {
        LabelEditor editor = new LabelEditor();
        Node node = new Node();
        editor.readBean(node);
        editor.field.setValue("end");
        System.out.println("saved label: " + editor.save(node).label);
    }
}
