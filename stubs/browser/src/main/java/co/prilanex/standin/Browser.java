// Stand-in for the web view's renderer: under Robolectric a WebView fetches no page, so this plays
// the page's part for a WebView that an activity set up. It requests what the view was last asked
// to load, with its headers and the cookies of CookieManager, and hands the answer to the view's
// WebViewClient and JavaScript interfaces as a WebView does: a redirect to shouldOverrideUrlLoading,
// a page to onPageFinished and to the page's scripts (window.HTMLOUT.parseHtml, and window.onload
// for webviewScriptAPI), a failed connection to onReceivedError. It runs no JavaScript.
package co.prilanex.standin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

public class Browser {
    private final WebView _view;
    /** The address and the text of the page shown. */
    public String url;
    public String page;

    public Browser(WebView view) {
        _view = view;
    }

    /**
     * The browser of the web view that an activity shows.
     */
    public Browser(Activity activity) {
        this(find(activity.getWindow().getDecorView()));
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private ShadowWebView shadow() {
        return Shadows.shadowOf(_view);
    }

    private WebViewClient client() {
        return shadow().getWebViewClient();
    }

    /**
     * Loads the address the view was last asked to load.
     */
    public void load() throws IOException {
        navigate(shadow().getLastLoadedUrl(), shadow().getLastAdditionalHttpHeaders());
    }

    /**
     * Shows the page the view was last given with loadData.
     */
    public void showData() {
        show("about:blank", shadow().getLastLoadData().data);
    }

    /**
     * A tap on a link of the page shown.
     */
    public void tap(String href) throws IOException {
        follow(url == null ? href : URI.create(escape(url)).resolve(escape(href)).toString());
    }

    private void follow(String target) throws IOException {
        if (!client().shouldOverrideUrlLoading(_view, target)) {
            navigate(target, null);
        } else if (target.equals(shadow().getLastLoadedUrl())) {
            load();
        }
    }

    private void navigate(String address, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(escape(address)).openConnection();
        connection.setInstanceFollowRedirects(false);
        String cookie = CookieManager.getInstance().getCookie(address);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // The view's cookies come first, then those of a Cookie header the page was loaded with.
        if (cookie != null) {
            String extra = connection.getRequestProperty("Cookie");
            connection.setRequestProperty("Cookie", extra == null ? cookie : cookie + "; " + extra);
        }
        int status;
        try {
            status = connection.getResponseCode();
        } catch (IOException ex) {
            client().onReceivedError(_view, WebViewClient.ERROR_CONNECT, ex.toString(), address);
            return;
        }
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            for (String value : header.getValue()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    CookieManager.getInstance().setCookie(address, value);
                }
            }
        }
        if (status / 100 == 3) {
            follow(URI.create(escape(address)).resolve(connection.getHeaderField("Location")).toString());
            return;
        }
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        show(address, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    private void show(String address, String html) {
        url = address;
        page = html;
        client().onPageFinished(_view, address);
        script("HTMLOUT", "parseHtml", html);
        script("webviewScriptAPI", "onLoad");
    }

    private void script(String name, String method, Object... args) {
        Object target = shadow().getJavascriptInterface(name);
        if (target == null) {
            return;
        }
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
                try {
                    m.setAccessible(true);
                    m.invoke(target, args);
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }

    /**
     * Percent-encodes what may not stand in an address, as a browser does.
     */
    private static String escape(String address) {
        StringBuilder out = new StringBuilder();
        for (byte b : address.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            out.append(c <= ' ' || c >= 0x7F || "\"<>[]^`{|}".indexOf(c) >= 0 ? String.format("%%%02X", (int) c) : c);
        }
        return out.toString();
    }
}
