/*
 * Tracks one lab chat message's send state and upload progress, and forwards changes to one
 * attached listener. Both values are computed lazily from the model the first time they are read,
 * then updated by the sender through the MessageSendListener callbacks. Attaching a listener
 * replays the current state and progress. A success callback also writes the server id and time
 * back into the model.
 */
package unnamed;

import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;

/**
 * Tracks the sending state of a lab chat message and forwards it to a listener.
 */
public class MessageSendTracker implements MessageSendListener {

	// 0 - waiting
	// 1 - success
	// 2 - error
	// 3 - sending
	private int state;
	/**
	 * Reported with state 2 and cleared on success.
	 */
	private String error;
	private int progress;

	/**
	 * Progress sentinels: -2 means not computed yet, -1 means the message has no image source.
	 */
	private final int PROGRESS_IS_NOT_SET = -2;
	private final int PROGRESS_IS_NOT_IMAGE = -1;

	private final int initialValue = PROGRESS_IS_NOT_SET;
	private MessageSendListener listener;

	private WaLabChatModel message;

	public MessageSendTracker(WaLabChatModel model) {
		// -1 means the state is not derived yet; getState resolves and caches it on first read.
		state = -1;
		progress = initialValue;
		message = model;
	}

	/**
	 * Derived once: a "request_upload_image" message with no image source is waiting (0);
	 * otherwise the bound id decides. For example, id 0 gives 2 and id 57 gives 1.
	 */
	public int getState() {
		if (state == -1) {
			// an upload request without an uploaded image is still waiting for sending
			if ("request_upload_image".equals(message.mType)
					&& getProgress() == PROGRESS_IS_NOT_IMAGE) {
				state = 0;
			} else if (message.mMessageId == 0) {
				state = 2; // by default, message state will be error when no id bind
			} else {
				state = 1;
			}
		}
		return state;
	}

	/**
	 * Computed once from the model's data: no first image source gives -1, and any source gives
	 * 100.
	 */
	public int getProgress() {

		if (progress == PROGRESS_IS_NOT_SET) {
			ChatImageListModel imageListModel = new ChatImageListModel(message.mData);
			if (StringUtils.isEmpty(imageListModel.getFirstSrc())) {
				progress = PROGRESS_IS_NOT_IMAGE;
			} else {
				// image is already uploaded successfully
				progress = 100;
			}
		}

		return progress;
	}

	/**
	 * Passing null just detaches. A non-null listener immediately receives the current state and
	 * progress, so a rebound view shows them without waiting for the next event.
	 */
	public void setListener(MessageSendListener listener) {
		this.listener = listener;

		if (this.listener != null) {
			state = getState();
			notifyListener();
			this.listener.onUploadProgress(getProgress());
		}
	}

	private void notifyListener() {
		if (listener == null) {
			return;
		}

		switch (state) {
			case 0:
				listener.onMessageWaitForSending();
				break;
			case 1:
				listener.onMessageSendSuccess(message.mMessageId, message.mCreateTime);
				break;
			case 2:
				listener.onMessageSendErr(error);
				break;
			case 3:
				listener.onMessageSending();
				break;
		}
	}

	@Override
	public void onMessageWaitForSending() {
		state = 0;
		notifyListener();
	}

	@Override
	public void onMessageSending() {
		state = 3;
		notifyListener();
	}

	@Override
	public void onMessageSendErr(String errMsg) {
		state = 2;
		error = errMsg;
		notifyListener();
	}

	@Override
	public void onMessageSendSuccess(long messageId, long createTime) {
		state = 1;
		message.mMessageId = messageId;
		if (createTime > 0) {
			message.mCreateTime = createTime;
		}
		error = null;
		message.update();
		notifyListener();
	}

	@Override
	public void onUploadProgress(int progress) {
		this.progress = progress;
		if (listener != null) {
			listener.onUploadProgress(progress);
		}
	}
}
