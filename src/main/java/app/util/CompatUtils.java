/*
 * Static helpers for a pet app, plus eight abstract hooks for subclasses to fill in. The main
 * paths are licence checking (verifyLicense uses toDerIntegerBytes and normalizeLicenseCode),
 * version comparison (isVersionGreaterThan uses parseVersion, which uses checkRadix), UTF-8 file
 * text I/O (readFileText and writeFileText use readText or writeStringChunked, then
 * closeWithSuppressed), and WebView setup (setUpPetWebView uses isFeatureSupported, readText,
 * newProxyOf and rethrowUnchecked). The rest are small platform-compatibility and collection
 * helpers. The only shared state is a set of static reflection caches: isTraceTagEnabled fills two
 * of them lazily, and closeWithSuppressed reads a third.
 */
package app.util;

import kotlin.collections.ArraysKt;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Trace;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.runtime.AssetWebViewClient;
import app.runtime.EvalTarget;
import app.runtime.LicenseResult;
import app.runtime.WebBridge;

import com.kogantiaditya.desktoppet.R;

import g.g_2;

import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import kotlin.ranges.IntRange;

import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import p.h_2;

import assets.PathHandler;
import assets.PathRule;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import x.i_2;
import x.k;

/**
 * Subclasses supply the eight abstract methods; every other member is static and is called without
 * an instance.
 */
public abstract class CompatUtils {
    public abstract c.a_2 createHostSession(Context context, Serializable serializable);

    public abstract Object handleActivityResult(Intent intent, int code);

    public abstract Intent buildLaunchIntent(Context context, Serializable serializable);

    public abstract void onCallbackPair(i.f_2 first, i.f_2 second);

    public abstract boolean checkFeatureFlag(i.g_2 future, i.c_2 entry);

    public abstract boolean checkPairRange(i.g_2 future, i.f_2 expected, i.f_2 update);

    public abstract boolean checkPairValues(i.g_2 future, Object expected, Object update);

    public abstract void onThreadEvent(i.f_2 node, Thread thread);

    /**
     * Builds a new JSONObject on each call, so a caller can change the result without affecting
     * later defaults. The focus phase is set to JSONObject.NULL rather than Java null because
     * org.json removes a key when it is given a null value; this keeps "phase" present in the
     * output.
     */
    public static JSONObject createDefaultPetConfig() throws JSONException {
        return new JSONObject()
            .put("species", "puppy").put("size", 0.6).put("speed", 1)
            .put("followMouse", false).put("followDistance", 50)
            .put("roam", true).put("naps", true).put("home", true).put("tied", false).put("leash", 260)
            .put("coat", "#e2b57c").put("paused", false).put("hideFullscreen", false)
            .put("needs", new JSONObject().put("hunger", 80).put("energy", 80).put("happy", 80).put("at", 0))
            .put("toy", "ball").put("tricks", new JSONObject())
            .put("name", "")
            .put("adoptedAt", 0)
            .put("stats", new JSONObject().put("fetches", 0).put("treats", 0).put("pets", 0).put("tricks", 0))
            .put("companion", "")
            .put("breakReminders", true).put("breakMinutes", 60)
            .put("focus", new JSONObject().put("phase", JSONObject.NULL).put("endsAt", 0))
            .put("sounds", false).put("volume", 0.5)
            .put("powerSaver", "auto")
            .put("smoothEdges", false)
            .put("climbWindows", false)
            .put("seasonal", true)
            .put("sign", true)
            .put("seenLevel", 1)
            .put("accessory", "none")
            .put("collarColor", "#d9532f")
            .put("customPets", new JSONArray())
            .put("startAtLogin", false);
    }

