// Stand-in for the lzy image picker (a modified, partly obfuscated fork), which no registry serves:
// the grid of the device's images (from the media store). The chosen ones come back as ImageItems
// under "extra_result_items" with result code 1004; with crop on, a single pick is cropped first.
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.view.CropImageView;
import com.lzy.imagepicker.view.GridSpacingItemDecoration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Lets the user pick images from the device's media store into the shared ImagePicker selection.
 * onCreate copies any selection passed under "IMAGES" into the picker, loads the images newest
 * first, builds a top bar and a four-column grid, and opens the camera at once if asked to. In
 * multi mode a tap toggles an image, up to the select limit. In single mode a tap replaces the
 * selection and either returns it or switches to a crop view. A camera shot's file path is kept in
 * the picker until onActivityResult turns it into an ImageItem. Every way out through "完成" calls
 * returnSelection, which sends the picker's list with code 1004.
 */
public class ImageGridActivity extends Activity {
    private static final int SPAN_COUNT = 4;
    private static final int REQUEST_TAKE_PHOTO = 1001;
    private static final String[] PROJECTION = {
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};

    private ImagePicker picker;
    private final ArrayList<ImageItem> images = new ArrayList<>();
    private Button doneButton;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private int cellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picker = ImagePicker.getInstance();
        ArrayList<ImageItem> picked = (ArrayList<ImageItem>) getIntent().getSerializableExtra(ImagePicker.EXTRA_IMAGES);
        if (picked != null) {
            picker.getSelectedImages().clear();
            picker.getSelectedImages().addAll(picked);
        }
        loadImages();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(createTopBar(picker.getTitle()));
        doneButton.setVisibility(picker.isMultiMode() ? View.VISIBLE : View.GONE);
        updateDoneButton();

