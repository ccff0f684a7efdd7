/*
 * A chat input bar that places every child by hand in onMeasure/onLayout. The top row holds an
 * edit box and send controls. Below it is a row of icons (voice, gallery, camera, emoji, card),
 * with a blurred background behind and a white expandable panel on top. Typed text passes through
 * two TextWatchers: the bar itself toggles the send button and replaces full-width periods, and an
 * inner watcher splits the text into a mention and plain text, which buildMessage later reads.
 * Sending goes trySend → sendCurrentText → ChatCallback, gated on login. Icon handlers reset focus
 * state first, then open a picker, emoji panel, card window or voice recorder, whose results
 * return through ArgErrorCallback listeners with a null exception.
 */
package cn.fenbedex.talkmoment.chat.bar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.corelib.core.utils.TextUtils2;
import cn.fenbedex.corelib.core.utils.WaBitmapUtil;
import cn.fenbedex.talkmoment.PermissionManager;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;
import cn.fenbedex.talkmoment.card_feature.talk.private_talk.PrivateTalkView;
import cn.fenbedex.talkmoment.chat.ChatCallback;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.WaKejiWindow;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.home.user.ugc.EmojiPanelContainer;
import cn.fenbedex.talkmoment.widget.BlurImageView;

import cn.fenbedex.talkmoment.framework.media.AudioPlayer;
import unnamed.DebugSettings;
import unnamed.ImageOverlayView;
import cn.fenbedex.corelib.core.Logger2;
import unnamed.StatisticsCenter;
import unnamed.TextSizeConfig;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

