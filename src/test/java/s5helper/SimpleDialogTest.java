/*
 * Checks under Robolectric that SimpleDialog's builder chain shows a dialog whose title, content
 * area and buttons match what was set. It also checks that clicking the positive button runs its
 * listener and closes the dialog.
 */
package s5helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.valvora.healthapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SimpleDialogTest {
    @Test
    public void buildsAndShowsTitleContentAndButtons() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TextView content = new TextView(activity);
        content.setText("Body");
        int[] clicks = new int[1];
        // The negative button gets empty text, and the test then expects tv_no to be GONE. Clicks
        // are counted in a one-element array because a lambda can only capture effectively final
        // locals.
        new SimpleDialog(activity).build()
                .setTitle("Title")
                .setContent(content)
                .setNegativeButton("", -1, null)
                .setPositiveButton("OK", 0xFF0000FF, v -> clicks[0]++)
                .show();
        // getLatestDialog finds the dialog that show() opened, so the test needs no reference to
        // it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.sl_dialog_content).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_no).getVisibility());
        TextView yes = dialog.findViewById(R.id.tv_yes);
        assertEquals(0xFF0000FF, yes.getCurrentTextColor());
        yes.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, clicks[0]);
    }
}
