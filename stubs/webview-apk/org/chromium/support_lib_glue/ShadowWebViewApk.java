/*
 * Part of the WebView APK stand-in (see SupportLibReflectionUtil): Robolectric's WebView has no
 * WebView APK. This shadow's provider, for WebView and for WebViewFactory, answers
 * getWebViewClassLoader with the class loader that holds the stand-in glue, and getStatics with
 * the APK's file-chooser result parsing; every other call goes to ShadowWebView's factory.
 */
package org.chromium.support_lib_glue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewApk extends ShadowWebView {

    @Implementation
    protected static WebViewFactoryProvider getFactory() {
        WebViewFactoryProvider framework = ShadowWebView.getFactory();
        WebViewFactoryProvider.Statics statics = proxy(WebViewFactoryProvider.Statics.class, (p, method, args) ->
                method.getName().equals("parseFileChooserResult")
                        ? parseFileChooserResult((Integer) args[0], (Intent) args[1]) : null);
        return proxy(WebViewFactoryProvider.class, (p, method, args) -> switch (method.getName()) {
            case "getWebViewClassLoader" -> ShadowWebViewApk.class.getClassLoader();
            case "getStatics" -> statics;
            default -> method.invoke(framework, args);
        });
    }

    private static Uri[] parseFileChooserResult(int resultCode, Intent data) {
        Uri uri = data == null ? null : data.getData();
        return resultCode != Activity.RESULT_OK || uri == null ? null : new Uri[] { uri };
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }

    @Implements(value = WebViewFactory.class, isInAndroidSdk = false)
    public static class Factory {
        @Implementation
        protected static WebViewFactoryProvider getProvider() {
            return getFactory();
        }
    }
}
