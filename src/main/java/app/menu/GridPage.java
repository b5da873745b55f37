/*
 * Holds a titled list of menu items.
 */
package app.menu;

import java.util.ArrayList;

public class GridPage {
    private ArrayList<GridItem> items;
    private String              title;

    public GridPage() {
        this.title = "";
    }

    /**
     * Returns the stored list itself, so changes to it show in the page; the list is null until
     * setItems is called.
     */
    public ArrayList<GridItem> getItems() {
        return this.items;
    }
    public String getTitle() {
        return this.title;
    }
    public void setItems(ArrayList<GridItem> arrayList) {
        this.items = arrayList;
    }
    public void setTitle(String title) {
        this.title = title;
    }
}
