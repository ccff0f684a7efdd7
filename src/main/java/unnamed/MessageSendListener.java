package unnamed;

/**
 * Listener for the sending state of a chat message.
 */
public interface MessageSendListener {

	void onMessageWaitForSending();

	void onMessageSending();

	void onMessageSendSuccess(long messageId, long createTime);

	void onMessageSendErr(String msg);

	void onUploadProgress(int progress);
}
