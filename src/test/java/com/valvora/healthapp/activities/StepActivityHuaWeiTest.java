/*
 * Checks the step screen's two sources: the health-kit authorization flow, after which the day's
 * step samples are summed into a toast, and a step content provider that is read only when the
 * support_steps_provider preference is set. Tests add samples through DataController, answer the
 * authorization activity the screen starts for a result, and fill the provider with rows. Results
 * are read from toasts, the activity's authorized flag and log lines.
 */
package com.valvora.healthapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.huawei.hms.hihealth.DataController;
import com.huawei.hms.hihealth.SettingController;
import com.huawei.hms.hihealth.data.DataType;
import com.huawei.hms.hihealth.data.SamplePoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stepdata.StepProvider;

@RunWith(RobolectricTestRunner.class)
public class StepActivityHuaWeiTest {
    /** Answers as a resolver does when the step provider is not installed. */
    public static class AbsentProvider extends StepProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }
    }

    private void answerAuthorization(StepActivityHuaWei activity, Intent result) {
        // Takes the intent started for a result, checks it is the authorize action and returns the
        // given result with RESULT_OK; that result intent may be null.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingController.ACTION_AUTHORIZE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    @Test
    public void authorizationThenTodaysStepsInAToast() {
        long now = System.currentTimeMillis();
        // Samples of 1200 and 34 steps at the current time add up to the 1234 the toast must show.
        DataController.addSample(new SamplePoint(DataType.DT_CONTINUOUS_STEPS_DELTA, now, now, 1200));
        DataController.addSample(new SamplePoint(DataType.DT_CONTINUOUS_STEPS_DELTA, now, now, 34));
        StepActivityHuaWei activity = Robolectric.setupActivity(StepActivityHuaWei.class);
        // without the preference the step provider is not read: no record toast
        assertEquals("falseisSupport", ShadowToast.getTextOfLatestToast());
        // An errorCode of 0 counts as success and sets authorized.
        answerAuthorization(activity, new Intent().putExtra("errorCode", 0));
        assertTrue(activity.authorized);
        assertEquals("今日的步数为:1234", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedOrFailedAuthorizationSaysSo() {
        StepActivityHuaWei activity = Robolectric.setupActivity(StepActivityHuaWei.class);
        // A null result leaves authorized false and shows the failure toast; a non-zero errorCode
        // such as 50005 is logged under the asdf tag instead.
        answerAuthorization(activity, null);
        assertFalse(activity.authorized);
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());

        StepActivityHuaWei refused = Robolectric.setupActivity(StepActivityHuaWei.class);
        answerAuthorization(refused, new Intent().putExtra("errorCode", 50005));
        assertTrue(logged("asdf", "authorization 错误码：50005"));
    }

    @Test
    public void stepProviderRecordsOfTodayAreSummed() {
        Context app = RuntimeEnvironment.getApplication();
        // The default preferences file is named after the package plus _preferences, and that is
        // where support_steps_provider is stored.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("support_steps_provider", true).commit();
        Robolectric.setupContentProvider(AbsentProvider.class, StepProvider.AUTHORITY);
        Robolectric.setupActivity(StepActivityHuaWei.class);
        assertEquals("0[]", ShadowToast.getTextOfLatestToast());

        // The real provider is registered under the same authority, so the second start reads
        // actual rows.
        Robolectric.setupContentProvider(StepProvider.class, StepProvider.AUTHORITY);
        long now = System.currentTimeMillis();
        // The row stamped 86400000 ms, one day, earlier belongs to the day before and is not
        // counted, leaving two records totalling 300 + 45 = 345.
        insert(app, now - 86400000L, 900);
        insert(app, now, 300);
        insert(app, now, 45);
        Robolectric.setupActivity(StepActivityHuaWei.class);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("2[StepRecord{") && toast.contains("steps=300") && toast.contains("steps=45"));
        assertTrue(logged("HealthKitAuthActivity", "onCreate: total345"));
    }

    private static boolean logged(String tag, String message) {
        // Messages are compared whole and exactly, so any change to the logged wording fails the
        // check.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    private static void insert(Context context, long begin, int steps) {
        ContentValues values = new ContentValues();
        values.put("_begin_time", begin);
        // Each record spans one second from its begin time, in milliseconds.
        values.put("_end_time", begin + 1000);
        values.put("_mode", 1);
        values.put("_steps", steps);
        context.getContentResolver().insert(StepProvider.URI, values);
    }
}
