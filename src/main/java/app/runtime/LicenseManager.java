package app.runtime;

import java.util.LinkedHashMap;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import app.util.CompatUtils;

/**
 * The paywall, and everything that reads or writes the saved licence and trial.
 *
 * Each key is valid on one phone. [pcCode] is a short code fixed for that phone,
 * and a key is checked against it, so a key made for another phone fails here.
 */
public final class LicenseManager {
    /** Messages shown for each way a key can be rejected. */
    public static final LinkedHashMap ERROR_MESSAGES;

    static {
        Pair[] pairs = {new Pair("format",
                "That doesn't look like a Desktop Pet licence key. Copy the whole key: it starts with DP1."),
                new Pair("signature", "This key isn't valid. Check that you copied all of it."),
                new Pair("other-pc",
                "This key is for another phone. Each key works on one device, so send us this phone's code to get a key for it.")};
        LinkedHashMap map = new LinkedHashMap<>(CompatUtils.initialCapacityFor(3));
        for (int i = 0; i < 3; i++) {
            Pair pair = pairs[i];
            map.put(pair.getFirst(), pair.getSecond());
        }
        ERROR_MESSAGES = map;
    }

    public final org.json.JSONObject priceInfo;
    public final Function0<Long> clock;

    /** This phone's code, made from the install id: eight base-32 symbols taken
     *  from its SHA-256, grouped with a dash. */
    public final String pcCode;

    /**
     * @param storeFile  the file the licence and trial start are saved to
     * @param publicKey  the key that licence keys are checked with
     * @param priceInfo  the price and contacts shown on the paywall
     * @param installId  this install's id, from which [pcCode] is made
     */
    public LicenseManager(java.io.File storeFile, java.security.PublicKey publicKey,
                          org.json.JSONObject priceInfo, String installId) throws java.io.IOException, IllegalAccessException, java.lang.reflect.InvocationTargetException, java.security.NoSuchAlgorithmException, org.json.JSONException {
        Function0<Long> clock = TimeSource.CURRENT_TIME;
        this.clock = clock;
        this.file = storeFile;
        this.priceInfo = priceInfo;

        // Paid edition; when off, getStatus() reports the personal edition.
        this.enabled = true;

        this.publicKey = publicKey;
        java.security.MessageDigest sha256 = java.security.MessageDigest.getInstance("SHA-256");

        // Trim whitespace from both ends of the install id.
        int end = installId.length() - 1;
        int start = 0;
        boolean startFound = false;
        while (start <= end) {
            char ch = installId.charAt(!startFound ? start : end);
            boolean blank = Character.isWhitespace(ch) || Character.isSpaceChar(ch);
            if (!startFound) {
                if (!blank) {
                    startFound = true;
                } else {
                    start++;
                }
            } else {
                if (!blank) {
                    break;
                }
                end--;
            }
        }
        String normalized = installId.subSequence(start, end + 1).toString().toLowerCase(java.util.Locale.ROOT);
        byte[] digest = sha256.digest(("desktop-pet:" + normalized).getBytes(Charsets.UTF_8));

        // The first 40 bits of the hash, read high byte first.
        long value = 0;
        for (int i = 0; i < 5; i++) {
            value = (value << 8) | (digest[i] & 0xFF);
        }

        // Eight base-32 symbols, five bits each, high bits first.
        java.util.List<Character> symbols = new java.util.ArrayList<>();
        kotlin.ranges.IntRange indices = CompatUtils.rangeUntil(0, 8);
        for (java.util.Iterator<java.lang.Integer> it = indices.iterator(); it.hasNext(); ) {
            int index = it.next();
            symbols.add("0123456789ABCDEFGHJKMNPQRSTVWXYZ".charAt((int) ((value >> 35 - (index * 5)) & 31)));
        }
        StringBuilder builder = new StringBuilder();
        for (Character symbol : symbols) {
            builder.append(symbol.charValue());
        }
        String code = builder.toString();
        this.pcCode = StringsKt.take(code, 4) + "-" + StringsKt.takeLast(code, 4);

        org.json.JSONObject data = new org.json.JSONObject();
        if (enabled) {
            try {
                data = new org.json.JSONObject(CompatUtils.readFileText(storeFile));
            } catch (Exception unused) {
                data = new org.json.JSONObject();
            }
        }
        this.licenseData = data;
        if (enabled && data.optLong("trialStart") == 0L) {
            data.put("trialStart", ((java.lang.Number) this.clock.invoke()).longValue());
            save();
        }
    }

    public final java.io.File file;
    public final boolean enabled;
    public final java.security.PublicKey publicKey;

    /** The last key checked and its result, so a key is only verified once. */
    public Pair<String, LicenseResult> cachedEntry;

    /** The saved data: the trial start, the entered licence and the revoked ids. */
    public final org.json.JSONObject licenseData;

