/*
 * Holds what is known about the connected mobile client: OS, app version code, device name, button
 * field size, connection flags and per-upgrade purchase states. Communication feeds each parsed
 * request to updateByMessage, and the connection code flips the incoming and outgoing flags. The
 * update methods post ConnectedDeviceDataHasChangedEvent when a value they track changes. The
 * button field size is persisted in preferences and reloaded by clear, so it survives a reset
 * while the OS and version do not.
 */
package app.core.connection;

import app.core.api.Api;
import app.core.connection.localevents.ConnectedDeviceDataHasChangedEvent;
import app.core.objects.Message;
import app.core.utilities.Pref;
import app.upgrades.UpgradePurchaseInfo;
import app.utils.PubSub;

import java.util.Map;
import java.util.Objects;

public class ConnectedDeviceInfo {

    public final static int MOBILE_OS_ANDROID = 1;
    public final static int MOBILE_OS_IOS = 2;
    public final static int MOBILE_OS_UNKNOWN = 6;

    private int mobileOS;
    private boolean hasIncomingConnection = false;
    private boolean hasOutGoingConnection = false;
    private int versionCode;
    private String deviceName = DEFAULT_DEVICE_NAME;
    public static final String DEFAULT_DEVICE_NAME = "Touch Portal Device";

    /**
     * Replaced in clear, which the constructor calls, by the last size stored in preferences.
     */
    private int deviceButtonFieldWidth = -1;
    private int deviceButtonFieldHeight = -1;

    /**
     * Each upgrade has its own purchase record, looked up by numeric id in getUpgradeState; the
     * ids passed here match the switch cases there.
     */
    private UpgradePurchaseInfo upgradePurchaseInfoPro = new UpgradePurchaseInfo(1);
    private UpgradePurchaseInfo upgradePurchaseInfoGuEdge = new UpgradePurchaseInfo(101);
    private UpgradePurchaseInfo upgradePurchaseInfoGuRgb = new UpgradePurchaseInfo(201);
    private UpgradePurchaseInfo upgradePurchaseInfoGuRetroLC = new UpgradePurchaseInfo(501);
    private UpgradePurchaseInfo upgradePurchaseInfoGuIconEditor = new UpgradePurchaseInfo(601);

    public ConnectedDeviceInfo() {
        clear();
    }

    public int getMobileOS() {
        return mobileOS;
    }

