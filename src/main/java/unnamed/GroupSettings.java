/*
 * Process-wide settings holder that passes the flux and danmu flags through to AppSettings and
 * keeps an in-memory enabled flag seeded from ClickGuard.readFlag. It also calls the backend for
 * fan-group visibility and version checks. The single instance is built lazily by the holder class
 * on the first getInstance call, and that is when the enabled flag is first loaded. Visibility
 * calls first resolve the current group through FansGroupManager and then send a GET request.
 * checkVersionUpdate asks the server for the newest version on this build's channel and, if it is
 * newer, posts a confirm dialog that opens the download link.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import zmcn.fenbedex.zm.R;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.DeviceInfo;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

public class GroupSettings {
	public static GroupSettings getInstance() { return SingletonHolder.instance; }
	/**
	 * Holder-class idiom: the JVM initializes SingletonHolder once, on first access, so the
	 * instance is created lazily and only once without explicit locking.
	 */
	private static final class SingletonHolder { static GroupSettings instance = new GroupSettings(); }
    /**
     * Held only in memory; setEnabled changes it without saving it, and loadEnabled overwrites it
     * from the stored flag.
     */
    private boolean enabled;

    private GroupSettings() {
        loadEnabled();
    }

    public void setFlux(boolean flag) {
        AppSettings.setFlux(flag);
    }

    public boolean isFlux() {
        return AppSettings.isFlux();
    }

    public void setDanmuOn(boolean flag) {
        AppSettings.setDanmuOn(flag);
    }

    public boolean isDanmuOn() {
        return AppSettings.isDanmuOn();
    }

    public void setMembersVisibility(final boolean visible) {
        // Nothing happens when there is no current group, and the request callback ignores both
        // the error and the response, so callers get no success or failure signal.
        FansGroupManager.getInstance().getCurrentGroup(new ResultCallback<FansGroup>() {
            @Override
            public void onResult(final FansGroup group) {
                if (group == null)
                    return;

                // The flag is sent as the text PUBLIC or PRIVATE together with the user id and
                // group id.
                ApiClient.get("https://api.service.example/group/members/visibility/put?uid=" + UserManager.getInstance().getUserId() +
                        "&group=" + group.groupId + "&members_visibility=" + (visible ? "PUBLIC" : "PRIVATE"), new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception error, String data) {
                    }
                });
            }
        });
    }

    /**
     * The callback fires only when a current group exists and its info fetch returns no error and
     * a non-null result; otherwise it is never called. Its two flags compare membersVisibility and
     * then joinedVisibility against PUBLIC, and any other value, null included, reads as false.
     */
    public void syncGroupVisibility(final FlaggedResultCallback<Boolean, Boolean> callback) {
        FansGroupManager.getInstance().getCurrentGroup(new ResultCallback<FansGroup>() {
            @Override
            public void onResult(final FansGroup group) {
                if (group == null)
                    return;

                FansGroupManager.getInstance().fetchGroupInfo(group.groupId, new ArgErrorCallback<FansGroup>() {
                    @Override
                    public void onError(Exception e, FansGroup result) {
                        if (e == null && result != null) {
                            callback.onResult("PUBLIC".equals(result.membersVisibility),
                                 "PUBLIC".equals(result.joinedVisibility));
                        }
                    }
                });
            }
        });
    }

    public void setJoinedVisibility(final boolean visible) {
        FansGroupManager.getInstance().getCurrentGroup(new ResultCallback<FansGroup>() {
            @Override
            public void onResult(final FansGroup group) {
                if (group == null)
                    return;

                // Same flow as setMembersVisibility, sending the joined_visibility parameter
                // instead.
                ApiClient.get("https://api.service.example/group/joined/visibility/put?uid=" + UserManager.getInstance().getUserId() +
                        "&group=" + group.groupId + "&joined_visibility=" + (visible ? "PUBLIC" : "PRIVATE"), new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception error, String data) {
                    }
                });
            }
        });
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void loadEnabled() {
        // Only a stored flag of exactly 1 enables; any other value disables.
        if (ClickGuard.readFlag(WaApplication.getInstance()) == 1) {
            enabled = true;
        } else {
            enabled = false;
        }
    }

    /**
     * The flux (data-saving) flag overrides: while it is set, this returns false whatever enabled holds.
     */
    public boolean isEnabled() {
        if (isFlux()) {
            return false;
        }

        return enabled;
    }

    public void checkVersionUpdate(final boolean needTips) {
        // The running build's version code goes into the query together with the channel string
        // from resources.
        final int versionCode = DeviceInfo.getVersionCode();
        System.currentTimeMillis();
        ApiClient.get("https://api.service.example/versions/get/by/channel?channel=" + TalkUiManager.activity.getResources().getString(R.string.channel) + "&version_code=" + versionCode, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception error, String data) {
                if (error != null || data == null)
                    return;

                try {
                    JSONObject root = new JSONObject(data);
                    // A missing err_no defaults to -1 and, like any nonzero code, ends the check
                    // silently.
                    if (root.optInt("err_no", -1) != 0)
                        return;

                    JSONObject result = root.optJSONObject("result");
                    if (root.isNull("result"))
                        return;

                    // getInt and getString throw JSONException when a field is missing; the empty
                    // catch below absorbs it, so an incomplete result shows no dialog.
                    final int newVersionCode = result.getInt("version_code");
                    final String description = result.getString("des");
                    final String downloadUrl = result.getString("download_url");

                    // Whether to prompt is decided by ChatbotUrls.isVersionNewer, from the
                    // server's version code alone.
                    boolean needUpdate = ChatbotUrls.isVersionNewer(newVersionCode);
                    if (!needUpdate)
                        return;

                    // Building and showing the dialog is handed to the UI manager's post queue
                    // instead of running inside the network callback.
                    TalkUiManager.getInstance().post(new BaseTask() {
                        @Override
                        public void execute() {
                            ConfirmDialog dlg = new ConfirmDialog(TalkUiManager.activity);
                            dlg.getActionButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Hides the current feature, then opens the download URL with
                                    // an ACTION_VIEW intent.
                                    TalkUiManager.getInstance().hideFeature();
                                    Uri uri = Uri.parse(downloadUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    TalkUiManager.activity.startActivity(intent);
                                }
                            });


                            int paddingSize = ViewUtil.dpToPx(TalkUiManager.activity, 16);

                            LinearLayout root = new LinearLayout(TalkUiManager.activity);
                            root.setOrientation(LinearLayout.VERTICAL);

                            // Horizontal padding is twice the vertical padding: 32dp at the sides
                            // and 16dp at the top and bottom.
                            root.setPadding(paddingSize * 2, paddingSize, paddingSize * 2, paddingSize);
                            TextView titleText = new TextView(TalkUiManager.activity);
                            titleText.setText("更新提示");
                            titleText.setTextSize(22);


                            titleText.setGravity(Gravity.LEFT);
                            titleText.setTextColor(TalkUiManager.activity.getResources().getColor(R.color.common_text));
                            root.addView(titleText);

                            TextView descriptionText = new TextView(TalkUiManager.activity);
                            descriptionText.setText(description);
                            descriptionText.setLineSpacing(0, 1.428f);
                            descriptionText.setTextSize(14);


                            descriptionText.setGravity(Gravity.LEFT);
                            // Leaves 32dp between the title and the description and 16dp below the
                            // description.
                            descriptionText.setPadding(0, ViewUtil.dpToPx(TalkUiManager.activity, 32), 0, ViewUtil.dpToPx(TalkUiManager.activity, 16));
                            descriptionText.setTextColor(TalkUiManager.activity.getResources().getColor(R.color.warm_grey));
                            root.addView(descriptionText);

                            dlg.setContentView(root);


                            // The dialog is shown through the UI manager's popup call rather than
                            // on its own.
                            TalkUiManager.getInstance().showPopup(dlg, null);
                        }
                    });

                } catch (JSONException e) {

                }
            }
        });
    }
}
