package app.runtime;

import org.json.JSONObject;

/** The outcome of checking a key: the checked licence, or the reason it was rejected. */
public final class LicenseResult {
    public final JSONObject license;
    public final String error;

    public LicenseResult(JSONObject license, String error) {
        this.license = license;
        this.error = error;
    }

    public final boolean isValid() {
        return error == null && license != null;
    }
}
