/*
 * Binds to a device-management service in another package and forwards each call through one
 * binder proxy stored in a field. The constructor starts an asynchronous bind, and the proxy
 * arrives only later through the connection callback. Calls made before that moment, or after the
 * service disconnects, find the field null and return the fallback at once. isServiceConnected is
 * the only way to tell a real answer from a fallback. The getters' fallbacks describe an
 * unrestricted device: the "enabled" getters report true, getDisallowedGpsEnabled reports false,
 * and success flags report false.
 */
package com.selrador.mdm;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selrador.server.IMdmServer;

import java.util.List;

/**
 * Thin client for the MDM service in the com.selrador.mdm package. Every call catches Exception, which
 * covers both a RemoteException from the binder and the NullPointerException thrown while
 * mdmServer is null, so no method here throws. Each failure yields a fixed fallback value that
 * callers cannot tell apart from a real result.
 */
public class MdmFunction {
    /**
     * Null from construction until onServiceConnected runs, and again after onServiceDisconnected.
     * The two callbacks write it on the main thread, while every forwarding method reads it from
     * the caller's thread, so a call can see either state.
     */
    private IMdmServer mdmServer;

    /**
     * Returns as soon as bindService queues the request. A call made right after construction,
     * even on the next line, normally finds mdmServer still null, so callers should poll
     * isServiceConnected or retry first.
     */
    public MdmFunction(Context context) {
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The system calls this when the service process dies. Because the bind used
                // BIND_AUTO_CREATE, the system can restart the service and call onServiceConnected
                // again with a new binder, which refills the field.
                mdmServer = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface wraps a remote binder in a proxy. It returns the local
                // implementation directly only when the service lives in this same process.
                mdmServer = IMdmServer.Stub.asInterface(service);
            }
        };
        Intent intent = new Intent();
        // Android rejects implicit intents for bindService from API level 21 onward, so the
        // package and class are both named explicitly. The class name's package differs from the
        // application package string, and both must match the installed service exactly.
        intent.setComponent(new ComponentName("com.selrador.mdm", "com.selrador.server.MdmService"));
        // BIND_AUTO_CREATE starts the service if it is not running. The boolean result is ignored.
        // If the target package is absent, or the bind is refused, no callback ever fires,
        // mdmServer stays null for this object's lifetime, and every method returns its fallback.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A snapshot only: a disconnect can clear the field between this check and the next call. That
     * next call then still returns a fallback rather than throwing.
     */
    public boolean isServiceConnected() {
        return mdmServer != null;
    }

    /**
     * Void forwarding methods like this give no result. A failure appears only as a stack trace in
     * the log, and the caller cannot learn whether the setting was applied.
     */
    public void setStatusBarPullEnable(boolean  status) {
        try {
            mdmServer.setStatusBarPullEnable(status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getStatusBarPullEnabled() {
        try {
            return mdmServer.getStatusBarPullEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            // While unbound this reports the status bar pull as enabled. The same true fallback
            // appears in the other enable getters, such as home, recent, back, Wi-Fi, Bluetooth,
            // NFC and the SIM slots.
            return true;
        }
    }

    public void reboot() {
        try {
            mdmServer.reboot();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shutdown() {
        try {
            mdmServer.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * millis is forwarded unchanged. false covers both a refusal by the service and an unbound
     * client.
     */
    public boolean setDateTime(long millis) {
        try {
            return mdmServer.setDateTime(millis);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean uninstallApp(String packageName) {
        try {
            return mdmServer.uninstallApp(packageName);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * keepData is passed straight through. Whether true preserves or removes data is decided on
     * the service side.
     */
    public boolean uninstallAppWithData(String packageName, boolean keepData) {
        try {
            return mdmServer.uninstallAppWithData(packageName, keepData);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only the path string crosses the binder; this process never opens the file. The path must
     * therefore name a file the service process itself can read.
     */
    public boolean installApp(String apkPath) {
        try {
            return mdmServer.installApp(apkPath);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The returned int is the id to pass to setDefaultApn, getApn or deleteApn. -1 is also what
     * the unbound case yields, so a caller treating -1 as failure covers both cases.
     */
    public int createApn(ContentValues apnValues) {
        try {
            return mdmServer.createApn(apnValues);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * apnId is forwarded without checking. Passing the -1 fallback from createApn simply reaches
     * the service as -1.
     */
    public boolean setDefaultApn(int apnId) {
        try {
            return mdmServer.setDefaultApn(apnId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * null means either the service reported no current APN or the call did not reach it. The two
     * cases cannot be told apart here.
     */
    @Nullable
    public ContentValues getCurrentApn() {
        try {
            return mdmServer.getCurrentApn();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null result marks failure or a null reply from the service. An empty list is a real answer
     * meaning no entries.
     */
    @Nullable
    public List<ContentValues> getAllApn() {
        try {
            return mdmServer.getAllApn();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean deleteApn(int apnId) {
        try {
            return mdmServer.deleteApn(apnId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Parsing happens inside the try, so bad input never reaches the service. For example, "12"
     * becomes deleteApn(12), while "abc", " 12" or null throws NumberFormatException and returns
     * false.
     */
    public boolean deleteApn(String apnId) {
        try {
            return mdmServer.deleteApn(Integer.parseInt(apnId));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Nullable
    public ContentValues getApn(int apnId) {
        try {
            return mdmServer.getApn(apnId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @IntRange(from = 0, to = 100)
    public int getBatteryPercent() {
        try {
            return mdmServer.getBatteryPercent();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Nullable
    public String getWifiSsid() {
        try {
            return mdmServer.getWifiSsid();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The -1 fallback is not reserved. A caller cannot separate it from a reading the service
     * itself returns.
     */
    public int getRssi() {
        try {
            return mdmServer.getRssi();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void setDefaultInputMethod(String inputMethodId) {
        try {
            mdmServer.setDefaultInputMethod(inputMethodId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list is forwarded as given. Emptying the set goes through clearForegroundAutoStartApp, a
     * separate remote call.
     */
    public void setForegroundAutoStartApp(List<String> packageNameList) {
        try {
            mdmServer.setForegroundAutoStartApp(packageNameList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearForegroundAutoStartApp() {
        try {
            mdmServer.clearForegroundAutoStartApp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public List<String> getForegroundAutoStartApp() {
        try {
            return mdmServer.getForegroundAutoStartApp();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Like the other boolean setters, this sends a single flag; the matching getter reads the
     * state back with a second, independent remote call.
     */
    public void setHomeEnable(boolean enable) {
        try {
            mdmServer.setHomeEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getHomeEnabled() {
        try {
            return mdmServer.getHomeEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public void setRecentEnable(boolean enable) {
        try {
            mdmServer.setRecentEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getRecentEnabled() {
        try {
            return mdmServer.getRecentEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public void setBackEnable(boolean enable) {
        try {
            mdmServer.setBackEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getBackEnabled() {
        try {
            return mdmServer.getBackEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public void setWifiEnable(boolean enable) {
        try {
            mdmServer.setWifiEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getWifiEnabled() {
        try {
            return mdmServer.getWifiEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public void setBluetoothEnable(boolean enable) {
        try {
            mdmServer.setBluetoothEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getBluetoothEnabled() {
        try {
            return mdmServer.getBluetoothEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public void setDebugEnable(boolean enable) {
        try {
            mdmServer.setDebugEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getDebugEnabled() {
        try {
            return mdmServer.getDebugEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public void setGpsEnable(boolean enable) {
        try {
            mdmServer.setGpsEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getGpsEnabled() {
        try {
            return mdmServer.getGpsEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * mode is forwarded unchecked. Valid values are defined by the service.
     */
    public void setGpsMode(int mode) {
        try {
            mdmServer.setGpsMode(mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getGpsMode() {
        try {
            return mdmServer.getGpsMode();
        } catch (Exception e) {
            e.printStackTrace();
            // 0 is returned while unbound and may equal a real mode value, so check
            // isServiceConnected before trusting it.
            return 0;
        }
    }

    public void setDisallowedGpsEnable(boolean enable) {
        try {
            mdmServer.setDisallowedGpsEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getDisallowedGpsEnabled() {
        try {
            return mdmServer.getDisallowedGpsEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            // false here, unlike the sibling getters' true. Read together, both fallbacks report
            // GPS as not restricted.
            return false;
        }
    }

    public void setNfcEnable(boolean enable) {
        try {
            mdmServer.setNfcEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getNfcEnabled() {
        try {
            return mdmServer.getNfcEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public void setSim1Enable(boolean enable) {
        try {
            mdmServer.setSim1Enable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getSim1Enabled() {
        try {
            return mdmServer.getSim1Enabled();
        } catch (Exception e) {
            // This catch does not print the trace, so a failure here leaves nothing in the log.
            // getSim2Enabled and getAppBlacklist behave the same way.
            return true;
        }
    }

    public void setSim2Enable(boolean enable) {
        try {
            mdmServer.setSim2Enable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getSim2Enabled() {
        try {
            return mdmServer.getSim2Enabled();
        } catch (Exception e) {
            return true;
        }
    }

    public void setSystemUpdateEnable(boolean enable) {
        try {
            mdmServer.setSystemUpdateEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The package list is sent as given. clearAppBlacklist is the separate call for emptying it,
     * and getAppBlacklist reads it back.
     */
    public void setAppBlacklist(List<String> packageNameList) {
        try {
            mdmServer.setAppBlacklist(packageNameList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearAppBlacklist() {
        try {
            mdmServer.clearAppBlacklist();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public List<String> getAppBlacklist() {
        try {
            return mdmServer.getAppBlacklist();
        } catch (Exception e) {
            // Returns null silently, with no log entry, so an unbound client and a service
            // returning null look identical.
            return null;
        }
    }

    public void setAppWhitelist(List<String> packageNameList) {
        try {
            mdmServer.setAppWhitelist(packageNameList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a list so several packages can be removed in one remote call. clearAppWhitelist
     * removes all of them without naming any.
     */
    public void removeAppWhitelist(List<String> packageNameList) {
        try {
            mdmServer.removeAppWhitelist(packageNameList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearAppWhitelist() {
        try {
            mdmServer.clearAppWhitelist();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public List<String> getAppWhitelist() {
        try {
            return mdmServer.getAppWhitelist();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setCallEnable(boolean enable) {
        try {
            mdmServer.setCallEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAlwaysRunApps(List<String> packageNameList) {
        try {
            mdmServer.setAlwaysRunApps(packageNameList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearAlwaysRunApps() {
        try {
            mdmServer.clearAlwaysRunApps();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public List<String> getAlwaysRunApps() {
        try {
            return mdmServer.getAlwaysRunApps();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Rule strings are forwarded unparsed. Their syntax is interpreted only by the service.
     */
    public void applyNetworkWhitelistRules(List<String> rules) {
        try {
            mdmServer.applyNetworkWhitelistRules(rules);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearNetworkWhitelistRules() {
        try {
            mdmServer.clearNetworkWhitelistRules();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public List<String> getNetworkWhitelistRules() {
        try {
            return mdmServer.getNetworkWhitelistRules();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void applyNetworkBlacklistRules(List<String> rules) {
        try {
            mdmServer.applyNetworkBlacklistRules(rules);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearNetworkBlacklistRules() {
        try {
            mdmServer.clearNetworkBlacklistRules();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public List<String> getNetworkBlacklistRules() {
        try {
            return mdmServer.getNetworkBlacklistRules();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One of four mutators for the same list, alongside add, remove and removeAll. Each sends the
     * list exactly as given, and the final contents depend on the order the calls reach the
     * service.
     */
    public void setUninstallBlacklist(List<String> packageNameList) {
        try {
            mdmServer.setUninstallBlacklist(packageNameList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addUninstallBlacklist(List<String> packageNameList) {
        try {
            mdmServer.addUninstallBlacklist(packageNameList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeUninstallBlacklist(List<String> packageNameList) {
        try {
            mdmServer.removeUninstallBlacklist(packageNameList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeAllUninstallBlacklist() {
        try {
            mdmServer.removeAllUninstallBlacklist();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public List<String> getUninstallBlacklist() {
        try {
            return mdmServer.getUninstallBlacklist();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * names are forwarded as given. getBluetoothWhitelist reads back whatever the service stored.
     */
    public void setBluetoothWhitelist(List<String> names) {
        try {
            mdmServer.setBluetoothWhitelist(names);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public List<String> getBluetoothWhitelist() {
        try {
            return mdmServer.getBluetoothWhitelist();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isSingleApplication() {
        try {
            return mdmServer.isSingleApplication();
        } catch (Exception e) {
            e.printStackTrace();
            // false while unbound, so an unbound client reports that no single-application mode is
            // active.
            return false;
        }
    }

    /**
     * Both strings are forwarded unchanged. clearSingleApplication is a separate call that takes
     * no arguments.
     */
    public void setSingleApplication(String packageName, String password) {
        try {
            mdmServer.setSingleApplication(packageName, password);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearSingleApplication() {
        try {
            mdmServer.clearSingleApplication();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSafeModeEnable(boolean enable) {
        try {
            mdmServer.setSafeModeEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getSafeModeEnabled() {
        try {
            return mdmServer.getSafeModeEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            // true while unbound reports safe mode as allowed, in line with the other enable
            // getters.
            return true;
        }
    }

    public void setFactoryResetEnable(boolean enable) {
        try {
            mdmServer.setFactoryResetEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getFactoryResetEnabled() {
        try {
            return mdmServer.getFactoryResetEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            // true while unbound reports factory reset as allowed, in line with the other enable
            // getters.
            return true;
        }
    }

    /**
     * As with installApp, only the path string is sent. There is no return value, so a failed
     * request shows up only as a logged stack trace.
     */
    public void installOtaPackage(String path) {
        try {
            mdmServer.installOtaPackage(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setNavigationBarEnable(boolean enable) {
        try {
            mdmServer.setNavigationBarEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getNavigationBarEnabled() {
        try {
            return mdmServer.getNavigationBarEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public void setDebugSwitch(boolean enable) {
        try {
            mdmServer.setDebugSwitch(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A separate remote call from getDebugEnabled, with its own true fallback. The two values are
     * read independently.
     */
    public boolean getDebugSwitched() {
        try {
            return mdmServer.getDebugSwitched();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public void installNetApp(@NonNull List<String> apkUrls) {
        try {
            mdmServer.installNetApp(apkUrls);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The url is passed through without validation. The service decides how to parse or reject it.
     */
    public void setNtpServer(String url) {
        try {
            mdmServer.setNtpServer(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * vpnKey goes to the service unchanged. The void return gives the caller no way to know
     * whether any entry matched.
     */
    public void deleteVpn(String vpnKey) {
        try {
            mdmServer.deleteVpn(vpnKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ssidList is sent as given. clearWifiConnectBlacklist is the call that empties it.
     */
    public void setWifiConnectBlacklist(List<String> ssidList) {
        try {
            mdmServer.setWifiConnectBlacklist(ssidList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<String> getWifiConnectBlacklist() {
        try {
            return mdmServer.getWifiConnectBlacklist();
        } catch (Exception e) {
            e.printStackTrace();
            // Returns null on failure, just like the getters marked @Nullable, so callers should
            // null-check the result.
            return null;
        }
    }

    public void clearWifiConnectBlacklist() {
        try {
            mdmServer.clearWifiConnectBlacklist();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ssidList is sent as given. clearWifiConnectWhitelist is the call that empties it, and
     * getWifiConnectWhitelist reads it back.
     */
    public void setWifiConnectWhitelist(List<String> ssidList) {
        try {
            mdmServer.setWifiConnectWhitelist(ssidList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<String> getWifiConnectWhitelist() {
        try {
            return mdmServer.getWifiConnectWhitelist();
        } catch (Exception e) {
            e.printStackTrace();
            // Returns null on failure, just like the getters marked @Nullable, so callers should
            // null-check the result.
            return null;
        }
    }

    public void clearWifiConnectWhitelist() {
        try {
            mdmServer.clearWifiConnectWhitelist();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
