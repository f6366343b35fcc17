/*
 * Plain holder pairing a group title with its list of elements, exposed both as public fields and
 * through getters and setters, with no checks.
 */
package app.im.ui.view;

import java.util.List;

/**
 * list group
 */
public class ListGroup<T> {
    /**
     * group title
     */
    public String title;
    /**
     * group elements
     */
    public List<T> items;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

}
