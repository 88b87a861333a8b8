/*
 * Shows the about screen and fills the version line from the package's own versionName and
 * versionCode, using the about_version string format.
 */
package com.zenrarel.travelcamera.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.zenrarel.travelcamera.R;

/** Shows the app's name and its version. */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through BaseActivity.setContentView, so the top bar is placed above the layout.
        setContentView(R.layout.activity_about);
        try {
            // If the app's own package lookup fails, the stack trace is printed and the version
            // text stays as the layout set it.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.about_version))
                    .setText(getString(R.string.about_version, pi.versionName, pi.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
