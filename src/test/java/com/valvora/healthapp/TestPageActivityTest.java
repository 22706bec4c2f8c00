/*
 * Checks that TestPageActivity shows textPage in the first child of the first view in the content
 * frame; the views are found by position and cast, so changing that layout nesting breaks the
 * test.
 */
package com.valvora.healthapp;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestPageActivityTest {
    @Test
    public void showsItsTextPage() {
        TestPageActivity activity = Robolectric.setupActivity(TestPageActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("textPage", text.getText().toString());
    }
}
