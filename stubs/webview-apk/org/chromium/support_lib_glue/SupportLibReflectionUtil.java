/*
 * Stand-in for the device's WebView APK glue, which androidx.webkit looks up through
 * WebView.getWebViewClassLoader() (Robolectric has no WebView APK; see ShadowWebViewApk).
 * It offers one feature, ALGORITHMIC_DARKENING, and keeps the darkening flag per WebSettings.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebSettings;

import java.lang.reflect.InvocationHandler;
import java.util.Map;
import java.util.WeakHashMap;

public final class SupportLibReflectionUtil {
    private SupportLibReflectionUtil() {
    }

    public static InvocationHandler createWebViewProviderFactory() {
        Map<WebSettings, InvocationHandler> settings = new WeakHashMap<>();
        InvocationHandler converter = (proxy, method, args) -> method.getName().equals("convertSettings")
                ? settings.computeIfAbsent((WebSettings) args[0], s -> darkeningSettings()) : null;
        return (proxy, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> new String[] { "ALGORITHMIC_DARKENING" };
            case "getWebkitToCompatConverter" -> converter;
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private static InvocationHandler darkeningSettings() {
        boolean[] allowed = { false };
        return (proxy, method, args) -> switch (method.getName()) {
            case "setAlgorithmicDarkeningAllowed" -> {
                allowed[0] = (Boolean) args[0];
                yield null;
            }
            case "isAlgorithmicDarkeningAllowed" -> allowed[0];
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }
}
