/*
 * Weex module that gives script code access to device app-usage data: it can open the usage-access
 * settings screen, report whether usage access is granted, total each package's foreground time
 * over an interval, list installed non-system apps and save an app's icon as a PNG file. Each
 * method reads the instance context and acts only when it is an Activity; otherwise it does
 * nothing or returns an empty or false result. No state is kept between calls, and every method
 * runs off the UI thread.
 */
package com.landeria.uniplugin_apptime;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppTimeWXModule extends WXSDKEngine.DestroyableModule {

    @Override
    public void destroy() {

    }

    @JSMethod(uiThread = false)
    public void openUsageAccessSettingsUI() {
        Context ctx = mWXSDKInstance.getContext();
        // When the context is not an Activity the call returns without opening anything.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    @JSMethod(uiThread = false)
    public void openApp(String pkgName) {
        Context ctx = mWXSDKInstance.getContext();
        if (mWXSDKInstance.getContext() instanceof Activity) {
            // Null means the package has no launchable activity or is not installed, and then
            // nothing is started.
            Intent i = ctx.getPackageManager().getLaunchIntentForPackage(pkgName);
            if (i != null) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                ctx.startActivity(i);
            }
        }
    }

    @JSMethod(uiThread = false)
    public boolean isGrantedUsageStats() {
        Context ctx = mWXSDKInstance.getContext();
        boolean granted = false;
        if (mWXSDKInstance.getContext() instanceof Activity) {
            AppOpsManager appOps = (AppOpsManager)ctx.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), ctx.getPackageName());
            // MODE_DEFAULT defers the decision to the permission check; any other mode counts as
            // granted only if it is MODE_ALLOWED.
            if (mode == AppOpsManager.MODE_DEFAULT) {
                granted = (ctx.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
            }
            else {
                granted = (mode == AppOpsManager.MODE_ALLOWED);
            }
        }
        return granted;
    }

    @JSMethod(uiThread = false)
    public JSONObject queryAndCalculateUsageStats(long beginTime, long endTime) {
        Log.e("virtrix", "queryAndCalculateUsageStats " + beginTime + "-" + endTime);
        JSONObject json = new JSONObject();
        Context ctx = mWXSDKInstance.getContext();
        if (ctx instanceof Activity) {
            UsageStatsManager usm = (UsageStatsManager)ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            // Both bounds are epoch milliseconds.
            UsageEvents ues = usm.queryEvents(beginTime, endTime);
            // rsUsms accumulates finished foreground milliseconds per package, and curUsms holds
            // the start time of each span still open.
            final Map<String, Long> rsUsms = new HashMap<>();
            Map<String, Long> curUsms = new HashMap<>();
            while (ues.hasNextEvent()) {
                UsageEvents.Event cure = new UsageEvents.Event();
                ues.getNextEvent(cure);
                int etype = cure.getEventType();
                String pname = cure.getPackageName();
                // A second foreground event before a background event replaces the earlier start,
                // so only the later span is counted.
                if (etype == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    curUsms.put(pname, cure.getTimeStamp());
                }
                else if (etype == UsageEvents.Event.MOVE_TO_BACKGROUND && (curUsms.containsKey(pname) || !rsUsms.containsKey(pname))) {
                    // foreground span, clamped to the queried interval; one open at its start counts from beginTime
                    long len = cure.getTimeStamp();
                    len = Math.max(len, beginTime);
                    len = Math.min(len, endTime);
                    long bt = curUsms.getOrDefault(pname, beginTime);
                    bt = Math.max(bt, beginTime);
                    bt = Math.min(bt, endTime);
                    // Example with beginTime 1000: a first background event at 1800 with no open
                    // span counts from 1000, giving 800 ms. A later foreground at 2000 and
                    // background at 2600 adds 600, for 1400. A repeated background after a counted
                    // one, with no open span, fails the condition and is ignored.
                    len = len - bt;
                    if (rsUsms.containsKey(pname)) {
                        len += rsUsms.get(pname);
                    }
                    rsUsms.put(pname, len);
                    // Removing the entry closes the span, so the final pass only sees spans that
                    // never ended.
                    curUsms.remove(pname);
                }
            }
            // spans still open at the end count until endTime, or until now if that comes first
            final long openEnd = Math.min(endTime, System.currentTimeMillis());
            // For example, an open span from 4000 with endTime 5000 and a current time past 5000
            // adds 1000 ms to any earlier total.
            curUsms.forEach((String pname, Long bt) -> rsUsms.merge(pname, openEnd - Math.max(bt, beginTime), Long::sum));

            rsUsms.forEach((String pname, Long usage) -> {
                // Integer division truncates to whole minutes, so 119999 ms gives 1 and anything
                // under 60000 ms is dropped.
                long rmins = usage / 1000 / 60;
                if (rmins > 0) {
                    Log.e("virtrix", pname + ": " + rmins);
                    json.put(pname, rmins);
                }
            });
        }
        Log.e("virtrix", JSON.toJSONString(json));
        return json;
    }


    @JSMethod(uiThread = false)
    public JSONArray getInstalledPackages() {
        Log.e("virtrix", "getInstalledPackages");
        JSONArray res = new JSONArray();
        Context ctx = mWXSDKInstance.getContext();
        if (ctx instanceof Activity) {
            PackageManager pm = ctx.getPackageManager();
            // Flag 0 asks for basic package info only.
            List<PackageInfo> lpi = pm.getInstalledPackages(0);
            lpi.forEach(pi -> {
               // Apps that carry FLAG_SYSTEM are excluded, and that includes updated system apps.
               if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    ApplicationInfo ai = pi.applicationInfo;
                    JSONObject json = new JSONObject();
                    json.put("pkgName", pi.packageName);
                    json.put("appLabel", pm.getApplicationLabel(ai));
                    json.put("flags", ai.flags);
                    json.put("category", ai.category);
                    res.add(json);
               }
            });
        }
        return res;
    }

    @JSMethod(uiThread = false)
    public boolean getApplicationIcon(String pkgName, String localUri, boolean overwrite) {
        // localUri is used directly as a filesystem path.
        File iconFile = new File(localUri);
        Log.e("getApplicationIcon", localUri);
        // This early return happens before the Activity check, so an existing file yields true
        // even without an Activity.
        if (!overwrite && iconFile.exists()) {
            Log.e("getApplicationIcon", localUri + " existed and skip overwrite");
            return true;
        }
        Context ctx = mWXSDKInstance.getContext();
        if (ctx instanceof Activity) {

            PackageManager pm = ctx.getPackageManager();
            try {
                Drawable appIcon = pm.getApplicationIcon(pkgName);
                int width = appIcon.getIntrinsicWidth();
                int height = appIcon.getIntrinsicHeight();
                // The bitmap takes the icon's intrinsic size, and the icon is drawn over its full
                // bounds.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                appIcon.setBounds(0, 0, width, height);
                appIcon.draw(canvas);
                File listDir = new File(iconFile.getPath());
                Log.e("getApplicationIcon", listDir.toString());
                // list() returns null for a regular file or a missing path, so entries are logged
                // only when the target path is a directory.
                String[] fd = listDir.list();
                if (fd != null) {
                    for (int i=0; i<fd.length; i++) {
                        Log.e("list", fd[i]);
                    }
                }
                // This creates or truncates the file, and a missing parent directory raises
                // FileNotFoundException, which makes the method return false.
                FileOutputStream fos = new FileOutputStream(iconFile);
                // PNG is lossless, so the quality argument has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("getApplicationIcon", pkgName + " not found " + e);
            } catch (FileNotFoundException e) {
                Log.e("getApplicationIcon", localUri + " not found " + e);
            } catch (IOException e) {
                Log.e("getApplicationIcon", localUri + " err to close " + e);
            }
        }
        return false;
    }
}
