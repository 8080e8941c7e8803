package cloud.elrarex.run;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView records only the last script and load: this one also prints each as it happens. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        Session.emitCurrent("LOAD " + url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        Session.emitCurrent("SCRIPT " + script);
    }
}
