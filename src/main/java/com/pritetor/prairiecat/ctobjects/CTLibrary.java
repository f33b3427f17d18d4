/*
 * Holds a library's configuration, read once from a JSON object in the constructor. Required keys
 * are read with get methods, so if any of them is missing, construction throws JSONException. The
 * required keys are name, code, website, sms number and textCode, theme, scope, hasCalendar, and
 * the phones, addresses, emails, libraryCardSettings, customWebsites and socialMedia objects. The
 * feature flags and the curbside code use opt methods instead, defaulting to false or an empty
 * string.
 */
package com.pritetor.prairiecat.ctobjects;

import org.json.JSONException;
import org.json.JSONObject;

public class CTLibrary {
    public boolean selfcheckEnabled;
    public boolean beaconsEnabled;
    public String curbsideCode;
    public boolean curbsideEnabled;
    public boolean requiresPassword;
    public boolean hasCalendar;
    public boolean mobilecardDisabled;
    public String name;
    public String code;
    public String website;
    public String smsNumber;
    public String smsTextCode;
    public String theme;
    public String scope;
    public JSONObject phones;
    public JSONObject addresses;
    public JSONObject emails;
    public JSONObject libraryCardSettings;
    public JSONObject customWebsites;
    public JSONObject branches;
    public JSONObject socialMedia;
    public CTLibrary(JSONObject libraryJSON)  throws JSONException {
        name = libraryJSON.getString("name");
        code = libraryJSON.getString("code");
        website = libraryJSON.getString("website");
        smsNumber = libraryJSON.getJSONObject("sms").getString("number");
        smsTextCode = libraryJSON.getJSONObject("sms").getString("textCode");
        theme = libraryJSON.getString("theme");
        curbsideCode = libraryJSON.optString("curbsideCode", "");
        scope = libraryJSON.getString("scope");
        selfcheckEnabled = libraryJSON.optBoolean("selfcheckEnabled", false);
        beaconsEnabled = libraryJSON.optBoolean("beaconsEnabled", false);
        mobilecardDisabled = libraryJSON.optBoolean("mobileCardFormDisabled", false);
        curbsideEnabled = libraryJSON.optBoolean("curbsideEnabled", false);
        // This is not read from the JSON, so every instance requires a password.
        requiresPassword = true;
        hasCalendar = libraryJSON.getBoolean("hasCalendar");
        phones = libraryJSON.getJSONObject("phones");
        addresses = libraryJSON.getJSONObject("addresses");
        emails = libraryJSON.getJSONObject("emails");
        libraryCardSettings = libraryJSON.getJSONObject("libraryCardSettings");
        customWebsites = libraryJSON.getJSONObject("customWebsites");
        socialMedia = libraryJSON.getJSONObject("socialMedia");

    }

    /**
     * Returns true when the sms number is non-empty, so an empty number in the JSON turns SMS off.
     */
    public boolean SMSEnabled() {
        return smsNumber.length() > 0;
    }
}
