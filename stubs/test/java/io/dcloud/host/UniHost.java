/* Stand-in for the uni-app host program (not served by any registry here); test side only. */
package io.dcloud.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Does the host's part: reads the plug-in's registration (package.json), calls the hook's
 * onCreate, creates the JS module on an Activity, calls its methods by their @UniJSMethod name and
 * hands it the answer to a permission request. Every callback JSON lands in results.
 */
public class UniHost {
    public final List<JSONObject> results = new ArrayList<>();
    public final Activity activity;
    private final UniModule module;

    public UniHost() throws Exception {
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        Application app = RuntimeEnvironment.getApplication();
        ((UniAppHookProxy) Class.forName(android.getString("hooksClass")).newInstance()).onCreate(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the first entry of "plugins" is created here, while the uni-app host registers
        // every module listed there.
        module = (UniModule) Class.forName(android.getJSONArray("plugins").getJSONObject(0).getString("class")).newInstance();
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    /**
     * Calls the JS method; option is null for methods without arguments.
     */
    public void call(String name, JSONObject option) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                if (method.getParameterCount() == 0) {
                    method.invoke(module);
                } else {
                    // Each callback payload is cast to JSONObject, so a module that passes any
                    // other value to invoke fails here with a ClassCastException, though the
                    // uni-app UniJSCallback accepts any Object.
                    method.invoke(module, option, (UniJSCallback) data -> results.add((JSONObject) data));
                }
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    public void bleCommand(String option) throws Exception {
        call("bleCommand", JSON.parseObject(option));
    }

    /**
     * The user's answer to the module's last permission request, handed on as uni-app does.
     */
    public void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Runs the main looper for the given time: scans, time-outs and the lock's replies.
     */
    public static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
