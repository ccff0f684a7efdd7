// Stand-in for the lzy image picker (a modified, partly obfuscated fork), which no registry serves:
// the picker's settings and the current selection, shared by its screens. One object; the app sets
// it up under its obfuscated name (c, which adds the setters) and reads it under this one.
package com.lzy.imagepicker;

import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.loader.ImageLoader;

import java.util.ArrayList;

public class ImagePicker {
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
    public static final String EXTRA_IMAGE_ITEMS = "extra_image_items";
    public static final String EXTRA_SELECTED_IMAGE_POSITION = "selected_image_position";
    public static final String EXTRA_IS_ORIGIN = "isOrigin";
    public static final String EXTRA_TAKE = "TAKE";
    public static final String EXTRA_IMAGES = "IMAGES";
    public static final int RESULT_CODE_ITEMS = 1004;
    public static final int RESULT_CODE_BACK = 1005;

    private static c instance;

    ImageLoader imageLoader;
    boolean multiMode = true;
    int selectLimit = 9;
    boolean crop = true;
    boolean showCamera = true;
    boolean takeOnOpen;
    int focusWidth;
    int focusHeight;
    int outPutX = 800;
    int outPutY = 800;
    int spacing;
    String title;
    String takeImagePath;
    final ArrayList<ImageItem> selectedImages = new ArrayList<>();

    ImagePicker() {
    }

    public static synchronized ImagePicker getInstance() {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    public ArrayList<ImageItem> getSelectedImages() {
        return selectedImages;
    }

    /** The path of the photo taken with the camera in this pick, or null. */
    public String c() {
        return takeImagePath;
    }

    public void setTakeImagePath(String path) {
        takeImagePath = path;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public boolean isCrop() {
        return crop;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public boolean isTakeOnOpen() {
        return takeOnOpen;
    }

    public int getFocusWidth() {
        return focusWidth;
    }

    public int getFocusHeight() {
        return focusHeight;
    }

    public int getOutPutX() {
        return outPutX;
    }

    public int getOutPutY() {
        return outPutY;
    }

    public int getSpacing() {
        return spacing;
    }

    public String getTitle() {
        return title;
    }
}
