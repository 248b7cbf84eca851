package bth.media.batterydoctor;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.webkit.WebView;

public class TestSpeedActivity extends AppCompatActivity
{
    WebView webView;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_speedtesst);
        (this.webView = (WebView)this.findViewById(R.id.wv_test)).loadUrl("http://openspeedtest.com/Get-widget.php");
        this.webView.getSettings().setJavaScriptEnabled(true);
    }
    
    @Override
    public void onDestroy() {
        // Child views are removed and the WebView is destroyed before super.onDestroy, so it stops
        // holding this activity.
        if (this.webView != null) {
            this.webView.removeAllViews();
            this.webView.destroy();
        }
        super.onDestroy();
    }
}
