/*
 * Tests the camera page and the photo's confirm page on a phone built in the test. openCameraPage
 * grants permissions and adds two cameras with their profiles and a light sensor. It then starts
 * the app, opens the camera page, feeds it a preview surface, and counts each camera opening in
 * openings. The DeviceCamera shadow hands back the static picture whenever a photo is taken;
 * takePhoto opens the confirm page that follows, and photo reads its bitmap. The fields sensors,
 * light, openings and main are set by openCameraPage and used by the other helpers and the tests.
 */
package com.ev.vision.camera.view1;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ev.hooahapp.R;
import com.ev.vision.BackendTestBase;
import com.ev.vision.MainActivity;
import com.ev.vision.activity.ConfirmActivity;
import com.ev.vision.activity.WelcomeActivity;
import com.ev.vision.camera.ChannelCache;
import com.ev.vision.model.Template;
import com.ev.vision.util.DisplayUtils;
import com.ev.vision.util.FileUtils;
import com.ev.vision.util.ImageSaver;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera page, reached from the app's start, and the photo's confirm page. The
 * phone's part is supplied here: the granted permissions, a back and a front camera whose sensor
 * takes {@link #picture}, the display's preview surface, a light sensor and the share apps.
 */
@Config(shadows = CameraPhotoTest.DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo is decoded as RGB_565, which the legacy shadows cannot draw
public class CameraPhotoTest extends BackendTestBase {
    /** The JPEG that the camera's sensor takes. */
    static byte[] picture;

    /** The camera device: delivers the JPEG on the camera's looper, as the camera service does. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * The Camera instance being shadowed, which is passed to the JPEG callback just as a real
         * device passes it.
         */
        @RealObject Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            // The JPEG callback is posted to the calling thread's looper, so it runs only after
            // takePicture has returned. The shutter, raw and postview callbacks are never called.
            new Handler(Looper.myLooper()).post(() -> jpeg.onPictureTaken(picture, camera));
        }
    }

    private SensorManager sensors;
    private Sensor light;
    /**
     * Raised by the listener that openCameraPage adds. Helpers compare it with its earlier value
     * to wait for a camera to open again.
     */
    private int openings;
    /**
     * Kept as a controller so that a test can destroy the screen and then open the page anew.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void cameraPageComposesPhotoWithSelectedTemplate() throws Exception {
        ChannelCache.channelTemplates.clear(); // as in a new process, whatever earlier tests loaded
        // Channel 3's list now fails on the server. asked is the count before the app starts, so
        // both the early fetch and the later visit are counted on top of it.
        server.errChannel("3", true);
        long asked = channelRequests("3");
        MainActivity main = openCameraPage(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraView camera = main.findViewById(R.id.camera);
        RecyclerView cards = main.findViewById(R.id.recyclerView);
        TextView title = main.findViewById(R.id.camera_bottom_title);
        View chooser = main.findViewById(R.id.bottom_list_category);
        // Channel 1 from the server: its first card has template id 1001, and it has 8 cards.
        idleUntil(() -> "1001 8".equals(cards(cards)));

        // The chooser steps through the server's channels 2 and 3 (whose list, fetched ahead at
        // the start, answers with a server error, and again now), then back to 1, which shows
        // channel 1's built-in templates until the server's answer replaces them.
        chooser.performClick();
        idleUntil(() -> "2001 3".equals(cards(cards)) && "Brown".contentEquals(title.getText()));
        chooser.performClick();
        // Two more requests than before the start: the early fetch and this visit both fail.
        idleUntil(() -> channelRequests("3") == asked + 2);
        chooser.performClick();
        // Back on channel 1, the 3 built-in cards, starting with template 8, show before the
        // server's answer arrives. selectSecondCard then waits for that answer.
        assertEquals("8 3", cards(cards));
        selectSecondCard(main);
        assertEquals("Purple", title.getText().toString());

        // Each tap on the flash button moves to the next mode: ON, then AUTO, then OFF.
        for (Flash flash : new Flash[]{Flash.ON, Flash.AUTO, Flash.OFF}) {
            main.findViewById(R.id.camera_fragment_flash).performClick();
            assertEquals(flash, camera.getFlash());
        }
        assertExposureBands(camera);
        switchCamera(main);
        assertEquals(Facing.FRONT, camera.getFacing());
        assertExposureBands(camera);
        switchCamera(main);
        assertEquals(Facing.BACK, camera.getFacing());

        // The photo as composed: the camera's picture at the preview's width (its white quarter
        // ends halfway across), the overlay over its top, the watermark.
        Bitmap photo = photo(takePhoto(main));
        int width = main.findViewById(R.id.iv_paster).getWidth();
        assertEquals(width, photo.getWidth());
        int below = width * 9 / 16;
        assertEquals(Color.WHITE, photo.getPixel(width / 2 - 10, below));
        assertEquals(Color.BLACK, photo.getPixel(width / 2 + 10, below));
        assertNotEquals(Color.BLACK, photo.getPixel(width / 2 + 10, below - 2));
        Bitmap mark = ImageSaver.loadWatermark(main);
        // Samples the centre of the watermark, placed by those dp offsets from the photo's right
        // and bottom edges, where the photo would otherwise be black.
        assertNotEquals(Color.BLACK, photo.getPixel(width - DisplayUtils.dpToPx(15) - mark.getWidth() / 2,
                photo.getHeight() + DisplayUtils.dpToPx(1) - DisplayUtils.dpToPx(20) - mark.getHeight() / 2));
        // Saving the photo reports the selected card's template, 1002, to the server.
        idleUntil(() -> server.requests().stream()
                .anyMatch(r -> r.startsWith("/Sun/Vision/save_photo_template?user_id=0&template_id=1002&")));

        // Once the server answers again, a later visit to channel 3 asks for it again.
        server.errChannel("3", false);
        // Two taps lead from channel 1 through 2 to 3. Now that the server answers again, this
        // visit makes one more request.
        chooser.performClick();
        chooser.performClick();
        idleUntil(() -> channelRequests("3") == asked + 3);
    }

    private static long channelRequests(String channelId) {
        // The "&" after the id keeps channel_id=3 from also matching ids such as 30.
        return server.requests().stream().filter(r -> r.startsWith("/Sun/Vision/channel_template_list?")
                && r.contains("channel_id=" + channelId + "&")).count();
    }

    @Test
    public void confirmPageSavesPhotoOnceAllowedAndSharesIt() throws Exception {
        String[] apps = {"com.whatsapp", "com.instagram.android", "com.facebook.katana"};
        for (String app : apps) {
            ComponentName share = new ComponentName(app, app + ".Share");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(share);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(share, filter);
        }
        ConfirmActivity confirm = takePhoto(openCameraPage(Manifest.permission.CAMERA));
        // Lists the files already in rootDir, or none if the folder is missing, so the saved photo
        // can be picked out as the new one.
        List<String> before = Arrays.asList(new File(FileUtils.rootDir).list() == null ? new String[0] : new File(FileUtils.rootDir).list());

        // Saving waits for the storage permission, and nothing is shared before it is saved.
        assertEquals(10000, shadowOf(confirm).getLastRequestedPermission().requestCode);
        // Removes whatever intent was already queued, so the next check sees only what share
        // starts.
        shadowOf(confirm).getNextStartedActivity();
        confirm.findViewById(R.id.share_whats_app).performClick();
        assertNull(shadowOf(confirm).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission and delivering the result is what makes the confirm page save
        // the photo.
        confirm.onRequestPermissionsResult(10000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        List<File> saved = new ArrayList<>();
        for (File file : new File(FileUtils.rootDir).listFiles()) {
            if (!before.contains(file.getName())) {
                saved.add(file);
            }
        }
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getName().matches("img_\\d{13}\\.jpg"));
        assertTrue(saved.get(0).length() > 0);

        // The first three buttons send straight to their apps in the order of apps. share_link
        // wraps the send in a chooser, and the intent inside it is checked the same way.
        int[] buttons = {R.id.share_whats_app, R.id.share_inst, R.id.share_facebook, R.id.share_link};
        for (int i = 0; i < buttons.length; i++) {
            confirm.findViewById(buttons[i]).performClick();
            Intent sent = shadowOf(confirm).getNextStartedActivity();
            if (i == 3) {
                assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            } else {
                assertEquals(apps[i], sent.getPackage());
            }
            assertEquals(Intent.ACTION_SEND + " image/*", sent.getAction() + " " + sent.getType());
            assertEquals(Uri.fromFile(saved.get(0)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void frontCameraMirrorsPhotoAndFailedPictureReopensCamera() throws Exception {
        MainActivity main = openCameraPage(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraView camera = main.findViewById(R.id.camera);
        switchCamera(main);
        // On the front camera, the flash button leaves the flash mode unchanged.
        Flash flash = camera.getFlash();
        main.findViewById(R.id.camera_fragment_flash).performClick();
        assertEquals(flash, camera.getFlash());

        // The front camera's photo is mirrored: the picture's white top left quarter shows at the right
        // (read below the selected card's overlay).
        selectSecondCard(main);
        Bitmap photo = photo(takePhoto(main));
        // below lies just under the 16:9 overlay. With the photo mirrored, the white quarter
        // appears at 3/4 of the width and black at 1/4.
        int below = photo.getWidth() * 9 / 16;
        assertEquals(Color.WHITE, photo.getPixel(photo.getWidth() * 3 / 4, below));
        assertEquals(Color.BLACK, photo.getPixel(photo.getWidth() / 4, below));

        // An empty picture from the device opens nothing: the camera is closed and opened again,
        // ready for the next one.
        picture = new byte[0];
        int opened = openings;
        main.findViewById(R.id.camera_take_view).performClick();
        idleUntil(() -> openings > opened);
        assertNull(shadowOf(main).getNextStartedActivity());
        picture = jpeg();
        takePhoto(main);
    }

    @Test
    public void cameraPageDrawsAfterTheAppIsOpenedAgain() throws Exception {
        selectSecondCard(openCameraPage(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // The overlays that the camera page shows, held here so that no collection clears them.
        List<Bitmap> overlays = new ArrayList<>();
        for (List<Template> channel : ChannelCache.channelTemplates.values()) {
            for (Template template : channel) {
                if (template.bitmapRef != null && template.bitmapRef.get() != null) {
                    overlays.add(template.bitmapRef.get());
                }
            }
        }
        assertFalse(overlays.isEmpty());
        // Backed out of: the screen is destroyed, the process lives on.
        main.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        // Destroying the screen unregisters its light sensor listener, and the overlays it showed
        // stay usable.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        for (Bitmap overlay : overlays) {
            assertFalse(overlay.isRecycled());
        }
        // Reset so that openCameraPage's wait for openings above 0 stands for the new page's
        // camera.
        openings = 0;
        View page = openCameraPage(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).getWindow().getDecorView();
        // Drawing the reopened page must work with the overlays kept from the previous screen.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Waits for the server's channel 1 in the carousel, taps its second card and waits for its overlay. */
    private static void selectSecondCard(MainActivity main) throws Exception {
        RecyclerView cards = main.findViewById(R.id.recyclerView);
        ImageView overlay = main.findViewById(R.id.iv_paster);
        // Waits for the server's channel 1 to show and for position 1 to be laid out, so the tap
        // has a view to hit.
        idleUntil(() -> "1001 8".equals(cards(cards)) && cards.getLayoutManager().findViewByPosition(1) != null);
        cards.getLayoutManager().findViewByPosition(1).findViewById(R.id.camera_template_item_img).performClick();
        // Its overlay, a wide image, scaled to the preview's width.
        idleUntil(() -> overlay.getDrawable() != null && ((BitmapDrawable) overlay.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) overlay.getDrawable()).getBitmap().getHeight() == overlay.getWidth() * 9 / 16);
    }

    /** Taps the facing switch and waits until the other camera is open. */
    private void switchCamera(MainActivity main) throws Exception {
        // The count before the tap. The wait ends only when the other camera reports that it has
        // opened.
        int opened = openings;
        main.findViewById(R.id.camera_fragment_reverse).performClick();
        idleUntil(() -> openings > opened);
    }

    private void assertExposureBands(CameraView camera) {
        // Pairs of light in lux and the expected exposure correction: 50 gives 1.2, 150 gives 0.7,
        // 250 gives 0.2, 500 gives 0, and 2000 gives -0.8.
        float[][] bands = {{50, 1.2f}, {150, 0.7f}, {250, 0.2f}, {500, 0f}, {2000, -0.8f}};
        for (float[] band : bands) {
            // Events go to the listeners at once, so the correction can be checked right away.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(light).setValues(new float[]{band[0]}).build());
            assertEquals(band[1], camera.getExposureCorrection(), 0.001f);
        }
    }

    /** Presses the shutter and opens the confirm page that the app starts with the photo. */
    private static ConfirmActivity takePhoto(MainActivity main) throws Exception {
        main.findViewById(R.id.camera_take_view).performClick();
        Intent[] next = new Intent[1];
        // Polls the main screen's queue until the app starts something, which must be
        // ConfirmActivity.
        idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ConfirmActivity.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(ConfirmActivity.class, next[0]).setup().get();
    }

    private static Bitmap photo(ConfirmActivity confirm) {
        return ((BitmapDrawable) ((ImageView) confirm.findViewById(R.id.confirm_image)).getDrawable()).getBitmap();
    }

    /** The phone with its cameras and light sensor; the app started from its launcher, on the camera page. */
    private MainActivity openCameraPage(String... permissions) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The picture is reset each time, because a test may have left it empty.
        picture = jpeg();
        shadowOf(app).grantPermissions(permissions);
        // Camera id 0 faces back and id 1 faces front, matching Camera.CameraInfo's constants.
        // Each has orientation 90 and a low-quality 640x480 camcorder profile.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_LOW,
                    ShadowCamcorderProfile.createProfile(30, 0, 2, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1));
        }
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A light sensor is added, so the camera page has one to listen to.
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper(180, TimeUnit.MILLISECONDS);
        main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup();
        // Without the storage grant, the main screen's permission request comes first in the
        // queue. It is taken off here, so the intent from openCamera is the one found next.
        if (!Arrays.asList(permissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The works page asks for storage; the user leaves that for later.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main.get()).getNextStartedActivity().getAction());
        }
        // openCamera starts an intent for MainActivity, which is given back to the same screen as
        // a new intent so it switches to the camera page.
        MainActivity.openCamera(main.get(), "");
        main.newIntent(shadowOf(main.get()).getNextStartedActivity());
        CameraView camera = main.get().findViewById(R.id.camera);
        SurfaceView surface = camera.findViewById(com.otaliastudios.cameraview.R.id.surface_view);
        // Reports a surface the size of the camera view, so CameraView has a preview surface to
        // open the camera on.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, camera.getWidth(), camera.getHeight());
        // The listener is added after the surface has been reported. The wait then ends on the
        // first opening.
        camera.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(CameraOptions options) {
                openings++;
            }
        });
        idleUntil(() -> openings > 0);
        return main.get();
    }

    /** The template id of the first card and the number of cards. */
    private static String cards(RecyclerView cards) {
        // Reads the adapter's data, not the views on screen, so cards that are not yet laid out
        // still count.
        CardAdapter adapter = (CardAdapter) cards.getAdapter();
        return adapter.templates.get(0).templateId + " " + adapter.getItemCount();
    }

    /** What the camera's sensor takes: a 1200x1600 JPEG, black with a white top left quarter. */
    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedImage image = new BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB);
        // A new TYPE_INT_RGB image is all black, and its Graphics paints in white by default. So
        // filling 600x800 of the 1200x1600 image whitens exactly its top left quarter.
        image.getGraphics().fillRect(0, 0, 600, 800);
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
