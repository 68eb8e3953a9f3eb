/*
 * Shows a camera preview sized to the screen width, with an overlay image chosen from the bottom
 * card list, and turns each capture into a composited photo. The camera listener decodes the
 * captured bytes, rotates and mirrors them, and scales them to previewState's size. It then draws
 * the overlay and a watermark onto a new bitmap, hands that to ConfirmActivity and reports the
 * selected template. Fragment visibility opens and closes the camera, and the light sensor starts
 * and stops with it, so ambient lux can adjust exposure only while the camera is open.
 */
package com.ev.vision.camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ev.hooahapp.R;
import com.ev.vision.BaseFragment;
import com.ev.vision.MainActivity;
import com.ev.vision.activity.ConfirmActivity;
import com.ev.vision.analytics.EventTracker;
import com.ev.vision.camera.contract.CameraView2;
import com.ev.vision.camera.presenter.CameraCardPresenter;
import com.ev.vision.camera.presenter.SavePhotoCallback;
import com.ev.vision.camera.view1.CardListView;
import com.ev.vision.model.Template;
import com.ev.vision.util.DisplayUtils;
import com.ev.vision.util.HttpClient;
import com.ev.vision.util.ImageSaver;
import com.ev.vision.util.StatusBarUtil;
import com.google.firebase.crash.FirebaseCrash;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Mode;

import java.util.HashMap;
import java.util.Map;

public final class CameraFragment extends BaseFragment implements View.OnClickListener, MainActivity.ActivityCallback, CameraView2, OrientationSensor.LightListener, CardListView.BottomListener, CardListView.TakeListener {

