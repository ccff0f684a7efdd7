package unnamed;

/**
 * Marks page content that scrolls horizontally itself, so SwipePager lets it scroll before the
 * page swipes.
 */
public interface ScrollableContentView {
}