    /**
     * Whether the pet may run: true while the trial lasts or when the paid
     * edition is off, and after the trial only with a valid key for this phone
     * whose id isn't revoked.
     */
    public static boolean isLicensed(LicenseManager manager) {
        try {
            org.json.JSONObject state = manager.buildSignedState();
            if (state != null && ((java.lang.Number) manager.clock.invoke()).longValue() >= state.optLong("until")) {
                String key = state.optString("key");
                Intrinsics.checkNotNullExpressionValue(key, "optString(...)");
                java.security.PublicKey publicKey = manager.publicKey;
                String pc = state.optString("pc");
                Intrinsics.checkNotNullExpressionValue(pc, "optString(...)");
                LicenseResult result = CompatUtils.verifyLicense(key, publicKey, pc);
                org.json.JSONArray revoked = state.optJSONArray("revoked");
                boolean isRevoked = false;
                if (revoked != null) {
                    kotlin.ranges.IntRange range = CompatUtils.rangeUntil(0, revoked.length());
                    for (java.util.Iterator<java.lang.Integer> it = range.iterator(); it.hasNext(); ) {
                        String id = revoked.getString(it.next());
                        org.json.JSONObject license = result.license;
                        if (Intrinsics.areEqual(id, license != null ? license.optString("id") : null)) {
                            isRevoked = true;
                            break;
                        }
                    }
                }
                if (!result.isValid() || isRevoked) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The status object the paywall screen reads: edition, this phone's code, the
     * price and contacts, whether paying opens a page, which state the licence is
     * in, and the trial end.
     */
    public final org.json.JSONObject getStatus() {
        try {
            if (!enabled) {
                org.json.JSONObject put = new org.json.JSONObject().put("edition", "personal").put("state", "personal");
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                return put;
            }
            org.json.JSONObject put2 = new org.json.JSONObject().put("edition", "paid").put("pc", this.pcCode).put("price", this.priceInfo.optString("price")).put("whatsapp", this.priceInfo.optString("whatsappLabel")).put("email", this.priceInfo.optString("email")).put("upi", this.priceInfo.optString("upi"));
            String optString = this.priceInfo.optString("payPage");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
            org.json.JSONObject put3 = put2.put("canPay", optString.length() > 0);
            String licenseKey = getLicenseKey();
            if (licenseKey.length() > 0) {
                LicenseResult license = getLicense(licenseKey);
                org.json.JSONObject badge = license.license;
                if (license.isValid() && badge != null && !getRevokedIds().contains(badge.optString("id"))) {
                    org.json.JSONObject put4 = put3.put("state", "licensed").put("name", badge.optString("name")).put("id", badge.optString("id"));
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(put4, "put(...)");
                    return put4;
                }
                if (license.isValid()) {
                    put3.put("revoked", true);
                }
            }
            // The trial lasts three days from its start.
            long longValue = this.licenseData.optLong("trialStart") + 259200000;
            if (longValue > ((java.lang.Number) this.clock.invoke()).longValue()) {
                long longValue2 = longValue - ((java.lang.Number) this.clock.invoke()).longValue();
                org.json.JSONObject daysLeft = put3.put("state", "trial").put("trialEndsAt", longValue).put("daysLeft", (int) java.lang.Math.ceil(longValue2 / 86400000.0));
                kotlin.jvm.internal.Intrinsics.checkNotNull(daysLeft);
                return daysLeft;
            }
            org.json.JSONObject state = put3.put("state", "expired").put("trialEndsAt", longValue);
            kotlin.jvm.internal.Intrinsics.checkNotNull(state);
            return state;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Writes the saved data to a temporary file, then moves it over the store file. */
    public final void save() throws java.io.IOException, IllegalAccessException, java.lang.reflect.InvocationTargetException, org.json.JSONException {
        java.io.File file = this.file;
        java.io.File file2 = new java.io.File(file.getPath() + ".tmp");
        String jSONObject = this.licenseData.toString(2);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(jSONObject, "toString(...)");
        CompatUtils.writeFileText(file2, jSONObject);
        java.nio.file.Files.move(file2.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The key entered for this install, or an empty string. The caller verifies
     * it against the install's public key (see [getLicense]).
     */
    public final String getLicenseKey() {
        org.json.JSONObject optJSONObject = this.licenseData.optJSONObject("license");
        if (optJSONObject != null) {
            String optString = optJSONObject.optString("key");
            if (optString != null) {
                return optString;
            }
        }
        return "";
    }

    /** The licence ids revoked so far, from the saved data. */
    public final java.util.List getRevokedIds() throws org.json.JSONException {
        org.json.JSONArray optJSONArray = this.licenseData.optJSONArray("revoked");
        if (optJSONArray == null) {
            return (java.util.List) EmptyList.INSTANCE;
        }
        kotlin.ranges.IntRange until = CompatUtils.rangeUntil(0, optJSONArray.length());
        java.util.ArrayList arrayList = new java.util.ArrayList(CollectionsKt.collectionSizeOrDefault(until, 10));
        for (java.util.Iterator<java.lang.Integer> it = until.iterator(); it.hasNext(); ) {
            arrayList.add(optJSONArray.getString(it.next().intValue()));
        }
        return arrayList;
    }

    /**
     * The state [isLicensed] reads: the end of the trial, the entered key, this
     * phone's code and the revoked ids; null when the paid edition is off.
     */
    public final org.json.JSONObject buildSignedState() {
        try {
            if (!enabled) {
                return null;
            }
            return new org.json.JSONObject().put("until", this.licenseData.optLong("trialStart") + 259200000L)
                    .put("key", getLicenseKey()).put("pc", this.pcCode)
                    .put("revoked", new org.json.JSONArray(getRevokedIds()));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * @return A [LicenseResult]: the checked-out licence, or an error to show
     *         the customer. A key is valid only on the phone it was made for, so
     *         it's checked against this phone's own code (see [pcCode]).
     */
    public final LicenseResult getLicense(String entered) {
        Pair<String, LicenseResult> valuePair = this.cachedEntry;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(valuePair != null ? valuePair.getFirst() : null, entered)) {
            this.cachedEntry = new Pair<>(entered, CompatUtils.verifyLicense(entered, this.publicKey, this.pcCode));
        }
        Pair<String, LicenseResult> valuePair2 = this.cachedEntry;
        kotlin.jvm.internal.Intrinsics.checkNotNull(valuePair2);
        return valuePair2.getSecond();
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
