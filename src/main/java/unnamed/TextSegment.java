/*
 * Mutable holder for a piece of text with start and end positions.
 */
package unnamed;

public class TextSegment {

	public int start;

	public int end;

	public String text;

}
