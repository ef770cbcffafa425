/*
 * Replays a scripted session from a JSON file and prints every host result, so the host flow can
 * be tried without a phone. It sets the shadow adapter and permissions, and builds the simulated
 * lock, installing it only when it is in range. Each step then goes through UniHost.call or
 * lock.leave, the main looper is idled for the step's wait, and the results added during the step
 * are printed.
 */
package com.inuker.bluetooth.library.nations;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nations.lock.LockDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.dcloud.host.UniHost;

/**
 * The host's part, run by: mvn -q test -Dtest=HostExample -Dinput=examples/host.json
 * The input sets the phone (bluetooth, permission: granted / ask-grant / ask-deny), the lock
 * (sn, mac, password, inRange, firmware: null for none) and the steps: {"method":"bleCommand","option":{...}},
 * {"method":"close"} or {"lock":"leave"}, each followed by "wait" seconds of the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(System.getProperty("input", "examples/host.json"))), StandardCharsets.UTF_8));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(input.getBooleanValue("bluetooth"));
        String permission = input.getString("permission");
        // Only "granted" grants location up front; ask-grant and ask-deny leave it ungranted, so
        // the host has to request it.
        if ("granted".equals(permission)) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        JSONObject lockInput = input.getJSONObject("lock");
        LockDevice lock = new LockDevice(lockInput.getString("sn"), lockInput.getString("mac"), lockInput.getString("password"));
        // containsKey keeps an explicit "firmware": null as null, while an absent key leaves the
        // lock's own value.
        if (lockInput.containsKey("firmware")) {
            lock.firmware = lockInput.getString("firmware");
        }
        // A lock that is not installed stays out of range for the whole run.
        if (lockInput.getBooleanValue("inRange")) {
            lock.install();
        }
        UniHost host = new UniHost();
        for (Object item : input.getJSONArray("steps")) {
            JSONObject step = (JSONObject) item;
            // Marks where this step's results start, so only new ones are printed.
            int shown = host.results.size();
            if ("leave".equals(step.getString("lock"))) {
                System.out.println("lock leaves");
                lock.leave();
            } else {
                System.out.println(step.getString("method") + " " + (step.containsKey("option") ? step.getJSONObject("option") : ""));
                host.call(step.getString("method"), step.getJSONObject("option"));
                // Only the first request is answered, with a grant only for ask-grant. Permission
                // is then treated as granted, so later steps never answer again, even after a
                // refusal.
                if (!"granted".equals(permission) && shadowOf(host.activity).getLastRequestedPermission() != null) {
                    System.out.println("  permission asked: " + String.join(", ", shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
                    host.answerPermissions("ask-grant".equals(permission));
                    permission = "granted";
                }
            }
            // Steps without a wait idle for 30.
            UniHost.idle(step.containsKey("wait") ? step.getIntValue("wait") : 30);
            for (JSONObject result : host.results.subList(shown, host.results.size())) {
                System.out.println("  -> " + result);
            }
        }
        System.out.println("lock connected: " + lock.isConnected() + ", bluetooth on: " + BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
