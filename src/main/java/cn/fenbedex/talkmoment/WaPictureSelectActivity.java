/*
 * Requests a permission, configures an image picker according to the integer mode from the
 * launching intent, and starts the grid picker with request code 100. When the picker returns
 * items, the first item is routed by mode: it is dispatched as an ItemInfo event through
 * EventCenter, uploaded and posted to a profile endpoint, handed to MediaUploader under the start
 * flag, or returned as a path result. The activity then finishes. The mode, flag, query and crop
 * values read in onCreate are shared by the picker setup and the result handling. In the lab-image
 * mode, a first result with code 100 opens a preview for code 1003, whose result passes through
 * the same handler again.
 */
package cn.fenbedex.talkmoment;

import unnamed.StringUtils;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.ui.ImagePreviewActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.EventCenter;
import com.bumptech.glide.Glide;
import unnamed.ImagePickerFactory;
import unnamed.ItemInfo;
import cn.fenbedex.corelib.core.Logger2;
import unnamed.MediaUploader;
import com.bumptech.glide.util.Util;
import unnamed.UserManager;

public class WaPictureSelectActivity extends Activity {

    /**
     * Mode values arrive in the "type" extra. They choose both the picker configuration in
     * openImagePicker and how onActivityResult routes the picked image. This one is used when the
     * extra is absent.
     */
    public static int MODE_AVATAR = 11;

    public static int MODE_ALBUM_SINGLE = 15;
    public static int MODE_UPLOAD = 13;
    public static int MODE_RETURN_PATH = 14;
    public static int MODE_TAKE_PHOTO = 16;  //拍照

    public static  int MODE_CHAT_IMAGE = 17;

    public static int MODE_NOTE_IMAGE = 18;
    public static  int MODE_LAB_IMAGE = 19;


    public static  int MODE_POST_IMAGE = 20;
    public static  int MODE_LIMITED_PICK = 21;
    public static  int MODE_BACKGROUND = 22;
    public static  int MODE_GROUP_AVATAR = 23;
    public static  int MODE_FEED_IMAGE = 24;

    /**
     * MODE_CROP_AVATAR and MODE_WEB_IMAGE share one result path: only the first picked path goes
     * to MediaUploader.deliverPickedImage under startFlag.
     */
    public static  int MODE_CROP_AVATAR = 25;

    public static  int MODE_WEB_IMAGE = 26;

    public static  int MODE_RESERVED = 27;