        int spacing = picker.getSpacing();
        cellSize = (getResources().getDisplayMetrics().widthPixels - spacing * (SPAN_COUNT - 1)) / SPAN_COUNT;
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        grid.addItemDecoration(new GridSpacingItemDecoration(SPAN_COUNT, spacing, false));
        adapter = new GridAdapter();
        grid.setAdapter(adapter);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        if (getIntent().getBooleanExtra(ImagePicker.EXTRA_TAKE, false) || picker.isTakeOnOpen()) {
            takePhoto();
        }
    }

    /** Reads the images of the media store, newest first. */
    private void loadImages() {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                ImageItem item = new ImageItem();
                item.a = cursor.getString(0);
                item.path = item.b = cursor.getString(1);
                item.c = cursor.getLong(2);
                item.width = item.d = cursor.getInt(3);
                item.height = cursor.getInt(4);
                if (item.path != null) {
                    images.add(item);
                }
            }
        } finally {
            cursor.close();
        }
    }

    private LinearLayout createTopBar(String title) {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = new TextView(this);
        back.setText("<");
        back.setPadding(32, 24, 32, 24);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bar.addView(back);
        TextView titleView = new TextView(this);
        titleView.setText(title != null ? title : "图片");
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        doneButton = new Button(this);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });
        bar.addView(doneButton);
        return bar;
    }

    private void updateDoneButton() {
        int count = picker.getSelectedImages().size();
        doneButton.setText("完成(" + count + "/" + picker.getSelectLimit() + ")");
        doneButton.setEnabled(count > 0);
    }

    private int indexOfSelected(ImageItem item) {
        ArrayList<ImageItem> selected = picker.getSelectedImages();
        for (int i = 0; i < selected.size(); i++) {
            if (item.path.equals(selected.get(i).path)) {
                return i;
            }
        }
        return -1;
    }

    private void onImageClick(ImageItem item) {
        ArrayList<ImageItem> selected = picker.getSelectedImages();
        if (!picker.isMultiMode()) {
            selected.clear();
            selected.add(item);
            if (picker.isCrop()) {
                showCrop(item);
            } else {
                returnSelection();
            }
            return;
        }
        int index = indexOfSelected(item);
        if (index >= 0) {
            selected.remove(index);
        } else if (selected.size() >= picker.getSelectLimit()) {
            Toast.makeText(this, "最多选择" + picker.getSelectLimit() + "张图片", Toast.LENGTH_SHORT).show();
            return;
        } else {
            selected.add(item);
        }
        updateDoneButton();
        adapter.notifyDataSetChanged();
    }

    private void returnSelection() {
        Intent data = new Intent();
        data.putExtra(ImagePicker.EXTRA_RESULT_ITEMS, picker.getSelectedImages());
        setResult(ImagePicker.RESULT_CODE_ITEMS, data);
        finish();
    }

    /** Opens the camera app, if the device has one, to take a photo into a new file. */
    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(),
                "IMG_" + System.currentTimeMillis() + ".jpg");
        picker.setTakeImagePath(file.getAbsolutePath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TAKE_PHOTO) {
            return;
        }
        String path = picker.c();
        if (resultCode != RESULT_OK || path == null || !new File(path).exists()) {
            picker.setTakeImagePath(null);
            return;
        }
        ImageItem item = fileItem(path);
        ArrayList<ImageItem> selected = picker.getSelectedImages();
        if (!picker.isMultiMode()) {
            selected.clear();
        }
        selected.add(item);
        if (!picker.isMultiMode() && picker.isCrop()) {
            showCrop(item);
        } else {
            returnSelection();
        }
    }

    /** Decodes the image at path at no less than size pixels a side (it is loaded without a loader). */
    static Bitmap decodeSampled(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static ImageItem fileItem(String path) {
        File file = new File(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        ImageItem item = new ImageItem();
        item.a = file.getName();
        item.path = item.b = path;
        item.c = file.length();
        item.width = item.d = options.outWidth;
        item.height = options.outHeight;
        return item;
    }

    /** Shows the image under the crop frame; "完成" saves the cut and returns it as the pick. */
    private void showCrop(final ImageItem item) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(createTopBar("裁剪"));
        doneButton.setText("完成");
        final CropImageView cropView = new CropImageView(this);
        cropView.setFocus(CropImageView.c.RECTANGLE, picker.getFocusWidth(), picker.getFocusHeight());
        cropView.setImageBitmap(decodeSampled(item.path, getResources().getDisplayMetrics().widthPixels));
        root.addView(cropView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = cropView.getCropBitmap(picker.getOutPutX(), picker.getOutPutY());
                String path = bitmap != null ? saveCrop(bitmap) : null;
                if (path == null) {
                    Toast.makeText(ImageGridActivity.this, "裁剪失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                picker.getSelectedImages().clear();
                picker.getSelectedImages().add(fileItem(path));
                returnSelection();
            }
        });
        setContentView(root);
    }

    private String saveCrop(Bitmap bitmap) {
        File dir = new File(getCacheDir(), "crop");
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    private class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int cameraCells = picker.isShowCamera() ? 1 : 0;

        @Override
        public int getItemCount() {
            return images.size() + cameraCells;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout cell = new FrameLayout(ImageGridActivity.this);
            cell.setLayoutParams(new RecyclerView.LayoutParams(cellSize, cellSize));
            ImageView imageView = new ImageView(ImageGridActivity.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(imageView, new FrameLayout.LayoutParams(cellSize, cellSize));
            TextView mark = new TextView(ImageGridActivity.this);
            mark.setTextColor(0xFFFFFFFF);
            mark.setBackgroundColor(0x80000000);
            mark.setGravity(Gravity.CENTER);
            cell.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FrameLayout cell = (FrameLayout) holder.itemView;
            ImageView imageView = (ImageView) cell.getChildAt(0);
            TextView mark = (TextView) cell.getChildAt(1);
            if (position < cameraCells) {
                imageView.setImageDrawable(null);
                mark.setText("拍照");
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePhoto();
                    }
                });
                return;
            }
            final ImageItem item = images.get(position - cameraCells);
            if (picker.getImageLoader() != null) {
                picker.getImageLoader().loadThumbnail(ImageGridActivity.this, item.path, imageView, cellSize, cellSize);
            } else {
                imageView.setImageBitmap(decodeSampled(item.path, cellSize));
            }
            int index = indexOfSelected(item);
            mark.setText(picker.isMultiMode() && index >= 0 ? String.valueOf(index + 1) : "");
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageClick(item);
                }
            });
        }
    }
}
