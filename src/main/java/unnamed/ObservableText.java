/*
 * Keeps a text value with a title, view type and payload, and notifies registered observers only
 * when setText really changes the text, including changes to or from null.
 */
package unnamed;

import java.util.Observable;

public class ObservableText extends Observable {

    public String title;

    public int viewType;

    public Object payload;

    public String text;

    /**
     * Example: null to "a" notifies, "a" to "a" does not, and "a" to null notifies. setChanged
     * must come before notifyObservers, or observers are not called. Writing the public text field
     * directly skips notification.
     */
    public void setText(String txt) {
        if (txt == null && text != null) {
            text = txt;
            setChanged();
            notifyObservers();
        }

        if (txt != null && !txt.equals(text)) {
            text = txt;
            setChanged();
            notifyObservers();
        }

    }
}
