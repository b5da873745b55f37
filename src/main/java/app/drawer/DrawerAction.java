package app.drawer;

/**
 * One row of the navigation drawer. Subclasses run their job in execute() and may override
 * getLabel() to show a state next to the label.
 */
public abstract class DrawerAction {
    protected final String label;

    public DrawerAction(String label) {
        this.label = label;
    }

    public abstract void execute();

    public CharSequence getLabel() {
        return label;
    }
}
