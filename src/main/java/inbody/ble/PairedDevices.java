package inbody.ble;

import android.content.Context;
import android.content.SharedPreferences;

import com.calretix.inbodysdk.IB_BTDeviceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

/**
 * Paired device records persisted as one JSON string in the app's private SharedPreferences, keyed
 * by this class's name and mapping each device's getAddress() value to its record.
 */
public class PairedDevices implements Serializable{
    private static final String prefKey = PairedDevices.class.getName();
    public static String fileName = "PairedDeviceInfo.ser";

    private HashMap<String, IB_BTDeviceInfo> devices;

    /**
     * Returns the first stored device whose getName() equals deviceName, or null when nothing is stored
     * or nothing matches. Iteration order follows the HashMap, so with duplicate getName() values the
     * pick is not fixed.
     */
    public static IB_BTDeviceInfo findDevice(Context context, String deviceName) {
        IB_BTDeviceInfo foundDevice = null;
        List<IB_BTDeviceInfo> devList = getAllDevices(context);
        if (devList != null) {
            for (IB_BTDeviceInfo d : devList) {
                if (d.getName().equals(deviceName)) {
                    foundDevice = d;
                    break;
                }
            }
        }
        return foundDevice;
    }

    /**
     * Returns null, not an empty list, when nothing was ever saved; null map values are dropped.
     */
    public static List<IB_BTDeviceInfo> getAllDevices(Context context) {
        List<IB_BTDeviceInfo> devList = null;

        PairedDevices pd = PairedDevices.load(context);
        if (pd != null && pd.getDevices() != null) {
            devList = new ArrayList<IB_BTDeviceInfo>();
            for (Map.Entry<String, IB_BTDeviceInfo> entry : pd.getDevices().entrySet()) {
                IB_BTDeviceInfo obj = entry.getValue();
                if (obj != null) {
                    devList.add(obj);
                }
            }
        }

        return devList;
    }

    /**
     * Finds the matching key which corresponds to the specified system device value.
     *
     * @param devices        PairedDevices.getDevices()
     * @param systemDeviceId Value compared with the getName() value of each stored device.
     * @return If an entry is not found, return null.
     */
    public static String findAddress(Map<String, IB_BTDeviceInfo> devices, String systemDeviceId) {
        if (systemDeviceId != null && devices != null && !devices.isEmpty()) {
            for (Map.Entry<String, IB_BTDeviceInfo> entry : devices.entrySet()) {
                IB_BTDeviceInfo obj = entry.getValue();
                if (obj != null && systemDeviceId.equals(obj.getName())) {
                    return obj.getAddress();
                }
            }
        }
        return null;
    }



    /**
     * Reads under the same preferences file and key that save writes. When nothing is stored, a
     * null string is passed to the mapper.
     */
    public static PairedDevices load(Context context) {
        PairedDevices ret = null;
        SharedPreferences preferences = context.getSharedPreferences(
                context.getApplicationInfo().name, Context.MODE_PRIVATE);
        if (preferences != null) {
            String jsonStr = preferences.getString(prefKey, null);

            Gson mapper = new Gson();
            ret = mapper.fromJson(jsonStr, PairedDevices.class);
        }
        return ret;
    }

    /**
     * Upsert keyed by getAddress(): an existing record with the same getName() is removed under its old key
     * first, so a device whose getAddress() changed does not leave a stale second entry. Records with a
     * null getName() are never saved.
     */
    public static void save(Context context, IB_BTDeviceInfo obj) {
        if (obj != null && obj.getName() != null) {
            PairedDevices pd = PairedDevices.load(context);
            if (pd != null) {
                HashMap<String, IB_BTDeviceInfo> devices = pd.getDevices();
                if (devices != null && devices.size() > 0) {
                    String oldAddress = findAddress(devices, obj.getName());
                    if (oldAddress != null) {
                        devices.remove(oldAddress);
                        devices.put(obj.getAddress(), obj);
                    } else {
                        devices.put(obj.getAddress(), obj);
                    }
                    pd.setDevices(devices);
                } else {
                    devices = new HashMap<String, IB_BTDeviceInfo>();
                    devices.put(obj.getAddress(), obj);
                    pd.setDevices(devices);
                }
            } else {        // pd == null
                pd = new PairedDevices();
                HashMap<String, IB_BTDeviceInfo> devices = new HashMap<String, IB_BTDeviceInfo>();
                devices.put(obj.getAddress(), obj);
                pd.setDevices(devices);
            }

            // The whole map is rewritten on every save; apply() writes asynchronously, so a load
            // immediately after may still see the in-memory value only.
            Gson mapper = new Gson();
            final String jsonStr = mapper.toJson(pd);
            putPref(context, prefKey, jsonStr);
        }
    }

    /**
     * Silently skips a null context, a null or empty key, or a null value.
     */
    private static void putPref(Context context, String key, String value) {
        if (context != null && key != null && key.length() > 0 && value != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                context.getApplicationInfo().name, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    public HashMap<String, IB_BTDeviceInfo> getDevices() {
        return devices;
    }

    public void setDevices(HashMap<String, IB_BTDeviceInfo> devices) {
        this.devices = devices;
    }
}
