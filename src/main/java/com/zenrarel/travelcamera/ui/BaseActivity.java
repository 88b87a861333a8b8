/*
 * Gives every screen a shared top bar and a few helpers. setContentView puts the bar around the
 * layout and looks up the bar views, and onTitleChanged keeps the bar title in step with the
 * activity title. Back finishes the screen, title and ok do nothing unless overridden, and the
 * rest wraps Toast and InputMethodManager.
 */
package com.zenrarel.travelcamera.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrarel.travelcamera.R;

/**
 * Base of every screen: puts the app's own top bar (back, title, ok) above the layout
 * when hasActionBar() is true, and gives toasts and soft input helpers.
 */
public class BaseActivity extends Activity {
    protected TextView mTitle;
    protected ImageView mOk;
    private View mBack;

    /** Whether setContentView puts the top bar above the layout. */
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    public void setContentView(int layoutResID) {
        if (!hasActionBar()) {
            super.setContentView(layoutResID);
            return;
        }
        // The bar layout becomes the root; inflating with this root attaches the screen's layout
        // as its child, after the bar views.
        ViewGroup root = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar, null);
        getLayoutInflater().inflate(layoutResID, root);
        super.setContentView(root);
        // The bar views can be found only after super.setContentView has installed the root.
        mBack = findViewById(R.id.bar_back);
        mTitle = (TextView) findViewById(R.id.bar_title);
        mOk = (ImageView) findViewById(R.id.bar_ok);
        mTitle.setText(getTitle());
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // mTitle is null when the screen has no bar or setContentView has not run yet.
        if (mTitle != null) {
            mTitle.setText(title);
        }
    }

    /**
     * Needs the bar: mOk is null before setContentView or when hasActionBar() returns false, and
     * the call then throws NullPointerException.
     */
    public void setOkVisibility(int visibility) {
        mOk.setVisibility(visibility);
    }

    /**
     * Same rule as setOkVisibility: mBack exists only after setContentView with the bar.
     */
    public void setBackVisibility(int visibility) {
        mBack.setVisibility(visibility);
    }

    public void onClickBack(View v) {
        finish();
    }

    public void onClickTitle(View v) {
    }

    public void onClickOk(View v) {
    }

    public void makeToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void makeToast(String text) {
        makeToast(text, Toast.LENGTH_SHORT);
    }

    public void makeToast(String text, int duration) {
        Toast.makeText(this, text, duration).show();
    }

    public void hideSoftInput(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses v's window token, so v must be attached to a window for the keyboard to close.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void toggleSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED toggles: it shows the keyboard if hidden and hides it if shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
