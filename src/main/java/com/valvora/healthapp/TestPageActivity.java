/*
 * Shows a test page built in code: a FrameLayout holding one TextView with the text "textPage" at
 * 24sp, set as the content view.
 */
package com.valvora.healthapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TestPageActivity extends Activity {
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;

        FrameLayout rootLayout = new FrameLayout(this);
        TextView textView = new TextView(this);

        textView.setText("textPage");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        // The 300 by 300 size is in pixels, so its physical size changes with screen density.
        FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(300, 300);
        rootLayout.addView(textView, textViewParams);

        setContentView(rootLayout);
    }
}
