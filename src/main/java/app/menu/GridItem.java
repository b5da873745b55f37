/*
 * Holds one menu cell: an identifier, an image and text, plus an optional nested page that opens
 * from it.
 */
package app.menu;

public class GridItem {
    private String     id;
    private String     image;
    private GridPage   subMenu;
    private String     text;

    /**
     * Every field starts non-null except subMenu, which stays null when the item opens no nested
     * page.
     */
    public GridItem() {
        this.id = "default_id";
        this.image = "";
        this.text = "";
        this.subMenu = null;
    }

    public String getId() {
        return this.id;
    }
    public String getImage() {
        return this.image;
    }
    public GridPage getSubMenu() {
        return this.subMenu;
    }
    public String getText() {
        return this.text;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setImage(String image) {
        this.image = image;
    }
    public void setSubMenu(GridPage gridPage) {
        this.subMenu = gridPage;
    }
    public void setText(String text) {
        this.text = text;
    }
}
