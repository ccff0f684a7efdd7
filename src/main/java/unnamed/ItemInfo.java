/*
 * Plain holder for a kind code, a text and an untyped list.
 */
package unnamed;

import java.util.ArrayList;

public class ItemInfo {
    public int kind;

    public String text;

    public ArrayList items;
}
