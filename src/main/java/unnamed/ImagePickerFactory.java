/*
 * Builds configured pickers from c.a(), one method per screen that needs image selection. Each
 * method sets a PickerImageLoader and then applies a fixed sequence of setter calls. The methods
 * differ in the title string, in which setters they call and in the values they pass. Cropping
 * builders pass the screen width to both f and e and 800 to both c and d. Grid builders pass the
 * screen height minus a 98-based offset to f and a 4-based value to b. The Context given to the
 * constructor is used only to read screen size and offsets.
 */
package unnamed;

import android.content.Context;

import com.lzy.imagepicker.c;
import com.lzy.imagepicker.view.CropImageView;

import java.util.List;

import cn.fenbedex.corelib.core.ui.ViewUtil;

/**
 * 图片选择器工厂类
 * 功能：提供多种预配置的图片选择器创建方法
 */
public class ImagePickerFactory {
    /**
     * Read on every call, so screen size is measured when a picker is built, not when the factory
     * is created.
     */
    private Context context;

    public ImagePickerFactory(Context context) {
        this.context = context;
    }

    /**
     * 创建头像选择器
     * @return 配置好的头像选择器
     */
    public c createAvatarPicker() {
        c picker = c.a();
        picker.c("设置为默认头像");
        picker.a(new PickerImageLoader());
        picker.c(false);

        //裁剪
        picker.a(CropImageView.c.RECTANGLE);
        // The same width goes to both f and e, while c and d each get a fixed 800.
        Integer screenWidth = ViewUtil.getScreenWidth(context);
        picker.f(screenWidth);
        picker.e(screenWidth);
        picker.c(800);
        picker.d(800);
        picker.d(true);

        picker.e(true);
        picker.f(true);
        picker.g(true);
        picker.a(false);
        return picker;
    }

    /**
     * 创建带裁剪选项的图片选择器
     * @param isCrop 是否启用裁剪
     * @return 配置好的图片选择器
     */
    public c createPickerWithCrop(boolean isCrop) {
        // Same sequence as createAvatarPicker, except that d receives isCrop and a receives true
        // instead of false.
        c picker = c.a();
        picker.c("设置为默认头像");
        picker.a(new PickerImageLoader());
        picker.c(false);
        //裁剪
        picker.a(CropImageView.c.RECTANGLE);
        Integer screenWidth = ViewUtil.getScreenWidth(context);
        picker.f(screenWidth);
        picker.e(screenWidth);
        picker.c(800);
        picker.d(800);
        picker.d(isCrop);

        picker.e(true);
        picker.f(true);
        picker.g(true);
        picker.a(true);
        return picker;
    }

    /**
     * 创建封面选择器
     * @return 配置好的封面选择器
     */
    public c createCoverPicker() {
        c picker = c.a();
        picker.c("设置为默认头像");
        picker.a(new PickerImageLoader());
        picker.c(false);
        //裁剪
        picker.a(CropImageView.c.RECTANGLE);
        Integer screenWidth = ViewUtil.getScreenWidth(context);
        picker.f(screenWidth);
        picker.e(screenWidth);
        picker.c(800);
        picker.d(800);
        picker.d(true);

        // Differs from createAvatarPicker by passing false to e; the second a(false) below repeats
        // the call above with the same value.
        picker.e(false);
        picker.f(true);
        picker.g(true);
        picker.a(false);

        picker.a(false);

        return picker;
    }

    /**
     * 创建网格图片选择器
     * @return 配置好的网格图片选择器
     */
    public c createGridPicker() {
        c picker = c.a();
        picker.a(new PickerImageLoader());
        picker.c(false);
        picker.b(true);
        Integer gridWidth = ViewUtil.getScreenWidth(context);
        // The height is the screen height minus ViewUtil.dp(context, 98). For a 2000-pixel-tall
        // screen where that call returns 294, f gets 1706 while e gets the full width.
        Integer gridHeight = ViewUtil.getScreenHeight(context) - ViewUtil.dp(context, 98);
        picker.b(ViewUtil.dp(context, 4));
        picker.f(gridHeight);
        picker.e(gridWidth);
        picker.d(false);
        picker.e(false);
        picker.f(true);
        picker.b(false);
        picker.g(true);
        picker.a(false);
        return picker;
    }

