/*
 * Declares one callback that updates a label from a selected index and new content.
 */
package ak.core;

public interface LabelUpdateView {
    void updateLabel(final int selectedIndex, final String content);
}
