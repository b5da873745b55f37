package app.drawer;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawer row that holds child rows; the drawer shows the children when it is picked, so
 * execute() has nothing to do.
 */
public class DrawerGroup extends DrawerAction {
    private final List<DrawerAction> items = new ArrayList<DrawerAction>();

    public DrawerGroup(String label) {
        super(label);
    }

    public void add(DrawerAction item) {
        items.add(item);
    }

    public List<DrawerAction> getItems() {
        return items;
    }

    @Override
    public void execute() {
    }
}
