/*
 * Stand-in for the WebView renderer. Under Robolectric a WebView loads nothing; this shadow,
 * registered for every run in robolectric.properties, completes each load as a renderer would:
 * onPageStarted, then progress 100 (with WebChromeClient.onProgressChanged), then onPageFinished.
 * Like the real WebView's provider, it also lets the view take its layout params and its frame
 * (Robolectric's stays 0x0). It does nothing more: the page's JS calls are made by the caller on
 * the registered JS interfaces.
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class RenderingWebViewShadow extends ShadowWebView {
	private int progress;

	@Override
	@Implementation
	protected void loadUrl(String url) {
		super.loadUrl(url);
		render(url);
	}

	@Override
	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		render(baseUrl == null ? "about:blank" : baseUrl);
	}

	@Implementation
	protected int getProgress() {
		return progress;
	}

	@Override
	@Implementation
	protected void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		realView.requestLayout();
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(ViewFrame.class, realView).setFrame(left, top, right, bottom);
	}

	@ForType(View.class)
	interface ViewFrame {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	private void render(String url) {
		WebView view = (WebView) realView;
		WebViewClient client = getWebViewClient();
		WebChromeClient chrome = getWebChromeClient();
		progress = 0;
		if (client != null) {
			client.onPageStarted(view, url, null);
		}
		progress = 100;
		if (chrome != null) {
			chrome.onProgressChanged(view, 100);
		}
		if (client != null) {
			client.onPageFinished(view, url);
		}
	}
}