    /**
     * flashIcons and flashModes are parallel arrays indexed 0 OFF, 1 ON, 2 AUTO; setFlashMode uses
     * one index into both, so their order and length must match.
     */
    private static final int[] flashIcons = new int[]{R.drawable.camera_flash_off, R.drawable.camera_flash, R.drawable.camera_flash_auto};
    private static final Flash[] flashModes = new Flash[]{Flash.OFF, Flash.ON, Flash.AUTO};
    /**
     * Static and replaced on every onCreateView; the save-photo request callback receives
     * whichever instance is current when a photo is taken.
     */
    public static CameraCardPresenter presenter;
    public static boolean sActive = false;
    /**
     * Width and height start from the screen width with a 16:9 height, then are replaced by the
     * overlay view's laid-out size; overlay holds the scaled template bitmap drawn onto every
     * photo.
     */
    public PreviewState previewState = new PreviewState();
    private CameraView cameraView;
    private ImageView flashButton;
    private ImageView reverseButton;
    private ImageView backButton;
    private CardListView cardListView;
    private ImageView pasterView;
    private MainActivity activity;
    private OrientationSensor sensorHelper;
    private boolean ready2 = true;
    /**
     * True from onCameraOpened until onCameraClosed; onLightChanged only adjusts exposure while it
     * is set.
     */
    private boolean exposureEnabled = true;
    private boolean permissionsGranted = true;
    /**
     * Set in onTake and cleared at the end of onPictureTaken, on both the success and the failure
     * path.
     */
    private boolean capturing = false;
    /**
     * orientation is the last degrees value from onOrientationChanged; rotationOffset is its
     * snapshot at take time and is added to the picture's own rotation.
     */
    private int orientation;
    private int rotationOffset;
    /**
     * Last flash mode chosen for the back camera, re-applied when facing switches back from front.
     */
    private Flash flashMode = Flash.AUTO;
    /**
     * Set when a picture is requested and reset to 0 once the photo has been handed off.
     */
    private long lastShotTime;
    private CameraListener cameraListener = new CameraListener() {
                @Override
                public final void onCameraOpened(CameraOptions frame) {
                    super.onCameraOpened(frame);
                    exposureEnabled = true;
                    if (cameraView.getFacing() == Facing.FRONT) {
                        flashButton.setImageResource(flashIcons[0]);
                    }
                }

                @Override
                public final void onPictureTaken(PictureResult result) {
                    super.onPictureTaken(result);
                    // When cameraView.isTakingVideo() is true the result is dropped and capturing is left
                    // as it is.
                    if (cameraView.isTakingVideo()) {
                        return;
                    }
                    Bitmap cameraPicture;
                    try {
                        // Missing or empty data is thrown into the catch below, which restarts the
                        // camera and clears capturing.
                        if (result == null || result.getData() == null || result.getData().length == 0) {
                            throw new NullPointerException();
                        }
                        byte[] data = result.getData();
                        long currentTime = System.currentTimeMillis();
                        // If no take time was recorded, one is filled in 300 ms before now.
                        if (lastShotTime == 0) {
                            lastShotTime = currentTime - 300;
                        }
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, and the
                        // sample size chosen against the preview width decodes a smaller bitmap,
                        // both lowering memory use.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inSampleSize = ImageSaver.computeSampleSize(data, previewState.width);
                        final Bitmap originBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        // The picture's reported rotation plus the orientation snapshot taken in
                        // onTake; for example 90 + 90 gives 180, and a sum such as 450 still
                        // rotates as 90 with postRotate.
                        final int orientation = result.getRotation() + rotationOffset;
                        final boolean isFront = cameraView.getFacing() == Facing.FRONT;

                        Matrix matrix = null;
                        // A matrix is only built when rotation or mirroring is needed; otherwise
                        // the decoded bitmap is used as is.
                        if (originBitmap != null && (orientation != 0 || isFront)) {
                            matrix = new Matrix();
                            if (orientation != 0) {
                                matrix.postRotate(orientation);
                            }
                            if (isFront) {
                                // Applied after the rotation, this flips the front-camera image
                                // horizontally; createBitmap shifts the transformed result back
                                // into positive coordinates.
                                matrix.postScale(-1.0F, 1.0F);
                            }
                            cameraPicture = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
                        } else {
                            cameraPicture = originBitmap;
                        }

                        // Scaled to the preview width with its aspect ratio kept, and cropped to
                        // the preview height if it is taller.
                        Bitmap scaledPicture = scaleBitmap(cameraPicture);

                        Bitmap watermark = ImageSaver.loadWatermark(getContext());
                        Bitmap poster = previewState.overlay;
                        // The output is 1 dp shorter than the scaled picture: the picture at y 0
                        // loses its bottom 1 dp row, and the overlay drawn at -1 dp loses its top
                        // 1 dp row.
                        Bitmap canvasBitmap = Bitmap.createBitmap(scaledPicture.getWidth(), scaledPicture.getHeight() - DisplayUtils.dpToPx(1), Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(canvasBitmap);
                        if (scaledPicture != null) {
                            canvas.drawBitmap(scaledPicture, 0, 0, null);
                        }
                        if (poster != null) {
                            canvas.drawBitmap(poster, 0, -DisplayUtils.dpToPx(1), null);
                        }
                        if (watermark != null && scaledPicture != null) {
                            // Places the watermark at the bottom right, 15 dp from the right edge
                            // and 20 dp from the bottom; for example, with width 1080, 15 dp = 45
                            // px and a watermark 200 px wide, x = 1080 - 45 - 200 = 835.
                            canvas.drawBitmap(watermark, scaledPicture.getWidth() - DisplayUtils.dpToPx(15) - watermark.getWidth(),
                                    scaledPicture.getHeight() - watermark.getHeight() - DisplayUtils.dpToPx(20), null);
                        }

                        // The intermediate bitmaps are recycled once drawn; canvasBitmap is the
                        // one passed to ConfirmActivity, so it is kept.
                        ImageSaver.recycle(originBitmap);
                        ImageSaver.recycle(cameraPicture);
                        ImageSaver.recycle(scaledPicture);

                        ConfirmActivity.start(activity, canvasBitmap);
                        lastShotTime = 0;

                        // Only when a template is selected: logs an analytics event with its id,
                        // position and title, then sends a GET with the template id and user_id
                        // "0", whose response goes to SavePhotoCallback with the presenter.
                        if (CardListView.selectedTemplate != null) {
                            Bundle param = new Bundle();
                            param.putString("param_template_id", CardListView.selectedTemplate.templateId);
                            param.putInt("param_camera_take_pos", CardListView.selectedPosition);
                            param.putString("param_camera_take_title", CardListView.selectedTemplate.title);
                            EventTracker.trackEvent("event_camera_take", param);
                            // Report the template used for this photo to the server
                            String templateId = CardListView.selectedTemplate.templateId;
                            Log.d("vision_tag", "save photo, template id = " + templateId);
                            Map<String, String> requestParams = new HashMap<>();
                            requestParams.put("template_id", templateId);
                            requestParams.put("user_id", "0");
                            HttpClient.enqueueGet(HttpClient.buildUrl("/Sun/Vision/save_photo_template", requestParams),
                                    new SavePhotoCallback(presenter));
                        }
                        capturing = false;
                    } catch (Throwable e) {
                        closeCamera();
                        openCamera();
                        capturing = false;
                    }
                }

                @Override
                public final void onOrientationChanged(int degrees) {
                    super.onOrientationChanged(degrees);
                    // onTake copies this value into rotationOffset.
                    orientation = degrees;
                }

                @Override
                public final void onCameraClosed() {
                    // After this, onLightChanged stops correcting exposure until the camera opens
                    // again.
                    exposureEnabled = false;
                }
            };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with an inflater built from the fragment's context instead of the one passed
        // in; the presenter is created here so onViewCreated can hand it the card list.
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View view = mInflater.inflate(R.layout.camera_fragment_layout, container, false);
        presenter = new CameraCardPresenter(this);
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backButton = view.findViewById(R.id.camera_fragment_back);
        flashButton = view.findViewById(R.id.camera_fragment_flash);
        reverseButton = view.findViewById(R.id.camera_fragment_reverse);
        backButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        reverseButton.setOnClickListener(this);

        activity = ((MainActivity) getActivity());
        cardListView = view.findViewById(R.id.camera_bottom_view);
        cardListView.setOnBottomListener(this);
        cardListView.setOnTakeListener(this);

        // The presenter must already exist, which onCreateView guarantees.
        presenter.cardList = cardListView;
        // Touches that no child of the card list handles are consumed here, so they never reach
        // the views behind it.
        cardListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        cameraView = view.findViewById(R.id.camera);
        pasterView = view.findViewById(R.id.iv_paster);
        // Posted so it runs after layout, when the overlay view has its measured size; the values
        // set below are replaced then.
        pasterView.post(this::updatePasterSize);
        if (cameraView != null) {
            cameraView.addCameraListener(cameraListener);
        }

        previewState.width = DisplayUtils.getScreenWidth();
        // Integer 16:9 height from the screen width, for example 1080 * 16 / 9 = 1920.
        previewState.height = previewState.width * 16 / 9;

        ViewGroup.LayoutParams params = cameraView.getLayoutParams();
        params.width = previewState.width;
        params.height = previewState.height;
        cameraView.setLayoutParams(params);
        // Created but not started; openCamera registers it and closeCamera unregisters it.
        sensorHelper = new OrientationSensor(getContext(), this);

        StatusBarUtil.setTopViewHeight(view.findViewById(R.id.camera_top_view));
        activity.cameraCallback = this;
    }

