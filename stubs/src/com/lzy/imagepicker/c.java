// Stand-in for the lzy image picker (a modified, partly obfuscated fork), which no registry serves:
// the picker under the obfuscated name the app sets it up by. a() is the one ImagePicker; the
// setters below change its settings.
package com.lzy.imagepicker;

import com.lzy.imagepicker.loader.ImageLoader;
import com.lzy.imagepicker.view.CropImageView;

import java.util.List;

public class c extends ImagePicker {
    c() {
    }

    public static c a() {
        return (c) getInstance();
    }

    /** Starts a new pick: the selection and the taken photo of the last one are dropped. */
    public void setup(String query) {
        selectedImages.clear();
        takeImagePath = null;
    }

    public void a(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /** The shape of the crop frame: a rectangle, the only one there is. */
    public void a(CropImageView.c style) {
    }

    /** Selection limit in multi mode. */
    public void a(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    /** Open the camera at once. */
    public void a(boolean takeOnOpen) {
        this.takeOnOpen = takeOnOpen;
    }

    /** The folder list: the media store is read afresh on each pick, so there is none to keep. */
    public void a(List folders) {
    }

    /** A fork setting this stand-in has no use for. */
    public void b(boolean value) {
    }

    /** Spacing of the grid, in pixels. */
    public void b(int spacing) {
        this.spacing = spacing;
    }

    /** The title of the picker screen. */
    public void c(String title) {
        this.title = title;
    }

    public void c(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public void c(int outPutX) {
        this.outPutX = outPutX;
    }

    public void d(boolean crop) {
        this.crop = crop;
    }

    public void d(int outPutY) {
        this.outPutY = outPutY;
    }

    public void e(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public void e(int focusWidth) {
        this.focusWidth = focusWidth;
    }

    /** A fork setting this stand-in has no use for. */
    public void f(boolean value) {
    }

    public void f(int focusHeight) {
        this.focusHeight = focusHeight;
    }

    /** Save the crop as a rectangle: with a rectangular frame, it always is. */
    public void g(boolean saveRectangle) {
    }
}