    /**
     * Does work only below API 28 and always returns false from 28 up. For older devices it keeps
     * per-view state in a view tag and reports true when a view has been captured for the event's
     * key code.
     */
    public static boolean dispatchUnhandledKey(View view, KeyEvent event) {
        if (Build.VERSION.SDK_INT < 28) {
            final ArrayList managers = h_2.d;
            h_2 manager = (h_2) view.getTag(R.id.tag_unhandled_key_event_manager);
            Reference reference = null;
            // Creating the manager lazily and storing it on the view lets its state last across
            // separate key events for that view.
            if (manager == null) {
                manager = new h_2();
                manager.a = null;
                manager.b = null;
                manager.c = null;
                view.setTag(R.id.tag_unhandled_key_event_manager, manager);
            }
            final Reference lastEvent = manager.c;
            // The last event is held weakly, so offering the same KeyEvent object twice is handled
            // only on the first pass; the repeat falls through and returns false.
            if (lastEvent == null || lastEvent.get() != event) {
                manager.c = new WeakReference<>(event);
                if (manager.b == null) {
                    manager.b = new SparseArray<>();
                }
                final SparseArray capturedKeys = manager.b;
                // The captured view for this key is removed when the key is released.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    final int indexOfKey = capturedKeys.indexOfKey(event.getKeyCode());
                    if (indexOfKey >= 0) {
                        reference = (WeakReference) capturedKeys.valueAt(indexOfKey);
                        capturedKeys.removeAt(indexOfKey);
                    }
                }
                // If no reference was taken out on key release, the capture for the key code is
                // looked up without being removed, as happens for a key press.
                if (reference == null) {
                    reference = (WeakReference) capturedKeys.get(event.getKeyCode());
                }
                if (reference != null) {
                    final View target = (View) reference.get();
                    if (target != null && target.isAttachedToWindow()) {
                        final ArrayList listeners = (ArrayList) target.getTag(R.id.tag_unhandled_key_listeners);
                        if (listeners != null) {
                            final int last = listeners.size() - 1;
                            if (last >= 0) {
                                listeners.get(last).getClass();
                                throw new ClassCastException();
                            }
                        }
                    }
                    // Once a capture reference exists, the event counts as handled even if the
                    // captured view has been collected or is detached.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, the status is taken
     * from whether notifications are enabled, mapped to GRANTED or DENIED. Any other permission is
     * checked for this process's own pid and uid.
     */
    public static int getPermissionStatus(Context context, String str) {
        if (Build.VERSION.SDK_INT < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", str)) {
            return context.getSystemService(android.app.NotificationManager.class).areNotificationsEnabled() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        return context.checkPermission(str, android.os.Process.myPid(), android.os.Process.myUid());
    }

    /**
     * Reads the whole file as UTF-8. If reading fails, the reader is closed with any close error
     * attached as suppressed, and the original error is thrown. If reading succeeds, the reader is
     * closed normally, and a close error then propagates.
     */
    public static String readFileText(File file) throws IOException, IllegalAccessException, InvocationTargetException {
        Charset charset = Charsets.UTF_8;
        Intrinsics.checkNotNullParameter(file, "<this>");
        Intrinsics.checkNotNullParameter(charset, "charset");
        InputStreamReader reader = new InputStreamReader(new FileInputStream(file), charset);
        String text;
        try {
            text = readText(reader);
        } catch (final Throwable t) {
            try {
                throw t;
            } finally {
                // The finally block closes the reader while the rethrow of t is pending, so t
                // stays the exception the caller sees.
                closeWithSuppressed(reader, t);
            }
        }
        reader.close();
        return text;
    }

    /**
     * Replaces the file's contents with the text encoded as UTF-8. It uses the same close-on-error
     * pattern as readFileText, so a write failure is never hidden by a close failure.
     */
    public static void writeFileText(File file, String text) throws IOException, IllegalAccessException, InvocationTargetException {
        Charset charset = Charsets.UTF_8;
        Intrinsics.checkNotNullParameter(charset, "charset");
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            writeStringChunked(outputStream, text, charset);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                closeWithSuppressed(outputStream, th);
            }
        }
        outputStream.close();
    }

    /**
     * Reports whether the given version is newer than the fixed "0.2.4". Parts are compared left
     * to right and the first unequal pair decides. For example, "0.3" gives [0,3] against [0,2,4];
     * the second part differs by 1, so the result is true. "0.2.4" itself gives false.
     */
    public static boolean isVersionGreaterThan(final String version) {
        final ArrayList<Integer> offered = parseVersion(version);
        final ArrayList<Integer> installed = parseVersion("0.2.4");
        final int max = Math.max(offered.size(), installed.size());
        for (int i = 0; i < max; ++i) {
            // A missing part counts as 0, so "0.3" compares as 0.3.0.
            final int part = i < offered.size() ? offered.get(i) : 0;
            final int current = i < installed.size() ? installed.get(i) : 0;
            final int difference = part - current;
            if (difference != 0) {
                return difference > 0;
            }
        }
        return false;
    }

    // Parts are read like Kotlin's toIntOrNull; a part that isn't a number counts as 0.
    public static final ArrayList<Integer> parseVersion(String version) {
        // Strips every leading 'v' and drops everything from the first '-' on. For example,
        // "v1.2.3-beta" becomes "1.2.3", which splits into [1, 2, 3].
        String trimmed = StringsKt.trimStart(version, 'v');
        Intrinsics.checkNotNullParameter(trimmed, "<this>");
        Intrinsics.checkNotNullParameter(trimmed, "missingDelimiterValue");
        final int index = trimmed.indexOf('-', 0);
        if (index != -1) {
            trimmed = trimmed.substring(0, index);
            Intrinsics.checkNotNullExpressionValue(trimmed, "substring(...)");
        }
        final Iterable parts = StringsKt.split(trimmed, new String[] { "." }, false, 0);
        final ArrayList<Integer> list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
        for (final String part : (Iterable<String>) parts) {
            Intrinsics.checkNotNullParameter(part, "<this>");
            checkRadix(10);
            final int length = part.length();
            Integer number;
            parsed: {
                invalid: {
                    if (length != 0) {
                        final char first = part.charAt(0);
                        // The bound is -Integer.MAX_VALUE for unsigned or '+' input, and becomes
                        // Integer.MIN_VALUE only for a '-' sign, because only a negative result
                        // may reach that magnitude.
                        int limit = -2147483647;
                        int position;
                        boolean negative;
                        // A lone sign character, or any leading character below '0' other than '+'
                        // or '-', makes the part invalid. An empty part is invalid as well.
                        if (first < '0') {
                            if (length == 1) {
                                break invalid;
                            }
                            if (first == '+') {
                                position = 1;
                                negative = false;
                            } else {
                                if (first != '-') {
                                    break invalid;
                                }
                                limit = Integer.MIN_VALUE;
                                position = 1;
                                negative = true;
                            }
                        } else {
                            position = 0;
                            negative = false;
                        }
                        // Accumulated as a negative number so Integer.MIN_VALUE fits.
                        int result = 0;
                        // When the running value first drops below this starting threshold, the
                        // threshold is recomputed once as limit / 10. A value still below it
                        // cannot be multiplied by 10 without passing the limit.
                        int limitBeforeMultiply = -59652323;
                        while (true) {
                            if (position >= length) {
                                // The sign is flipped back only for positive input. For example,
                                // "12" accumulates -1 and then -12 and returns 12, while "-5"
                                // accumulates -5 and returns it as is.
                                number = negative ? result : -result;
                                break parsed;
                            }
                            final int digit = Character.digit(part.charAt(position), 10);
                            if (digit < 0) {
                                break;
                            }
                            if (result < limitBeforeMultiply) {
                                if (limitBeforeMultiply != -59652323) {
                                    break;
                                }
                                limitBeforeMultiply = limit / 10;
                                if (result < limitBeforeMultiply) {
                                    break;
                                }
                            }
                            final int shifted = result * 10;
                            // A digit that would push the value past the limit stops parsing. For
                            // example, "9999999999" exceeds the int range and ends up as 0.
                            if (shifted < limit + digit) {
                                break;
                            }
                            result = shifted - digit;
                            position++;
                        }
                    }
                }
                // A non-digit character, an overflow or an invalid sign all reach this point. The
                // null then becomes 0 in the list, so "3a" parses as 0.
                number = null;
            }
            list.add(number != null ? number : 0);
        }
        return list;
    }

    /**
     * Upper-cases the input, removes whitespace and hyphens, and maps look-alike characters. The
     * result must be exactly 8 characters from the allowed alphabet. For example, "abcd-efgo"
     * becomes "ABCD-EFG0". Null input is treated as empty, and it or any other failure returns
     * null.
     */
    public static String normalizeLicenseCode(String obj) {
        if (obj == null) {
            obj = "";
        }
        final String upperCase = obj.toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
        final Pattern compile = Pattern.compile("[\\s-]");
        Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
        final String replaceAll = compile.matcher((CharSequence)upperCase).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(replaceAll, "replaceAll(...)");
        // 'O' becomes '0', then 'I' and 'L' become '1', so codes typed with confusable letters
        // still match.
        final String replace = replaceAll.replace('O', '0');
        Intrinsics.checkNotNullExpressionValue(replace, "replace(...)");
        final Pattern compile2 = Pattern.compile("[IL]");
        Intrinsics.checkNotNullExpressionValue(compile2, "compile(...)");
        final String replaceAll2 = compile2.matcher((CharSequence)replace).replaceAll("1");
        Intrinsics.checkNotNullExpressionValue(replaceAll2, "replaceAll(...)");
        if (replaceAll2.length() != 8) {
            return null;
        }
        for (int i = 0; i < replaceAll2.length(); ++i) {
            // The alphabet has 32 characters and lacks I, L, O and U. The first three are remapped
            // above, but a 'U' makes the code invalid.
            if ("0123456789ABCDEFGHJKMNPQRSTVWXYZ".indexOf(replaceAll2.charAt(i), 0) < 0) {
                return null;
            }
        }
        // The 8 characters are returned as two groups of four joined by a hyphen, so equal codes
        // compare equal however they were typed.
        return StringsKt.take(replaceAll2, 4) + "-" + StringsKt.takeLast(replaceAll2, 4);
    }

    // Token layout: "DP1.<base64url payload>.<base64url raw 64-byte ECDSA signature>".
    public static LicenseResult verifyLicense(final String token, final PublicKey publicKey, final String code) {
        // The result carries either a parsed payload or an error tag: "format" for bad structure,
        // Base64 or JSON; "signature" for a wrong length or failed verification; and "other-pc"
        // for a valid licence whose "pc" field does not match the given code.
        Intrinsics.checkNotNullParameter(publicKey, "publicKey");
        Intrinsics.checkNotNullParameter(code, "code");
        final Pattern whitespace = Pattern.compile("\\s+");
        Intrinsics.checkNotNullExpressionValue(whitespace, "compile(...)");
        // All whitespace is removed first, so a token pasted with line breaks or spaces still
        // splits correctly.
        final String compact = whitespace.matcher(token).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(compact, "replaceAll(...)");
        final List parts = StringsKt.split(compact, new String[] { "." }, false, 0);
        LicenseResult result;
        verify: {
            // The token must split into exactly three dot-separated parts, the first being "DP1"
            // and the other two non-empty; anything else is a format error.
            if (parts.size() == 3 && Intrinsics.areEqual(parts.get(0), "DP1") && ((CharSequence) parts.get(1)).length() != 0
                    && ((CharSequence) parts.get(2)).length() != 0) {
                byte[] payloadBytes;
                byte[] signatureBytes;
                try {
                    payloadBytes = Base64.getUrlDecoder().decode((String) parts.get(1));
                    Intrinsics.checkNotNullExpressionValue(payloadBytes, "decode(...)");
                    signatureBytes = Base64.getUrlDecoder().decode((String) parts.get(2));
                    Intrinsics.checkNotNullExpressionValue(signatureBytes, "decode(...)");
                } catch (IllegalArgumentException e) {
                    // URL-safe Base64 decoding throws IllegalArgumentException on bad characters
                    // or padding, which is reported as a format problem rather than a signature
                    // problem.
                    result = new LicenseResult(null, "format");
                    break verify;
                }
                signatureCheck: {
                    try {
                        // Only raw 64-byte signatures, two 32-byte halves, are accepted; any other
                        // length is a signature failure.
                        if (signatureBytes.length != 64) {
                            break signatureCheck;
                        }
                        final Signature signature = Signature.getInstance("SHA256withECDSA");
                        signature.initVerify(publicKey);
                        signature.update(payloadBytes);
                        // Raw r||s is re-encoded as a DER SEQUENCE of two INTEGERs.
                        final byte[] integers = ArraysKt.plus(toDerIntegerBytes(ArraysKt.copyOfRange(signatureBytes, 0, 32)),
                                toDerIntegerBytes(ArraysKt.copyOfRange(signatureBytes, 32, 64)));
                        // The SEQUENCE header is tag 48 (0x30) plus a single length byte. Each
                        // INTEGER is at most 2 + 33 bytes, so the content is at most 70 bytes and
                        // always fits the one-byte short length form.
                        if (!signature.verify(ArraysKt.plus(new byte[] { 48, (byte) integers.length }, integers))) {
                            break signatureCheck;
                        }
                    } catch (Exception e) {
                        // Any failure during verification, such as an unsupported algorithm or a
                        // key that does not match the curve, counts as a signature failure.
                        break signatureCheck;
                    }
                    try {
                        // The payload is checked as JSON only after the signature passes; a signed
                        // payload that is not JSON is still a format error.
                        result = new LicenseResult(new JSONObject(new String(payloadBytes, Charsets.UTF_8)), null);
                    } catch (Exception e) {
                        result = new LicenseResult(null, "format");
                    }
                    break verify;
                }
                result = new LicenseResult(null, "signature");
            } else {
                result = new LicenseResult(null, "format");
            }
        }
        // Both the payload's "pc" value and the supplied code go through normalizeLicenseCode, so
        // they are compared in canonical form regardless of case, hyphens or look-alike
        // characters.
        if (result.isValid()) {
            final JSONObject payload = result.license;
            Intrinsics.checkNotNull(payload);
            if (!Intrinsics.areEqual(normalizeLicenseCode(payload.optString("pc")), normalizeLicenseCode(code))) {
                result = new LicenseResult(payload, "other-pc");
            }
        }
        return result;
    }

    /**
     * A null handler gives null instead of a proxy. Otherwise the proxy implements only typeClass
     * and is created with this class's loader, so typeClass must be visible to that loader.
     */
    public static Object newProxyOf(final Class typeClass, final InvocationHandler invocationHandler) {
        if (invocationHandler == null) {
            return null;
        }
        return typeClass.cast(Proxy.newProxyInstance(CompatUtils.class.getClassLoader(), new Class[] { typeClass }, invocationHandler));
    }

    /**
     * Casting to the generic type T hides the checked exception from the compiler, so any
     * Throwable is thrown unchanged without being declared. The RuntimeException return type only
     * lets callers write "throw rethrowUnchecked(t)" so the compiler sees the branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Trace section names are limited to 127 code units, so longer names are cut to their first
     * 127 characters instead of being rejected.
     */
    public static void beginTraceSection(final String s) {
        Trace.beginSection(s.length() > 127 ? s.substring(0, 127) : s);
    }

    /**
     * Collects every entry in x.c_2.c whose a field equals the name. An unknown name throws, while
     * a known name returns true if any matching entry's a() or b() returns true.
     */
    public static boolean isFeatureSupported(final String s) {
        final x.b_2 feature = i_2.a;
        final Collection unmodifiableSet = Collections.unmodifiableSet(x.c_2.c);
        final HashSet<x.d_2> set = new HashSet<>();
        for (final x.d_2 candidate : (Collection<x.d_2>) unmodifiableSet) {
            if (((x.c_2) candidate).a.equals(s)) {
                set.add(candidate);
            }
        }
        if (set.isEmpty()) {
            throw new RuntimeException("Unknown feature ".concat(s));
        }
        for (final x.d_2 candidate : set) {
            final x.c_2 match = (x.c_2) candidate;
            if (match.a() || match.b()) {
                return true;
            }
        }
        return false;
    }

    /**
     * From API 28 the WebView class loader is public. Earlier, the hidden static
     * WebView.getFactory is called by reflection, and its class's loader is used instead;
     * reflection failures there are wrapped in RuntimeException.
     */
    public static InvocationHandler getSupportLibFactory() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ClassLoader classLoader;
        if (Build.VERSION.SDK_INT >= 28) {
            classLoader = WebView.getWebViewClassLoader();
        }
        else {
            Object factory;
            try {
                final Method getFactory = WebView.class.getDeclaredMethod("getFactory", (Class<?>[])new Class[0]);
                getFactory.setAccessible(true);
                factory = getFactory.invoke(null, new Object[0]);
            }
            catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
            classLoader = factory.getClass().getClassLoader();
        }
        // The support-library glue class is loaded, without being initialised, from the WebView
        // provider's own loader, because it lives in the WebView package rather than in the app.
        // Its static factory method's result is returned as an InvocationHandler.
        return (InvocationHandler)Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, classLoader).getDeclaredMethod("createWebViewProviderFactory", (Class<?>[])new Class[0]).invoke(null, new Object[0]);
    }

