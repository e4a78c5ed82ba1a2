import com.vaadin.componentfactory.selectiongrid.ParentItemProvider;
import java.util.Map;
import java.util.Optional;

/** The selection grid add-on fragment: a parent provider over a child -> parent map. */
public class SelectionGridExample {
    public static void main(String[] args) {
        Map<String, String> parents = Map.of("card", "folder", "folder", "root");
        ParentItemProvider<String> provider = item -> Optional.ofNullable(parents.get(item));
        System.out.println("card -> " + provider.getParent("card").orElse("-") + ", root -> " + provider.getParent("root").orElse("(none)"));
    }
}
