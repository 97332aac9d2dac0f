package com.calnenix.mobile.analytics;

import android.content.Context;
import android.content.res.Resources;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Contains all configuration settings for the Calnenix mobile library.
 */
class WTConfig extends Observable {

    /**
     * Caches: a version of 0 and null URLs mean "not computed yet".
     */
    private final Context _context;
    private final WTKvpStore _configStore;
    private int _dcApiVersion; // Cache the dc api version
    private URL _dcCollectionUrl; // Cache the collection URL
    private URL _rcsUrl; // Cache the RCS URL
    private final Map<String, String> _unmanagedValues = new HashMap<String, String>(); // for this run

    /**
     * Creates the WTConfig with its store; the settings are read by {@link #load()}.
     *
     * @param context Android context
     */
    protected WTConfig(Context context) {
        _context = context;
        _configStore = new WTKvpStore("WTConfig", context);
    }

    /**
     * Attempts to load config settings from resources and previous external configuration. Will throw IllegalStateException
     * if values to any config setting marked as "required" in {@link WTConfigSetting} is
     * not found in either of those sources.
     */
    protected void load() {
        Resources res = _context.getResources();
        // Checking also stores the current version, so only the first load after a change sees
        // true.
        boolean hasVersionChanged = checkAndUpdateVersionChange();
        load(res, _configStore, hasVersionChanged);
    }

    /**
     * Override for load config settings from resources and previous external configuration. Can be accessed for tests to specify
     * the resources and store to retrieve values from.
     *
     * @param res               resources
     * @param store             the app's store
     * @param hasVersionChanged Indicates whether the version of the app has changed since the last upgrade
     */
    protected void load(Resources res, WTKvpStore store, boolean hasVersionChanged) {
        // Precedence per setting: an "upgrade:" resource after a version change, then a valid
        // stored value, then a valid resource value, then an error if required, else the default.
        WTConfigSetting[] configSettings = WTConfigSetting.values();
        String key, resVal, storeVal;

        for (WTConfigSetting setting : configSettings) {
            key = setting.getKey();
            resVal = getValueFromResources(res, setting);
            // "upgrade:true" becomes "true"; without a version change the stripped value still
            // serves as the ordinary resource fallback below.
            if (resVal != null && resVal.startsWith("upgrade:")) {
                resVal = resVal.substring("upgrade:".length());
                if (hasVersionChanged && setting.validate(resVal)) {
                    // This value is not written to the store, so on later launches a valid stored
                    // value wins again.
                    setting.setValue(resVal);
                    continue;
                }
            }

            // Try to load the value from the store first
            storeVal = store.get(key);
            // An invalid stored value is skipped silently and the resource value is tried.
            if (storeVal != null && setting.validate(storeVal)) {
                setting.setValue(storeVal);
            }

            // if the store didn't have a compatible value, we use the resources
            else if ((resVal != null) && setting.validate(resVal)) {
                setting.setValue(resVal);
            }

            // If no value was found for a required setting, just throw.
            else if (setting.isRequired()) {
                // Throwing leaves later settings unloaded and skips the cache refresh and observer
                // notification below.
                throw new IllegalStateException("No value found for required config: " + key);
            }

            // Set the default if it's optional and still unknown
            else {
                setting.setDefault();
            }
        }

        // These run after all settings are set because they read COLLECTION_URL_BASE, DCSID and
        // DEBUG; they recompute only while their caches are empty.
        _dcApiVersion = getDcApiVersion();
        _dcCollectionUrl = getCollectionUrl();
        // A null argument tells observers that any setting may have changed.
        notifyConfigChange(null);
    }

    /**
     * Update a configuration value. Keys that are not managed settings are accepted as they are. If return value is
     * true, the config value has been recognized and changed (if it was changed at all).
     *
     * @param key the key of the config setting
     * @param value the value of the config setting
     * @param persist whether to persist the value in the external storage
     * @return If config value has been recognized
     */
    protected synchronized boolean setConfig(String key, String value, boolean persist) {
        boolean hasChanged = false;

        // Keys that are not part of the managed config are accepted without validation
        WTConfigSetting setting = WTConfigSetting.getEnum(key);
        // Unmanaged keys skip validation and observers but still count as accepted and are
        // persisted when asked.
        if (setting != null) {

            // If the value validates, we consider it a success
            if (setting.setValue(value)) {

                //Unset the calculated version and cached dc collection URL
                hasChanged = true;
                if (key.equals(WTConfigSetting.COLLECTION_URL_BASE.getKey())) {
                    // Resetting to 0 makes the next call reparse the version from the new base
                    // URL.
                    _dcApiVersion = 0;
                    _dcCollectionUrl = null;
                }
                // Reset the cached urls since they were based on the previous DCSID
                else if (key.equals(WTConfigSetting.DCSID.getKey())) {
                    _dcCollectionUrl = null;
                    _rcsUrl = null;
                }

                // Reset the cached DC URL only because it was built with old config
                else if (key.equals(WTConfigSetting.DEBUG.getKey())) {
                    _dcCollectionUrl = null;
                }
                notifyConfigChange(setting);
            }
        } else {
            hasChanged = true;
            _unmanagedValues.put(key, value);
        }

        // A managed value that fails validation is never persisted.
        if (persist && hasChanged) {
            _configStore.set(key, value);
        }
        return hasChanged;
    }

    // Look up the setting's key as a string resource of the app's package; null if there is none.

