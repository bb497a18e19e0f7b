/*
 * Drives MdmFunction against MdmService in the same process under Robolectric and prints each
 * result. The service's binder is registered as the answer to bindService and the battery level is
 * set first. Then MdmFunction is built and the main looper idled, so the connection arrives before
 * any call is made.
 */
package com.selrador.mdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.os.BatteryManager;
import android.os.Looper;

import com.selrador.server.MdmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** The library's example, run under Robolectric as Android's host: mvn -q test -Dtest=MdmExample */
@RunWith(RobolectricTestRunner.class)
public class MdmExample {
    @Test
    public void run() {
        // The host's part: the device's MDM service (here the stand-in) answers bindService.
        ShadowLog.stream = System.out;
        Application context = RuntimeEnvironment.getApplication();
        MdmService service = Robolectric.setupService(MdmService.class);
        // Any bindService for this component is answered with the service's binder, but only once
        // the main looper runs.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName("com.selrador.mdm", "com.selrador.server.MdmService"), service.onBind(null));
        // This capacity is what getBatteryPercent reads back at the end, so the last line prints
        // 76%.
        shadowOf(context.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76); // the device's battery

        // What a calling app does.
        MdmFunction mdm = new MdmFunction(context);
        // Without this step the connection has not been delivered yet: isServiceConnected prints
        // false and the calls below get fallback values.
        shadowOf(Looper.getMainLooper()).idle(); // the host delivers the connection
        System.out.println("connected: " + mdm.isServiceConnected());

        mdm.setWifiEnable(false);
        System.out.println("Wi-Fi enabled: " + mdm.getWifiEnabled());

        ContentValues office = new ContentValues();
        office.put("name", "Office");
        office.put("apn", "office.example");
        // The copy keeps the apn entry and changes only the name; a fresh service numbers APNs
        // from 1, so this prints ids 1 and 2.
        ContentValues field = new ContentValues(office);
        field.put("name", "Field");
        int officeId = mdm.createApn(office);
        int fieldId = mdm.createApn(field);
        System.out.println("APN ids: " + officeId + ", " + fieldId);
        System.out.println("default set: " + mdm.setDefaultApn(fieldId) + ", current APN: " + mdm.getCurrentApn());

        mdm.setAppWhitelist(Arrays.asList("com.example.mail", "com.example.maps"));
        System.out.println("app whitelist: " + mdm.getAppWhitelist());

        mdm.setSingleApplication("com.example.kiosk", "1234");
        System.out.println("single-application mode: " + mdm.isSingleApplication());

        System.out.println("battery: " + mdm.getBatteryPercent() + "%");
    }
}
