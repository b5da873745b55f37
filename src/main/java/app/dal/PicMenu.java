/*
 * Holds one node of a menu tree: an id, title, label, numeric event code and event type, plus an
 * ordered list of child nodes added through addSubmenu. Fields start as empty strings and zero
 * rather than null. getSubmenu hands out the live list, so a caller that changes it changes this
 * node, and toString recurses into every child through the list's own toString.
 */
package app.dal;

import java.io.Serializable;
import java.util.LinkedList;

/** This class contains all the information of a single menu item and its submenus. */
public class PicMenu implements Serializable {
  private String menuId = "";
  private String menuTitle = "";
  private String menuLabel = "";
  /**
   * Zero when no event was set; getEvent boxes it into an Integer, so that getter never returns
   * null.
   */
  private int event = 0;
  private String eventType = "";
  private LinkedList<PicMenu> submenu = new LinkedList<PicMenu>();

  public void addSubmenu(PicMenu newItem) {
    submenu.add(newItem);
  }

  public Integer getEvent() {
    return event;
  }

  public String getEventType() {
    return eventType;
  }

  public String getMenuId() {
    return menuId;
  }

  public String getMenuLabel() {
    return menuLabel;
  }

  public String getMenuTitle() {
    return menuTitle;
  }

  public LinkedList<PicMenu> getSubmenu() {
    return submenu;
  }

  public void setEvent(int event) {
    this.event = event;
  }

  public void setEventType(String eventType) {
    this.eventType = eventType;
  }

  public void setMenuId(String menuId) {
    this.menuId = menuId;
  }

  public void setMenuLabel(String menuLabel) {
    this.menuLabel = menuLabel;
  }

  public void setMenuTitle(String menuTitle) {
    this.menuTitle = menuTitle;
  }

  @Override
  public String toString() {
    return "PICmenu [event="
        + event
        + ", eventType="
        + eventType
        + ", menuId="
        + menuId
        + ", menuTitle="
        + menuTitle
        + ", menuLabel="
        + menuLabel
        + ", submenu="
        + submenu
        + "]";
  }
}
