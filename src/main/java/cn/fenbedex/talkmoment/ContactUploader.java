package cn.fenbedex.talkmoment;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.ResultCallback;
import unnamed.ApiClient;
import unnamed.ClickGuard;

/**
 * Sends the phone's contacts (name and number) to the server, which answers with the entries it
 * matched to users (uid, contact_uid, phone, name, avatar, status), and invites a contact.
 * Results are delivered on the main thread; a failed request delivers null.
 */
public class ContactUploader {
    private static ContactUploader instance;

    public static synchronized ContactUploader getInstance() {
        if (instance == null) {
            instance = new ContactUploader();
        }
        return instance;
    }

    public void uploadContacts(final ResultCallback<JSONArray> callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("uid", AppSettings.getUid());
            body.put("contacts", readContacts());
            ApiClient.post("https://chatbot.api.example/profile/user/contacts/post", body.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String response) {
                    JSONArray result = null;
                    if (e == null && response != null) {
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.optInt("err_no", -1) == 0) {
                                result = object.optJSONArray("result");
                            }
                        } catch (Exception parseError) {
                            parseError.printStackTrace();
                        }
                    }
                    deliver(callback, result);
                }
            });
        } catch (Exception e) {
            deliver(callback, null);
        }
    }

    /**
     * The reply's result object is handed on: err_code 0 or 10 means invited, err_msg tells why not.
     */
    public void inviteContact(int contactUid, String phone, final ResultCallback<JSONObject> callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("uid", AppSettings.getUid());
            body.put("contact_uid", contactUid);
            body.put("phone", phone);
            ApiClient.post("https://chatbot.api.example/profile/user/contacts/invite", body.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String response) {
                    JSONObject result = null;
                    if (e == null && response != null) {
                        try {
                            result = ClickGuard.parseObject(response);
                        } catch (Exception parseError) {
                            parseError.printStackTrace();
                        }
                    }
                    deliver(callback, result);
                }
            });
        } catch (Exception e) {
            deliver(callback, null);
        }
    }

    private JSONArray readContacts() throws Exception {
        JSONArray contacts = new JSONArray();
        ContentResolver resolver = WaApplication.appContext.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        if (cursor == null) {
            return contacts;
        }
        try {
            while (cursor.moveToNext()) {
                String number = cursor.getString(1);
                if (number == null) {
                    continue;
                }
                JSONObject contact = new JSONObject();
                contact.put("name", cursor.getString(0));
                contact.put("phone", number.replaceAll("[^0-9+]", ""));
                contacts.put(contact);
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    private static <T> void deliver(final ResultCallback<T> callback, final T result) {
        TalkUiManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
