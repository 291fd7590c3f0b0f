/*
 * Shows a static help screen whose buttons open two external web pages through
 * AppUtil.getUrlIntent or close the screen.
 */
package ch.renrilin.scanner.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import ch.renrilin.scanner.R;
import ch.renrilin.scanner.util.AppUtil;

public class HelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
    }

    public void onClickOnFacebook(View v) {
        startActivity(AppUtil.getUrlIntent("http://www.facebook.com/vendor.example/"));
    }

    public void onClickOnWebsite(View v) {
        startActivity(AppUtil.getUrlIntent("http://vendor.example"));
    }

    public void onClickOnClose(View v) {
        // Closing only finishes this activity, so the screen that opened help comes back on top.
        finish();
    }
}
