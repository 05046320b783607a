/*
 * Shows the customer service page in a full-screen WebView with JavaScript and DOM storage on, and
 * gives the page a JavaScript bridge named androidAppProxy. Links whose authority matches the chat
 * URL stay in the WebView, and any other link goes to an outside app. The first load carries the
 * token, game id, platform, device id and language from Memorizer and OrderCallBackObject as query
 * parameters. Back steps through the page history before closing.
 */
package tw.talmetro.g18sdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import tw.talmetro.g18sdk.data.Memorizer;
import tw.talmetro.g18sdk.payment.OrderCallBackObject;

/**
 * The online customer service page. Its chatReturn() closes it.
 */
public class ChatActivity extends AppCompatActivity {

    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playground_chat);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Hidden so the web page has the whole screen.
            actionBar.hide();
        }

        webview = findViewById(R.id.playground_chat_webview);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // A wide viewport with overview mode lays the page out at its declared width, then zooms
        // it out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webview.addJavascriptInterface(new AppJavaScriptProxy(ChatActivity.this, webview), "androidAppProxy");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the platform's own pages load here, where they reach androidAppProxy. Any
                // other page opens in the browser.
                if (Objects.equals(Uri.parse(url).getAuthority(), Uri.parse(ServerRoute.chat_api).getAuthority())) {
                    return false;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });

        String token = Memorizer.getInstance(this).getToken();
        String gameId = OrderCallBackObject.getGameId();
        String platform = OrderCallBackObject.getPlatform();
        String deviceid = Memorizer.getInstance(this).getDeviceId();
        String culture = Memorizer.getInstance(this).getLang();
        webview.loadUrl(ServerRoute.chat_api + "?token=" + token + "&gameId=" + gameId + "&platform=" + platform + "&deviceid=" + deviceid + "&culture=" + culture);
    }

    @Override
    public void onBackPressed() {
        // Back walks the chat page's own history first, and only at its first page does it close
        // the activity.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            finish();
        }
    }
}
