/*
 * Lets the user fill an ordered list of template photo slots by picking images from device albums
 * and cropping each one with UCrop to its slot's size. It then hands a finished command string to
 * VideoConfirmActivity. onCreate reads the slots and template data from the intent, and once
 * storage permission is granted, loadFolders fills the three-column grid and the album popup.
 * Tapping a grid photo crops it into the slot at currentIndex; the crop result stores its Uri in
 * that slot and highlights the next empty slot. onDone builds the command from incParam, and
 * several paths log analytics events with the count of filled slots.
 */
package com.ev.vision.pictureselect;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ev.hooahapp.R;
import com.ev.vision.activity.BaseActivity;
import com.ev.vision.activity.VideoConfirmActivity;
import com.ev.vision.analytics.EventTracker;
import com.ev.vision.model.PhotoSize;
import com.ev.vision.model.UrlConstants;
import com.ev.vision.permission.PermissionUtils;
import com.ev.vision.pictureselect.adapter.AlbumAdapter;
import com.ev.vision.pictureselect.adapter.BottomAdapter;
import com.ev.vision.pictureselect.adapter.PhotoAdapter;
import com.ev.vision.pictureselect.loader.PictureLoader;
import com.ev.vision.pictureselect.model.AlbumFolder;
import com.ev.vision.pictureselect.model.PictureItem;
import com.ev.vision.pictureselect.widget.FolderPopupWindow;
import com.ev.vision.pictureselect.widget.PictureSelectorBottomView;
import com.ev.vision.util.FileUtils;
import com.ev.vision.util.ImageLoader;
import com.ev.vision.util.ImageSaver;
import com.ev.vision.util.ToastUtil;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureSelectorActivity extends BaseActivity implements View.OnClickListener,
        PhotoAdapter.OnPhotoClickListener, AlbumAdapter.OnAlbumSelectedListener,
        BottomAdapter.OnBottomItemSelectedListener, PictureSelectorBottomView.OnDoneListener {

    private RelativeLayout titleLayout;
    private TextView titleView;
    private RecyclerView recyclerView;

    private PhotoAdapter adapter;

    private PictureLoader pictureLoader;

    private FolderPopupWindow folderPopup;
    private PictureSelectorBottomView bottomView;
    private List<PictureItem> albumImages = new ArrayList<>();
    /**
     * One entry per template slot, in order; onCreate sets each path to the template's default
     * image for that slot, and a finished crop sets its uri.
     */
    private ArrayList<PhotoSize> photoInfoList;
    /**
     * Command template from the caller with {$...} placeholders; buildCommand fills them and
     * appends the output path.
     */
    private String incParam;
    /**
     * Directory of the template's files; listImagesWithPrefix scans it for input images, template
     * images and template videos.
     */
    private String filePath;
    private int frameCount;
    private String templateId;

    private String heightWidthRatio;

    private String smallImagePath;

    /**
     * Index in photoInfoList of the slot the next crop fills; it also names the crop file, and it
     * changes on bottom-bar selection and after each crop.
     */
    private int currentIndex = 0;

    public static int REQUEST_CONFIRM_VIDEO = 1000;
    public static int RESULT_EDIT = 1001;
    public static int RESULT_FINISH = 1002;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_selector);

        Intent intent = getIntent();
        if (intent != null) {
            filePath = intent.getStringExtra("file_path_extra");
            templateId = intent.getStringExtra("id_extra");
            // With several default images, the listed paths are replaced by names rebuilt from the
            // index, so the order follows the numeric suffix rather than the directory listing;
            // for example, three files give input_image_0.jpg to input_image_2.jpg under filePath,
            // while a single file keeps its listed path.
            List<String> imgPaths = listImagesWithPrefix("input_image_");
            List<String> tempImgPaths = new ArrayList<>();
            if (imgPaths.size() > 0) {
                if (imgPaths.size() != 1) {
                    //input_image_0.jpg input_image_1.jpg input_image_2.jpg ..... input_image_n.jpg
                    String commonPart = filePath + File.separator + "input_image_";
                    for (int i = 0; i < imgPaths.size(); i++) {
                        tempImgPaths.add(commonPart + i + ".jpg");
                    }
                    imgPaths = tempImgPaths;
                }
            }
            photoInfoList = (ArrayList<PhotoSize>) intent.getSerializableExtra("photo_info_extra");
            incParam = intent.getStringExtra("inc_extra");
            heightWidthRatio = intent.getStringExtra("h_w_ratio_extra");

            smallImagePath = intent.getStringExtra("small_img_extra");

            frameCount = intent.getIntExtra("video_frame_count", 0);

            // Slots and default images are paired by index up to the shorter list, so four slots
            // and three images leave the fourth slot's path unset.
            if (photoInfoList != null) {
                int length = Math.min(photoInfoList.size(), imgPaths.size());
                for (int i = 0; i < length; i++) {
                    PhotoSize photoInfo = photoInfoList.get(i);
                    photoInfo.path = imgPaths.get(i);
                }
            }

        }

        titleLayout = findViewById(R.id.rl_picture_title);
        titleView = findViewById(R.id.picture_title);
        titleView.setOnClickListener(this);
        recyclerView = findViewById(R.id.picture_recycler);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PhotoAdapter();
        adapter.onItemClickListener = this;
        recyclerView.setAdapter(adapter);
        folderPopup = new FolderPopupWindow(this);
        folderPopup.arrowView = titleView;
        folderPopup.folderAdapter.listener = this;
        bottomView = findViewById(R.id.picture_selector_bottom_view);
        bottomView.setPictureBottomItemListener(this);
        View backView = findViewById(R.id.picture_left_back);
        backView.setOnClickListener(this);

        pictureLoader = new PictureLoader(this);
        bottomView.setDataList(photoInfoList);
        bottomView.setPictureBottomDoneListener(this);
        // The watermark downloaded here is saved to watermarkPath. buildCommand falls back to a
        // bundled one if the file is missing or empty.
        if (!TextUtils.isEmpty(UrlConstants.watermarkUrl)) {
            ImageLoader.loadBitmapCallback(this, UrlConstants.watermarkUrl, bitmap -> {
                if (bitmap != null) {//加载水印
                    ImageSaver.save(bitmap, FileUtils.watermarkPath);
                }
            });
        }

        // Albums load at once only with storage permission; otherwise loading waits for
        // onRequestPermissionsResult, and a dialog comes first when a rationale should be shown,
        // whose negative choice only shows a toast.
        boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) {
            loadFolders();
        } else if (PermissionUtils.shouldShowRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionUtils.showPermissionDialog(this, (dialog, which) -> {
                ToastUtil.showToast(R.string.load_storage_permission_not_granted);
            }, (dialog, which) -> {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(PictureSelectorActivity.this, permissions, 1003);
            });
        } else {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, 1003);
        }
    }

    private void loadFolders() {
        // The loader reports every album; the first is marked selected and its images become the
        // grid content and the album popup's list.
        pictureLoader.loadAlbums(data -> {
            if (data.size() > 0) {
                AlbumFolder firstFolder = data.get(0);
                firstFolder.selected = true;
                List<PictureItem> imageFolder = firstFolder.getImages();
                // On the first load albumImages is empty, so this is always true. It holds the
                // images shown in the grid, not user choices.
                if (imageFolder.size() >= albumImages.size()) {
                    albumImages = imageFolder;
                    AlbumAdapter albumAdapter = folderPopup.folderAdapter;
                    albumAdapter.albums = data;
                    albumAdapter.notifyDataSetChanged();
                }
            }
            // The grid items are set even when no album came back; in that case the grid shows the
            // current, possibly empty, list.
            if (adapter != null) {
                if (albumImages == null) {
                    albumImages = new ArrayList<>();
                }
                adapter.setItems(albumImages);
            }

        });
    }

    @Override
    public void onAlbumSelected(String name, List<PictureItem> images) {
        titleView.setText(name);
        adapter.setItems(images);
        folderPopup.dismiss();
    }

    @Override
    public void onItemClick(String path) {
        File cropPath = new File(FileUtils.cropDir);
        if (!cropPath.exists()) {
            cropPath.mkdirs();
        }
        if (cropPath.canWrite()) {
            cropPath.setWritable(true);
        }
        // Naming the file by slot index means cropping the same slot again overwrites its earlier
        // crop.
        String destinationFileName = FileUtils.cropDir + "crop_"+currentIndex+".jpg";
        File destinationFile = new File(destinationFileName);
        try {
            if (!destinationFile.exists()) {
                destinationFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (photoInfoList != null && photoInfoList.size() > currentIndex) {
            PhotoSize photoSize = photoInfoList.get(currentIndex);
            int width = photoSize.width;
            int height =photoSize.height;
            Uri sourceUri = Uri.fromFile(new File(path));
            Uri destUri = Uri.fromFile(new File(destinationFileName));
            UCrop.Options options = new UCrop.Options();
            options.setHideBottomControls(true);
            options.setStatusBarColor(0xCB000000);
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            UCrop.of(sourceUri, destUri)
                    .withAspectRatio(width, height)
                    .withMaxResultSize(width, height)
                    .withOptions(options)
                    .start(this);
        }
    }

    @Override
    public void onItemSelected(int position) {
        // Called when the bottom bar selects a slot; the next crop goes into that slot.
        currentIndex = position;
    }

    @Override
    public void onDone() {
        // buildCommand runs here on the main thread and may decode, rescale and rewrite crop
        // files.
        Intent intent = new Intent(this, VideoConfirmActivity.class);
        intent.putExtra("inc_extra", buildCommand());
        intent.putExtra("small_img_extra", smallImagePath);
        intent.putExtra("video_frame_count", frameCount);
        intent.putExtra("id_extra", templateId);
        // The confirm screen replies with RESULT_FINISH or RESULT_EDIT, handled in
        // onActivityResult.
        startActivityForResult(intent, REQUEST_CONFIRM_VIDEO);

        Bundle bundle = new Bundle();
        bundle.putString("param_template_id", templateId);
        // The count is the number of slots holding a crop Uri, not the total number of slots.
        int count = 0;
        if (photoInfoList != null && photoInfoList.size() > 0) {
            for (PhotoSize photoSize : photoInfoList) {
                if (photoSize.uri != null) {
                    count++;
                }
            }
        }
        bundle.putInt("param_selected_count", count);
        EventTracker.trackEvent("event_g_generate", bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            Uri resultUri = UCrop.getOutput(data);

            if (photoInfoList != null && photoInfoList.size() > currentIndex && resultUri != null) {
                photoInfoList.get(currentIndex).uri = resultUri;
                if (bottomView.adapter != null) {
                    // select the first photo that has not been cropped yet, or the first one
                    BottomAdapter bottomAdapter = bottomView.adapter;
                    // With slots [cropped, empty, cropped], nextIndex becomes 1; when every slot
                    // is cropped, no empty slot is found and it stays 0.
                    int nextIndex = 0;
                    if (bottomAdapter.items != null && bottomAdapter.items.size() > 0) {
                        for (int i = 0; i < bottomAdapter.items.size(); i++) {
                            if (bottomAdapter.items.get(i).uri == null) {
                                nextIndex = i;
                                break;
                            }
                        }
                    }
                    if (bottomAdapter.items != null && bottomAdapter.items.size() > 0) {
                        for (int i = 0; i < bottomAdapter.items.size(); i++) {
                            bottomAdapter.items.get(i).checked = i == nextIndex;
                        }
                    }
                    // The highlighted slot takes the next crop.
                    currentIndex = nextIndex;
                    bottomView.adapter.notifyDataSetChanged();
                    // Refreshes the picked-versus-total counter now that the slot's uri has
                    // changed.
                    bottomView.updateNum(bottomView.adapter.countPicked(),
                            bottomView.adapter.getItemCount());
                }
            }

            Bundle bundle = new Bundle();
            bundle.putString("param_template_id", templateId);
            EventTracker.trackEvent("event_g_adok", bundle);

            // After 300 ms, the bottom strip scrolls by one size_50dp step, but only when it has
            // more than three slots and the highlighted slot is not the last.
            bottomView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PictureSelectorBottomView view = bottomView;
                    // currentIndex is read when the task runs, so it sees the value set above.
                    int index = currentIndex;
                    if (view.adapter != null && view.adapter.getItemCount() > 3 && view.bottomList != null
                            && index != view.adapter.getItemCount() - 1) {
                        int offset = view.context.getResources().getDimensionPixelSize(R.dimen.size_50dp);
                        view.bottomList.scrollBy(offset, 0);
                    }
                }
            }, 300);

        } else if (requestCode == REQUEST_CONFIRM_VIDEO) {
            // RESULT_FINISH closes this screen as well; RESULT_EDIT keeps it open with the current
            // slots and crops.
            if (resultCode == RESULT_FINISH) {
                finish();
            } else if (resultCode == RESULT_EDIT) {

                Bundle bundle = new Bundle();
                bundle.putString("param_template_id", templateId);
                int count = 0;
                if (photoInfoList != null && photoInfoList.size() > 0) {
                    for (PhotoSize photoSize : photoInfoList) {
                        if (photoSize.uri != null) {
                            count++;
                        }
                    }
                }
                bundle.putInt("param_selected_count", count);
                EventTracker.trackEvent("event_f_edit", bundle);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;
        // Any entry other than PERMISSION_GRANTED clears the flag, and it stays cleared; the
        // request code is not checked.
        for (int grantResult : grantResults) {
            if (!granted || grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        if (granted) {
            loadFolders();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.picture_left_back:
                // Back first closes an open album popup; only when none is open does it log the
                // cancel event and finish.
                if (folderPopup.isShowing()) {
                    folderPopup.dismiss();
                } else {
                    reportCancelEvent();
                    finish();
                }
                break;
            case R.id.picture_title:
                if (folderPopup.isShowing()) {
                    folderPopup.dismiss();
                } else {
                    // The popup opens only after loadFolders has produced images.
                    if (albumImages != null && albumImages.size() > 0) {
                        folderPopup.showAsDropDown(titleLayout);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Collects one Uri per slot in slot order, using the crop when present and the template
     * default otherwise, substitutes them into incParam, then substitutes template files and the
     * watermark, and finally appends '#' and a new output path.
     */
    private String buildCommand() {
        List<Uri> imagesUri = new ArrayList<>();
        for (int i = 0; i < photoInfoList.size(); i++) {
            PhotoSize photo = photoInfoList.get(i);
            if (photo.uri != null) {
                imagesUri.add(photo.uri);
                Bitmap curBitmap = BitmapFactory.decodeFile(photo.uri.getPath());
                // A crop already as tall or as wide as its slot is used as is; only a crop smaller
                // in both dimensions is scaled up. For example, a 360 by 640 crop in a 720 by 1280
                // slot gets ratios of 2.0 and 2.0 and is saved at 720 by 1280 as crop_<i>.jpg, the
                // name onItemClick gave this slot's crop.
                if (curBitmap.getHeight()>=photo.height || curBitmap.getWidth()>=photo.width) {
                    continue;
                } else {
                    float widthRatio = (photo.width+0.0f)/curBitmap.getWidth();
                    float heightRatio =(photo.height+0.0f)/curBitmap.getHeight();
                    int bitmapWidth = curBitmap.getWidth();
                    int bitmapHeight = curBitmap.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.postScale(widthRatio, heightRatio);
                    Bitmap resultBitmap = Bitmap.createBitmap(curBitmap, 0, 0, bitmapWidth, bitmapHeight,
                            matrix, true);
                    FileUtils.saveBitmap(resultBitmap, FileUtils.cropDir, "crop_" + i + ".jpg");

                }
            } else {
                //检查本地文件是否存在
                File file = new File(photo.path);
                // A slot without a crop falls back to the template's default image for that
                // position.
                if (file.exists()) {
                    imagesUri.add(Uri.fromFile(file));
                } else {
                    // Added all the same, so the later images keep their own placeholders.
                    imagesUri.add(Uri.fromFile(file));
                    Bundle bundle = new Bundle();
                    bundle.putString("param_template_id", templateId);
                    // Logs one failure event for each slot whose default image is missing.
                    EventTracker.trackEvent("event_g_generate_failed", bundle);
                }
            }
        }

        // Placeholders look like {$input_image_0}; input images match by slot position, while
        // template images and videos match by their position in the directory listing.
        String command = replaceUriPlaceholders(incParam, "input_image_", imagesUri);
        command = replaceImagePlaceholders(command, "template_image_", listImagesWithPrefix("template_image_"));
        command = replaceImagePlaceholders(command, "template_video_", listImagesWithPrefix("template_video_"));

        File watermarkFile = new File(FileUtils.watermarkPath);
        if (!watermarkFile.exists() || FileUtils.fileSize(FileUtils.watermarkPath) == 0) {
            ImageSaver.save(ImageSaver.loadWatermark(this), FileUtils.watermarkPath);
        }
        command = replaceMarkPlaceholder(command, FileUtils.watermarkPath);

        File dir = new File(FileUtils.videoWorkDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String ratioTag;
        if (heightWidthRatio != null) {
            // A ratio of 9:16 becomes the tag 9r16; with no ratio the tag is 16r9.
            ratioTag = heightWidthRatio.replace(":", "r");
        } else {
            ratioTag = "16r9";
        }

        // For example, templateId 42 with ratio 9:16 gives videoWorkDir/video42_9r16_<millis>.mp4. The
        // millisecond timestamp keeps repeated runs from reusing a name.
        String outputPath = FileUtils.videoWorkDir + File.separator + "video" + templateId +"_"+ratioTag +"_"+ System.currentTimeMillis() + ".mp4";
        // The caller receives the filled command and the output path joined by a single '#'.
        return command + "#" + outputPath;

    }

    /**
     * Returns the absolute paths of files in filePath whose names start with prefix, in the order
     * FileUtils.listFiles gives them, or an empty list when no files come back.
     */
    private List<String> listImagesWithPrefix(String prefix) {
        List<String> images = new ArrayList<>();
        File[] files = FileUtils.listFiles(filePath);
        if (files != null && files.length > 0) {
            for (File imgFile : files) {
                String name = imgFile.getName();
                if (name.startsWith(prefix)) {
                    images.add(imgFile.getAbsolutePath());
                }
            }
        }
        return images;
    }

    /**
     * For each index i, replaces the first occurrence of {$prefix<i>} with the i-th entry;
     * placeholders that are not found are left as they are.
     */
    private static String replaceImagePlaceholders(String src, String prefix, List<String> replaceWith) {
        StringBuilder srcBuilder = new StringBuilder(src);
        for (int i = 0; i < replaceWith.size(); i++) {
            String searchStr = "{$" + prefix + i + "}";
            int index = srcBuilder.indexOf(searchStr);
            if (index > 0) {
                srcBuilder.replace(index, index + searchStr.length(), replaceWith.get(i));
            }
        }
        return srcBuilder.toString();
    }

    /**
     * Does the same substitution for Uris using each Uri's string form, and expects src to contain
     * a placeholder for every index from 0 to size-1.
     */
    private static String replaceUriPlaceholders(String src, String prefix, List<Uri> replaceWith) {
        StringBuilder srcBuilder = new StringBuilder(src);
        for (int i = 0; i < replaceWith.size(); i++) {
            final String SEARCH_STR = "{$" + prefix + i + "}";
            int index = srcBuilder.indexOf(SEARCH_STR);
            srcBuilder.replace(index, index + SEARCH_STR.length(), replaceWith.get(i).toString());
        }
        return srcBuilder.toString();
    }

    /**
     * Replaces at most two occurrences of {$hooah_mark_0} with the watermark path, one per loop
     * pass.
     */
    private static String replaceMarkPlaceholder(String src, String replaceWith) {
        int totalNum = 2;
        StringBuilder srcBuilder = new StringBuilder(src);
        final String SEARCH_STR = "{$hooah_mark_0}";
        for (int i = 0; i < totalNum; i++) {
            int index = srcBuilder.indexOf(SEARCH_STR);
            if (index > 0) {
                srcBuilder.replace(index, index + SEARCH_STR.length(), replaceWith);
            }
        }
        return srcBuilder.toString();
    }

    @Override
    public void onBackPressed() {
        // The system back action logs the same cancel event as the on-screen back button.
        reportCancelEvent();
        super.onBackPressed();
    }

    /**
     * Logs the cancel event with the template id and the number of slots holding a crop Uri.
     */
    private void reportCancelEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("param_template_id", templateId);
        int count = 0;
        if (photoInfoList != null && photoInfoList.size() > 0) {
            for (PhotoSize photoSize : photoInfoList) {
                if (photoSize.uri != null) {
                    count++;
                }
            }
        }
        bundle.putInt("param_selected_count", count);
        EventTracker.trackEvent("event_g_cancel", bundle);

    }

}