    // Encodes an unsigned big-endian integer as a DER INTEGER.
    public static final byte[] toDerIntegerBytes(final byte[] array) {
        int n;
        // Leading zero bytes are skipped, but the last byte is always kept, so an all-zero input
        // still encodes a single 0 byte.
        for (n = 0; n < array.length - 1 && array[n] == 0; ++n) {}
        byte[] array2;
        final byte[] array3 = array2 = ArraysKt.copyOfRange(array, n, array.length);
        // A first byte with its top bit set would read as negative in DER, so a 0 byte is added in
        // front. For example, {0x80} becomes {2, 2, 0, 0x80}, while {0x00, 0x7F} becomes {2, 1,
        // 0x7F}.
        if (array3[0] < 0) {
            array2 = ArraysKt.plus(new byte[] { 0 }, array3);
        }
        // Tag 2 marks a DER INTEGER. The single length byte works because the content is at most
        // 33 bytes for the 32-byte halves used here.
        return ArraysKt.plus(new byte[] { 2, (byte)array2.length }, array2);
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Neither stream is closed or flushed here; that
     * is left to the caller.
     */
    public static void copyStream(final InputStream inputStream, final OutputStream outputStream) throws IOException {
        final byte[] array = new byte[8192];
        for (int read = inputStream.read(array); read >= 0; read = inputStream.read(array)) {
            outputStream.write(array, 0, read);
        }
    }

    /**
     * Gives a hash-map capacity that holds n entries under the default 0.75 load factor without
     * resizing. For example, 12 gives 12 / 0.75 + 1 = 17, and 2 gives 3. Negative n is returned
     * unchanged, and n of 2^30 or more gives Integer.MAX_VALUE.
     */
    public static final int initialCapacityFor(int n) {
        if (n < 0) {
            return n;
        }
        if (n < 3) {
            return n + 1;
        }
        if (n < 1073741824) {
            return (int)(n / 0.75f + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Maps a primitive Java class to its wrapper, for example int to Integer and void to Void.
     * Non-primitive classes are returned unchanged. The cast requires the KClass to be a kotlin
     * ClassReference.
     */
    public static final Class toBoxedClass(final kotlin.reflect.KClass kClass) {
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        final Class<?> javaClass = ((kotlin.jvm.internal.ClassReference)kClass).getJClass();
        if (!javaClass.isPrimitive()) {
            return javaClass;
        }
        switch (javaClass.getName()) {
            case "void": {
                return Void.class;
            }
            case "short": {
                return Short.class;
            }
            case "long": {
                return Long.class;
            }
            case "int": {
                return Integer.class;
            }
            case "float": {
                return Float.class;
            }
            case "double": {
                return Double.class;
            }
            case "char": {
                return Character.class;
            }
            case "byte": {
                return Byte.class;
            }
            case "boolean": {
                return Boolean.class;
            }
            default: {
                return javaClass;
            }
        }
    }

    /**
     * Returns an index into set.b whose key equals the given key, or a negative value. With size 0
     * it returns -1 without searching. A negative result from h.a_2.a is passed through as is.
     */
    public static final int indexOfElement(final g_2 set, final Object key, final int hash) {
        final int size = set.c;
        if (size == 0) {
            return -1;
        }
        int index;
        try {
            index = h.a_2.a(set.a, size, hash);
        }
        catch (IndexOutOfBoundsException ex) {
            // An index outside the arrays means the set's fields disagree with its size, which is
            // reported as concurrent modification.
            throw new ConcurrentModificationException();
        }
        if (index < 0 || Intrinsics.areEqual(key, set.b[index])) {
            return index;
        }
        int n2;
        // Several keys can share a hash, so the run of equal entries in set.a is searched forward
        // and then backward from the first hit.
        for (n2 = index + 1; n2 < size && set.a[n2] == hash; ++n2) {
            if (Intrinsics.areEqual(key, set.b[n2])) {
                return n2;
            }
        }
        int n3;
        for (n3 = index - 1; n3 >= 0 && set.a[n3] == hash; --n3) {
            if (Intrinsics.areEqual(key, set.b[n3])) {
                return n3;
            }
        }
        // When no key matches, the complement of the index just past the run's end is returned.
        // For example, n2 = 5 gives -6, and a caller recovers 5 with ~.
        return ~n2;
    }

    /**
     * Builds the inclusive range [n, n2 - 1]. For example, (0, 3) gives 0..2, and (5, 5) gives
     * 5..4, which is empty.
     */
    public static IntRange rangeUntil(final int n, final int n2) {
        // An exclusive end of Integer.MIN_VALUE would wrap when reduced by one, so that case
        // returns the empty range.
        if (n2 <= Integer.MIN_VALUE) {
            return IntRange.Companion.getEMPTY();
        }
        return new IntRange(n, n2 - 1);
    }

    /**
     * Reads in 8 KB chunks until end of stream and returns everything as one string; the reader is
     * left open for the caller to close.
     */
    public static final String readText(final Reader reader) throws IOException {
        final StringWriter stringWriter = new StringWriter();
        final char[] cbuf = new char[8192];
        int read = reader.read(cbuf);
        while (read >= 0) {
            stringWriter.write(cbuf, 0, read);
            read = reader.read(cbuf);
        }
        final String string = stringWriter.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    /**
     * Strings shorter than 16384 chars are encoded in one step. Longer ones are encoded through
     * fixed buffers, with malformed or unmappable input replaced rather than failing, so memory
     * use stays bounded.
     */
    public static final void writeStringChunked(final FileOutputStream fileOutputStream, final String s, final Charset charset) throws IOException {
        if (s.length() < 16384) {
            final byte[] bytes = s.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            fileOutputStream.write(bytes);
            return;
        }
        final CharsetEncoder onUnmappableCharacter = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        final CharBuffer allocate = CharBuffer.allocate(8192);
        Intrinsics.checkNotNull((Object)onUnmappableCharacter);
        // The byte buffer holds 8192 chars at the charset's worst-case bytes per char. For UTF-8
        // that is 3.0, giving 24576 bytes.
        final ByteBuffer allocate2 = ByteBuffer.allocate(8192 * (int)(float)Math.ceil(onUnmappableCharacter.maxBytesPerChar()));
        Intrinsics.checkNotNullExpressionValue(allocate2, "allocate(...)");
        // n counts the chars carried over from the previous chunk (a split surrogate pair).
        int n = 0;
        int n2;
        for (int i = 0; i < s.length(); i = n2) {
            // The new chunk fills the space left after any carried-over char, so the char buffer
            // never holds more than 8192 chars.
            final int min = Math.min(8192 - n, s.length() - i);
            n2 = i + min;
            final char[] array = allocate.array();
            Intrinsics.checkNotNullExpressionValue(array, "array(...)");
            s.getChars(i, n2, array, n);
            allocate.limit(min + n);
            // endOfInput is true only for the final chunk, so the encoder can hold a trailing high
            // surrogate until its low half arrives.
            final CoderResult encode = onUnmappableCharacter.encode(allocate, allocate2, n2 == s.length());
            if (encode.isUnderflow()) {
                fileOutputStream.write(allocate2.array(), 0, allocate2.position());
                // If the encoder left one char unread, normally the first half of a surrogate pair
                // split across chunks, it is moved to index 0 and counted in n so the next chunk
                // completes it.
                if (allocate.position() == allocate.limit()) {
                    n = 0;
                }
                else {
                    allocate.put(0, allocate.get());
                    n = 1;
                }
                allocate.clear();
                allocate2.clear();
            }
            else {
                // Any result other than underflow, such as an overflowing byte buffer, stops the
                // write with IllegalStateException.
                throw new IllegalStateException("Check failed.");
            }
        }
    }

    /**
     * Returns an immutable list of exactly one element; the element may be null.
     */
    public static List asSingletonList(final Object o) {
        final List singletonList = Collections.singletonList(o);
        Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(...)");
        return singletonList;
    }

    /**
     * toIndex may equal size, since the end bound is exclusive; only a larger value throws.
     */
    public static final void checkToIndex(final int i, final int i2) {
        if (i <= i2) {
            return;
        }
        throw new IndexOutOfBoundsException("toIndex (" + i + ") is greater than size (" + i2 + ").");
    }

    /**
     * API 29 and up ask Trace directly. Earlier, the hidden TRACE_TAG_APP field and isTagEnabled
     * method are looked up by reflection.
     */
    public static boolean isTraceTagEnabled() {
        if (Build.VERSION.SDK_INT >= 29) {
            return Trace.isEnabled();
        }
        try {
            // Both reflective lookups happen on the first call only and are kept in static fields
            // for later calls.
            if (CompatUtils.isTagEnabledMethod == null) {
                CompatUtils.traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                CompatUtils.isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }
            return (boolean)CompatUtils.isTagEnabledMethod.invoke(null, CompatUtils.traceTagApp);
        }
        catch (Exception ex) {
            // An exception thrown inside isTagEnabled is unwrapped: a RuntimeException is rethrown
            // as is, and anything else is wrapped. Lookup failures are logged and the method
            // reports false.
            if (ex instanceof InvocationTargetException) {
                final Throwable cause = ex.getCause();
                if (!(cause instanceof RuntimeException)) {
                    throw new RuntimeException(cause);
                }
                throw (RuntimeException)cause;
            }
            else {
                Log.v("Trace", "Unable to call isTagEnabled via reflection", (Throwable)ex);
                return false;
            }
        }
    }

    /**
     * Builds a WebView that serves the "/assets/" and "/usermodels/" paths through PathHandler,
     * exposes a WebBridge, injects the bridge script at document start, and loads the given URL.
     * It returns the view with its EvalTarget. Any failure is rethrown unchecked.
     */
    public static Pair<WebView, EvalTarget> setUpPetWebView(final ContextWrapper contextWrapper, final String str, final String s) {
        try {
            final ArrayList<Pair<String, PathHandler>> items = new ArrayList<>();
            final PathHandler assetsHandler = new PathHandler(contextWrapper);
            items.add(new Pair<>("/assets/", assetsHandler));
            // The models directory under app files is created if missing, so the "/usermodels/"
            // handler always has a directory to serve.
            final File file = new File(contextWrapper.getFilesDir(), "models");
            file.mkdirs();
            items.add(new Pair<>("/usermodels/", new PathHandler(contextWrapper, file)));
            // The prefix and handler pairs are turned into PathRule entries, which become the
            // single combined handler given to the WebViewClient.
            final ArrayList<PathRule> items2 = new ArrayList<>();
            final int size = items.size();
            int i = 0;
            while (i < size) {
                final Pair<String, PathHandler> pair = items.get(i);
                ++i;
                final String path = pair.getFirst();
                final PathHandler handler = pair.getSecond();
                items2.add(new PathRule(path, handler));
            }
            final PathHandler assetLoader = new PathHandler(items2);
            final WebBridge webBridge = new WebBridge(str);
            final WebView webView = new WebView(contextWrapper);
            // The bridge gets its view through this field before the view is registered under the
            // JavaScript name below.
            webBridge.webView = webView;
            final EvalTarget evalTarget = new EvalTarget(webView, str);
            // Pages may run scripts and use DOM storage, and media can autoplay. File and content
            // URL access are off, so content reaches the page only through the path handlers. Zoom
            // and wide-viewport scaling are off.
            final WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setUseWideViewPort(false);
            settings.setLoadWithOverviewMode(false);
            // Only the "pet" kind gets a transparent background, no scrollbars and a fixed 100%
            // text zoom, so the page can be shown over other content.
            if (str.equals("pet")) {
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                webView.getSettings().setTextZoom(100);
            }
            webView.addJavascriptInterface(webBridge, "AndroidPet");
            webView.setWebViewClient(new AssetWebViewClient(assetLoader, evalTarget));
            // The bridge script is read fully into a string before the feature check, and the
            // reader is closed with the same suppressed-error pattern as readFileText.
            final InputStream stream = contextWrapper.getAssets().open("bridge/android-bridge.js");
            Intrinsics.checkNotNullExpressionValue(stream, "open(...)");
            final Charset charset = Charsets.UTF_8;
            final InputStreamReader reader = new InputStreamReader(stream, charset);
            final BufferedReader bufferedReader = new BufferedReader(reader, 8192);
            String text;
            try {
                text = readText(bufferedReader);
            }
            catch (final Throwable t) {
                try {
                    throw t;
                }
                finally {
                    closeWithSuppressed(bufferedReader, t);
                }
            }
            bufferedReader.close();
            // Injecting before page scripts needs the document-start feature; without it the
            // method throws with a message shown to the user.
            if (!isFeatureSupported("DOCUMENT_START_SCRIPT")) {
                throw new IllegalStateException("This phone's WebView is too old (it can't run scripts before the page's own). Update Android System WebView.");
            }
            // The script is limited to a single allowed origin, so pages from any other origin do
            // not receive it.
            final Set<String> singleton = Collections.singleton("https://appassets.androidplatform.net");
            Intrinsics.checkNotNullExpressionValue(singleton, "singleton(...)");
            if (!i_2.b.b()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            k provider;
            // When both checks pass, one wrapper per WebView is reused from a weak cache, so
            // repeated setups for the same view don't create new providers. Otherwise a new
            // wrapper is made on each call.
            if (i_2.c.b() && w.c_2.a) {
                final WeakHashMap cache = w.c_2.b;
                provider = (k) cache.get(webView);
                if (provider == null) {
                    provider = new k(x.j_2.a.createWebView(webView));
                    cache.put(webView, provider);
                }
            }
            else {
                provider = new k(x.j_2.a.createWebView(webView));
            }
            // The script is registered before loadUrl so it runs on the very first page load. The
            // proxy made from the returned handler is discarded.
            newProxyOf(ScriptHandlerBoundaryInterface.class, provider.a.addDocumentStartJavaScript(text, singleton.toArray(new String[0])));
            webView.loadUrl(s);
            return new Pair<>(webView, evalTarget);
        }
        catch (final Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Closes a resource. With no pending error, a close failure propagates. With a pending error
     * t, a close failure is attached to t as suppressed instead, so t stays the error that
     * propagates. A null closeable is ignored.
     */
    public static final void closeWithSuppressed(final Closeable closeable, final Throwable t) throws IOException, IllegalAccessException, InvocationTargetException {
        if (closeable == null) {
            return;
        }
        if (t == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        }
        catch (final Throwable t2) {
            Intrinsics.checkNotNullParameter(t, "<this>");
            Intrinsics.checkNotNullParameter(t2, "exception");
            // If close rethrows the same throwable, attaching it to itself is skipped, because a
            // throwable cannot suppress itself.
            if (t != t2) {
                final Integer version = Build.VERSION.SDK_INT;
                if (version != null && version < 19) {
                    final Method method = CompatUtils.addSuppressedMethod;
                    if (method != null) {
                        method.invoke(t, new Object[] { t2 });
                        return;
                    }
                }
                else {
                    t.addSuppressed(t2);
                }
            }
        }
    }

    /**
     * Accepts radix 2 to 36 inclusive, the range Character.digit supports; anything else throws
     * with the valid range in the message.
     */
    public static void checkRadix(int t) {
        if (2 <= t && t < 37) {
            return;
        }
        throw new IllegalArgumentException("radix " + t + " was not in valid range " + new IntRange(2, 36));
    }

    /**
     * Filled on the first isTraceTagEnabled call below API 29, together with the next field, and
     * reused afterwards.
     */
    public static long traceTagApp;
    public static Method isTagEnabledMethod;
    /**
     * Read by closeWithSuppressed below API 19 and invoked only when it is non-null.
     */
    public static Method addSuppressedMethod;
    public static boolean sessionEnabled;
}
