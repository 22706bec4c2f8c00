/*
 * Checks calculateResultJson on fixed body values: the interpretation text chosen by locale, and
 * the ranges, controls and score that shift with gender and age. Before each calculation, the
 * report helper writes a localized context into the shared BleManager instance by reflection. As a
 * result, the locale in effect is always that of the latest call.
 */
package inbody.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BodyReportTest {
    /**
     * Builds a context for the given locale and writes it into the manager's private context
     * field; height 175.0 and weight 80.0 stay fixed for every report.
     */
    private JSONObject report(Locale locale, String gender, double age) throws Exception {
        Configuration config = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        config.setLocale(locale);
        Context localized = RuntimeEnvironment.getApplication().createConfigurationContext(config);
        BleManager manager = BleManager.getInstance();
        ReflectionHelpers.setField(manager, "context", localized);
        return new JSONObject(manager.calculateResultJson(age, gender, 175.0, 80.0, 18.0, 35.0, 22.5, 26.1, 0.9, 8));
    }

    @Test
    public void interpretationInEveryLocaleBranch() throws Exception {
        Set<String> texts = new HashSet<>();
        for (Locale locale : new Locale[]{Locale.KOREA, Locale.JAPAN, Locale.forLanguageTag("zh-Hant-TW"),
                Locale.SIMPLIFIED_CHINESE, Locale.UK}) {
            String text = report(locale, "M", 35).getString("Interpretation");
            // An empty text, or one that still holds a '#', fails.
            assertFalse(locale + ": " + text, text.isEmpty() || text.contains("#"));
            texts.add(text);
        }
        assertEquals(4, texts.size());   // Hant and zh hold the same texts
        assertEquals(report(Locale.UK, "M", 35).getString("Interpretation"),
                report(Locale.FRANCE, "M", 35).getString("Interpretation"));   // other locales read English
        String english = report(Locale.UK, "M", 35).getString("Interpretation");
        assertTrue(english, english.contains("Your weight is 80.0kg"));
        // The US locale switches weights to pounds, with no kilogram text left.
        String us = report(Locale.US, "M", 35).getString("Interpretation");
        assertTrue(us, us.contains("lbs") && !us.contains("kg"));
    }

    @Test
    public void rangesControlsAndScoreFollowGenderAndAge() throws Exception {
        JSONObject man = report(Locale.UK, "M", 35);
        JSONObject woman = report(Locale.UK, "F", 35);
        // At these inputs BMR is the same for both genders, while the lower bounds of the PBF and
        // BMR ranges differ.
        assertEquals("1709", man.getString("BMR"));
        assertEquals(man.getString("BMR"), woman.getString("BMR"));
        assertNotEquals(man.getString("PBF_MIN"), woman.getString("PBF_MIN"));
        assertNotEquals(man.getString("BMR_MIN"), woman.getString("BMR_MIN"));
        assertEquals(1, man.getInt("IsComplete"));
        // Age 10 moves the lower BMI bound from 18.5 to 19.0.
        JSONObject child = report(Locale.UK, "M", 10);
        assertEquals("18.5", man.getString("BMI_MIN"));
        assertEquals("19.0", child.getString("BMI_MIN"));
        // controls and score: keep the muscle, lose 7.1 kg of fat
        assertEquals("0", man.getString("MC"));
        assertEquals("-7.1", man.getString("FC"));
        assertEquals("72", man.getString("FS"));
    }
}
