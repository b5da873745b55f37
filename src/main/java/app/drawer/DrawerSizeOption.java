package app.drawer;

import dk.belnolor.PICmobile.PICmobileApp;

/**
 * A font-size choice; picking it switches the current screen to the matching theme.
 */
public class DrawerSizeOption extends DrawerAction {
    public enum FontSize { Normal, Medium, Large }

    private final FontSize size;

    public DrawerSizeOption(FontSize size) {
        super(size.name());
        this.size = size;
    }

    @Override
    public void execute() {
        PICmobileApp.instance.getCurrentActivity().changeTheme(size.name());
    }
}
