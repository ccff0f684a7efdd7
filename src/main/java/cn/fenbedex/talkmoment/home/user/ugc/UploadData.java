package cn.fenbedex.talkmoment.home.user.ugc;

import com.lzy.imagepicker.bean.ImageItem;

/**
 * ImageUploadView.setData checks url first; image is used only when url is null.
 */
public class UploadData {
    public String url;  // If url is presented.
    public ImageItem image;  // If local image data is presented.
}
