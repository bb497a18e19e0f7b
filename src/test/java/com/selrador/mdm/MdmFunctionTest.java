/*
 * Tests MdmFunction against MdmService running in-process under Robolectric. Before each test,
 * bindToService takes a fresh service's binder, registers it through bind, builds an MdmFunction
 * and idles the main looper so the connection is up. Most tests set state through MdmFunction and
 * read it back. Commands the service only logs are checked through logged(), which collects
 * messages under the tag "MdmService". One test checks the values given while no connection
 * exists, and one forwards every transaction through a separate Binder, so arguments and results
 * must cross as Parcels.
 */
package com.selrador.mdm;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.ServiceConnection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import com.selrador.server.MdmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MdmFunctionTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can bind a second MdmFunction to the same service or forward transactions to
     * it.
     */
    private IBinder serviceBinder;
    private MdmFunction mdm;

    @Before
    public void bindToService() {
        serviceBinder = Robolectric.setupService(MdmService.class).onBind(null);
        mdm = bind(serviceBinder);
        // The connection is delivered only when the main looper runs; without this idle every test
        // would see the disconnected fallbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does the host's part: the binder answers bindService, delivered when the main looper runs. */
    private MdmFunction bind(IBinder binder) {
        // Registration comes before construction, so the binding the new MdmFunction waits for is
        // answered with this binder; calling bind again replaces the binder registered for the
        // component.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName("com.selrador.mdm", "com.selrador.server.MdmService"), binder);
        return new MdmFunction(context);
    }

    private static List<String> logged() {
        // Robolectric resets ShadowLog between tests, so this holds only the current test's
        // messages, in the order they were logged.
        return ShadowLog.getLogsForTag("MdmService").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void connectsAndFallsBackWithoutConnection() {
        // Bound but not yet idled, so late has no connection at this point.
        MdmFunction late = bind(serviceBinder);
        assertFallbacks(late);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(late.isServiceConnected());
        List<ServiceConnection> connections = shadowOf(context).getBoundServiceConnections();
        // The list also holds the connection from bindToService, so the last entry is taken as
        // late's; reporting it disconnected must bring the fallbacks back.
        connections.get(connections.size() - 1).onServiceDisconnected(null);
        assertFallbacks(late);
    }

    /**
     * Setters are called as well, because without a connection they must return quietly rather
     * than throw. The expected fallbacks are: true for each enabled query, false for each action,
     * -1 from createApn and getRssi, 0 from battery and GPS mode, and null for lists, APNs and the
     * SSID. The values are gathered into arrays before any assertion runs.
     */
    private static void assertFallbacks(MdmFunction m) {
        assertFalse(m.isServiceConnected());
        m.reboot();
        m.setWifiEnable(false);
        m.setAppBlacklist(singletonList("a"));
        for (boolean enabled : new boolean[] {m.getStatusBarPullEnabled(), m.getHomeEnabled(), m.getRecentEnabled(),
                m.getBackEnabled(), m.getNavigationBarEnabled(), m.getWifiEnabled(), m.getBluetoothEnabled(),
                m.getNfcEnabled(), m.getSim1Enabled(), m.getSim2Enabled(), m.getGpsEnabled(), m.getDebugEnabled(),
                m.getDebugSwitched(), m.getSafeModeEnabled(), m.getFactoryResetEnabled()}) {
            assertTrue(enabled);
        }
        for (boolean done : new boolean[] {m.getDisallowedGpsEnabled(), m.isSingleApplication(), m.setDateTime(1),
                m.installApp("/"), m.uninstallApp("a"), m.uninstallAppWithData("a", true), m.setDefaultApn(1),
                m.deleteApn(1)}) {
            assertFalse(done);
        }
        assertEquals(-1, m.createApn(new ContentValues()));
        // RSSI falls back to -1 while battery below falls back to 0, so each has its own expected
        // value.
        assertEquals(-1, m.getRssi());
        assertEquals(0, m.getBatteryPercent());
        assertEquals(0, m.getGpsMode());
        for (Object value : new Object[] {m.getForegroundAutoStartApp(), m.getAppBlacklist(), m.getAppWhitelist(),
                m.getAlwaysRunApps(), m.getNetworkWhitelistRules(), m.getNetworkBlacklistRules(),
                m.getUninstallBlacklist(), m.getBluetoothWhitelist(), m.getWifiConnectBlacklist(),
                m.getWifiConnectWhitelist(), m.getApn(1), m.getCurrentApn(), m.getAllApn(), m.getWifiSsid()}) {
            assertNull(value);
        }
    }

    @Test
    public void statusBarPull() {
        mdm.setStatusBarPullEnable(false);
        assertFalse(mdm.getStatusBarPullEnabled());
    }

    @Test
    public void power() {
        // Both commands are only logged by the service, so the log order is what the test can
        // check.
        mdm.reboot();
        mdm.shutdown();
        assertEquals(asList("reboot", "shutdown"), logged());
    }

    @Test
    public void clock() {
        long later = SystemClock.uptimeMillis() + 60_000;
        // The service passes the time to SystemClock.setCurrentTimeMillis, which under Robolectric
        // moves the clock that uptimeMillis reads. The test therefore expects the exact value,
        // here 60 000 ms after the current uptime.
        assertTrue(mdm.setDateTime(later));
        assertEquals(later, SystemClock.uptimeMillis());
    }

    @Test
    public void apps() throws Exception {
        File apk = File.createTempFile("app", ".apk");
        // The temporary file exists, so this is true; the path with ".missing" does not exist, so
        // that one is false. Both attempts are still logged, because the service logs before it
        // checks.
        assertTrue(mdm.installApp(apk.getPath()));
        assertFalse(mdm.installApp(apk.getPath() + ".missing"));
        // Both uninstalls succeed because the uninstall blacklist is empty in a fresh service.
        assertTrue(mdm.uninstallApp("com.example.a"));
        assertTrue(mdm.uninstallAppWithData("com.example.b", true));
        mdm.installNetApp(singletonList("http://localhost/c.apk"));
        mdm.installOtaPackage("/data/ota.zip");
        assertEquals(asList("installApp " + apk.getPath(), "installApp " + apk.getPath() + ".missing",
                "uninstallApp com.example.a", "uninstallAppWithData com.example.b keepData=true",
                "installNetApp [http://localhost/c.apk]", "installOtaPackage /data/ota.zip"), logged());
    }

    @Test
    public void apns() {
        ContentValues office = new ContentValues();
        office.put("name", "Office");
        // In a fresh service officeId is 1 and otherId is 2, so setDefaultApn(3) below names no
        // APN and is false.
        int officeId = mdm.createApn(office);
        int otherId = mdm.createApn(new ContentValues());
        // The service stores a copy of the values, so equal contents are what is expected, not the
        // same object.
        assertEquals(office, mdm.getApn(officeId));
        assertEquals(2, mdm.getAllApn().size());
        assertFalse(mdm.setDefaultApn(otherId + 1));
        assertTrue(mdm.setDefaultApn(officeId));
        assertEquals(office, mdm.getCurrentApn());
        // The String overload is expected to answer false for "1a" and for null and to leave the
        // APN in place, as the next check shows.
        assertFalse(mdm.deleteApn(officeId + "a"));
        assertFalse(mdm.deleteApn((String) null));
        assertNotNull(mdm.getApn(officeId));
        assertTrue(mdm.deleteApn(String.valueOf(officeId)));
        // Once the current APN is deleted, getCurrentApn gives null rather than some other APN.
        assertNull(mdm.getCurrentApn());
        assertTrue(mdm.deleteApn(otherId));
        // The second delete of the same id finds nothing and is false.
        assertFalse(mdm.deleteApn(otherId));
        // With every APN deleted the list is empty, not null; null is the disconnected fallback.
        assertEquals(emptyList(), mdm.getAllApn());
    }

    @Test
    public void readings() {
        shadowOf(context.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        // The shadowed WifiManager now returns this info, and the service reads SSID and RSSI from
        // it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office");
        shadowOf(info).setRssi(-60);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
        assertEquals(76, mdm.getBatteryPercent());
        // The expected SSID is taken from info.getSSID() rather than the literal name, so whatever
        // form WifiInfo gives it in is what the service must pass on.
        assertEquals(info.getSSID(), mdm.getWifiSsid());
        assertEquals(-60, mdm.getRssi());
    }

    @Test
    public void defaultInputMethod() {
        mdm.setDefaultInputMethod("com.example.ime/.Ime");
        assertEquals(singletonList("setDefaultInputMethod com.example.ime/.Ime"), logged());
    }

    @Test
    public void foregroundAutoStartApps() {
        mdm.setForegroundAutoStartApp(asList("a", "b"));
        assertEquals(asList("a", "b"), mdm.getForegroundAutoStartApp());
        mdm.clearForegroundAutoStartApp();
        // Cleared lists read back as empty lists, which separates them from the null given without
        // a connection.
        assertEquals(emptyList(), mdm.getForegroundAutoStartApp());
    }

    @Test
    public void keysAndBars() {
        mdm.setHomeEnable(false);
        mdm.setRecentEnable(false);
        mdm.setBackEnable(false);
        mdm.setNavigationBarEnable(false);
        assertFalse(mdm.getHomeEnabled() || mdm.getRecentEnabled() || mdm.getBackEnabled()
                || mdm.getNavigationBarEnabled());
    }

    @Test
    public void radios() {
        mdm.setWifiEnable(false);
        mdm.setBluetoothEnable(false);
        mdm.setNfcEnable(false);
        mdm.setSim1Enable(false);
        assertFalse(mdm.getWifiEnabled() || mdm.getBluetoothEnabled() || mdm.getNfcEnabled() || mdm.getSim1Enabled());
        // SIM 2 must still be enabled after SIM 1 is turned off, which shows the two are separate
        // flags.
        assertTrue(mdm.getSim2Enabled());
        mdm.setSim2Enable(false);
        assertFalse(mdm.getSim2Enabled());
        mdm.setCallEnable(false);
        // setCallEnable keeps no state and is only logged.
        assertEquals(singletonList("setCallEnable false"), logged());
    }

    @Test
    public void gps() {
        mdm.setGpsEnable(false);
        // The mode number is stored and returned unchanged; 2 is simply a value different from the
        // initial 0.
        mdm.setGpsMode(2);
        mdm.setDisallowedGpsEnable(true);
        assertFalse(mdm.getGpsEnabled());
        assertEquals(2, mdm.getGpsMode());
        assertTrue(mdm.getDisallowedGpsEnabled());
    }

    @Test
    public void debugging() {
        mdm.setDebugEnable(false);
        assertFalse(mdm.getDebugEnabled());
        // Turning debugging off leaves the debug switch on; each has its own flag.
        assertTrue(mdm.getDebugSwitched());
        mdm.setDebugSwitch(false);
        assertFalse(mdm.getDebugSwitched());
    }

    @Test
    public void safeModeFactoryResetAndSystemUpdate() {
        mdm.setSafeModeEnable(false);
        assertFalse(mdm.getSafeModeEnabled());
        // Factory reset stays enabled after safe mode is turned off, so the two flags are
        // independent.
        assertTrue(mdm.getFactoryResetEnabled());
        mdm.setFactoryResetEnable(false);
        assertFalse(mdm.getFactoryResetEnabled());
        mdm.setSystemUpdateEnable(false);
        assertEquals(singletonList("setSystemUpdateEnable false"), logged());
    }

    @Test
    public void appBlacklistAndWhitelist() {
        mdm.setAppBlacklist(singletonList("a"));
        mdm.setAppWhitelist(asList("b", "c", "d"));
        // Only the listed entry is removed, and the rest keep their order: b, c, d becomes b, d.
        mdm.removeAppWhitelist(singletonList("c"));
        assertEquals(singletonList("a"), mdm.getAppBlacklist());
        assertEquals(asList("b", "d"), mdm.getAppWhitelist());
        mdm.clearAppBlacklist();
        mdm.clearAppWhitelist();
        assertEquals(emptyList(), mdm.getAppBlacklist());
        assertEquals(emptyList(), mdm.getAppWhitelist());
    }

    @Test
    public void alwaysRunApps() {
        mdm.setAlwaysRunApps(asList("a", "b"));
        // A set call replaces the list rather than appending to it, so a, b followed by c leaves
        // only c.
        mdm.setAlwaysRunApps(singletonList("c"));
        assertEquals(singletonList("c"), mdm.getAlwaysRunApps());
        mdm.clearAlwaysRunApps();
        assertEquals(emptyList(), mdm.getAlwaysRunApps());
    }

    @Test
    public void networkRules() {
        mdm.applyNetworkWhitelistRules(singletonList("mail.example"));
        // Unlike the set calls, apply appends, so two calls leave both rules in the order given.
        mdm.applyNetworkWhitelistRules(singletonList("example.com"));
        mdm.applyNetworkBlacklistRules(singletonList("ads.example"));
        assertEquals(asList("mail.example", "example.com"), mdm.getNetworkWhitelistRules());
        assertEquals(singletonList("ads.example"), mdm.getNetworkBlacklistRules());
        mdm.clearNetworkWhitelistRules();
        mdm.clearNetworkBlacklistRules();
        assertEquals(emptyList(), mdm.getNetworkWhitelistRules());
        assertEquals(emptyList(), mdm.getNetworkBlacklistRules());
    }

    @Test
    public void uninstallBlacklist() {
        mdm.setUninstallBlacklist(singletonList("a"));
        // Adding appends to what set stored; after removing b, the list is a, c.
        mdm.addUninstallBlacklist(asList("b", "c"));
        mdm.removeUninstallBlacklist(singletonList("b"));
        assertEquals(asList("a", "c"), mdm.getUninstallBlacklist());
        // Blacklisted packages are refused by both uninstall methods; once the blacklist is
        // cleared, the same uninstall succeeds.
        assertFalse(mdm.uninstallApp("c"));
        assertFalse(mdm.uninstallAppWithData("a", false));
        mdm.removeAllUninstallBlacklist();
        assertEquals(emptyList(), mdm.getUninstallBlacklist());
        assertTrue(mdm.uninstallApp("c"));
    }

    @Test
    public void bluetoothWhitelist() {
        mdm.setBluetoothWhitelist(asList("Headset", "Car"));
        assertEquals(asList("Headset", "Car"), mdm.getBluetoothWhitelist());
    }

    @Test
    public void singleApplication() {
        mdm.setSingleApplication("com.example.kiosk", "1234");
        assertTrue(mdm.isSingleApplication());
        // Only the package decides the mode; clearing it turns the mode off again.
        mdm.clearSingleApplication();
        assertFalse(mdm.isSingleApplication());
    }

    @Test
    public void ntpServerAndVpn() {
        mdm.setNtpServer("ntp.example");
        mdm.deleteVpn("office");
        // Both commands are only logged, in call order.
        assertEquals(asList("setNtpServer ntp.example", "deleteVpn office"), logged());
    }

    @Test
    public void wifiConnectLists() {
        mdm.setWifiConnectBlacklist(singletonList("Cafe"));
        mdm.setWifiConnectWhitelist(singletonList("Office"));
        assertEquals(singletonList("Cafe"), mdm.getWifiConnectBlacklist());
        assertEquals(singletonList("Office"), mdm.getWifiConnectWhitelist());
        mdm.clearWifiConnectBlacklist();
        mdm.clearWifiConnectWhitelist();
        assertEquals(emptyList(), mdm.getWifiConnectBlacklist());
        assertEquals(emptyList(), mdm.getWifiConnectWhitelist());
    }

    @Test
    public void callsCrossAParcelThroughTheProxy() {
        // This Binder has no interface of its own and hands each transaction on to the service's
        // binder, so calls reach the service only as Parcel transactions. This exercises the
        // marshalling of ContentValues and of string lists.
        MdmFunction remote = bind(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // The same code and Parcels are passed on, and the service writes its answer into
                // reply.
                return serviceBinder.transact(code, data, reply, flags);
            }
        });
        // This bind replaces the registration from bindToService, so remote is connected to the
        // forwarding Binder.
        shadowOf(Looper.getMainLooper()).idle();
        ContentValues apn = new ContentValues();
        apn.put("name", "Office");
        apn.put("mtu", 1400);
        // The id from createApn is fed straight into getApn; equality shows that both the String
        // name and the int mtu survive the round trip.
        assertEquals(apn, remote.getApn(remote.createApn(apn)));
        remote.setAppWhitelist(asList("a", "b"));
        assertEquals(asList("a", "b"), remote.getAppWhitelist());
    }
}
