/*
 * Reads today's step count in two independent ways. On start it builds a Health Kit
 * SettingController and launches the authorization screen. When that screen returns with success,
 * it reads today's step total and shows it in a toast. Separately, when the stored
 * "support_steps_provider" flag is true, it queries a local step content provider for records
 * since midnight and logs how many there are and their sum. settingController must exist before
 * requestAuthorization and onActivityResult use it.
 */
package com.valvora.healthapp.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.hihealth.HiHealthOptions;
import com.huawei.hms.hihealth.HiHealthStatusCodes;
import com.huawei.hms.hihealth.HuaweiHiHealth;
import com.huawei.hms.hihealth.SettingController;
import com.huawei.hms.hihealth.data.DataType;
import com.huawei.hms.hihealth.data.Field;
import com.huawei.hms.hihealth.data.SamplePoint;
import com.huawei.hms.hihealth.data.SampleSet;
import com.huawei.hms.hihealth.data.Value;
import com.huawei.hms.hihealth.result.HealthKitAuthResult;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

import com.valvora.healthapp.R;

import stepdata.StepRecord;
import stepdata.StepProvider;

import s5helper.PreferenceUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class StepActivityHuaWei extends AppCompatActivity {

    /**
     * Built in onCreate by initSettingController. onActivityResult uses the same instance to parse
     * the authorization result.
     */
    private SettingController settingController;

    /**
     * Updated by each authorization result, and true only after a successful one.
     */
    protected boolean authorized = false;


    /**
     * Called only after a successful authorization. It asks for today's summed step delta and
     * hands any non-null result to logSamplePoints.
     */
    private void readTodaySteps() {
        // Set DataType to read and query the data.
        // 设置读取的数据类型并传入数据.
        HiHealthOptions hiHealthOptions = HiHealthOptions.builder()
                .addDataType(DataType.DT_CONTINUOUS_STEPS_DELTA, 0)
                .build();
        AuthHuaweiId signInHuaweiId = HuaweiIdAuthManager
                .getExtendedAuthResult(hiHealthOptions);
        Task<SampleSet> readTodayTask = HuaweiHiHealth.getDataController(getApplicationContext(), signInHuaweiId)
                .readTodaySummation(DataType.DT_CONTINUOUS_STEPS_DELTA);

        // Registering the task callback to process the result.
        // 注册异步回调处理结果.
        readTodayTask.addOnSuccessListener(new OnSuccessListener<SampleSet>() {
            @Override
            public void onSuccess(SampleSet sampleSet) {
                Log.d("HealthKitAuthActivity", "Success read today summation from HMS core");
                if (sampleSet != null) {
                    logSamplePoints(sampleSet);
                }
            }
        });
        readTodayTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The failure message is treated as a numeric status code. A non-numeric message
                // makes parseInt throw, which the catch below absorbs, so a failure never reaches
                // the user.
                try {
                    String errorCode = e.getMessage();
                    Log.d("HealthKitAuthActivity", "llll" + errorCode + ": "
                            + HiHealthStatusCodes.getStatusCodeMessage(Integer.parseInt(errorCode)));
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        });
    }

    private void requestAuthorization() {
        // Requests both read and write scope for steps. The request code 1002 must match the check
        // in onActivityResult.
        String[] healthKitScopes = {
                "https://www.huawei.com/healthkit/step.read",
                "https://www.huawei.com/healthkit/step.write"
        };

        Intent intent = settingController.requestAuthorizationIntent(healthKitScopes, true);
        Log.i("HealthKitAuthActivity", "start authorization activity");
        startActivityForResult(intent, 1002);
    }

    private void logSamplePoints(SampleSet sampleSet) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // For each sample point, logs its type, its start and end times, and every field. Any
        // field named "steps" also produces a long toast with its value.
        for (SamplePoint point : sampleSet.getSamplePoints()) {
            Log.d("HealthKitAuthActivity", "Sample point type: " + point.getDataType().getName());
            Log.d("HealthKitAuthActivity", "Start: " + dateFormat.format(new Date(point.getStartTime(TimeUnit.MILLISECONDS))));
            Log.d("HealthKitAuthActivity", "End: " + dateFormat.format(new Date(point.getEndTime(TimeUnit.MILLISECONDS))));
            for (Field field : point.getDataType().getFields()) {
                Value value = point.getFieldValue(field);
                Log.d("HealthKitAuthActivity", "Field: " + field.getName() + " Value: " + value);
                if (field.getName().equals("steps")) {
                    Toast.makeText(getApplicationContext(), "今日的步数为:" + value, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void initSettingController() {
        // Built with no data types, because this controller is used only to request and parse
        // authorization.
        HiHealthOptions hiHealthOptions = HiHealthOptions.builder().build();
        AuthHuaweiId signInHuaweiId = HuaweiIdAuthManager.getExtendedAuthResult(hiHealthOptions);
        // Get an instance of the SettingController, which is used for accessing Health Kit data.
        // 通过获取到的支持账号的登录信息实例化SettingController, 用于请求权限.
        this.settingController = HuaweiHiHealth.getSettingController(this, signInHuaweiId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result is treated as failure with a toast. Success triggers the step read. Any
        // other failure only logs its error code.
        if (requestCode == 1002) {
            HealthKitAuthResult result = settingController.parseHealthKitAuthResultFromIntent(data);
            if (result == null) {
                authorized = false;
                Log.i("asdf", "authorization fail");
                Toast.makeText(getApplicationContext(), "授权失败", Toast.LENGTH_SHORT).show();
                return;
            }
            if (result.isSuccess()) {
                authorized = true;
                Log.i("asdf", "authorization success");
                Toast.makeText(getApplicationContext(), "授权成功", Toast.LENGTH_SHORT).show();
                readTodaySteps();
            } else {
                authorized = false;
                Log.i("asdf", "authorization 错误码：" + result.getErrorCode());
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_hua_wei);
        // Defaults to false, so without a stored flag the local provider query is skipped.
        boolean isSupport = PreferenceUtils.getBoolean("support_steps_provider", false);
        Toast.makeText(getApplicationContext(), isSupport + "isSupport", Toast.LENGTH_LONG).show();
        initSettingController();
        // Authorization is requested whether or not the local provider is supported.
        requestAuthorization();
        if (!isSupport) {
            return;
        }

        Calendar now = Calendar.getInstance();
        Date today = now.getTime();
        // Only hours, minutes and seconds are reset, so milliseconds remain. For example,
        // 14:25:37.812 becomes 00:00:00.812 today, and records exactly at midnight fall outside
        // the strict ">".
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        // The time is put directly into the selection string, so no selectionArgs are passed.
        String selection = "_begin_time > " + today.getTime();
        LinkedList<StepRecord> datas = queryStepRecords(selection, null);
        Toast.makeText(getApplicationContext(), datas.size() + datas.toString(), Toast.LENGTH_LONG).show();
        Log.d("HealthKitAuthActivity", "onCreate: " + datas.size() + datas.toString());
        Log.d("HealthKitAuthActivity", "onCreate: total" + sumSteps(datas));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Accumulates in a long so a large total does not overflow int. An empty list gives 0.
     */
    protected long sumSteps(LinkedList<StepRecord> datas) {
        long sum = 0;
        for (StepRecord item : datas) {
            sum += item.getSteps();
        }
        return sum;
    }


    public LinkedList<StepRecord> queryStepRecords(String selection, String[] selectionArgs) {
        LinkedList<StepRecord> datas = new LinkedList<>();
        ContentResolver resolver = getContentResolver();
        // query returns null if the provider is missing, which gives an empty list. Columns are
        // read by position, so PROJECTION order must match the StepRecord constructor arguments.
        Cursor cursor = resolver.query(StepProvider.URI, StepProvider.PROJECTION,
                selection, selectionArgs, "_id asc");
        if (cursor == null) {
            return datas;
        }
        // moveToFirst returns false on an empty cursor, which leaves the list empty. The sort
        // order "_id asc" keeps the records in id order.
        if (cursor.moveToFirst()) {
            do {
                datas.add(new StepRecord(cursor.getInt(0),
                        cursor.getLong(1), cursor.getLong(2),
                        cursor.getInt(3), cursor.getInt(4)));
            } while (cursor.moveToNext());
        }
        // The cursor is closed only on this normal path, after all rows have been copied into
        // StepRecord objects.
        cursor.close();
        return datas;
    }
}
