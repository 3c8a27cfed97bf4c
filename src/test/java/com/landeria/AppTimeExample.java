/*
 * Runs one module call or one activity launch on Robolectric's emulated device, chosen by system
 * properties, and prints what happens. run reads the call and args properties and hands them to
 * callModule. callModule binds a fresh module to a set-up activity, finds the page-callable method
 * by reflection, converts the JSON arguments to its parameter types and invokes it, then reports
 * any activity it started and destroys the module. startActivity resolves a class name through the
 * app's manifest before building that activity, so an undeclared component is reported rather than
 * launched. Both properties may be given; the module call runs first.
 */
package com.landeria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.landeria.uniplugin_apptime.AppTimeWXModule;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The start: does the host's part on Robolectric's device, as it comes. Run with -Dtest=AppTimeExample and either
 * -Dcall=NAME -Dargs='JSON array' (a module call, as a page makes it) or -Dactivity=CLASS (WeChat's return).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTimeExample {

    @Test
    public void run() throws Exception {
        String call = System.getProperty("call");
        if (call != null) {
            // Without an args property the arguments default to an empty JSON array.
            callModule(call, JSON.parseArray(System.getProperty("args", "[]")));
        }
        String activity = System.getProperty("activity");
        if (activity != null) {
            startActivity(activity);
        }
    }

    private static void callModule(String name, JSONArray args) throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric's package manager knows only icons set on it; a device gives an app with none the default one.
        PackageManager pm = page.getPackageManager();
        shadowOf(pm).setApplicationIcon(BuildConfig.APPLICATION_ID, pm.getDefaultActivityIcon());
        AppTimeWXModule module = new AppTimeWXModule();
        module.mWXSDKInstance = new WXSDKInstance(page);
        Method method = null;
        // There is no break, so if several annotated methods share the name, the last one
        // getMethods returns is the one called.
        for (Method m : AppTimeWXModule.class.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(JSMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            System.out.println("AppTimeWXModule has no @JSMethod " + name);
        } else {
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // fastjson converts each JSON element to the declared parameter type, so args must
                // list values in parameter order, e.g. ["com.example", "/tmp/i.png", true] for a
                // String, String, boolean method.
                values[i] = args.getObject(i, types[i]);
            }
            try {
                System.out.println(name + args + " -> " + JSON.toJSONString(method.invoke(module, values)));
            } catch (InvocationTargetException e) {
                System.out.println(name + args + " threw " + e.getCause());
            }
            // On this device a started screen is only recorded as an intent, so reading the next
            // one shows where the call would have gone.
            Intent started = shadowOf(page).getNextStartedActivity();
            if (started != null) {
                System.out.println("started " + started);
            }
        }
        // destroy runs whether the name matched or not, and also after a call that threw.
        module.destroy();
        System.out.println("destroy() -> released");
    }

    private static void startActivity(String name) throws Exception {
        Intent intent = new Intent().setClassName(BuildConfig.APPLICATION_ID, name);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            System.out.println(name + " does not resolve through the manifest");
            return;
        }
        // The class comes from the resolved manifest entry, so the name must belong to a declared
        // activity that extends Activity.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, so one that finishes in
        // onCreate reports finishing as true.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println(name + " (exported " + info.activityInfo.exported + "): finished " + activity.isFinishing()
                + ", result code " + shadowOf(activity).getResultCode());
    }
}
