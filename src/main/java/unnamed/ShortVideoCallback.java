/*
 * Single-method callback taking a finished video's path, thumbnail path and draft flag.
 */
package unnamed;

public interface ShortVideoCallback {
	void onResult(String videoPath, String thumbnailPath, boolean isDraft);
}
