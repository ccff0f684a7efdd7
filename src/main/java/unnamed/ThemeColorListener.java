/*
 * Callback pair for changes to the background and highlight colors.
 */
package unnamed;

public interface ThemeColorListener {
    void onBgColorChanged(int color);

    void onHighlightColorChanged(int color);
}
