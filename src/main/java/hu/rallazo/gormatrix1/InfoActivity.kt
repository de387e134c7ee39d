/*
 * Shows a static help page by loading the bundled info.html asset into the app_info layout's
 * WebView.
 */
package hu.rallazo.gormatrix1

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView

class InfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_info)
        var info_webview = findViewById<WebView>(R.id.info_webview)
        // This URL prefix reads from the APK's assets folder.
        info_webview.loadUrl("file:///android_asset/info.html")
    }
}
