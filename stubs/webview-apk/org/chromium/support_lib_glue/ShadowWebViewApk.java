/*
 * Part of the WebView APK stand-in (see SupportLibReflectionUtil): Robolectric's WebView has no
 * WebView APK, so WebView.getWebViewClassLoader() is null. This shadow's factory answers it with
 * the class loader that holds the stand-in glue and leaves every other call to ShadowWebView.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;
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
        return (WebViewFactoryProvider) Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
                new Class<?>[] { WebViewFactoryProvider.class }, (proxy, method, args) ->
                        method.getName().equals("getWebViewClassLoader")
                                ? ShadowWebViewApk.class.getClassLoader()
                                : method.invoke(framework, args));
    }
}
