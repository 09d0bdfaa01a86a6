/*
 * Keeps the account tree and device data in one shared instance whose methods are all
 * synchronized. Sub-accounts sit in a flat list tagged with their parent id, device lists are kept
 * per account id, and the latest state per imei and looked-up addresses are keyed by rounded
 * coordinates. States are stored apart from devices and attached to matching Device objects
 * whichever arrives first, so a state received before its device list is picked up by setDevices
 * later. Reads default to the current account, which falls back to a placeholder with id "0". List
 * getters return copies, but the Device objects inside those copies are shared. clear keeps the
 * address cache and reset drops it too.
 */
package com.quavivio.app.all;

import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.bean.SubAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Holds the logged-in account, its sub-accounts, their devices and the devices' last states.
 */
public class DeviceManager {
    private static DeviceManager instance;

    /**
     * Null until setRootAccount or the first getCurrentAccount; clear sets it back to null.
     */
    private SubAccount currentAccount;
    private final ArrayList<SubAccount> subAccounts = new ArrayList<SubAccount>();
    /**
     * Keyed by account id; setDevices replaces each list whole and never edits it in place.
     */
    private final HashMap<String, ArrayList<Device>> devicesByAccount = new HashMap<String, ArrayList<Device>>();
    /**
     * Latest state per imei across all accounts; a repeated imei keeps its first position while
     * its value is replaced.
     */
    private final LinkedHashMap<String, DeviceState> states = new LinkedHashMap<String, DeviceState>();
    private final HashMap<String, String> addresses = new HashMap<String, String>();
    private boolean multipleDevices;

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public synchronized void setRootAccount(SubAccount account) {
        currentAccount = account;
    }

    /** The account whose devices are shown; the root account until another is chosen. */
    public synchronized SubAccount getCurrentAccount() {
        // Without a root account, a placeholder with id and pid "0" is made and kept, so device
        // lists are then stored under "0".
        if (currentAccount == null) {
            currentAccount = new SubAccount();
            currentAccount.id = "0";
            currentAccount.pid = "0";
        }
        return currentAccount;
    }

    /** Replaces the sub-accounts under the given parent. */
    public synchronized void setSubAccounts(List<SubAccount> accounts, String parentId) {
        // Walks backwards so removing an entry doesn't skip the next one. Only sub-accounts of
        // this parent are removed; a null parentId throws here.
        for (int i = subAccounts.size() - 1; i >= 0; i--) {
            if (parentId.equals(subAccounts.get(i).pid)) {
                subAccounts.remove(i);
            }
        }
        if (accounts != null) {
            for (SubAccount a : accounts) {
                // An account sent without a pid is tagged with this parent, so the next
                // replacement for that parent removes it too.
                if (a.pid == null) {
                    a.pid = parentId;
                }
                subAccounts.add(a);
            }
        }
    }

    public synchronized ArrayList<SubAccount> getSubAccounts() {
        return new ArrayList<SubAccount>(subAccounts);
    }

    /** Replaces the devices of an account; states already known are attached to them. */
    public synchronized void setDevices(String accountId, List<Device> devices) {
        ArrayList<Device> list = new ArrayList<Device>();
        if (devices != null) {
            for (Device d : devices) {
                // A state already on the device is kept; otherwise the stored state for its imei
                // is attached, or null if none has come yet.
                if (d.state == null) {
                    d.state = states.get(d.imei);
                }
                list.add(d);
            }
        }
        devicesByAccount.put(accountId, list);
    }

    /** Devices of the current account. */
    public synchronized ArrayList<Device> getDevices() {
        return getDevices(getCurrentAccount().id);
    }

    public synchronized ArrayList<Device> getDevices(String accountId) {
        ArrayList<Device> list = devicesByAccount.get(accountId);
        // An account that was never set gets a new empty list, and in both cases the caller
        // receives a copy it may change.
        return list == null ? new ArrayList<Device>() : new ArrayList<Device>(list);
    }

    /** Sets the devices of the current account. */
    public synchronized void saveDevices(List<Device> devices) {
        setDevices(getCurrentAccount().id, devices);
    }

