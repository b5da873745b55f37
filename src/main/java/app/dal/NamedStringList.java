/*
 * Serializable holder pairing a name, empty by default, with an ordered list of strings; getItems
 * returns the live list itself.
 */
package app.dal;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class NamedStringList implements Serializable {
    private String name = "";
    List<String> items = new LinkedList<String>();

    public void addItem(String item) {
        items.add(item);
    }

    public String getName() {
        return name;
    }

    public List<String> getItems() {
        return items;
    }

    public void setName(String name) {
        this.name = name;
    }
}