public class ChatInputBar extends FrameLayout
		implements TextWatcher, View.OnClickListener, View.OnLongClickListener {

	public interface OnAtListener {
	}

	/**
	 * Starts GONE. It is measured to the full width and the 48dp top row and placed at the origin,
	 * so when shown it covers the edit row. Tapping it stops audio and hides it again.
	 */
	private WaveformView cancelView;
	/**
	 * Added last, so it draws above every other child. Its height counts toward the bar only while
	 * it is visible, and most icon handlers hide it before doing their own work.
	 */
	private FrameLayout expandPanel;

	private ImageOverlayView emojiButton, cameraButton, pictureButton;
	private ImageOverlayView cardButton;
	private ImageOverlayView voiceButton;
	private BlurImageView backgroundView;

	private TextView sendTextView;
	private GradientDrawable sendBackground;
	private ErrorCallback sendListener;

	private EditText editText;
	/**
	 * Holds the last "@"-prefixed part found by parseAtMentions. buildMessage copies it into
	 * extraJson and then resets it.
	 */
	private String active_user = "";

	private ImageOverlayView actionButton;

	/**
	 * Set true by focusInput and false by clearInput.
	 */
	private boolean isSilentInput = false;

	/**
	 * Pixel sizes computed once in initDimens. They must exist before initViews, which reads them
	 * for padding.
	 */
	private int sidePadding, smallSpacing, smallPadding, buttonSize;
	private int iconSize;
	private int extraOffset;
	/**
	 * Decayed toward zero by animHandler; each step re-measures and redraws the bar.
	 */
	private int bounceOffset = 0;

	private boolean autoHideInput = true;
	private ChatCallback chatBarInterface;
	private OnInputChangeListener textChangedListener;
	private OnChatBarOperationListener operationListener;
	private OnAtListener atListener;
	private WaGifPlugin gifPlugin;
	/**
	 * Toggled by setHasUpImage. It decides the picture button's visibility, the edit box's right
	 * padding and whether onLayout does its first placement of that button.
	 */
	private boolean hasUpImage = true;
	/**
	 * The non-mention parts of the current text, joined with no separator; this, not the raw text,
	 * becomes the message body.
	 */
	private String plainText = "";

	// shrinks bounceOffset step by step until it reaches zero
	private Handler animHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 only starts the decay. Message 1 is the step that reschedules itself every
			// 33 ms.
			switch (msg.what) {
				case 0:
					animHandler.sendEmptyMessage(1);
					break;
				case 1:
					// The float product is truncated each step, so 10 goes 8, 6, 4, 3, 2, 1, 0 and
					// the loop always ends. A negative offset ends at once.
					bounceOffset = (int) (bounceOffset * 4 / 5f);
					requestLayout();
					invalidate();
					if (bounceOffset > 0) {
						animHandler.sendEmptyMessageDelayed(1, 33);
					} else
						bounceOffset = 0;
					break;
			}
		}
	};
	/**
	 * When either flag is set, expandPanel measures tall and send taps search GIFs instead of
	 * sending. resetInputState clears both.
	 */
	private boolean isExpanded = false, isFullPanel = false;
	/**
	 * Attached as a string attribute to every statistics event this bar logs.
	 */
	private int source;
	/**
	 * Both listeners report success through onError with a null exception and the result as the
	 * argument.
	 */
	private ArgErrorCallback<String> sendImageListener;
	private ArgErrorCallback<ChatCardModel> sendAudioListener;

	public ChatInputBar(Context context, int source) {
		super(context);

		this.source = source;

		// Order matters: initViews needs the dimensions, and applyTextColor needs the edit box
		// that initViews creates.
		initDimens();
		initViews();
		applyTextColor();
	}

	private ViewGroup voiceContainer;

	public void setVoiceContainer(ViewGroup container) {
		this.voiceContainer = container;
	}

	private void initDimens() {
		smallPadding = UiUtils.dpToPx(8);
		buttonSize = UiUtils.dpToPx(46);
		iconSize = UiUtils.dpToPx(34);
		sidePadding = UiUtils.dpToPx(8);
		smallSpacing = UiUtils.dpToPx(9);
		extraOffset = 0;
	}

	private void initViews() {
		backgroundView = new BlurImageView(getContext());
		// Added first, so it draws behind every later child.
		addView(backgroundView);

		voiceButton = new ImageOverlayView(getContext());
		voiceButton.setImageResource(R.drawable.chat_voice);
		voiceButton.setOnClickListener(this);
		voiceButton.setVisibility(GONE);
		addView(voiceButton);

		// Inflated without a parent; its size comes only from the exact measure in onMeasure.
		editText = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.edittext, null);
		editText.setSingleLine();
		editText.setOnLongClickListener(this);
		// The bar is registered before the inner watcher below, so the send-button update runs
		// before mention parsing on each change.
		editText.addTextChangedListener(this);
		editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		editText.setHintTextColor(0xffa6a6a6);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				// Only the Done action sends. Other actions return false and are left to the
				// framework.
				if (i == EditorInfo.IME_ACTION_DONE) {
					ChatInputBar.this.trySend();
					return true;
				}

				return false;
			}
		});

		editText.setOnFocusChangeListener(
				new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Losing focus wipes the text through clearInput when the user is logged
						// in. So anything that clears focus, such as resetInputState, also
						// discards typed text.
						if (!hasFocus) {
							ChatInputBar.this.clearInput();
						} else {
							StatisticsCenter.getInstance().onEventWithAttribute(getContext(), "input_click", "" + source);

							// Gaining focus hides a visible panel only in its collapsed state; an
							// expanded or full panel stays.
							if(!isExpanded && !isFullPanel && expandPanel.getVisibility() == View.VISIBLE) {
								expandPanel.setVisibility(GONE);
							}
						}
					}
				}
		);

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				parseAtMentions(s.toString()); // maybe some mentions in it
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// This padding is overwritten by the later setPadding here, by modeListener and by
		// setHasUpImage; whichever runs last wins.
		editText.setPadding(sidePadding, 0, sidePadding, 0);
		editText.setBackground(null);
		addView(editText);

		actionButton = new ImageOverlayView(getContext());
		actionButton.setImageResource(R.drawable.send_no);
		actionButton.setOnClickListener(this);
		// The image send button starts hidden, leaving sendTextView as the visible send control.
		// Both route to onClick.
		actionButton.setVisibility(GONE);
		addView(actionButton);

		sendTextView = new TextView(getContext());
		sendTextView.setTextColor(0xffffffff);
		sendTextView.setTextSize(14);
		sendTextView.setText("发送");
		sendTextView.setGravity(Gravity.CENTER);
		sendTextView.setOnClickListener(this);

		sendBackground = new GradientDrawable();
		sendBackground.setColor(0x19000000);
		sendBackground.setCornerRadius(UiUtils.dpToPx(15));

		// Kept in a field so updateSendButton can recolor it without a new drawable.
		sendTextView.setBackground(sendBackground);

		addView(sendTextView);

		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeConfig.getTextSize());
		setNormalState(true);
		onTextCleared();

		cancelView = new WaveformView(getContext());
		cancelView.setVisibility(GONE);
		cancelView.setOnClickListener(this);
		addView(cancelView);

		pictureButton = new ImageOverlayView(getContext());
		pictureButton.setImageResource(R.drawable.chat_picture);

		cameraButton = new ImageOverlayView(getContext());
		cameraButton.setImageResource(R.drawable.chat_camera);

		cameraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (expandPanel.getVisibility() == VISIBLE) {
					expandPanel.setVisibility(GONE);
				}

				resetInputState();

				// Same login gate as the picture button and sendCurrentText: a logged-out user
				// gets the login screen, a user without a profile gets checkLogin, and only a full
				// login goes on.
				if (!UserManager.getInstance().isLoggedIn()) {
					UserManager.getInstance().showLogin();
				} else if (!UserManager.getInstance().isLoggedInWithProfile()) {
					UserManager.getInstance().checkLogin();
				} else {
					StatisticsCenter.getInstance().onEventWithAttribute(getContext(), "input_imagebtn", "" + source);

					if (voiceContainer != null) {
						VoiceRecordBar.dismiss(voiceContainer);
					}

					// An enabled chatBarInterface stops the camera launch.
					if (chatBarInterface != null && chatBarInterface.isEnabled()) {
						return;
					}

					// getContext() must be an Activity because it is cast to launch. The result
					// arrives in that Activity's onActivityResult under MODE_RETURN_PATH, not in
					// this view.
					Intent intent = new Intent(getContext(), WaPictureSelectActivity.class);
					intent.putExtra("type", WaPictureSelectActivity.MODE_TAKE_PHOTO);
					intent.putExtra("crop", false);
					((Activity) getContext()).startActivityForResult(intent, WaPictureSelectActivity.MODE_RETURN_PATH);
				}
			}
		});

		addView(cameraButton);

		emojiButton = new ImageOverlayView(getContext());
		emojiButton.setImageResource(R.drawable.chat_emoji);

		emojiButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StatisticsCenter.getInstance().onEvent(getContext(), "input_heartbtn");

				if (voiceContainer != null) {
					VoiceRecordBar.dismiss(voiceContainer);
				}

				if (expandPanel.getVisibility() == VISIBLE) {
					expandPanel.setVisibility(GONE);
				}

				// Text is discarded and focus dropped before the emoji panel opens.
				clearInput();

				resetInputState();

				final EmojiPanelContainer panel = new EmojiPanelContainer(getContext());

				panel.setFaceSelectListener(new ArgErrorCallback<String>() {
					@Override
					public void onError(Exception e, final String path) {
						// The current TalkUiManager view is dismissed first. Forwarding is then
						// posted as a task, so sendImageListener is read when the task runs.
						TalkUiManager.getInstance().dismissCurrent();

						TalkUiManager.getInstance().post(new BaseTask() {
							@Override
							public void execute() {
								if (sendImageListener != null)
									sendImageListener.onError(null, path);
							}
						});
					}
				});

				TalkUiManager.getInstance().showView(panel);

				TalkUiManager.getInstance().postDelayed(
						new BaseTask() {
							@Override
							public void execute() {
								panel.filterFaces("");
							}
						}, 500
				);
			}
		});

		addView(emojiButton);

		cardButton = new ImageOverlayView(getContext());
		cardButton.setImageResource(R.drawable.chat_keji);
		cardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs the same event name as the emoji button.
				StatisticsCenter.getInstance().onEvent(getContext(), "input_heartbtn");

				if (voiceContainer != null) {
					VoiceRecordBar.dismiss(voiceContainer);
				}

				if (expandPanel.getVisibility() == VISIBLE) {
					expandPanel.setVisibility(GONE);
				}

				clearInput();

				resetInputState();

				// Only acts when setFrom received a PrivateTalkView; otherwise the click just
				// clears and resets input.
				if (fromView instanceof PrivateTalkView) {
					WaRecycleAdapter adapter1 = ((PrivateTalkView) fromView).getAdapter();
					WaKejiWindow kejiWindow = new WaKejiWindow(getContext(), adapter1);
					kejiWindow.show(new ResultCallback<ChatListModel>() {
						@Override
						public void onResult(ChatListModel model) {

							// "text" entries go into the edit box, which fires the watchers. Other
							// entries are previewed inside fromView at the bar height plus 2dp, so
							// fromView must be a ViewGroup.
							if ("text".equals(model.getType())) {
								editText.setText(model.getData());
							} else {
								ChatPreviewView v = new ChatPreviewView(getContext(), model);
								v.attachTo(
										(ViewGroup) fromView,
										ChatInputBar.this.getMeasuredHeight() + UiUtils.dpToPxRounded(2)
								);
							}
						}
					});
				}
			}
		});

		addView(cardButton);
		// Hidden by default. onLayout places it at a fifth slot that starts beyond the right edge
		// of the icon row.
		cardButton.setVisibility(GONE);

		pictureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (expandPanel.getVisibility() == VISIBLE) {
					expandPanel.setVisibility(GONE);
				}

				resetInputState();

				if (!UserManager.getInstance().isLoggedIn()) {
					UserManager.getInstance().showLogin();
				} else if (!UserManager.getInstance().isLoggedInWithProfile()) {
					UserManager.getInstance().checkLogin();
				} else {
					StatisticsCenter.getInstance().onEventWithAttribute(getContext(), "input_imagebtn", "" + source);

					if (voiceContainer != null) {
						VoiceRecordBar.dismiss(voiceContainer);
					}

					// A set operationListener takes over the picture request entirely, so no
					// picker is launched here.
					if (operationListener != null) {
						operationListener.onPictureRequested();
						return;
					} else if (chatBarInterface != null && chatBarInterface.isEnabled()) {
						return;
					}

					Intent intent = new Intent(getContext(), WaPictureSelectActivity.class);
					// Unlike the camera, this uses the MODE_RETURN_PATH type and sets no crop
					// extra.
					intent.putExtra("type", WaPictureSelectActivity.MODE_RETURN_PATH);
					((Activity) getContext()).startActivityForResult(intent, WaPictureSelectActivity.MODE_RETURN_PATH);
				}
			}
		});

		editText.setPadding(smallPadding, 0, iconSize, 0);
		addView(pictureButton);

		//根据DebugMode决定是否显示pictureButton
		// The listener is registered while the bar is attached (onAttachedToWindow).
		modeListener = new DebugSettings.ModeListener() {
			@Override
			public void onModeChanged(int mode) {
				// Reads the current mode from DebugSettings rather than the argument. Modes other
				// than NORMAL and DEBUG leave the button and padding unchanged.
				if (DebugSettings.getInstance().getMode() == DebugSettings.NORMAL_MODE) {
					pictureButton.setVisibility(View.GONE);
					editText.setPadding(smallPadding, 0, smallPadding, 0);

				} else if (DebugSettings.getInstance().getMode() == DebugSettings.DEBUG_MODE) {
					pictureButton.setVisibility(View.VISIBLE);
					editText.setPadding(smallPadding, 0, 0, 0);
				}
			}
		};

		expandPanel = new FrameLayout(getContext());
		expandPanel.setBackgroundColor(Color.WHITE);
		expandPanel.setVisibility(GONE);

		// Added last, so when visible it covers siblings it overlaps.
		addView(expandPanel);
	}

	/**
	 * Returns the bar to its plain state: collapsed flags, no GIF selection, default hint and
	 * label, no focus, keyboard hidden by two routes.
	 */
	private void resetInputState() {
		isExpanded = false;
		isFullPanel = false;
		if (gifPlugin != null) {
			gifPlugin.clearSelection();
		}

		editText.setHint("聊点什么呢？");
		sendTextView.setText("发送");
		// Clearing focus fires the focus listener, which calls clearInput and empties the text.
		editText.clearFocus();
		TextUtils2.hideKeyboard(editText);

		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
		// The cleared flags change expandPanel's measured height, so a new measure is needed.
		requestLayout();
	}

	private View fromView;
	private DebugSettings.ModeListener modeListener;

	/**
	 * Adding on attach and removing on detach keeps DebugSettings from holding the bar after it
	 * leaves the window.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		DebugSettings.getInstance().addListener(modeListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		DebugSettings.getInstance().removeListener(modeListener);
	}

	public void setOnSendImageListener(ArgErrorCallback<String> listener) {
		sendImageListener = listener;
	}

	public void setOnSendAudioListener(ArgErrorCallback<ChatCardModel> listener) {
		sendAudioListener = listener;
	}

	public void setOnAtListener(OnAtListener listener) {
		this.atListener = listener;
	}

	/**
	 * The view read by the card button; it must be a PrivateTalkView for that button to act.
	 */
	public void setFrom(View from) {
		this.fromView = from;
	}

	public void setAutoHideInput(boolean autoHide) {
		autoHideInput = autoHide;
	}

	public void setHint(String text) {
		editText.setHint(text);
	}

	public EditText getEditText() {
		return editText;
	}

	public void setVoiceButtonVisible(boolean visible) {
		if (visible) {
			voiceButton.setVisibility(View.VISIBLE);
		} else {
			voiceButton.setVisibility(View.GONE);
		}
	}

	public void setRevealVisible(int visible) {
	}

	/**
	 * Stops the shared AudioPlayer instance, not only audio started from this bar.
	 */
	public void hideVoiceView() {
		AudioPlayer.getInstance().stop();
		cancelView.setVisibility(GONE);
	}

	public void handleTouchOutside(MotionEvent event) {
		Logger2.debug("dev: touch donw !!!!!!!");
		// Compares the raw screen Y with this view's top in parent coordinates, and only hides a
		// visible panel.
		if (event.getRawY() < getTop() && expandPanel.getVisibility() == VISIBLE) {
			expandPanel.setVisibility(GONE);
		}

		if (voiceContainer != null) {
			// Only the first VoiceRecordBar child is examined; the loop breaks whether or not it
			// was removed. A touch exactly on the panel's edge counts as inside.
			for (int i = 0; i < voiceContainer.getChildCount(); i++) {
				View child = voiceContainer.getChildAt(i);

				if (child instanceof VoiceRecordBar) {
					if (event.getY() < ((VoiceRecordBar) child).recordPanel.getTop() ||
							event.getY() > ((VoiceRecordBar) child).recordPanel.getBottom() ||
							event.getX() < ((VoiceRecordBar) child).recordPanel.getLeft() ||
							event.getX() > ((VoiceRecordBar) child).recordPanel.getRight()) {
						voiceContainer.removeView(child);
					}

					break;
				}
			}
		}
	}

	public void onTextCleared() {

	}

	public void clearInput() {


		// When logged out this returns early, so the text, mention and silent flag all stay as
		// they were.
		if (!UserManager.getInstance().isLoggedIn()) {
			return;
		}

		active_user = "";
		plainText = "";
		isSilentInput = false;
		editText.clearFocus();
		editText.setText("");
		TextUtils2.hideKeyboard(editText);
		editText.clearFocus();

		// Re-lays out the bar 100 ms later through TalkUiManager.
		TalkUiManager.getInstance().postDelayed(new BaseTask() {
			@Override
			public void execute() {
				requestLayout();
			}
		}, 100);

	}


	public void focusInput() {
		active_user = "";
		plainText = "";
		isSilentInput = true;
		// setText("") fires the watchers, which reset the mention state again before focus and
		// keyboard are requested.
		editText.performClick();
		editText.setText("");
		editText.requestFocus();
		TextUtils2.showKeyboard(editText);
	}

	private void applyTextColor() {
		editText.setTextColor(0xff000000);
	}


	public void setChatBarInterface(ChatCallback chatBarInterface) {
		this.chatBarInterface = chatBarInterface;
	}

	public void setOnSendListener(ErrorCallback sendListener) {
		this.sendListener = sendListener;
	}

	private void parseAtMentions(String text) {
		// parse text: the part starting with "@" is the mentioned user, the rest is plain text
		String[] parts = text.split("  ");

		active_user = "";
		plainText = "";

		for (int i = 0; i < parts.length; ++i) {
			if (parts[i].startsWith("@")) {
				active_user = parts[i];
			} else if (!"".equals(parts[i])) {
				plainText += parts[i];
			}
		}
	}

	public void setText(String text) {
		editText.setText(text);
		// Puts the cursor at the end of any non-empty text.
		if (!TextUtils2.isEmpty(text))
			editText.setSelection(text.length());
	}

	public String getText() {
		return editText.getText().toString();
	}

	public void setOnTextChangedListener(OnInputChangeListener listener) {
		this.textChangedListener = listener;
	}

	public void setOnChatBarOperationListener(OnChatBarOperationListener listener) {
		this.operationListener = listener;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		String text = s.toString();
		if (textChangedListener != null) {
			// The listener gets the raw text. When a full-width period is replaced it is called
			// twice: first with the original, then from the nested setText.
			textChangedListener.onInputChanged(s.toString());
		}

		if (text.contains("。")) {
			// The replacement keeps the length unchanged, so the selection lands at the end. The
			// nested onTextChanged then updates the send button.
			editText.setText(text.replace("。", "."));
			editText.setSelection(text.length());
		} else if (TextUtils2.isEmpty(text)) {
			updateSendButton(false);
			onTextCleared();
		} else {
			updateSendButton(true);
		}
	}

	private void setNormalState(boolean shouldTestAtState) {
	}

	/**
	 * Enabled (theme color, clickable) exactly when the text is non-empty. An unclickable
	 * sendTextView never reaches onClick.
	 */
	private void updateSendButton(boolean show) {
		if (show) {
			actionButton.setImageResource(R.drawable.send_yellow);
			sendBackground.setColor(getResources().getColor(R.color.theme_color));
			sendTextView.setClickable(true);
		} else {
			actionButton.setImageResource(R.drawable.send_no);
			sendBackground.setColor(0x1a000000);
			sendTextView.setClickable(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	public ImageOverlayView getActionButton() {
		return actionButton;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter on key-down triggers a send and is still dispatched further.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			trySend();
		}
		// Back is consumed on release only; the key-down still passes through.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		} else
			return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View v) {
		if ((v.equals(actionButton) || v.equals(sendTextView))) {

			// While expanded or in full panel, the send controls run a GIF search with the current
			// text instead of sending.
			if (isExpanded) {
				if (gifPlugin != null) {
					gifPlugin.searchGifs(editText.getText().toString());
				}
			} else {
				trySend();
			}

		} else if (v.equals(editText)) {
			editText.requestFocus();
		} else if (v == cancelView) {
			hideVoiceView();
		} else if (v == voiceButton) {
			resetInputState();

			// Permission request 15. On denial nothing happens; on grant input is cleared and
			// reset before the recorder opens.
			PermissionManager.getInstance().requestPermission(
					15,
					new PermissionManager.PermissionCallback() {
						@Override
						public void onGranted() {
							clearInput();
							resetInputState();

							if (expandPanel.getVisibility() == VISIBLE) {
								expandPanel.setVisibility(GONE);
							}

							if (voiceContainer != null) {
								postDelayed(new Runnable() {
									@Override
									public void run() {
										// Shown 200 ms later in voiceContainer at buttonSize minus
										// 16dp, i.e. 30dp. Without voiceContainer no recorder
										// appears. The recorded model goes to sendAudioListener
										// via onError(null, model).
										VoiceRecordBar.show(
												new ResultCallback<ChatCardModel>() {
													@Override
													public void onResult(ChatCardModel model) {
														if (sendAudioListener != null) {
															sendAudioListener.onError(null, model);
														}
													}
												}, true, voiceContainer, buttonSize - UiUtils.dpToPxRounded(16));
									}
								}, 200);
							}
						}

						@Override
						public void onDenied() {

						}
					}
			);


		}

	}

	public void trySend() {

		// Logged before the login and empty checks, so the event also counts attempts that send
		// nothing.
		StatisticsCenter.getInstance().onEventWithAttribute(getContext(), "input_text_sent", "" + source);

		sendCurrentText();
		if (autoHideInput) {

		}

	}

	public void sendCurrentText() {

		if (!UserManager.getInstance().isLoggedIn()) {
			UserManager.getInstance().showLogin();
		} else if (!UserManager.getInstance().isLoggedInWithProfile()) {
			UserManager.getInstance().checkLogin();
		} else {

			String text = getText();

			if (TextUtils2.isEmpty(text))
				return;

			// Two exact literal inputs run debug actions instead of sending, and return before the
			// text is cleared.
			if (text.toLowerCase().equals("508508508")) {
				TalkUiManager.getInstance().refreshFeature();
				return;
			} else if ("美男子张三".equals(text) || text.contains("张三是一名伟大的歌手")) {
				DebugSettings.getInstance().showTokenDialog(getContext());
				return;
			}

			// A message is built only with a chatBarInterface, but the text is cleared and
			// sendListener notified either way.
			if (chatBarInterface != null) {
				ChatMessage message = buildMessage(text);

				chatBarInterface.onSelected(message);
			}

			setText("");

			if (sendListener != null) {
				sendListener.onError(null);
			}

		}
	}

	private ChatMessage buildMessage(String text) {
		ChatMessage message = new ChatMessage();

		if (active_user != null && !active_user.equals("")) {
			message.extraJson = active_user + " ";
			message.text = plainText;

			active_user = "";
			plainText = "";

			return message;
		} else {
			message.text = plainText;

			plainText = "";

			return message;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// default size
		int defaultHeight = ViewUtil.dpToPx(getContext(), 48);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = defaultHeight;

		UiUtils.measureExact(actionButton, buttonSize, buttonSize);
		UiUtils.measureExact(voiceButton, iconSize, iconSize);
		UiUtils.measureExact(pictureButton, iconSize, iconSize);
		UiUtils.measureExact(cameraButton, iconSize, iconSize);
		UiUtils.measureExact(emojiButton, iconSize, iconSize);
		UiUtils.measureExact(cardButton, iconSize, iconSize);
		UiUtils.measureExact(sendTextView, UiUtils.dpToPx(60), UiUtils.dpToPx(30));

		// At density 3 and a width of 1080px: 1080 − 138 − 24 = 918px for the edit box.
		int editSize = width - buttonSize - UiUtils.dpToPx(8);//编辑框宽度
		ViewUtil.measureExact(editText, editSize, ViewUtil.dpToPx(getContext(), 32));

		UiUtils.measureExact(cancelView, width, height);
		height += UiUtils.dpToPx(36);

		UiUtils.measureExact(backgroundView, width, height);

		if (isExpanded || isFullPanel) {
			// The expanded panel fills the parent's offered height minus 160dp; otherwise it is a
			// fixed 240dp.
			int expandHeight = MeasureSpec.getSize(heightMeasureSpec) - UiUtils.dpToPx(160);
			Logger2.debug("dev:expandHeight:" + expandHeight);
			UiUtils.measureExact(expandPanel, width, expandHeight);
		} else {
			UiUtils.measureExact(expandPanel, width, UiUtils.dpToPx(240));
		}

		if (expandPanel.getVisibility() == VISIBLE) {
			height += expandPanel.getMeasuredHeight();
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		UiUtils.layoutAt(backgroundView, 0, 0);
		UiUtils.layoutAt(cancelView, 0, 0);

		int defaultHeight = ViewUtil.dpToPx(getContext(), 48);

		if (hasUpImage) {
			// When hasUpImage is set, the button is first placed just off the left edge. The later
			// icon-row placement below overrides this.
			UiUtils.layoutAt(
					pictureButton,
					0 - pictureButton.getMeasuredWidth(),
					((defaultHeight - pictureButton.getMeasuredHeight()) / 2)
			);
		}

		// Centered in the top row: (48dp − 32dp) / 2 = 8dp from the top.
		UiUtils.layoutAt(editText, smallPadding, (defaultHeight - editText.getMeasuredHeight()) / 2);

		UiUtils.layoutAt(actionButton, getMeasuredWidth() - buttonSize, (defaultHeight - actionButton.getMeasuredHeight()) / 2);

		// 16dp in from the right edge and 8dp down, which centers its 30dp height in the 48dp row.
		UiUtils.layoutAt(sendTextView, getMeasuredWidth() - UiUtils.dpToPx(16) - sendTextView.getMeasuredWidth(), UiUtils.dpToPx(8));//底部输入框发送按钮

		// At width 1080 the quarter is 270, so icon centers fall at 135, 405, 675 and 945, and the
		// card button's center at 1215, past the edge.
		int fourthOfWidth = getMeasuredWidth() / 4;
		int halfFourthOfWidth = fourthOfWidth / 2;

		// Row top is 8 + 32 + 4 = 44dp, so the 34dp icons end at 78dp inside the 84dp bar.
		int bottom3rd = editText.getBottom() + UiUtils.dpToPx(4);
		UiUtils.layoutAt(voiceButton, halfFourthOfWidth - voiceButton.getMeasuredWidth() / 2, bottom3rd);//底部左起声音图标
		UiUtils.layoutAt(pictureButton, halfFourthOfWidth + fourthOfWidth - pictureButton.getMeasuredWidth() / 2, bottom3rd);//调用相册
		UiUtils.layoutAt(cameraButton, halfFourthOfWidth + 2 * fourthOfWidth - cameraButton.getMeasuredWidth() / 2, bottom3rd);//调用相机
		UiUtils.layoutAt(emojiButton, halfFourthOfWidth + 3 * fourthOfWidth - emojiButton.getMeasuredWidth() / 2, bottom3rd);//可打开表情包
		UiUtils.layoutAt(cardButton, halfFourthOfWidth + 4 * fourthOfWidth - cardButton.getMeasuredWidth() / 2, bottom3rd);//可打开科技弹窗

		if (expandPanel.getVisibility() == VISIBLE) {
			// Pinned to the bottom, below the 84dp bar area that onMeasure added its height to.
			UiUtils.layoutAt(expandPanel, 0, getMeasuredHeight() - expandPanel.getMeasuredHeight());
		}
	}

	public void setHasUpImage(boolean hasUpImage) {
		this.hasUpImage = hasUpImage;

		if (hasUpImage) {
			pictureButton.setVisibility(VISIBLE);
			// The right padding is iconSize + 2·smallPadding = 50dp with the button and 16dp
			// without it.
			editText.setPadding(smallPadding, 0, iconSize + smallPadding * 2, 0);
		} else {
			pictureButton.setVisibility(GONE);
			editText.setPadding(smallPadding, 0, smallPadding * 2, 0);
		}
	}

	public void setBackgroundOffset(int offset) {
		backgroundView.setOffsetY(offset);
	}

	public void setTheme(Bitmap bgBitmap) {
		// bgBitmap must be non-null. Its average color chooses white for a dark background and
		// dark gray for a light one; the card and image-send buttons are not tinted.
		int avgColor = WaBitmapUtil.getAvgColor(bgBitmap);

		if (ColorUtils.isDarkColor(avgColor)) {
			voiceButton.setFilterColor(0xffffffff);
			pictureButton.setFilterColor(0xffffffff);
			cameraButton.setFilterColor(0xffffffff);
			emojiButton.setFilterColor(0xffffffff);
			sendTextView.setTextColor(0xffffffff);
			// Alpha 0x99 is 153/255, about 60% opacity for the hint.
			editText.setHintTextColor(0x99ffffff);
			editText.setTextColor(0xffffffff);
		} else {
			voiceButton.setFilterColor(0xff424242);
			pictureButton.setFilterColor(0xff424242);
			cameraButton.setFilterColor(0xff424242);
			emojiButton.setFilterColor(0xff424242);
			sendTextView.setTextColor(0xff424242);
			editText.setHintTextColor(0x99424242);
			editText.setTextColor(0xff424242);
		}

		// Blurs the bitmap from its height minus 84dp, the same figure as the collapsed bar
		// height.
		backgroundView.showBlurredBitmap(bgBitmap, 0, bgBitmap.getHeight() - UiUtils.dpToPxRounded(84));
	}

	public interface OnInputChangeListener {
		/**
		 * Called on every text change, including the original text before a full-width period is
		 * replaced.
		 */
		public void onInputChanged(CharSequence text);
	}

	public interface OnChatBarOperationListener {
		/**
		 * When a listener is set, the picture button calls this instead of launching the picker.
		 */
		public void onPictureRequested();
	}
}