    private void updatePasterSize() {
        // These measured pixels drive scaleBitmap and the decode sample size from here on.
        previewState.width = pasterView.getWidth();
        previewState.height = pasterView.getHeight();
    }

    @Override
    public final void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.camera_fragment_back:
                intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra("which_tab", MainActivity.TAB_HOME);
                getContext().startActivity(intent);
                break;
            case R.id.camera_fragment_flash:
                // Flash cannot be changed while the front camera is active.
                if (cameraView.getFacing() == Facing.FRONT) {
                    return;
                }

                Bundle flashParam = new Bundle();
                // Cycles OFF to ON to AUTO to OFF, mapping to indexes 1, 2 and 0, and logs an
                // event for the mode switched to; flashMode then stores the mode read back from
                // the camera.
                switch (cameraView.getFlash()) {
                    case OFF:
                        flashParam.putString("param_camera_flash", "on");
                        EventTracker.trackEvent("event_camera_flash_on", flashParam);
                        setFlashMode(1);
                        break;
                    case ON:
                        setFlashMode(2);
                        flashParam.putString("param_camera_flash", "auto");
                        EventTracker.trackEvent("event_camera_flash_auto", flashParam);
                        break;
                    case AUTO:
                        setFlashMode(0);
                        flashParam.putString("param_camera_flash", "off");
                        EventTracker.trackEvent("event_camera_flash_off", flashParam);
                        break;
                }
                flashMode = cameraView.getFlash();
                break;
            case R.id.camera_fragment_reverse:
                Bundle param = new Bundle();
                // The event names the facing being switched to and is logged even when the switch
                // is then refused below.
                if (cameraView.getFacing().equals(Facing.BACK)) {
                    param.putString("param_camera_facing", "front");
                } else {
                    param.putString("param_camera_facing", "back");
                }
                EventTracker.trackEvent("event_camera_reverse", param);
                // Facing is not switched while a picture or video is being taken.
                if (cameraView.isTakingPicture() || cameraView.isTakingVideo()) {
                    return;
                }
                switch (cameraView.getFacing()) {
                    case BACK:
                        cameraView.setFacing(Facing.FRONT);
                        break;
                    case FRONT:
                        cameraView.setFacing(Facing.BACK);
                        break;
                }