    private int mode = MODE_AVATAR;
    /**
     * Stays null until the picker first returns items. After that it holds the latest returned
     * list, which openImagePicker passes back as the "IMAGES" extra.
     */
    private ArrayList<ImageItem> images = null;
    /**
     * Comes from the "flag" extra and defaults to 0. It is the key under which crop-avatar and
     * web-image modes deliver the picked path.
     */
    private long startFlag;
    private String query;
    /**
     * Defaults to true when the "crop" extra is missing. Only take-photo, crop-avatar and
     * web-image modes pass it to the factory.
     */
    private boolean crop;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mode = getIntent().getIntExtra("type", MODE_AVATAR);
        startFlag = getIntent().getLongExtra("flag", 0);
        query = getIntent().getStringExtra("query");
        crop = getIntent().getBooleanExtra("crop", true);
        // The picker opens only after permission 3 is granted. On denial the activity finishes
        // without setting any result.
        PermissionManager.getInstance().requestPermission(3, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted() {
                openImagePicker();
            }

            @Override
            public void onDenied() {
                finish();
            }
        }, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the system's answer to PermissionManager, the object that holds the callback
        // registered in onCreate.
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void openImagePicker() {

        Intent intent = new Intent(this, ImageGridActivity.class);

        // The two if-chains test disjoint sets of mode values, so at most one branch configures
        // the picker. A mode with no branch, such as MODE_RESERVED, starts the grid with no
        // factory setup.
        if (mode == MODE_AVATAR) {
            ImagePickerFactory factory = new ImagePickerFactory(this);
            factory.createAvatarPicker().setup(query);
        } else if (mode == MODE_UPLOAD) {
            ImagePickerFactory factory = new ImagePickerFactory(this);
            factory.createGridPicker().setup(query);
        } else if (mode == MODE_RETURN_PATH) {
            ImagePickerFactory factory = new ImagePickerFactory(this);
            factory.createSelectableGridPicker().setup(query);
        }



        if (mode == MODE_ALBUM_SINGLE) {
            ImagePickerFactory factory = new ImagePickerFactory(this);
            factory.createAvatarPicker().setup(query);
        } else if (mode == MODE_TAKE_PHOTO) {
            ImagePickerFactory factory = new ImagePickerFactory(this);
            factory.createPickerWithCrop(crop).setup(query);
            // Only take-photo mode adds the "TAKE" flag to the grid intent.
            intent.putExtra("TAKE", true);


        } else if (mode == MODE_CHAT_IMAGE) {
            ImagePickerFactory factory = new ImagePickerFactory(this);
            factory.createCoverPicker().setup(query);

        } else if (mode == MODE_NOTE_IMAGE) {
            ImagePickerFactory factory = new ImagePickerFactory(this);
            factory.createAvatarPicker().setup(query);

        } else if (mode == MODE_LAB_IMAGE) {
            ImagePickerFactory factory = new ImagePickerFactory(this);
            factory.createSelectableGridPicker().setup(query);
        } else if (mode == MODE_POST_IMAGE) {
            ImagePickerFactory factory = new ImagePickerFactory(this);
            factory.createAvatarPicker().setup(query);

        } else if (mode == MODE_LIMITED_PICK) {


            // If the "limit" extra is missing, a limit of 0 is passed to the factory.
            int limit = getIntent().getIntExtra("limit", 0);

            ImagePickerFactory factory = new ImagePickerFactory(this);
            factory.createPickerWithLimit(limit).setup(query);

        } else if (mode == MODE_BACKGROUND) {
            ImagePickerFactory factory = new ImagePickerFactory(this);
            factory.createBackgroundPicker().setup(query);
        } else if (mode == MODE_GROUP_AVATAR) {
            ImagePickerFactory factory = new ImagePickerFactory(this);
            factory.createCirclePicker().setup(query);
        } else if (mode == MODE_FEED_IMAGE) {
            ImagePickerFactory factory = new ImagePickerFactory(this);
            factory.createCircleCoverPicker().setup(query);
        } else if (mode == MODE_CROP_AVATAR) {
            ImagePickerFactory factory = new ImagePickerFactory(this);
            factory.createAlbumPicker(crop).setup(query);
        } else if (mode == MODE_WEB_IMAGE) {
            ImagePickerFactory factory = new ImagePickerFactory(this);
            factory.createAlbumPicker(crop).setup(query);

            intent.putExtra("WEB_IMAGE", true);
        }


        // When reached from the permission grant in onCreate, images is still null, because only
        // onActivityResult assigns it.
        intent.putExtra("IMAGES", this.images);
        // Request code 100 is the value that onActivityResult and the lab-image preview branch
        // test for.
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_CODE_ITEMS carries picked images. Code 1006 is treated separately, and any
        // other result code just finishes.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            // Code 100 comes from the grid picker and 1003 from the lab-image preview. Any other
            // request code, or missing data, shows a "no data" toast and leaves the activity open.
            if (data != null && (requestCode == 100 || requestCode == 1003)) {
                this.images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");

                // An empty list delivers nothing, but the activity still finishes. With several
                // items, only the first path is delivered.
                if (mode == MODE_CROP_AVATAR || mode == MODE_WEB_IMAGE) {
                    if(!images.isEmpty()) {
                        MediaUploader.getInstance().deliverPickedImage(startFlag, images.get(0).path);
                    }
                    finish();
                    return;

                }

                // Limited pick is the only mode whose event carries the whole list (in items)
                // instead of a single path in text.
                if (mode == MODE_LIMITED_PICK) {
                    ItemInfo itemInfo = new ItemInfo();
                    itemInfo.kind = MODE_LIMITED_PICK;
                    itemInfo.items = images;

                    EventCenter.getInstance().dispatch(itemInfo);

                    finish();

                    return;
                }

                // Only the item at index 0 is acted on; later items are only logged. For example,
                // with three images picked, all three are logged but only the first is routed.
                int index = 0;
                for (ImageItem imageItem : this.images) {
                    Logger2.log("yyy", imageItem.a + ":" + imageItem.path);


                    if (index == 0) {


                        if (mode == MODE_AVATAR) {
                            try{
                                UserManager.getInstance().setNickName("file://" + imageItem.path, true);
                            } catch(NullPointerException e) {
                            }
                            uploadThenSubmit(imageItem.path);



                        } else if (mode == MODE_UPLOAD) {


                            // Uploads without a result callback, so nothing is posted to a profile
                            // endpoint afterwards.
                            uploadImage(imageItem.path);

                        } else if (mode == MODE_RETURN_PATH) {
                            // Reads the same "flag" extra as the startFlag field. The flag is put
                            // on the result only when it is non-zero.
                            long startFlag = getIntent().getLongExtra("flag", 0);

                            Intent mainIntent = new Intent(this, WaMainActivity.class);
                            mainIntent.putExtra("path", imageItem.path);
                            if (startFlag != 0) {
                                mainIntent.putExtra("flag", startFlag);
                            }



                            // The intent is only result data for the caller; WaMainActivity is not
                            // started here.
                            setResult(Activity.RESULT_OK, mainIntent);

                        }


                        // This second chain is tested separately from the one above. Each branch
                        // sends an ItemInfo whose kind is the mode and whose text is the picked
                        // path.
                        if (mode == MODE_ALBUM_SINGLE) {
                            ItemInfo itemInfo = new ItemInfo();
                            itemInfo.kind = MODE_ALBUM_SINGLE;
                            itemInfo.text = imageItem.path;

                            EventCenter.getInstance().dispatch(itemInfo);
                        } else if (mode == MODE_TAKE_PHOTO) {
                            ItemInfo itemInfo = new ItemInfo();
                            itemInfo.kind = MODE_TAKE_PHOTO;
                            itemInfo.text = imageItem.path;

                            EventCenter.getInstance().dispatch(itemInfo);
                        } else if (mode == MODE_CHAT_IMAGE) {
                            ItemInfo itemInfo = new ItemInfo();
                            itemInfo.kind = MODE_CHAT_IMAGE;
                            itemInfo.text = imageItem.path;

                            EventCenter.getInstance().dispatch(itemInfo);

                            try{
                                UserManager.getInstance().setNickName("file://" + imageItem.path, true);
                            } catch(NullPointerException e) {}

                            uploadThenSubmit(imageItem.path);

                        } else if (mode == MODE_NOTE_IMAGE) {
                            ItemInfo itemInfo = new ItemInfo();
                            itemInfo.kind = MODE_NOTE_IMAGE;
                            itemInfo.text = imageItem.path;

                            EventCenter.getInstance().dispatch(itemInfo);

                        } else if (mode == MODE_LAB_IMAGE) {

                            DebugLogHolder.info("gyy: lab image: request code:" + requestCode);
                            DebugLogHolder.info("gyy: lab image: result code:" + resultCode);


                            // On the first pass (code 100) the preview is opened and the method
                            // returns before finish, so the activity stays alive for the 1003
                            // result. That second pass reaches the else branch and dispatches the
                            // event.
                            if(requestCode == 100) {
                                //跳转预览

                                Intent intent = new Intent(this, ImagePreviewActivity.class);
                                intent.putExtra("selected_image_position", 0);

                                //设置增加拍照图片
                                String cameraPath = ImagePicker.getInstance().c();
                                // If the picker reports a camera path, it is appended as a new
                                // item to the picker's shared selection list before that list is
                                // sent to the preview.
                                if (cameraPath != null) {
                                    ImageItem imageItemG = new ImageItem();
                                    imageItemG.path = cameraPath;
                                    ImagePicker.getInstance().getSelectedImages().add(imageItemG);
                                }

                                intent.putExtra("extra_image_items", ImagePicker.getInstance().getSelectedImages());
                                intent.putExtra("isOrigin", false);
                                intent.putExtra("extra_from_items", true);
                                this.startActivityForResult(intent, 1003);

                                return;
                            } else {
                                ItemInfo itemInfo = new ItemInfo();
                                itemInfo.kind = MODE_LAB_IMAGE;
                                itemInfo.text = imageItem.path;

                                EventCenter.getInstance().dispatch(itemInfo);
                            }

                        } else if (mode == MODE_POST_IMAGE) {
                            ItemInfo itemInfo = new ItemInfo();
                            itemInfo.kind = MODE_POST_IMAGE;
                            itemInfo.text = imageItem.path;

                            EventCenter.getInstance().dispatch(itemInfo);

                        } else if (mode == MODE_BACKGROUND) {
                            ItemInfo itemInfo = new ItemInfo();
                            itemInfo.kind = MODE_BACKGROUND;
                            itemInfo.text = imageItem.path;

                            EventCenter.getInstance().dispatch(itemInfo);
                            uploadThenSubmit(imageItem.path);

                            try{
                            UserManager.getInstance().setAvatarUrl("file://" + imageItem.path);
                            } catch(NullPointerException e) {}
                        } else if (mode == MODE_GROUP_AVATAR) {
                            ItemInfo itemInfo = new ItemInfo();
                            itemInfo.kind = MODE_GROUP_AVATAR;
                            itemInfo.text = imageItem.path;

                            EventCenter.getInstance().dispatch(itemInfo);
                            DebugLogHolder.info("gyy: pictureselectActivity:select group avatar");


                        } else if (mode == MODE_FEED_IMAGE) {
                            ItemInfo itemInfo = new ItemInfo();
                            itemInfo.kind = MODE_FEED_IMAGE;
                            itemInfo.text = imageItem.path;

                            EventCenter.getInstance().dispatch(itemInfo);
                        }
                    }

                    index++;
                }



                // Every branch of the loop ends here except the lab-image preview launch, which
                // returned earlier.
                finish();
            } else {
                Toast.makeText(this, "没有数据", Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == 1006) {
            if(requestCode == 100 && mode == MODE_AVATAR) {
                UserManager.getInstance().setNickName("http://image.assets-host.example/avatar/default_avatar.png", true);
                submitProfileImage("http://image.assets-host.example/avatar/default_avatar.png");
            }
            finish();
        } else {
            // A cancelled picker or any other result code finishes the activity without calling
            // setResult.
            finish();

        }
    }
    /**
     * Runs submitProfileImage only after the upload reports a non-empty URL; a null or empty URL
     * ends the chain silently.
     */
    private void uploadThenSubmit(String path) {
        MediaUploader.getInstance().uploadImageWithResult(path, new MediaUploader.ResultCallback() {
            @Override
            public void onComplete(String imageUrl) {
                if (StringUtils.isEmpty(imageUrl)) {
                    return;
                }

                submitProfileImage(imageUrl);
            }


        });
    }

    /**
     * The endpoint and JSON key depend on the mode at the time the upload completes. Background
     * mode posts "image" and updates setAvatarUrl. Every other mode posts "avatar_url" and calls
     * setNickName(url, false). The request is sent once with no callback, so its response is
     * ignored. A JSONException is only printed.
     */
    private void submitProfileImage(String url) {
        if (url == null) return;
        JSONObject object = new JSONObject();
        int uid = AppSettings.getUid();
        try {
            object.put("uid", uid);

            String urlAddress;
            if (mode == MODE_BACKGROUND) {
                urlAddress = "https://chatbot.api.sample-service.example/profile/user/background/post";
                UserManager.getInstance().setAvatarUrl(url);

                object.put("image", url);
            } else {
                urlAddress = "https://chatbot.api.sample-service.example/profile/user/avatar/post";
                UserManager.getInstance().setNickName(url, false);
                object.put("avatar_url", url);
            }

            ApiClient.postNoRetry(urlAddress, object.toString(), (ApiClient.ResultCallback) null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void uploadImage(String path) {
        MediaUploader.getInstance().uploadImage(path);
    }

    @Override
    public void finish() {
        // Glide's memory cache is cleared only on the main thread, because Glide requires
        // clearMemory to run there. It is also cleared only on the first finish call, since later
        // calls see isFinishing() already true.
        if (Util.isOnMainThread() && !isFinishing()) {
            Glide.get(this).clearMemory();
        }


        super.finish();
    }

    /**
     * Sends messages to Logger2.info at info level.
     */
    private static final class DebugLogHolder {
        static void info(String message) {
            cn.fenbedex.corelib.core.Logger2.info(message);
        }
    }
}
