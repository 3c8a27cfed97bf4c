/*
 * Checks AppTimeWXModule's page-callable methods against faked system state on Robolectric's
 * device. The tests cover the intents it starts for settings and app launches, the usage-access
 * check, per-package foreground minutes from usage events, the non-system app list, and icon
 * export to PNG. Each test seeds the package manager, app ops or usage events through Robolectric
 * shadows. It then binds a new module to the activity through module(), as the host would, before
 * calling. The last test binds the application context instead and expects only negative or empty
 * answers.
 */
package com.landeria.uniplugin_apptime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.os.Process;
import android.provider.Settings;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTimeWXModuleTest {
    /**
     * JUnit makes a new test instance per test method, so every test gets its own set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** As the host does: the module bound to an instance of the page's context. */
    private static AppTimeWXModule module(Context context) {
        AppTimeWXModule module = new AppTimeWXModule();
        module.mWXSDKInstance = new WXSDKInstance(context);
        return module;
    }

    /**
     * The label is "Label " plus the name and the category is game, so assertions can recognise
     * them later. The returned shadow lets a test add activities or an icon to the same package
     * manager.
     */
    private ShadowPackageManager install(String pkgName, int flags) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkgName;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkgName;
        pi.applicationInfo.flags = flags;
        pi.applicationInfo.nonLocalizedLabel = "Label " + pkgName;
        pi.applicationInfo.category = ApplicationInfo.CATEGORY_GAME;
        ShadowPackageManager spm = shadowOf(activity.getPackageManager());
        spm.installPackage(pi);
        return spm;
    }

    @Test
    public void openUsageAccessSettingsUIStartsSettingsAsNewTask() {
        module(activity).openUsageAccessSettingsUI();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started.getAction());
        // Only the NEW_TASK bit is checked, so other flags the module adds do not fail the test.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openAppStartsLaunchIntent() {
        ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
        ShadowPackageManager spm = install("com.example.game", 0);
        spm.addActivityIfNotPresent(main);
        // The MAIN and LAUNCHER filter makes Main the package's launcher activity, which is the
        // component the started intent must name.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, filter);

        module(activity).openApp("com.example.game");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A package that is not installed must start nothing, and must not throw.
        module(activity).openApp("com.example.none");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void isGrantedUsageStatsFollowsAppOpThenPermission() {
        AppTimeWXModule module = module(activity);
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        String op = AppOpsManager.OPSTR_GET_USAGE_STATS;
        // An explicit ALLOWED or IGNORED app-op mode decides the answer on its own, whatever the
        // permission says.
        shadowOf(appOps).setMode(op, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(module.isGrantedUsageStats());
        shadowOf(appOps).setMode(op, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(module.isGrantedUsageStats());

        // With the mode back at DEFAULT the answer falls to the PACKAGE_USAGE_STATS permission,
        // checked both denied and granted.
        shadowOf(appOps).setMode(op, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.PACKAGE_USAGE_STATS);
        assertFalse(module.isGrantedUsageStats());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS);
        assertTrue(module.isGrantedUsageStats());
    }

    @Test
    public void queryAndCalculateUsageStatsSumsForegroundMinutesPerPackage() {
        ShadowUsageStatsManager usm = shadowOf(activity.getSystemService(UsageStatsManager.class));
        int fg = UsageEvents.Event.MOVE_TO_FOREGROUND;
        int bg = UsageEvents.Event.MOVE_TO_BACKGROUND;
        // Event times are milliseconds after the epoch, so each event below sits on a whole or
        // half minute.
        long min = 60_000;
        usm.addEvent("a", 10 * min, fg);
        usm.addEvent("b", 11 * min, fg);
        usm.addEvent("a", 12 * min, bg);
        // b stays in the foreground for 59 seconds, which is under one minute.
        usm.addEvent("b", 11 * min + 59_000, bg);
        usm.addEvent("c", 13 * min, bg);
        usm.addEvent("a", 20 * min, fg);
        usm.addEvent("a", 21 * min + 30_000, bg);
        usm.addEvent("a", 22 * min, bg);
        long now = System.currentTimeMillis();
        // d's event uses the real clock, so the expected 5 holds only if an open session is
        // measured up to the current time.
        usm.addEvent("d", now - 5 * min, fg);

        // The interval runs from minute 5 to an hour past now. a is foreground from 10 to 12 and
        // from 20 to 21.5, which is 3.5 minutes asserted as 3, and its second background at 22
        // adds nothing. b's 59 seconds make no whole minute and b is absent, leaving three keys. c
        // has only a background at 13, counted from the start at 5 for 8. d never went back, so it
        // counts to now, giving 5.
        JSONObject usage = module(activity).queryAndCalculateUsageStats(5 * min, now + 60 * min);
        assertEquals(3, usage.size());
        assertEquals(3, usage.getIntValue("a"));
        assertEquals("foreground before the interval: from its start", 8, usage.getIntValue("c"));
        assertEquals("still foreground: until now, before the end", 5, usage.getIntValue("d"));
    }

    @Test
    public void getInstalledPackagesListsNonSystemApps() throws Exception {
        install("com.example.user", 0);
        // FLAG_SYSTEM marks this package as a system app, which the list must leave out.
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM);

        JSONArray apps = module(activity).getInstalledPackages();
        JSONObject user = null;
        for (int i = 0; i < apps.size(); i++) {
            JSONObject app = apps.getJSONObject(i);
            assertFalse("com.example.system".equals(app.getString("pkgName")));
            if ("com.example.user".equals(app.getString("pkgName"))) {
                user = app;
            }
        }
        assertNotNull(user);
        assertEquals("Label com.example.user", user.getString("appLabel"));
        // The expected flags come from the package manager's installed record rather than the 0
        // passed to install.
        int flags = activity.getPackageManager().getApplicationInfo("com.example.user", 0).flags;
        assertEquals(flags, user.getIntValue("flags"));
        assertEquals(ApplicationInfo.CATEGORY_GAME, user.getIntValue("category"));
    }

    @Test
    public void getApplicationIconWritesPngKeepsExistingAndRefusesUnknown() throws Exception {
        ShapeDrawable icon = new ShapeDrawable();
        icon.setIntrinsicWidth(48);
        // The drawable has no bounds set, so a 48 by 32 bitmap shows the export took the intrinsic
        // size.
        icon.setIntrinsicHeight(32);
        icon.getPaint().setColor(Color.RED);
        install("com.example.icon", 0).setApplicationIcon("com.example.icon", icon);
        AppTimeWXModule module = module(activity);
        File dir = Files.createTempDirectory("icons").toFile();

        File png = new File(dir, "icon.png");
        assertTrue(module.getApplicationIcon("com.example.icon", png.getPath(), true));
        byte[] bytes = Files.readAllBytes(png.toPath());
        // Bytes 1 to 3 of the PNG signature spell PNG, so this confirms the format before
        // decoding.
        assertEquals("PNG", new String(bytes, 1, 3, "US-ASCII"));
        Bitmap written = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(48, written.getWidth());
        assertEquals(32, written.getHeight());
        // Pixel 5,5 lies inside the shape, so red there shows the drawable was really drawn.
        assertEquals(Color.RED, written.getPixel(5, 5));

        File kept = new File(dir, "kept.png");
        Files.write(kept.toPath(), new byte[] {1, 2, 3});
        // With the overwrite flag false, the existing three-byte file is left unchanged and the
        // call still reports success.
        assertTrue(module.getApplicationIcon("com.example.icon", kept.getPath(), false));
        assertEquals(3, kept.length());

        // An unknown package makes the call return false.
        assertFalse(module.getApplicationIcon("com.example.unknown", new File(dir, "u.png").getPath(), true));
    }

    @Test
    public void contextThatIsNotActivityAnswersNothing() throws Exception {
        install("com.example.user", 0);
        // The application context is not an Activity, and every answer must be false or empty even
        // though a user package is installed.
        AppTimeWXModule module = module(RuntimeEnvironment.getApplication());
        assertFalse(module.isGrantedUsageStats());
        assertTrue(module.queryAndCalculateUsageStats(0, Long.MAX_VALUE).isEmpty());
        assertTrue(module.getInstalledPackages().isEmpty());
        File png = new File(Files.createTempDirectory("icons").toFile(), "icon.png");
        assertFalse(module.getApplicationIcon("com.example.user", png.getPath(), true));
    }
}
