/*
 * Stand-in for the device's own MDM service, which holds system rights over the device and is not
 * part of this library. It keeps what it is told in memory, takes its readings from Android's own
 * managers, and writes what it cannot carry out to the log under the tag "MdmService".
 */
package com.selrador.server;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MdmService extends Service {
    private static final String TAG = "MdmService";

    private boolean statusBarPull = true, home = true, recent = true, back = true, navigationBar = true;
    private boolean wifi = true, bluetooth = true, nfc = true, sim1 = true, sim2 = true, gps = true;
    private boolean debug = true, debugSwitch = true, safeMode = true, factoryReset = true;
    private boolean disallowedGps;
    private int gpsMode;

    private final List<String> foregroundAutoStart = new ArrayList<>(), alwaysRun = new ArrayList<>();
    private final List<String> appBlacklist = new ArrayList<>(), appWhitelist = new ArrayList<>();
    private final List<String> networkWhitelist = new ArrayList<>(), networkBlacklist = new ArrayList<>();
    private final List<String> uninstallBlacklist = new ArrayList<>(), bluetoothWhitelist = new ArrayList<>();
    private final List<String> wifiConnectBlacklist = new ArrayList<>(), wifiConnectWhitelist = new ArrayList<>();

    /** APNs by id; ids count from 1 and are never reused, so 0 means no current APN. */
    private final Map<Integer, ContentValues> apns = new LinkedHashMap<>();
    private int nextApnId = 1, currentApnId;

    private String singleApplication;

    private final IMdmServer.Stub binder = new IMdmServer.Stub() {
        public void setStatusBarPullEnable(boolean status) { statusBarPull = status; }
        public boolean getStatusBarPullEnabled() { return statusBarPull; }
        public void reboot() { Log.i(TAG, "reboot"); }
        public void shutdown() { Log.i(TAG, "shutdown"); }
        public boolean setDateTime(long millis) { return SystemClock.setCurrentTimeMillis(millis); }

        public boolean uninstallApp(String packageName) {
            if (uninstallBlacklist.contains(packageName)) return false;
            Log.i(TAG, "uninstallApp " + packageName);
            return true;
        }

        public boolean uninstallAppWithData(String packageName, boolean keepData) {
            if (uninstallBlacklist.contains(packageName)) return false;
            Log.i(TAG, "uninstallAppWithData " + packageName + " keepData=" + keepData);
            return true;
        }

        public boolean installApp(String apkPath) {
            Log.i(TAG, "installApp " + apkPath);
            return new File(apkPath).exists();
        }

        public int createApn(ContentValues apnValues) {
            apns.put(nextApnId, new ContentValues(apnValues));
            return nextApnId++;
        }

        public boolean setDefaultApn(int apnId) {
            if (!apns.containsKey(apnId)) return false;
            currentApnId = apnId;
            return true;
        }

        public ContentValues getCurrentApn() { return apns.get(currentApnId); }
        public List<ContentValues> getAllApn() { return new ArrayList<>(apns.values()); }
        public boolean deleteApn(int apnId) { return apns.remove(apnId) != null; }
        public ContentValues getApn(int apnId) { return apns.get(apnId); }

        public int getBatteryPercent() {
            BatteryManager battery = (BatteryManager) getSystemService(BATTERY_SERVICE);
            return battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }

        public String getWifiSsid() { return connectionInfo().getSSID(); }
        public int getRssi() { return connectionInfo().getRssi(); }
        public void setDefaultInputMethod(String inputMethodId) { Log.i(TAG, "setDefaultInputMethod " + inputMethodId); }
        public void setForegroundAutoStartApp(List<String> packageNameList) { replace(foregroundAutoStart, packageNameList); }
        public void clearForegroundAutoStartApp() { foregroundAutoStart.clear(); }
        public List<String> getForegroundAutoStartApp() { return new ArrayList<>(foregroundAutoStart); }
        public void setHomeEnable(boolean enable) { home = enable; }
        public boolean getHomeEnabled() { return home; }
        public void setRecentEnable(boolean enable) { recent = enable; }
        public boolean getRecentEnabled() { return recent; }
        public void setBackEnable(boolean enable) { back = enable; }
        public boolean getBackEnabled() { return back; }
        public void setWifiEnable(boolean enable) { wifi = enable; }
        public boolean getWifiEnabled() { return wifi; }
        public void setBluetoothEnable(boolean enable) { bluetooth = enable; }
        public boolean getBluetoothEnabled() { return bluetooth; }
        public void setDebugEnable(boolean enable) { debug = enable; }
        public boolean getDebugEnabled() { return debug; }
        public void setGpsEnable(boolean enable) { gps = enable; }
        public boolean getGpsEnabled() { return gps; }
        public void setGpsMode(int mode) { gpsMode = mode; }
        public int getGpsMode() { return gpsMode; }
        public void setDisallowedGpsEnable(boolean enable) { disallowedGps = enable; }
        public boolean getDisallowedGpsEnabled() { return disallowedGps; }
        public void setNfcEnable(boolean enable) { nfc = enable; }
        public boolean getNfcEnabled() { return nfc; }
        public void setSim1Enable(boolean enable) { sim1 = enable; }
        public boolean getSim1Enabled() { return sim1; }
        public void setSim2Enable(boolean enable) { sim2 = enable; }
        public boolean getSim2Enabled() { return sim2; }
        public void setSystemUpdateEnable(boolean enable) { Log.i(TAG, "setSystemUpdateEnable " + enable); }
        public void setAppBlacklist(List<String> packageNameList) { replace(appBlacklist, packageNameList); }
        public void clearAppBlacklist() { appBlacklist.clear(); }
        public List<String> getAppBlacklist() { return new ArrayList<>(appBlacklist); }
        public void setAppWhitelist(List<String> packageNameList) { replace(appWhitelist, packageNameList); }
        public void removeAppWhitelist(List<String> packageNameList) { appWhitelist.removeAll(packageNameList); }
        public void clearAppWhitelist() { appWhitelist.clear(); }
        public List<String> getAppWhitelist() { return new ArrayList<>(appWhitelist); }
        public void setCallEnable(boolean enable) { Log.i(TAG, "setCallEnable " + enable); }
        public void setAlwaysRunApps(List<String> packageNameList) { replace(alwaysRun, packageNameList); }
        public void clearAlwaysRunApps() { alwaysRun.clear(); }
        public List<String> getAlwaysRunApps() { return new ArrayList<>(alwaysRun); }
        public void applyNetworkWhitelistRules(List<String> rules) { networkWhitelist.addAll(rules); }
        public void clearNetworkWhitelistRules() { networkWhitelist.clear(); }
        public List<String> getNetworkWhitelistRules() { return new ArrayList<>(networkWhitelist); }
        public void applyNetworkBlacklistRules(List<String> rules) { networkBlacklist.addAll(rules); }
        public void clearNetworkBlacklistRules() { networkBlacklist.clear(); }
        public List<String> getNetworkBlacklistRules() { return new ArrayList<>(networkBlacklist); }
        public void setUninstallBlacklist(List<String> packageNameList) { replace(uninstallBlacklist, packageNameList); }
        public void addUninstallBlacklist(List<String> packageNameList) { uninstallBlacklist.addAll(packageNameList); }
        public void removeUninstallBlacklist(List<String> packageNameList) { uninstallBlacklist.removeAll(packageNameList); }
        public void removeAllUninstallBlacklist() { uninstallBlacklist.clear(); }
        public List<String> getUninstallBlacklist() { return new ArrayList<>(uninstallBlacklist); }
        public void setBluetoothWhitelist(List<String> names) { replace(bluetoothWhitelist, names); }
        public List<String> getBluetoothWhitelist() { return new ArrayList<>(bluetoothWhitelist); }
        public boolean isSingleApplication() { return singleApplication != null; }
        public void setSingleApplication(String packageName, String password) { singleApplication = packageName; }
        public void clearSingleApplication() { singleApplication = null; }
        public void setSafeModeEnable(boolean enable) { safeMode = enable; }
        public boolean getSafeModeEnabled() { return safeMode; }
        public void setFactoryResetEnable(boolean enable) { factoryReset = enable; }
        public boolean getFactoryResetEnabled() { return factoryReset; }
        public void installOtaPackage(String path) { Log.i(TAG, "installOtaPackage " + path); }
        public void setNavigationBarEnable(boolean enable) { navigationBar = enable; }
        public boolean getNavigationBarEnabled() { return navigationBar; }
        public void setDebugSwitch(boolean enable) { debugSwitch = enable; }
        public boolean getDebugSwitched() { return debugSwitch; }
        public void installNetApp(List<String> apkUrls) { Log.i(TAG, "installNetApp " + apkUrls); }
        public void setNtpServer(String url) { Log.i(TAG, "setNtpServer " + url); }
        public void deleteVpn(String vpnKey) { Log.i(TAG, "deleteVpn " + vpnKey); }
        public void setWifiConnectBlacklist(List<String> ssidList) { replace(wifiConnectBlacklist, ssidList); }
        public List<String> getWifiConnectBlacklist() { return new ArrayList<>(wifiConnectBlacklist); }
        public void clearWifiConnectBlacklist() { wifiConnectBlacklist.clear(); }
        public void setWifiConnectWhitelist(List<String> ssidList) { replace(wifiConnectWhitelist, ssidList); }
        public List<String> getWifiConnectWhitelist() { return new ArrayList<>(wifiConnectWhitelist); }
        public void clearWifiConnectWhitelist() { wifiConnectWhitelist.clear(); }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private WifiInfo connectionInfo() {
        return ((WifiManager) getSystemService(WIFI_SERVICE)).getConnectionInfo();
    }

    private static void replace(List<String> list, List<String> entries) {
        list.clear();
        list.addAll(entries);
    }
}
