/*
 * Hosts the app's three-tab screen and performs startup work. onCreate wires a ViewPager to the
 * inner adapter and a TabLayout, then runs a one-time migration keyed on the stored and installed
 * version codes. It then sets up a banner ad or removes its view, starts StepCounterService, and,
 * on first creation only, asks for external-storage write permission and handles a restore intent.
 * The ad view reference is shared by the lifecycle callbacks, which null-check it because removing
 * the ads sets it to null. Tab switches and permission results are forwarded to the Parameters and
 * PermissionManager singletons.
 */
package jp.gr.java_conf.kino.walkroid;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Locale;

import jp.gr.java_conf.kino.walkroid.log.LogFragment;
import jp.gr.java_conf.kino.walkroid.others.Constants;
import jp.gr.java_conf.kino.walkroid.others.MyLog;
import jp.gr.java_conf.kino.walkroid.others.Parameters;
import jp.gr.java_conf.kino.walkroid.others.RestoreFromCSVAsyncTask;
import jp.gr.java_conf.kino.walkroid.others.WhatsNewDialog;
import jp.gr.java_conf.kino.walkroid.permission.PermissionManager;
import jp.gr.java_conf.kino.walkroid.permission.PermissionUtils;
import jp.gr.java_conf.kino.walkroid.service.StepCounterService;
import jp.gr.java_conf.kino.walkroid.settings.SettingsFragment;
import jp.gr.java_conf.kino.walkroid.steps.StepsFragment;