    /**
     * 创建可选择的网格图片选择器
     * @return 配置好的可选择网格图片选择器
     */
    public c createSelectableGridPicker() {
        c picker = c.a();
        picker.a(new PickerImageLoader());
        picker.c(false);
        picker.b(true);
        // Differs from createGridPicker by passing a null List to a and true to e.
        picker.a((List) null);
        Integer gridWidth = ViewUtil.getScreenWidth(context);
        Integer gridHeight = ViewUtil.getScreenHeight(context) - ViewUtil.dp(context, 98);
        picker.b(ViewUtil.dp(context, 4));
        picker.f(gridHeight);
        picker.e(gridWidth);
        picker.d(false);
        picker.e(true);
        picker.f(true);
        picker.b(false);
        picker.g(true);
        picker.a(false);
        return picker;
    }

    /**
     * 创建带数量参数的图片选择器
     * @param limit 传给选择器的数量
     * @return 配置好的图片选择器
     */
    public c createPickerWithLimit(int limit) {
        c picker = c.a();
        picker.a(new PickerImageLoader());
        // Unlike the two grid builders above, c receives true here, and the final call passes
        // limit to a.
        picker.c(true);
        picker.a((List) null);
        Integer gridWidth = ViewUtil.getScreenWidth(context);
        Integer gridHeight = ViewUtil.getScreenHeight(context) - ViewUtil.dp(context, 98);
        picker.b(ViewUtil.dp(context, 4));
        picker.f(gridHeight);
        picker.e(gridWidth);
        picker.d(false);
        picker.e(true);
        picker.f(true);
        picker.b(false);
        picker.g(true);
        picker.a(false);

        // limit is passed through unchanged with no range check, so zero or negative values reach
        // the picker as given.
        picker.a(limit);
        return picker;
    }

    /**
     * 创建背景图片选择器
     * @return 配置好的背景图片选择器
     */
    public c createBackgroundPicker() {
        c picker = c.a();
        // Same calls and values as createAvatarPicker; only the title string differs.
        picker.c("设置为默认头像背景");
        picker.a(new PickerImageLoader());
        picker.c(false);
        //裁剪
        picker.a(CropImageView.c.RECTANGLE);

        Integer screenWidth = ViewUtil.getScreenWidth(context);
        picker.f(screenWidth);
        picker.e(screenWidth);
        picker.c(800);
        picker.d(800);
        picker.d(true);

        picker.e(true);
        picker.f(true);
        picker.g(true);
        picker.a(false);
        return picker;
    }

    /**
     * 创建社群头像选择器
     * @return 配置好的社群头像选择器
     */
    public c createCirclePicker() {
        c picker = c.a();
        // Identical to createBackgroundPicker apart from the title string, as is
        // createCircleCoverPicker below.
        picker.c("设置社群头像");
        picker.a(new PickerImageLoader());
        picker.c(false);
        //裁剪
        picker.a(CropImageView.c.RECTANGLE);
        Integer screenWidth = ViewUtil.getScreenWidth(this.context);
        picker.f(screenWidth);
        picker.e(screenWidth);
        picker.c(800);
        picker.d(800);
        picker.d(true);

        picker.e(true);
        picker.f(true);
        picker.g(true);
        picker.a(false);
        return picker;
    }

    /**
     * 创建圈子图片选择器
     * @return 配置好的圈子图片选择器
     */
    public c createCircleCoverPicker() {
        c picker = c.a();
        picker.c("设置圈子");
        picker.a(new PickerImageLoader());
        picker.c(false);
        //裁剪
        picker.a(CropImageView.c.RECTANGLE);
        Integer screenWidth = ViewUtil.getScreenWidth(this.context);
        picker.f(screenWidth);
        picker.e(screenWidth);
        picker.c(800);
        picker.d(800);
        picker.d(true);

        picker.e(true);
        picker.f(true);
        picker.g(true);
        picker.a(false);
        return picker;
    }

    /**
     * 创建相册图片选择器
     * @param isCrop 是否启用裁剪
     * @return 配置好的相册图片选择器
     */
    public c createAlbumPicker(boolean isCrop) {
        c picker = c.a();
        picker.c("图片选择");
        picker.a(new PickerImageLoader());
        picker.c(false);
        //裁剪
        if (isCrop) {
            picker.d(true);
            picker.a(CropImageView.c.RECTANGLE);
            Integer width = ViewUtil.getScreenWidth(this.context);
            picker.f(width);
            picker.e(width);
            picker.g(true);
        } else {
            picker.d(false);
        }

        //参数
        picker.e(true);
        picker.f(true);
        picker.a(false);
        return picker;
    }
}
