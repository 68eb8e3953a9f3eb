/*
 * Hosts the app's three main pages in a ViewPager and steers which one is shown from intent
 * extras, both at creation and in onNewIntent. On creation it also stores the FirebaseAnalytics
 * instance in a static, starts the init-config request and checks for a pushed template. A pushed
 * template id is resolved from the cached channel list first, then from a network fetch, and
 * either way ends in VideoPreviewActivity. Volume keys are handed to cameraCallback while the
 * camera page is showing.
 */
package com.ev.vision;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ev.hooahapp.R;
import com.ev.vision.activity.BaseActivity;
import com.ev.vision.activity.VideoPreviewActivity;
import com.ev.vision.camera.CameraFragment;
import com.ev.vision.channel.HomeFragment;
import com.ev.vision.model.Template;
import com.ev.vision.presenter.InitPresenter;
import com.ev.vision.template.TemplateRepository;
import com.ev.vision.user.UserFragment;
import com.ev.vision.widget.CustomViewPager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a pager of the camera, home and my-work pages. The extra "which_tab" picks the
 * page; "is_from_push" with a "template_id" opens that template's preview.
 */
public class MainActivity extends BaseActivity {

    /**
     * These values double as page positions, so they must match the order in which onCreate adds
     * the pages.
     */
    public static final int TAB_CAMERA = 0;
    public static final int TAB_HOME = 1;
    public static final int TAB_MY_WORK = 2;
    /**
     * The page opened when no "which_tab" is given.
     */
    public static int homeTabIndex = TAB_HOME;

    /**
     * Set in onCreate; EventTracker logs through it.
     */
    public static FirebaseAnalytics analytics;

    /**
     * Lets the camera page take a photo when a volume key is pressed.
     */
    public interface ActivityCallback {
        void onTakeRequested();
    }

    /**
     * While null, volume keys fall through to the default handling even on the camera page.
     */
    public ActivityCallback cameraCallback;
    public FragmentPagerAdapter mViewPagerFragmentAdapter;
    private CustomViewPager viewPager;

    /**
     * Opens this screen on the camera page. from only names the caller; the page does not read
     * it.
     */
    public static void openCamera(Context context, String from) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("which_tab", TAB_CAMERA);
        context.startActivity(intent);
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // Passes homeTabIndex as read at call time, so a changed static value picks a different
        // starting page.
        intent.putExtra("which_tab", homeTabIndex);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the pages are built, so code that logs through it during setup finds it
        // set.
        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_main);
        viewPager = findViewById(R.id.main_view_pager);
        List<Fragment> pages = new ArrayList<>();
        // Add order gives camera 0, home 1 and user 2, which is what the TAB_ constants assume.
        pages.add(new CameraFragment());
        pages.add(new HomeFragment());
        pages.add(new UserFragment());
        mViewPagerFragmentAdapter = new PagesAdapter(getSupportFragmentManager(), pages);
        viewPager.setAdapter(mViewPagerFragmentAdapter);
        // Without the extra, the page is homeTabIndex, which is TAB_HOME unless another value has
        // been assigned.
        viewPager.setCurrentItem(getIntent().getIntExtra("which_tab", homeTabIndex));
        // Runs on every creation of this activity, including recreation.
        new InitPresenter().requestInitConfig();
        // Handles the intent that launched the activity, and onNewIntent handles later ones.
        openPushTemplate(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest extras, not the
        // launching ones.
        setIntent(intent);
        // The page changes only when the extra is present. A push intent carrying only template_id
        // keeps the current page.
        if (intent.hasExtra("which_tab")) {
            viewPager.setCurrentItem(intent.getIntExtra("which_tab", homeTabIndex));
        }
        openPushTemplate(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the volume does not change while the camera page
        // takes the photo. On other pages, or with no callback, the keys act normally.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                && viewPager.getCurrentItem() == TAB_CAMERA && cameraCallback != null) {
            cameraCallback.onTakeRequested();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the preview of the pushed template: from the cached first page of channel 1, else
     * once its detail has been fetched.
     */
    private void openPushTemplate(Intent intent) {
        String templateId = intent.getStringExtra("template_id");
        // Both the push flag and a non-empty id are required, so an id without the flag does
        // nothing.
        if (!intent.getBooleanExtra("is_from_push", false) || TextUtils.isEmpty(templateId)) {
            return;
        }
        // A cache hit opens the preview right away, with no network round trip.
        Template template = TemplateRepository.findTemplate("1", templateId);
        if (template != null) {
            openPreview(template);
            return;
        }
        // A null result from the fetch opens nothing.
        TemplateRepository.getInstance().fetchTemplateDetail(templateId, new TemplateRepository.OnTemplateLoadedListener() {
            @Override
            public void onTemplateLoaded(final Template template) {
                // Called on the HTTP thread.
                if (template != null) {
                    // The fetch result arrives off the main thread, so starting the activity is
                    // posted back to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openPreview(template);
                        }
                    });
                }
            }
        });
    }

    private void openPreview(Template template) {
        Intent intent = new Intent(this, VideoPreviewActivity.class);
        // Template goes in an extra, so it must be Serializable or Parcelable for this putExtra to
        // compile.
        intent.putExtra("template_extra", template);
        startActivity(intent);
    }

    /**
     * Holds the three pages. The old behaviour gives each page setUserVisibleHint when it becomes
     * the current one or stops being it.
     */
    private static final class PagesAdapter extends FragmentPagerAdapter {
        private final List<Fragment> pages;

        PagesAdapter(FragmentManager fm, List<Fragment> pages) {
            // With this behaviour every page, including off-screen ones, is resumed, so pages rely
            // on the visibility hint to know when they are current.
            super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
            this.pages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances built in onCreate. The fragment manager calls this only when
            // no fragment exists yet for the position.
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }
}