public class MainActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "MainActivity";

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Banner ad view; set to null when ads are removed or the activity is destroyed, so the
     * lifecycle callbacks check it before use.
     */
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keeps the soft keyboard from opening on its own when the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                MyLog.d(TAG, "onPageSelected. pos=" + position);

                // Each tab selection, whether by swipe or by tapping a tab, is reported to the
                // shared Parameters instance.
                Parameters.getInstance(MainActivity.this).notifyTabChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Takes the tab count and titles from the adapter's getCount and getPageTitle, and keeps
        // the selected tab and page in step.
        tabLayout.setupWithViewPager(mViewPager);

        // The migration runs before ads and the service start; any exception is printed and
        // swallowed so the screen still opens.
        try {
            processVersionUp();
        } catch (Exception e) {
            e.printStackTrace();
        }

        initAds();

        // サービス起動
        startService(new Intent(this, StepCounterService.class));

        // Only on a fresh creation: after a rotation or process restore, savedInstanceState is
        // non-null, so the permission prompt is not shown again.
        if (savedInstanceState == null) {
            requestWriteExtStoragePermission();
        }

        // 復元用Intent処理
        MyLog.d(TAG, "onCreate. intent:" + getIntent());
        // The same check keeps a restore intent from being replayed, and the CSV import from
        // running twice, when the activity is recreated with its original intent.
        if (savedInstanceState == null) {
            handleRestoringIntent(getIntent());
        }
    }

    @Override
    protected void onStart() {
        MyLog.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        MyLog.d(TAG, "onResume");
        super.onResume();

        // Null when initAds or removeAds took the ad out, in which case resume is skipped.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        MyLog.d(TAG, "onPause");
        // Pauses the ad before the superclass pause, while onResume resumes it after the
        // superclass call.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        MyLog.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        MyLog.d(TAG, "onDestroy");
        // Frees the ad's resources and drops the reference so any later callback skips it.
        if (adView != null) {
            adView.destroy();
        }
        adView = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        MyLog.d(TAG, "onRequestPermissionsResult. requestCode=" + requestCode);
        for (String permission : permissions) {
            MyLog.d(TAG, "\tpermission=" + permission);
        }
        for (int grantResult : grantResults) {
            MyLog.d(TAG, "\tgrantResult(0:granted, -1:denied)=" + grantResult);
        }

        // Only the write-storage request is handled, and only its first result is forwarded. An
        // empty result array, which Android delivers when the request is interrupted, is ignored.
        if (requestCode == PermissionUtils.WRITE_EXT_STORAGE_REQUEST
                && grantResults.length > 0) {

            // 権限変更を通知する
            PermissionManager.getInstance().notifyPermissionChanged(grantResults[0]);
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions 0, 1 and 2 map to the steps, log and settings pages; any other position yields
         * null, but getCount limits the pager to those three.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment = null;
            if (position == 0) {
                fragment = new StepsFragment();

            } else if (position == 1) {
                fragment = new LogFragment();

            } else if (position == 2) {
                fragment = new SettingsFragment();

            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        /**
         * Titles follow the same position order as getItem; a position without a case returns
         * null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String string = null;
            switch (position) {
                case 0:
                    string = getString(R.string.tab_steps);
                    break;
                case 1:
                    string = getString(R.string.tab_log);
                    break;
                case 2:
                    string = getString(R.string.tab_settings);
                    break;
                case 3:
                    string = getString(R.string.tab_debug);
                    break;
            }
            return string;
        }
    }

    /**
     * Compares the version code saved at the last launch with the installed one. It either applies
     * first-install defaults or runs each upgrade migration the update crosses, then saves the
     * installed code. Example: saved 3 and installed 16 runs both the version-4 and version-16
     * migrations and shows the notes from index 4 onward.
     */
    private void processVersionUp() {
        final int prevVersion = getSharedPreferences(Constants.PERSISTENT_DATA,
                MODE_PRIVATE).getInt(Constants.PERSISTENT_VERSION_NUMBER, Constants.NO_VERSION_NUMBER);
        MyLog.d(TAG, "prevVersion = " + prevVersion);

        // Stays NO_VERSION_NUMBER when the package lookup fails, and that value is what gets saved
        // at the end.
        int curVersion = Constants.NO_VERSION_NUMBER;
        try {
            final String packageName = getPackageName();

            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
            MyLog.d(TAG, "packageName = " + packageName);
            MyLog.d(TAG, "versionCode = " + packageInfo.versionCode);
            MyLog.d(TAG, "versionName = " + packageInfo.versionName);

            curVersion = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            MyLog.e(TAG, "processVersionUp. package could not be found");
        }

        Parameters params = Parameters.getInstance(this);
        // A fresh install is recognised only when no version was saved and the stored total step
        // count reads below zero; existing step data keeps the install defaults from being
        // applied.
        final boolean newInstall
                = getSharedPreferences(Constants.PERSISTENT_DATA, MODE_PRIVATE)
                .getLong(Constants.PERSISTENT_TOTAL_STEP_COUNT, Constants.NO_DATA) < 0;

        if (prevVersion == Constants.NO_VERSION_NUMBER && newInstall) {
            MyLog.d(TAG, "New Install!");

            // Only for the exact US locale (en_US), distance is switched to miles with the default
            // step length in inches; other locales keep the defaults.
            if (Locale.US.equals(Locale.getDefault())) {
                params.setDistUnitId(Constants.DIST_UNIT_MILE); // マイル
                params.setStepDist(Constants.DEF_STEP_DIST_INCH);
            }

        } else if (prevVersion < curVersion) {
            MyLog.d(TAG, "Update!");

            // The range test runs this migration only when the update crosses version 4, whichever
            // versions were skipped. The old step length is read with a default that matches the
            // stored unit (inches for miles, cm otherwise), its raw key is removed, and the value
            // is handed to Parameters.
            if (prevVersion < 4 && 4 <= curVersion) {
                // バージョン4以降 ver3以前からの更新、ステップあたりの距離がキャンセルされる
                final int def = getSharedPreferences(Constants.PERSISTENT_DATA, MODE_PRIVATE).getInt(
                        Constants.PERSISTENT_STEP_DIST_UNIT,
                        Constants.DEF_DIST_UNIT) == Constants.DIST_UNIT_MILE ? Constants.DEF_STEP_DIST_INCH : Constants.DEF_STEP_DIST_CM;
                final int stepDist = getSharedPreferences(Constants.PERSISTENT_DATA, MODE_PRIVATE).getInt(
                        Constants.PERSISTENT_STEP_DIST, def);
                getSharedPreferences(Constants.PERSISTENT_DATA, MODE_PRIVATE).edit()
                        .remove(Constants.PERSISTENT_STEP_DIST).apply();
                params.setStepDist(stepDist);
            }

            // Users updating across version 16 get the delayed-counting option switched on; new
            // installs do not reach this branch.
            if (prevVersion < 16 && 16 <= curVersion) {
                // バージョン16以前からの更新時
                // カウント開始から一定時間待つ設定をオンにする
                params.setDelayCounting(true);
            }

            // The notes start after the previous version, so an update from 15 shows entries 16
            // onward.
            showWhatsNew(prevVersion);
        }

        // Saved on every launch, including a first install and an unchanged version, so each
        // migration runs once per upgrade.
        getSharedPreferences(Constants.PERSISTENT_DATA, MODE_PRIVATE)
                .edit().putInt(Constants.PERSISTENT_VERSION_NUMBER, curVersion).apply();
    }

    /**
     * Builds the what's-new text from a string array indexed by version code. It takes the entries
     * after prevVersion, skips empty ones and separates the kept ones with a blank line. Example:
     * prevVersion 14 with a 17-entry array gives entries 15 and 16; if nothing is collected, no
     * dialog is shown.
     */
    private void showWhatsNew(final int prevVersion) {
        final String whats_new_array[] = getResources().getStringArray(R.array.whats_new_array);

        StringBuilder message = new StringBuilder();
        for (int i = prevVersion + 1; i < whats_new_array.length; i++) {
            final String mes = whats_new_array[i];
            if (mes.length() != 0) {
                message.append(mes);
                if (i != whats_new_array.length - 1) {
                    message.append("\n\n");
                }
            }
        }

        // The message reaches the dialog through its arguments bundle under the key message, which
        // the fragment keeps across recreation.
        if (message.length() != 0) {
            WhatsNewDialog dialog = new WhatsNewDialog();
            Bundle args = new Bundle();
            args.putString("message", message.toString());
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "WhatsNewDialogTag");
        }
    }

    /**
     * Ads are set up only on screens at least 564 dp tall with Google Play services available.
     * Otherwise, or if loadAd throws, the ad view is taken out of the layout and adView ends up
     * null.
     */
    private void initAds() {
        if (!checkDisplaySize()) {
            // 画面が小さい場合は広告を非表示
            removeAds();

        } else {
            MobileAds.initialize(getApplicationContext(),
                    "ca-app-pub-0000000000000000~0000000000");

            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int res = googleApiAvailability.isGooglePlayServicesAvailable(this);

            if (res == ConnectionResult.SUCCESS) {
                adView = (AdView) findViewById(R.id.adView);
                // The emulator and the listed devices receive test ads instead of live ones.
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                        .addTestDevice("9E9EFC2249E7D185F9F320436E174EEC")
                        .addTestDevice("594EC0BE5326D437F5D6E74F4AD547FA")
                        .addTestDevice("0E184084031A746E4B4D66A41355EE25")
                        .build();
                try {
                    adView.loadAd(adRequest);
                } catch (Exception e) {
                    e.printStackTrace();

                    removeAds();
                }
            } else {
                removeAds();
            }
        }
    }

    /**
     * @return 画面の高さが564dp未満ならfalseを返す
     */
    private boolean checkDisplaySize() {
        // Converts the default display's pixel height to dp. Example: 1920 px at density 3.0 is
        // 640 dp, so ads stay; 800 px at density 1.5 is about 533 dp, so they are removed.
        Display dsp = getWindowManager().getDefaultDisplay();
        int h = dsp.getHeight();

        MyLog.d(TAG, "height = " + h);

        final float density = getResources().getDisplayMetrics().density;
        final float height = h / density;

        MyLog.d(TAG, "height in dp = " + height);

        // A height of exactly 564 dp counts as large enough.
        return !(564f > height);
    }

    /**
     * Detaches the ad view from its container and clears the reference, so onResume, onPause and
     * onDestroy skip it.
     */
    private void removeAds() {
        View v = findViewById(R.id.adView);
        final ViewGroup container = (ViewGroup) findViewById(R.id.ads_container);
        container.removeView(v);
        adView = null;
    }

    /**
     * Requests write access through PermissionUtils only when the self-check does not return
     * granted.
     */
    private void requestWriteExtStoragePermission() {
        final int permissionCheck = PermissionUtils.checkSelfPermission(MainActivity.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            MyLog.d(TAG, "WRITE_EXTERNAL_STORAGE is granted");

        } else {
            MyLog.d(TAG, "WRITE_EXTERNAL_STORAGE is denied");
            PermissionUtils.requestWriteExtStoragePermission(MainActivity.this);

        }
    }

    /**
     * Handles intents delivered to this running instance, such as opening a CSV file while the
     * screen is already open, without the first-creation check used in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MyLog.d(TAG, "onNewIntent. intent:" + intent);

        handleRestoringIntent(intent);
    }

    /**
     * A VIEW intent switches to the log tab. If it also carries a URI, that URI is passed to
     * RestoreFromCSVAsyncTask, which runs it as a background task. Other actions and a null intent
     * are ignored.
     */
    private void handleRestoringIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                mViewPager.setCurrentItem(1); // ログ表示に

                Uri uri = intent.getData();
                if (uri != null) {
                    RestoreFromCSVAsyncTask task = new RestoreFromCSVAsyncTask(MainActivity.this);
                    task.execute(uri);
                }
            }
        }
    }
}