    public void setMobileOS(int mobileOS) {
        this.mobileOS = mobileOS;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isConnectedIncoming() {
        return hasIncomingConnection;
    }

    public void setConnectedIncoming(boolean isConnected) {
        this.hasIncomingConnection = isConnected;
    }

    public boolean isConnectedOutcoming() {
        return hasOutGoingConnection;
    }

    public void setConnectedOutcoming(boolean isConnected) {
        this.hasOutGoingConnection = isConnected;
    }

    public int getDeviceButtonFieldWidth() {
        return deviceButtonFieldWidth;
    }

    public void setDeviceButtonFieldWidth(int deviceButtonFieldWidth) {
        this.deviceButtonFieldWidth = deviceButtonFieldWidth;
    }

    public int getDeviceButtonFieldHeight() {
        return this.deviceButtonFieldHeight;
    }

    public void setDeviceButtonFieldHeight(int deviceButtonFieldheight) {
        this.deviceButtonFieldHeight = deviceButtonFieldheight;
    }

    /**
     * Any id other than 1, 101, 201, 501 or 601 returns null, so callers passing arbitrary ids
     * must check for it, as updateByMessage does.
     */
    public UpgradePurchaseInfo getUpgradeState(int upgradeId) {
        switch (upgradeId) {
            case 1:
                return upgradePurchaseInfoPro;
            case 101:
                return upgradePurchaseInfoGuEdge;
            case 201:
                return upgradePurchaseInfoGuRgb;
            case 501:
                return upgradePurchaseInfoGuRetroLC;
            case 601:
                return upgradePurchaseInfoGuIconEditor;
            default:
                return null;
        }
    }

    public String getMobileOsName() {
        if (mobileOS == ConnectedDeviceInfo.MOBILE_OS_ANDROID) {
            return "Android";
        } else if (mobileOS == ConnectedDeviceInfo.MOBILE_OS_IOS) {
            return "iOS";
        } else {
            return "Unknown Mobile OS";
        }
    }

    /**
     * Checks if the client runs the given OS with the given version code or higher.
     */
    public boolean isSameOrHigher(int os, int appCode) {
        if (mobileOS == os && versionCode >= appCode) {
            return true;
        }

        return false;
    }

    /**
     * Is the current version of the client the same or higher as the given version code (both os versions).
     */
    public boolean isMinimum(int aVersionCode, int iOsVersionCode) {
        // Example: isMinimum(163, 121) is true for Android at 170 and false for iOS at 100; for
        // any other OS value it returns false.
        if (mobileOS == ConnectedDeviceInfo.MOBILE_OS_ANDROID) {
            if (versionCode >= aVersionCode) {
                return true;
            } else {
                return false;
            }
        } else if (mobileOS == ConnectedDeviceInfo.MOBILE_OS_IOS) {
            if (versionCode >= iOsVersionCode) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Checks if the client runs the given OS with exactly the given version code.
     */
    public boolean is(int os, int appCode) {
        if (mobileOS == os && versionCode == appCode) {
            return true;
        }

        return false;
    }

    /**
     * Resets the OS to unknown and the version to -1 and clears the incoming flag, but keeps the
     * device name, the outgoing flag and the upgrade states. The field size is read from
     * preferences, so Pref must be usable when the constructor runs.
     */
    public void clear() {
        boolean changed = false;
        hasIncomingConnection = false;
        this.mobileOS = ConnectedDeviceInfo.MOBILE_OS_UNKNOWN;
        this.versionCode = -1;


        deviceButtonFieldWidth = Pref.get().getDeviceLastUsedWidth();
        deviceButtonFieldHeight = Pref.get().getDeviceLastUsedHeight();


        if (changed) {
            PubSub.get().post(new ConnectedDeviceDataHasChangedEvent());
        }
    }

    /**
     * Any OS string containing "droid" means Android and any other non-null string means iOS; a
     * null OS leaves everything untouched. A non-numeric app code makes parseInt throw after the
     * earlier fields are set, and then no event is posted.
     */
    public void updateByMessage(Message message) {
        boolean changed = false;
        //Messages without OS info are skipped entirely
        if (message.getOs() == null) {
            return;
        }

        int previousOS = this.mobileOS;
        if (message.getOs().contains("droid")) {
            this.mobileOS = MOBILE_OS_ANDROID;
        } else {
            this.mobileOS = MOBILE_OS_IOS;
        }
        changed = mobileOS != previousOS;

        //Persist the mobile OS type in the preferences.
        Pref.get().updateMobileOs(mobileOS);

        // This reads the shared Api.deviceConnected record, which is this object when called from
        // Communication, so the old pro flag is compared before the code below overwrites it.
        if (Api.deviceConnected.getUpgradeState(1).isActive() != message.isUpgradePro()) {
            changed = true;
        }

        //Update the upgrade status...
        for (Map.Entry<Integer, Boolean> stateEntry : message.getUpgradeInfoMap().entrySet()) {
            UpgradePurchaseInfo upgradePurchaseInfo = this.getUpgradeState(stateEntry.getKey());
            if (upgradePurchaseInfo != null) {
                upgradePurchaseInfo.setPurchaseState(stateEntry.getValue());
            }
        }

        //Pro state is also taken from the message's own pro flag
        this.upgradePurchaseInfoPro.setPurchaseState(message.isUpgradePro());

        //Set the device name
        if (!Objects.equals(this.deviceName, message.getDeviceName())) {
            changed = true;
        }
        // Objects.equals lets a null name on either side compare without error; the stored name is
        // replaced on every message.
        this.deviceName = message.getDeviceName();

        if (!hasIncomingConnection) {
            this.hasIncomingConnection = true;
            changed = true;
        }

        //Mobile version code
        this.versionCode = Integer.parseInt(message.getAppcode());

        // Only a positive width that differs from the current one counts, and it is stored in
        // preferences so clear can restore it. Example: with 800 current, a message with 800 or 0
        // changes nothing, while 1024 updates the field and the preference.
        if (message.getResolutionX() > 0 && message.getResolutionX() != deviceButtonFieldWidth) {
            deviceButtonFieldWidth = message.getResolutionX();
            changed = true;
            Pref.get().setDeviceLastUsedWidth(deviceButtonFieldWidth);
        }

        if (message.getResolutionY() > 0 && message.getResolutionY() != deviceButtonFieldHeight) {
            deviceButtonFieldHeight = message.getResolutionY();
            changed = true;
            Pref.get().setDeviceLastUsedHeight(deviceButtonFieldHeight);
        }

        // The event is posted, the calling thread sleeps one second, and the event is posted
        // again. Because Communication calls this on the request thread, its reply waits that
        // second. An interrupt ends the wait early and the interrupt flag is set again.
        if (changed) { //only when there is a change, report this.
            PubSub.get().post(new ConnectedDeviceDataHasChangedEvent());
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
            //Send the event a second time after the delay
            PubSub.get().post(new ConnectedDeviceDataHasChangedEvent());
        }
    }

    /**
     * Posts the change event only on a real transition, so repeated successful sends do not repeat
     * the event.
     */
    public void updateOutgoingConnection(boolean connectionStatus) {
        if (connectionStatus != hasOutGoingConnection) {
            hasOutGoingConnection = connectionStatus;
            PubSub.get().post(new ConnectedDeviceDataHasChangedEvent());
        }
    }

    public void updateIncomingConnection(boolean connectionStatus) {
        if (connectionStatus != hasIncomingConnection) {
            hasIncomingConnection = connectionStatus;
            PubSub.get().post(new ConnectedDeviceDataHasChangedEvent());
        }
    }

    public boolean isIos() {
        if (mobileOS == MOBILE_OS_IOS) {
            return true;
        }

        return false;
    }

    public boolean isAndroid() {
        if (mobileOS == MOBILE_OS_ANDROID) {
            return true;
        }

        return false;
    }
}