    private String getValueFromResources(Resources res, WTConfigSetting setting) {
        // Package "com.example.app" and key "wt_dc_dcsid" give
        // "com.example.app:string/wt_dc_dcsid"; identifier 0 means no such string.
        String resKey = _context.getPackageName() + ":string/" + setting.getKey();
        int stringId = res.getIdentifier(resKey, null, null);

        return (stringId != 0) ? res.getString(stringId) : null;
    }

    // Determine if the package version has changed and remember the current one
    private boolean checkAndUpdateVersionChange() {
        String pkgVersion = WTPackageUtils.getPackageVersion(_context);
        boolean hasVersionChanged = true;

        // With no stored version, as on first install, the version counts as changed and
        // "upgrade:" values apply.
        if (_configStore.contains("previous_package_version")) {
            String prevVersion = _configStore.get("previous_package_version");
            if (prevVersion.equals(pkgVersion)) {
                hasVersionChanged = false;
            }
        }

        if (hasVersionChanged) {
            _configStore.set("previous_package_version", pkgVersion);
        }
        return hasVersionChanged;
    }

    private void notifyConfigChange(WTConfigSetting configValue) {
        // Observable notifies only while the changed flag is set, so it is set before and cleared
        // after.
        setChanged();
        notifyObservers(configValue);
        clearChanged();
    }

    /**
     * Parses the DCS api version from the base configuration URL
     *
     * @return the api version number
     */

    protected int getDcApiVersion() {
        // A failed parse leaves 0, so the next call tries again.
        if (_dcApiVersion == 0) {
            try {
                URL baseUrl = new URL((String) WTConfigSetting.COLLECTION_URL_BASE.getParsedValue());
                String[] urlPath = baseUrl.getPath().split("/");
                // Path "/v1/dcs/" splits into "", "v1", "dcs"; "v1" minus its first character
                // gives 1.
                _dcApiVersion = Integer.valueOf(urlPath[1].substring(1));
            } catch (Exception ex) {
                WTLog.e("Error parsing URL collection version", ex);
            }
        }

        return _dcApiVersion;
    }

    /**
     * Generate a url based on the set configuration values for debug and dcsid the url maybe cached and should be
     * cleared by notifying the config object
     *
     * @return url for web service call
     */
    protected URL getCollectionUrl() {
        if (_dcCollectionUrl == null) {
            try {
                int version = getDcApiVersion();
                // Version 2 appends the DCSID alone, version 1 adds "/event.svc" after it; DEBUG
                // adds "?dcsverbose=true" in both.
                switch (version) {
                    case 2:
                        _dcCollectionUrl =
                                new URL(
                                        ((String) WTConfigSetting.COLLECTION_URL_BASE.getParsedValue())
                                                + WTConfigSetting.DCSID.getParsedValue()
                                                + (((Boolean) WTConfigSetting.DEBUG.getParsedValue()) ? "?dcsverbose=true"
                                                : ""));
                        break;
                    case 1:
                        _dcCollectionUrl =
                                new URL(
                                        ((String) WTConfigSetting.COLLECTION_URL_BASE.getParsedValue())
                                                + WTConfigSetting.DCSID.getParsedValue()
                                                + "/event.svc"
                                                + (((Boolean) WTConfigSetting.DEBUG.getParsedValue()) ? "?dcsverbose=true"
                                                : ""));
                        break;
                    // The URL stays null and uncached, so the next call retries.
                    default:
                        WTLog.e("Unsupported DCAPI version: " + version);
                        break;
                }
            } catch (Exception ex) {
                WTLog.e("Error parsing collection URL", ex);
            }
        }
        return _dcCollectionUrl;
    }

    /**
     * Generate a url based on the set configuration values for rcs
     *
     * @param version The rcs version if any
     * @param query The rcs query string to be appended
     * @return url for web service call
     */
    protected URL getRcsUrl(String version, String query) {
        URL result = null;
        // Built once from RCS_URL_BASE, the DCSID and a trailing slash; only a DCSID change resets
        // it.
        if (_rcsUrl == null) {
            try {
                _rcsUrl =
                        new URL(
                                ((String) WTConfigSetting.RCS_URL_BASE.getParsedValue())
                                        + WTConfigSetting.DCSID.getParsedValue() + "/");
            } catch (Exception ex) {
                WTLog.e("Error parsing collection URL", ex);
                return result;
            }
        }
        try {
            // The base ends in "/", so version "v1" and query "a=b" resolve to the base followed
            // by "v1?a=b".
            result = new URL(_rcsUrl, version + "?" + query);
        } catch (MalformedURLException e) {
            WTLog.e("Error building RCS URL", e);
        }
        return result;
    }

    /**
     * Extract a value for a given key from the checked value config types and the unchecked string values map
     *
     * @param key the key of the config setting
     * @return the value of the config setting
     */
    protected Object getConfigValue(String key) {
        // Unmanaged keys are read back from this run's values, else from the store.
        WTConfigSetting configValue = WTConfigSetting.getEnum(key);
        if (configValue != null) {
            return configValue.getParsedValue();
        } else {
            if (_unmanagedValues.containsKey(key)) {
                return _unmanagedValues.get(key);
            } else if (_configStore.contains(key)) {
                return _configStore.get(key);
            }
        }
        return null;
    }

    /**
     * Returns a map of all config settings.
     *
     * @return {@literal Map<String, Object>} containing all keys mapped to values
     */
    protected Map<String, Object> getAll() {
        // Only managed settings are listed; unmanaged keys in the store are left out.
        Map<String, Object> wtAll = new HashMap<>();

        for (WTConfigSetting setting : WTConfigSetting.values()) {
            wtAll.put(setting.getKey(), setting.getParsedValue());
        }

        return wtAll;
    }
}
