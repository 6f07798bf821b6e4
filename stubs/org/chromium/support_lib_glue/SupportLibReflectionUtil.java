/*
 * Unlike the glue in a real WebView, this one reports only the web message listener feature and
 * throws UnsupportedOperationException for every other provider call.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_boundary.util.Features;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

/**
 * Stand-in for the support-library glue that the WebView APK carries and androidx.webkit loads by
 * name. It supports web message listeners only: it keeps each WebView's listeners, and its
 * postMessage plays the page's side, delivering a message as the WebView would.
 */
public final class SupportLibReflectionUtil {
    private static final Map<WebView, List<Listener>> LISTENERS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {
    }

    /** The WebViewProviderFactoryBoundaryInterface that androidx.webkit asks for. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[]{Features.WEB_MESSAGE_LISTENER};
                case "createWebView":
                    return provider((WebView) args[0]);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    /** A WebViewProviderBoundaryInterface that keeps the listeners added to the view. */
    private static InvocationHandler provider(WebView view) {
        return (proxy, method, args) -> {
            if (!method.getName().equals("addWebMessageListener")) {
                throw new UnsupportedOperationException(method.getName());
            }
            LISTENERS.computeIfAbsent(view, key -> new ArrayList<>())
                    .add(new Listener((String) args[0], (String[]) args[1], (InvocationHandler) args[2]));
            return null;
        };
    }

    /**
     * The page's side: posts text to the JavaScript object jsObjectName from origin
     * (scheme://host[:port]). Only listeners of that name whose rules allow the origin receive it.
     * Returns the list that collects the replies posted back to the page.
     */
    public static List<String> postMessage(WebView view, String jsObjectName, String origin,
                                           boolean mainFrame, String text) {
        List<String> replies = new ArrayList<>();
        InvocationHandler message = (proxy, method, args) -> {
            if (method.getName().equals("getData")) return text;
            if (method.getName().equals("getPorts")) return new InvocationHandler[0];
            throw new UnsupportedOperationException(method.getName());
        };
        Object[] peer = new Object[1];
        InvocationHandler reply = (proxy, method, args) -> {
            if (method.getName().equals("postMessage")) {
                replies.add((String) args[0]);
                return null;
            }
            if (!method.getName().equals("getOrCreatePeer")) {
                throw new UnsupportedOperationException(method.getName());
            }
            if (peer[0] == null) peer[0] = ((Callable<?>) args[0]).call();
            return peer[0];
        };
        for (Listener listener : LISTENERS.getOrDefault(view, Collections.emptyList())) {
            if (listener.name.equals(jsObjectName) && listener.allows(origin)) {
                BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                                WebMessageListenerBoundaryInterface.class, listener.handler)
                        .onPostMessage(view, message, Uri.parse(origin), mainFrame, reply);
            }
        }
        return replies;
    }

    private static final class Listener {
        final String name;
        final String[] rules;
        final InvocationHandler handler;

        Listener(String name, String[] rules, InvocationHandler handler) {
            this.name = name;
            this.rules = rules;
            this.handler = handler;
        }

        boolean allows(String origin) {
            for (String rule : rules) {
                // Matches only "*" or an exact origin, ignoring case. The real WebView also
                // accepts rules whose host begins with a *. wildcard for subdomains.
                if (rule.equals("*") || rule.equalsIgnoreCase(origin)) return true;
            }
            return false;
        }
    }
}
