/*
 * Posts postError to fileUrl without retry and gives the result to the caller's callback. Accepted
 * text is handed to a FileLoader to write. An error, a null result or a rejection makes the
 * FileLoader load instead. Content the FileLoader delivers reaches the same callback with isAssets
 * set to true.
 */
package unnamed;

public class ResourceDownloader {

	public interface DownloadCallback {
		public boolean handleResult(String content, boolean isAssets);
	}

	private DownloadCallback callback;
	private FileLoader resultHandler;

	private String fileName;
	private String fallbackUrl;
	private String fileUrl;

	public ResourceDownloader(String url, String fallbackUrl, String path) {
		this.fileUrl = url;
		this.fallbackUrl = fallbackUrl;
		this.fileName = path;

		resultHandler = new FileLoader(this.fallbackUrl, fileName) {
			@Override
			protected void onContentLoaded(String content, boolean isAssets) {
				if(callback != null)
					callback.handleResult(content, true);
			}
		};
	}

	public void download(final DownloadCallback callback, String postError) {
		this.callback = callback;
		ApiClient.postNoRetry(this.fileUrl, postError, new ApiClient.ResultCallback() {
			@Override
			public void onResult(Exception exception, String result) {
				onDownloaded(exception, result, callback);
			}
		});
	}

	private void onDownloaded(Exception exception, String result, DownloadCallback cb) {
		if(exception == null && result != null) {
			// The callback's return value chooses between saving and loading.
			if(cb.handleResult(result, false))
				resultHandler.writeText(result);
			else
				resultHandler.load();
		}
		else
			resultHandler.load();
	}
}