    public synchronized int getDeviceCount() {
        ArrayList<Device> list = devicesByAccount.get(getCurrentAccount().id);
        return list == null ? 0 : list.size();
    }

    /** The imei of the current account's device at index, or null. */
    public synchronized String getImei(int index) {
        ArrayList<Device> list = devicesByAccount.get(getCurrentAccount().id);
        // A negative or out-of-range index, or an account without devices, gives null instead of
        // an exception; e.g. index 3 of a 3-device list gives null.
        return list == null || index < 0 || index >= list.size() ? null : list.get(index).imei;
    }

    /** Looks a device up by imei among all accounts. */
    public synchronized Device getDevice(String imei) {
        if (imei == null) {
            return null;
        }
        // Stops at the first match, so an imei listed under two accounts resolves to whichever
        // list the map yields first.
        for (ArrayList<Device> list : devicesByAccount.values()) {
            for (Device d : list) {
                if (imei.equals(d.imei)) {
                    return d;
                }
            }
        }
        return null;
    }

    /** Stores new states of an account's devices and attaches each to its device. */
    public synchronized void updateStates(String accountId, List<DeviceState> list) {
        if (list == null) {
            return;
        }
        ArrayList<Device> devices = devicesByAccount.get(accountId);
        for (DeviceState s : list) {
            // The state is stored even when no device of this account has its imei, so a later
            // setDevices can attach it.
            states.put(s.imei, s);
            if (devices != null) {
                for (Device d : devices) {
                    if (d.imei.equals(s.imei)) {
                        d.state = s;
                    }
                }
            }
        }
    }

    /** Stores states of any account's devices. */
    public synchronized void saveStates(List<DeviceState> list) {
        if (list == null) {
            return;
        }
        for (DeviceState s : list) {
            states.put(s.imei, s);
            // Unlike updateStates, the device is searched for among all accounts, and only the
            // first match receives the state.
            Device d = getDevice(s.imei);
            if (d != null) {
                d.state = s;
            }
        }
    }

    /** States of the current account's devices. */
    public synchronized ArrayList<DeviceState> getStates() {
        return getStates(getCurrentAccount().id);
    }

    public synchronized ArrayList<DeviceState> getStates(String accountId) {
        ArrayList<DeviceState> list = new ArrayList<DeviceState>();
        for (Device d : getDevices(accountId)) {
            // Follows device order and leaves out devices without a state, so the result may be
            // shorter than the device list.
            DeviceState s = states.get(d.imei);
            if (s != null) {
                list.add(s);
            }
        }
        return list;
    }

    public synchronized int getStateCount() {
        return getStates().size();
    }

    public synchronized void setMultipleDevices(boolean multiple) {
        multipleDevices = multiple;
    }

    public synchronized String getCachedAddress(double lng, double lat) {
        return addresses.get(addressKey(lng, lat));
    }

    public synchronized void cacheAddress(double lng, double lat, String address) {
        addresses.put(addressKey(lng, lat), address);
    }

    private static String addressKey(double lng, double lat) {
        // Rounds to five decimals with a dot separator, so nearby positions share one cached
        // address; e.g. (116.123456, 39.9) gives "116.12346,39.90000".
        return String.format(Locale.US, "%.5f,%.5f", lng, lat);
    }

    /** Forgets the account and its devices, as on logout. */
    public synchronized void clear() {
        currentAccount = null;
        subAccounts.clear();
        devicesByAccount.clear();
        states.clear();
        multipleDevices = false;
    }

    public synchronized void reset() {
        clear();
        addresses.clear();
    }

    /** Makes these the current account's devices, each with its state from the list. */
    public synchronized void setDeviceData(List<Device> devices, List<DeviceState> list) {
        // A null device list keeps the current devices and only updates their states.
        if (devices != null) {
            setDevices(getCurrentAccount().id, devices);
        }
        updateStates(getCurrentAccount().id, list);
    }

    /** The imeis of the current account's devices, in list order. */
    public synchronized ArrayList<String> getImeis() {
        ArrayList<String> imeis = new ArrayList<String>();
        for (Device d : getDevices()) {
            imeis.add(d.imei);
        }
        return imeis;
    }
}