                // After switching, the front camera shows the off icon, while the back camera
                // re-applies the saved flashMode through the index mapping OFF 0, ON 1, AUTO 2.
                if (cameraView.getFacing() == Facing.FRONT) {
                    flashButton.setImageResource(flashIcons[0]);
                } else {
                    switch (flashMode) {
                        case OFF:
                            setFlashMode(0);
                            break;
                        case ON:
                            setFlashMode(1);
                            break;
                        case AUTO:
                            setFlashMode(2);
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public void onTake() {
        // Requests are ignored without a camera view or while it is in video mode.
        if (cameraView == null || cameraView.getMode() == Mode.VIDEO) {
            return;
        }
        // A new capture is refused only when cameraView.isTakingPicture() and capturing are both true.
        if (cameraView.isTakingPicture() && capturing) {
            return;
        }
        lastShotTime = System.currentTimeMillis();
        // Snapshots the orientation now, so orientation changes before the picture arrives do not
        // change this photo's rotation.
        rotationOffset = orientation;
        capturing = true;
        // Exceptions from takePicture are only printed, not rethrown.
        try {
            cameraView.takePicture();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTakeRequested() {
        onTake();
    }

    /**
     * index must be 0 to 2; with no camera view neither the mode nor the icon changes.
     */
    private void setFlashMode(int index) {
        if (cameraView != null) {
            cameraView.setFlash(flashModes[index]);
            flashButton.setImageResource(flashIcons[index]);
        }
    }

    @Override
    public void onBottomSelected(Template template) {
        // If bitmapRef is null or yields null, the overlay becomes null, so the preview shows none
        // and later photos get none.
        Bitmap bitmap = null;
        if (template.bitmapRef != null && template.bitmapRef.get() != null)
            bitmap = template.bitmapRef.get();
        if (bitmap != null) {
            bitmap = scaleBitmap(bitmap);
        }
        pasterView.setImageBitmap(bitmap);
        previewState.overlay = bitmap;
    }


    private Bitmap scaleBitmap(Bitmap bitmap) {
        try {
            Bitmap result;
            int w = previewState.width;
            // Height keeps the aspect ratio at preview width; for example 3000x4000 at width 1080
            // gives 1440, which is kept whole when the preview height is 1920, while a taller
            // result is cropped from the top down to that height.
            int h = (int) ((float) bitmap.getHeight() / bitmap.getWidth() * w);
            result = Bitmap.createScaledBitmap(bitmap, w, h, false);
            if (result.getHeight() > previewState.height) {
                result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), previewState.height, null, false);
            }
            return result;
        } catch (Exception e) {
            return bitmap;
        } catch (OutOfMemoryError e) {
            FirebaseCrash.report(e);
            return bitmap;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The sensor is only stopped when a camera view exists, the same condition under which it
        // was started.
        if (cameraView != null) {
            cameraView.destroy();
            sensorHelper.stopListening();
        }
        sActive = false;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String permissions[],
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every requested permission must be granted; an empty grantResults leaves the result
        // true.
        boolean granted = true;
        for (int grantResult : grantResults) {
            granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
        }
        permissionsGranted = granted;
    }

    @Override
    public void onLightChanged(float lux) {
        // Null camera options mean the camera is not ready, so the reading is skipped.
        if (cameraView == null || cameraView.getCameraOptions() == null) return;
        if (exposureEnabled) {
            // Thresholds: up to 100 lux gives +1.2, over 100 to 200 gives +0.7, over 200 to 300
            // gives +0.2, 1000 and above gives -0.8, and anything else, for example 500 lux, gives
            // 0.0.
            if (lux <= 100) {
                // 暗光
                cameraView.setExposureCorrection(1.2F);
            } else if (lux > 100 && lux <= 200) {
                // 弱光
                cameraView.setExposureCorrection(0.7F);
            } else if (lux > 200 & lux <= 300) {
                // 适中
                cameraView.setExposureCorrection(0.2F);
            } else if (lux >= 1000) {
                // 强光
                cameraView.setExposureCorrection(-0.8F);
            } else {
                cameraView.setExposureCorrection(0.0F);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility alone decides whether the camera is open, and with it whether the light
        // sensor runs.
        if (isVisibleToUser) {
            openCamera();
        } else {
            closeCamera();
        }
    }

    public void openCamera() {
        // Opens only when cameraView.isOpened() is false and closes only when it is true. This keeps
        // sensor start and stop paired with camera open and close.
        if (cameraView != null && !cameraView.isOpened()) {
            cameraView.open();
            sensorHelper.startListening();
        }
    }

    public void closeCamera() {
        if (cameraView != null && cameraView.isOpened()) {
            cameraView.close();
            sensorHelper.stopListening();
        }
    }

    /**
     * Width and height are in pixels; the fields are package-private and written only by
     * CameraFragment.
     */
    public static final class PreviewState {
        int width;
        int height;
        Bitmap overlay;
    }
}
