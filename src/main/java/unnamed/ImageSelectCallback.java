package unnamed;

/**
 * 图片选择的回调
 */
public interface ImageSelectCallback {

    /*
      * 图片选择
      * */
    void onSelected(String imagePath);

    /**
     * 是否压缩
     */
    boolean isCompressEnabled();

    /*
      * 图片结果
      * */
    void onResult(String imagePath);

}
