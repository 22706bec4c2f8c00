package inbody.ble;
import android.content.Context;
import java.util.Locale;

/**
 * Builds a body-composition report from measured values: ideal targets, normal ranges, gain/loss
 * suggestions, a score and interpretation text, returned as one JSON string.
 */
public class BleManager {

    private static double savedValue;
    private static String savedText;
    private Context context;

    /**
     * Height is in cm and the masses in the same unit as weight. The fields context and gender
     * must not be null. Any gender other than "M" gets the non-male value in every table and
     * split. The score alone checks for "F" explicitly. Age is fractional years, so the child
     * tables can split at values such as 5.6.
     */
    public String calculateResultJson(
            double age,
            String gender,
            double height,
            double weight,
            double bfm,       // body fat mass
            double smm,       // skeletal muscle mass
            double pbf,
            double bmi,
            double whr,
            int vfl) {

        // Basic ranges and ideals
        String lang_locale = context.getResources().getConfiguration().locale.toString();

        // Locale.KOREA is used for every format in this method so the decimal separator is always
        // a dot. Many of these strings are read back with Double.parseDouble, and a comma-decimal
        // locale would make that throw. BMR is 370 + 21.6 × lean mass (weight − bfm). For example,
        // weight 70 and bfm 15 give 370 + 21.6 × 55 = 1558.
        String bmr = String.format(Locale.KOREA, "%.0f", 370 + (21.6 * (weight - bfm)));
        double weight2;
        // This is the lean-mass share of the ideal weight used for the BMR range: 0.85 for "M" and
        // 0.77 otherwise. These match the 85/15 and 77/23 splits used further down.
        if (gender.equals("M")) {
            weight2 = 0.85;
        } else {
            weight2 = 0.77;
        }
        // The BMR range is the BMR of an ideal-weight body (BMI 22 × height² × lean share), ±10%.
        // For example, a male at 170 cm: 1.7² × 22 = 63.58, × 0.85 = 54.04 lean, BMR ≈ 1537,
        // giving min 1383 and max 1691. Unlike the measured BMR, this range ignores the actual
        // weight and fat.
        String bmr_level_min = String.format(Locale.KOREA, "%.0f", (370 + (21.6 * (((height / 100) * (height / 100) * 22) * weight2))) * 0.9);
        String bmr_level_max = String.format(Locale.KOREA, "%.0f", (370 + (21.6 * (((height / 100) * (height / 100) * 22) * weight2))) * 1.1);
        String iwhr;
        if (gender.equals("M")) {
            iwhr = "0.85";
        } else {
            iwhr = "0.8";
        }
        // The ideal WHR is kept as a string and parsed back, so whr_level is just its two-decimal
        // form. The range is ±0.05, for example 0.80–0.90 for "M" and 0.75–0.85 otherwise.
        String whr_level = String.format(Locale.KOREA, "%.2f", Double.parseDouble(iwhr));
        String whr_level_min = String.format(Locale.KOREA, "%.2f", Double.parseDouble(iwhr) - 0.05);
        String whr_level_max = String.format(Locale.KOREA, "%.2f", Double.parseDouble(iwhr) + 0.05);

        // Ideal body fat percentage by age and gender
        String ipbf;
        double strIpbf = 0;

        // Under 18, the ideal body-fat percentage comes from age bands. Each test is a strict "<",
        // so an age exactly on a boundary falls into the next band. From 18 up it is fixed at 15
        // for "M" and 23 otherwise.
        if (age < 18.0) {
            if (gender.equals("M")) {
                if (age < 5.0) {
                    strIpbf = 17;
                } else if (age < 5.6) {
                    strIpbf = 16;
                } else {
                    strIpbf = 15;
                }
            } else {
                // For girls the ideal falls from 18 to 16 by age 5. It stays at 16 until 9, then
                // rises by one per year to 23 from age 15.
                if (age < 4.0) {
                    strIpbf = 18;
                } else if (age < 5.0) {
                    strIpbf = 17;
                } else if (age < 9.0) {
                    strIpbf = 16;
                } else if (age < 10.0) {
                    strIpbf = 17;
                } else if (age < 11.0) {
                    strIpbf = 18;
                } else if (age < 12.0) {
                    strIpbf = 19;
                } else if (age < 13.0) {
                    strIpbf = 20;
                } else if (age < 14.0) {
                    strIpbf = 21;
                } else if (age < 15.0) {
                    strIpbf = 22;
                } else {
                    strIpbf = 23;
                }
            }
        } else {
            if (gender.equals("M")) {
                strIpbf = 15;
            } else {
                strIpbf = 23;
            }
        }
        // The PBF normal range is the ideal ±5 points, for example 10.0–20.0 for an adult "M".
        ipbf = String.format(Locale.KOREA, "%.1f", strIpbf);
        String pbf_level_min = String.format(Locale.KOREA, "%.1f", Double.parseDouble(ipbf) - 5f);
        String pbf_level_max = String.format(Locale.KOREA, "%.1f", Double.parseDouble(ipbf) + 5f);


        // Ideal BMI, by height for children
        String ibmi;
        String bmi_level_min;
        String bmi_level_max;
        double strIbmi = 0;

        // Children take the ideal BMI from a height table. Adults use fixed values and a fixed
        // 18.5–23.0 range.
        if (age < 18.0) {

            // Every row compares height − 1, so each threshold really applies at one cm higher.
            // For example, "< 85" matches heights below 86. Rows are tested top to bottom and the
            // first match wins, so thresholds must stay in ascending order. A row that repeats the
            // value above it only narrows where that value changes.
            if (height - 1 < 85) {
                strIbmi = 23.4;
            } else if (height - 1 < 86) {
                strIbmi = 22.7;
            } else if (height - 1 < 87) {
                strIbmi = 22;
            } else if (height - 1 < 88) {
                strIbmi = 21.3;
            } else if (height - 1 < 89) {
                strIbmi = 20.7;
            } else if (height - 1 < 90) {
                strIbmi = 20.2;
            } else if (height - 1 < 91) {
                strIbmi = 19.6;
            } else if (height - 1 < 92) {
                strIbmi = 19.2;
            } else if (height - 1 < 93) {
                strIbmi = 18.7;
            } else if (height - 1 < 94) {
                strIbmi = 18.3;
            } else if (height - 1 < 94.1) {
                strIbmi = 18.3;
            } else if (height - 1 < 95) {
                strIbmi = 18;
            } else if (height - 1 < 95.7) {
                strIbmi = 17.7;
            } else if (height - 1 < 96) {
                strIbmi = 17.6;
            } else if (height - 1 < 97) {
                strIbmi = 17.3;
            } else if (height - 1 < 98) {
                strIbmi = 17;
            } else if (height - 1 < 99) {
                strIbmi = 16.8;
            } else if (height - 1 < 100) {
                strIbmi = 16.5;
            } else if (height - 1 < 101) {
                strIbmi = 16.3;
            } else if (height - 1 < 102) {
                strIbmi = 16.2;
            } else if (height - 1 < 102.2) {
                strIbmi = 16.1;
            } else if (height - 1 < 103) {
                strIbmi = 16;
            } else if (height - 1 < 103.7) {
                strIbmi = 15.9;
            } else if (height - 1 < 105) {
                strIbmi = 15.7;
            } else if (height - 1 < 106) {
                strIbmi = 15.6;
            } else if (height - 1 < 108) {
                strIbmi = 15.5;
            } else if (height - 1 < 109) {
                strIbmi = 15.4;
            } else if (height - 1 < 109.6) {
                strIbmi = 15.4;
            } else if (height - 1 < 116) {
                strIbmi = 15.5;
            } else if (height - 1 < 118) {
                strIbmi = 15.6;
            } else if (height - 1 < 120) {
                strIbmi = 15.7;
            } else if (height - 1 < 121) {
                strIbmi = 15.8;
            } else if (height - 1 < 122.4) {
                strIbmi = 15.9;
            } else if (height - 1 < 123) {
                strIbmi = 16;
            } else if (height - 1 < 124) {
                strIbmi = 16.1;
            } else if (height - 1 < 125) {
                strIbmi = 16.2;
            } else if (height - 1 < 126) {
                strIbmi = 16.3;
            } else if (height - 1 < 127) {
                strIbmi = 16.4;
            } else if (height - 1 < 127.6) {
                strIbmi = 16.5;
            } else if (height - 1 < 129) {
                strIbmi = 16.6;
            } else if (height - 1 < 130) {
                strIbmi = 16.8;
            } else if (height - 1 < 131) {
                strIbmi = 16.9;
            } else if (height - 1 < 132) {
                strIbmi = 17;
            } else if (height - 1 < 132.3) {
                strIbmi = 17.1;
            } else if (height - 1 < 133) {
                strIbmi = 17.2;
            } else if (height - 1 < 134) {
                strIbmi = 17.3;
            } else if (height - 1 < 135) {
                strIbmi = 17.5;
            } else if (height - 1 < 136) {
                strIbmi = 17.6;
            } else if (height - 1 < 137) {
                strIbmi = 17.7;
            } else if (height - 1 < 137.7) {
                strIbmi = 17.9;
            } else if (height - 1 < 139) {
                strIbmi = 18;
            } else if (height - 1 < 140) {
                strIbmi = 18.2;
            } else if (height - 1 < 141) {
                strIbmi = 18.3;
            } else if (height - 1 < 142) {
                strIbmi = 18.5;
            } else if (height - 1 < 143) {
                strIbmi = 18.6;
            } else if (height - 1 < 143.2) {
                strIbmi = 18.7;
            } else if (height - 1 < 144) {
                strIbmi = 18.8;
            } else if (height - 1 < 145) {
                strIbmi = 18.9;
            } else if (height - 1 < 146) {
                strIbmi = 19.1;
            } else if (height - 1 < 147) {
                strIbmi = 19.2;
            } else if (height - 1 < 148) {
                strIbmi = 19.4;
            } else if (height - 1 < 149) {
                strIbmi = 19.5;
            } else if (height - 1 < 150) {
                strIbmi = 19.6;
            } else if (height - 1 < 151) {
                strIbmi = 19.8;
            } else if (height - 1 < 151.7) {
                strIbmi = 19.9;
            } else if (height - 1 < 153) {
                strIbmi = 20.1;
            } else if (height - 1 < 154) {
                strIbmi = 20.2;
            } else if (height - 1 < 155) {
                strIbmi = 20.3;
            } else if (height - 1 < 155.3) {
                strIbmi = 20.4;
            } else if (height - 1 < 157) {
                strIbmi = 20.6;
            } else if (height - 1 < 157.8) {
                strIbmi = 20.7;
            } else if (height - 1 < 159) {
                strIbmi = 20.8;
            } else if (height - 1 < 160) {
                strIbmi = 20.9;
            } else if (height - 1 < 160.5) {
                strIbmi = 21;
            } else if (height - 1 < 162) {
                strIbmi = 21.1;
            } else if (height - 1 < 163) {
                strIbmi = 21.2;
            } else if (height - 1 < 163.6) {
                strIbmi = 21.3;
            } else if (height - 1 < 165) {
                strIbmi = 21.4;
            } else if (height - 1 < 166) {
                strIbmi = 21.5;
            } else if (height - 1 < 167) {
                strIbmi = 21.6;
            } else if (height - 1 < 168) {
                strIbmi = 21.7;
            } else if (height - 1 < 169) {
                strIbmi = 21.8;
            } else if (height - 1 < 171) {
                strIbmi = 21.9;
            } else {
                strIbmi = 22;
            }

            // The child BMI range is the table value ±3, for example 15.5 gives 12.5–18.5.
            ibmi = String.format(Locale.KOREA, "%.1f", strIbmi);
            bmi_level_min = String.format(Locale.KOREA, "%.1f", strIbmi - 3);
            bmi_level_max = String.format(Locale.KOREA, "%.1f", strIbmi + 3);

        } else {
            // Only adult non-"M" users depend on the device locale. Any locale string containing
            // "en" gets 21.5, and all others get 21.0. The adult range is the same for everyone.
            if (gender.equals("M")) {
                ibmi = "22.0";
            } else {
                if (lang_locale.contains("en")) {
                    ibmi = "21.5";
                } else {
                    ibmi = "21.0";
                }
            }
            bmi_level_min = "18.5";
            bmi_level_max = "23.0";
        }
        // The fat-mass range is based on ideal weight × ideal body-fat fraction, with min at 0.8×
        // and max at 1.6× that mass. For example, at 170 cm with ibmi 22 and ipbf 15: 63.58 × 0.15
        // = 9.54, giving 7.6–15.3.
        String bfm_level_min = String.format(Locale.KOREA, "%.1f", Double.parseDouble(ibmi) * ((height / 100f) * (height / 100f)) * (Double.parseDouble(ipbf) / 100f) * 0.8);
        String bfm_level_max = String.format(Locale.KOREA, "%.1f", Double.parseDouble(ibmi) * ((height / 100f) * (height / 100f)) * (Double.parseDouble(ipbf) / 100f) * 1.6);


        // Ideal skeletal muscle mass by height, gender and age group
        double strIsmm;

        // Ideal skeletal muscle mass comes from separate child and adult height tables, each with
        // a male and a non-male column. The same height − 1 shift and first-match rule apply as in
        // the BMI table.
        if (age < 18.0) {
            // In the child table, everything below 101 cm shares the first row and everything from
            // 180 cm up shares the last.
            if (height - 1 < 100) {
                if (gender.equals("M"))
                    strIsmm = 6.28;
                else
                    strIsmm = 6.24;
            } else if (height - 1 < 101) {
                if (gender.equals("M"))
                    strIsmm = 6.35;
                else
                    strIsmm = 6.31;
            } else if (height - 1 < 102) {
                if (gender.equals("M"))
                    strIsmm = 6.42;
                else
                    strIsmm = 6.46;
            } else if (height - 1 < 103) {
                if (gender.equals("M"))
                    strIsmm = 6.62;
                else
                    strIsmm = 6.54;
            } else if (height - 1 < 104) {
                if (gender.equals("M"))
                    strIsmm = 6.72;
                else
                    strIsmm = 6.63;
            } else if (height - 1 < 105) {
                if (gender.equals("M"))
                    strIsmm = 6.82;
                else
                    strIsmm = 6.73;
            } else if (height - 1 < 106) {
                if (gender.equals("M"))
                    strIsmm = 6.92;
                else
                    strIsmm = 6.84;
            } else if (height - 1 < 107) {
                if (gender.equals("M"))
                    strIsmm = 7.04;
                else
                    strIsmm = 6.95;
            } else if (height - 1 < 108) {
                if (gender.equals("M"))
                    strIsmm = 7.16;
                else
                    strIsmm = 7.07;
            } else if (height - 1 < 109) {
                if (gender.equals("M"))
                    strIsmm = 7.30;
                else
                    strIsmm = 7.20;
            } else if (height - 1 < 110) {
                if (gender.equals("M"))
                    strIsmm = 7.52;
                else
                    strIsmm = 7.34;
            } else if (height - 1 < 111) {
                if (gender.equals("M"))
                    strIsmm = 7.67;
                else
                    strIsmm = 7.49;
            } else if (height - 1 < 112) {
                if (gender.equals("M"))
                    strIsmm = 7.83;
                else
                    strIsmm = 7.64;
            } else if (height - 1 < 113) {
                if (gender.equals("M"))
                    strIsmm = 8;
                else
                    strIsmm = 7.81;
            } else if (height - 1 < 114) {
                if (gender.equals("M"))
                    strIsmm = 8.18;
                else
                    strIsmm = 7.98;
            } else if (height - 1 < 115) {
                if (gender.equals("M"))
                    strIsmm = 8.36;
                else
                    strIsmm = 8.16;
            } else if (height - 1 < 116) {
                if (gender.equals("M"))
                    strIsmm = 8.55;
                else
                    strIsmm = 8.35;
            } else if (height - 1 < 117) {
                if (gender.equals("M"))
                    strIsmm = 8.76;
                else
                    strIsmm = 8.54;
            } else if (height - 1 < 118) {
                if (gender.equals("M"))
                    strIsmm = 8.97;
                else
                    strIsmm = 8.75;
            } else if (height - 1 < 119) {
                if (gender.equals("M"))
                    strIsmm = 9.18;
                else
                    strIsmm = 8.96;
            } else if (height - 1 < 120) {
                if (gender.equals("M"))
                    strIsmm = 9.41;
                else
                    strIsmm = 9.18;
            } else if (height - 1 < 121) {
                if (gender.equals("M"))
                    strIsmm = 9.65;
                else
                    strIsmm = 9.41;
            } else if (height - 1 < 122) {
                if (gender.equals("M"))
                    strIsmm = 9.89;
                else
                    strIsmm = 9.65;
            } else if (height - 1 < 123) {
                if (gender.equals("M"))
                    strIsmm = 10.14;
                else
                    strIsmm = 9.90;
            } else if (height - 1 < 124) {
                if (gender.equals("M"))
                    strIsmm = 10.41;
                else
                    strIsmm = 10.15;
            } else if (height - 1 < 125) {
                if (gender.equals("M"))
                    strIsmm = 10.68;
                else
                    strIsmm = 10.42;
            } else if (height - 1 < 126) {
                if (gender.equals("M"))
                    strIsmm = 10.95;
                else
                    strIsmm = 10.56;
            } else if (height - 1 < 127) {
                if (gender.equals("M"))
                    strIsmm = 11.24;
                else
                    strIsmm = 10.84;
            } else if (height - 1 < 128) {
                if (gender.equals("M"))
                    strIsmm = 11.54;
                else
                    strIsmm = 11.12;
            } else if (height - 1 < 129) {
                if (gender.equals("M"))
                    strIsmm = 11.84;
                else
                    strIsmm = 11.42;
            } else if (height - 1 < 130) {
                if (gender.equals("M"))
                    strIsmm = 12.16;
                else
                    strIsmm = 11.72;
            } else if (height - 1 < 131) {
                if (gender.equals("M"))
                    strIsmm = 12.48;
                else
                    strIsmm = 12.03;
            } else if (height - 1 < 132) {
                if (gender.equals("M"))
                    strIsmm = 12.81;
                else
                    strIsmm = 12.20;
            } else if (height - 1 < 133) {
                if (gender.equals("M"))
                    strIsmm = 13.14;
                else
                    strIsmm = 12.52;
            } else if (height - 1 < 134) {
                if (gender.equals("M"))
                    strIsmm = 13.49;
                else
                    strIsmm = 12.85;
            } else if (height - 1 < 135) {
                if (gender.equals("M"))
                    strIsmm = 13.85;
                else
                    strIsmm = 13.19;
            } else if (height - 1 < 136) {
                if (gender.equals("M"))
                    strIsmm = 14.21;
                else
                    strIsmm = 13.53;
            } else if (height - 1 < 137) {
                if (gender.equals("M"))
                    strIsmm = 14.58;
                else
                    strIsmm = 13.89;
            } else if (height - 1 < 138) {
                if (gender.equals("M"))
                    strIsmm = 14.96;
                else
                    strIsmm = 14.07;
            } else if (height - 1 < 139) {
                if (gender.equals("M"))
                    strIsmm = 15.34;
                else
                    strIsmm = 14.44;
            } else if (height - 1 < 140) {
                if (gender.equals("M"))
                    strIsmm = 15.74;
                else
                    strIsmm = 14.81;
            } else if (height - 1 < 141) {
                if (gender.equals("M"))
                    strIsmm = 16.14;
                else
                    strIsmm = 15.18;
            } else if (height - 1 < 142) {
                if (gender.equals("M"))
                    strIsmm = 16.55;
                else
                    strIsmm = 15.57;
            } else if (height - 1 < 143) {
                if (gender.equals("M"))
                    strIsmm = 16.96;
                else
                    strIsmm = 15.96;
            } else if (height - 1 < 144) {
                if (gender.equals("M"))
                    strIsmm = 17.39;
                else
                    strIsmm = 16.16;
            } else if (height - 1 < 145) {
                if (gender.equals("M"))
                    strIsmm = 17.82;
                else
                    strIsmm = 16.56;
            } else if (height - 1 < 146) {
                if (gender.equals("M"))
                    strIsmm = 18.25;
                else
                    strIsmm = 16.96;
            } else if (height - 1 < 147) {
                if (gender.equals("M"))
                    strIsmm = 18.70;
                else
                    strIsmm = 17.38;
            } else if (height - 1 < 148) {
                if (gender.equals("M"))
                    strIsmm = 19.15;
                else
                    strIsmm = 17.79;
            } else if (height - 1 < 149) {
                if (gender.equals("M"))
                    strIsmm = 19.61;
                else
                    strIsmm = 18.22;
            } else if (height - 1 < 150) {
                if (gender.equals("M"))
                    strIsmm = 20.07;
                else
                    strIsmm = 18.65;
            } else if (height - 1 < 151) {
                if (gender.equals("M"))
                    strIsmm = 20.79;
                else
                    strIsmm = 19.18;
            } else if (height - 1 < 152) {
                if (gender.equals("M"))
                    strIsmm = 21.26;
                else
                    strIsmm = 19.61;
            } else if (height - 1 < 153) {
                if (gender.equals("M"))
                    strIsmm = 21.72;
                else
                    strIsmm = 20.05;
            } else if (height - 1 < 154) {
                if (gender.equals("M"))
                    strIsmm = 22.19;
                else
                    strIsmm = 20.48;
            } else if (height - 1 < 155) {
                if (gender.equals("M"))
                    strIsmm = 22.66;
                else
                    strIsmm = 20.63;
            } else if (height - 1 < 156) {
                if (gender.equals("M"))
                    strIsmm = 23.14;
                else
                    strIsmm = 21.07;
            } else if (height - 1 < 157) {
                if (gender.equals("M"))
                    strIsmm = 23.62;
                else
                    strIsmm = 21.51;
            } else if (height - 1 < 158) {
                if (gender.equals("M"))
                    strIsmm = 24.10;
                else
                    strIsmm = 21.64;
            } else if (height - 1 < 159) {
                if (gender.equals("M"))
                    strIsmm = 24.58;
                else
                    strIsmm = 22.08;
            } else if (height - 1 < 160) {
                if (gender.equals("M"))
                    strIsmm = 25.06;
                else
                    strIsmm = 22.51;
            } else if (height - 1 < 161) {
                if (gender.equals("M"))
                    strIsmm = 25.54;
                else
                    strIsmm = 22.95;
            } else if (height - 1 < 162) {
                if (gender.equals("M"))
                    strIsmm = 26.03;
                else
                    strIsmm = 23.39;
            } else if (height - 1 < 163) {
                if (gender.equals("M"))
                    strIsmm = 26.51;
                else
                    strIsmm = 23.83;
            } else if (height - 1 < 164) {
                if (gender.equals("M"))
                    strIsmm = 27.00;
                else
                    strIsmm = 24.27;
            } else if (height - 1 < 165) {
                if (gender.equals("M"))
                    strIsmm = 27.48;
                else
                    strIsmm = 24.71;
            } else if (height - 1 < 166) {
                if (gender.equals("M"))
                    strIsmm = 27.97;
                else
                    strIsmm = 25.15;
            } else if (height - 1 < 167) {
                if (gender.equals("M"))
                    strIsmm = 28.45;
                else
                    strIsmm = 25.58;
            } else if (height - 1 < 168) {
                if (gender.equals("M"))
                    strIsmm = 28.93;
                else
                    strIsmm = 26.02;
            } else if (height - 1 < 169) {
                if (gender.equals("M"))
                    strIsmm = 29.41;
                else
                    strIsmm = 26.45;
            } else if (height - 1 < 170) {
                if (gender.equals("M"))
                    strIsmm = 29.89;
                else
                    strIsmm = 26.89;
            } else if (height - 1 < 171) {
                if (gender.equals("M"))
                    strIsmm = 30.36;
                else
                    strIsmm = 27.32;
            } else if (height - 1 < 172) {
                if (gender.equals("M"))
                    strIsmm = 30.83;
                else
                    strIsmm = 27.74;
            } else if (height - 1 < 173) {
                if (gender.equals("M"))
                    strIsmm = 31.3;
                else
                    strIsmm = 28.16;
            } else if (height - 1 < 174) {
                if (gender.equals("M"))
                    strIsmm = 31.76;
                else
                    strIsmm = 28.58;
            } else if (height - 1 < 175) {
                if (gender.equals("M"))
                    strIsmm = 32.22;
                else
                    strIsmm = 29.0;
            } else if (height - 1 < 176) {
                if (gender.equals("M"))
                    strIsmm = 32.67;
                else
                    strIsmm = 29.41;
            } else if (height - 1 < 177) {
                if (gender.equals("M"))
                    strIsmm = 33.12;
                else
                    strIsmm = 29.81;
            } else if (height - 1 < 178) {
                if (gender.equals("M"))
                    strIsmm = 33.56;
                else
                    strIsmm = 30.21;
            } else if (height - 1 < 179) {
                if (gender.equals("M"))
                    strIsmm = 33.99;
                else
                    strIsmm = 30.6;
            } else {
                if (gender.equals("M"))
                    strIsmm = 34.42;
                else
                    strIsmm = 30.99;
            }
        } else {
            // In the adult table, everything below 124 cm shares the first row and everything from
            // 190 cm up shares the last. The "< 169" row spans two cm because no "< 168" row
            // exists.
            if (height - 1 < 123) {
                if (gender.equals("M"))
                    strIsmm = 14.82;
                else
                    strIsmm = 12.54;
            } else if (height - 1 < 124) {
                if (gender.equals("M"))
                    strIsmm = 15.09;
                else
                    strIsmm = 12.78;
            } else if (height - 1 < 125) {
                if (gender.equals("M"))
                    strIsmm = 15.37;
                else
                    strIsmm = 13.02;
            } else if (height - 1 < 126) {
                if (gender.equals("M"))
                    strIsmm = 15.65;
                else
                    strIsmm = 13.26;
            } else if (height - 1 < 127) {
                if (gender.equals("M"))
                    strIsmm = 15.93;
                else
                    strIsmm = 13.50;
            } else if (height - 1 < 128) {
                if (gender.equals("M"))
                    strIsmm = 16.21;
                else
                    strIsmm = 13.75;
            } else if (height - 1 < 129) {
                if (gender.equals("M"))
                    strIsmm = 16.50;
                else
                    strIsmm = 13.99;
            } else if (height - 1 < 130) {
                if (gender.equals("M"))
                    strIsmm = 16.78;
                else
                    strIsmm = 14.24;
            } else if (height - 1 < 131) {
                if (gender.equals("M"))
                    strIsmm = 17.07;
                else
                    strIsmm = 14.49;
            } else if (height - 1 < 132) {
                if (gender.equals("M"))
                    strIsmm = 17.37;
                else
                    strIsmm = 14.75;
            } else if (height - 1 < 133) {
                if (gender.equals("M"))
                    strIsmm = 17.66;
                else
                    strIsmm = 15.00;
            } else if (height - 1 < 134) {
                if (gender.equals("M"))
                    strIsmm = 17.96;
                else
                    strIsmm = 15.26;
            } else if (height - 1 < 135) {
                if (gender.equals("M"))
                    strIsmm = 18.26;
                else
                    strIsmm = 15.52;
            } else if (height - 1 < 136) {
                if (gender.equals("M"))
                    strIsmm = 18.56;
                else
                    strIsmm = 15.78;
            } else if (height - 1 < 137) {
                if (gender.equals("M"))
                    strIsmm = 18.86;
                else
                    strIsmm = 16.04;
            } else if (height - 1 < 138) {
                if (gender.equals("M"))
                    strIsmm = 19.17;
                else
                    strIsmm = 16.30;
            } else if (height - 1 < 139) {
                if (gender.equals("M"))
                    strIsmm = 19.47;
                else
                    strIsmm = 16.57;
            } else if (height - 1 < 140) {
                if (gender.equals("M"))
                    strIsmm = 19.78;
                else
                    strIsmm = 16.84;
            } else if (height - 1 < 141) {
                if (gender.equals("M"))
                    strIsmm = 20.10;
                else
                    strIsmm = 17.11;
            } else if (height - 1 < 142) {
                if (gender.equals("M"))
                    strIsmm = 20.41;
                else
                    strIsmm = 17.38;
            } else if (height - 1 < 143) {
                if (gender.equals("M"))
                    strIsmm = 20.73;
                else
                    strIsmm = 17.65;
            } else if (height - 1 < 144) {
                if (gender.equals("M"))
                    strIsmm = 21.05;
                else
                    strIsmm = 17.93;
            } else if (height - 1 < 145) {
                if (gender.equals("M"))
                    strIsmm = 21.37;
                else
                    strIsmm = 18.21;
            } else if (height - 1 < 146) {
                if (gender.equals("M"))
                    strIsmm = 21.69;
                else
                    strIsmm = 18.49;
            } else if (height - 1 < 147) {
                if (gender.equals("M"))
                    strIsmm = 22.02;
                else
                    strIsmm = 18.77;
            } else if (height - 1 < 148) {
                if (gender.equals("M"))
                    strIsmm = 22.34;
                else
                    strIsmm = 19.05;
            } else if (height - 1 < 149) {
                if (gender.equals("M"))
                    strIsmm = 22.67;
                else
                    strIsmm = 19.34;
            } else if (height - 1 < 150) {
                if (gender.equals("M"))
                    strIsmm = 23.01;
                else
                    strIsmm = 19.62;
            } else if (height - 1 < 151) {
                if (gender.equals("M"))
                    strIsmm = 23.34;
                else
                    strIsmm = 19.91;
            } else if (height - 1 < 152) {
                if (gender.equals("M"))
                    strIsmm = 23.68;
                else
                    strIsmm = 20.20;
            } else if (height - 1 < 153) {
                if (gender.equals("M"))
                    strIsmm = 24.02;
                else
                    strIsmm = 20.50;
            } else if (height - 1 < 154) {
                if (gender.equals("M"))
                    strIsmm = 24.36;
                else
                    strIsmm = 20.79;
            } else if (height - 1 < 155) {
                if (gender.equals("M"))
                    strIsmm = 24.70;
                else
                    strIsmm = 21.09;
            } else if (height - 1 < 156) {
                if (gender.equals("M"))
                    strIsmm = 25.05;
                else
                    strIsmm = 21.39;
            } else if (height - 1 < 157) {
                if (gender.equals("M"))
                    strIsmm = 25.39;
                else
                    strIsmm = 21.69;
            } else if (height - 1 < 158) {
                if (gender.equals("M"))
                    strIsmm = 25.74;
                else
                    strIsmm = 21.99;
            } else if (height - 1 < 159) {
                if (gender.equals("M"))
                    strIsmm = 26.10;
                else
                    strIsmm = 22.30;
            } else if (height - 1 < 160) {
                if (gender.equals("M"))
                    strIsmm = 26.45;
                else
                    strIsmm = 22.60;
            } else if (height - 1 < 161) {
                if (gender.equals("M"))
                    strIsmm = 26.81;
                else
                    strIsmm = 22.91;
            } else if (height - 1 < 162) {
                if (gender.equals("M"))
                    strIsmm = 27.17;
                else
                    strIsmm = 23.22;
            } else if (height - 1 < 163) {
                if (gender.equals("M"))
                    strIsmm = 27.53;
                else
                    strIsmm = 23.53;
            } else if (height - 1 < 164) {
                if (gender.equals("M"))
                    strIsmm = 27.89;
                else
                    strIsmm = 23.85;
            } else if (height - 1 < 165) {
                if (gender.equals("M"))
                    strIsmm = 28.26;
                else
                    strIsmm = 24.16;
            } else if (height - 1 < 166) {
                if (gender.equals("M"))
                    strIsmm = 28.62;
                else
                    strIsmm = 24.48;
            } else if (height - 1 < 167) {
                if (gender.equals("M"))
                    strIsmm = 28.99;
                else
                    strIsmm = 24.80;
            } else if (height - 1 < 169) {
                if (gender.equals("M"))
                    strIsmm = 29.74;
                else
                    strIsmm = 25.45;
            } else if (height - 1 < 170) {
                if (gender.equals("M"))
                    strIsmm = 30.12;
                else
                    strIsmm = 25.77;
            } else if (height - 1 < 171) {
                if (gender.equals("M"))
                    strIsmm = 30.50;
                else
                    strIsmm = 26.10;
            } else if (height - 1 < 172) {
                if (gender.equals("M"))
                    strIsmm = 30.88;
                else
                    strIsmm = 26.43;
            } else if (height - 1 < 173) {
                if (gender.equals("M"))
                    strIsmm = 31.26;
                else
                    strIsmm = 26.76;
            } else if (height - 1 < 174) {
                if (gender.equals("M"))
                    strIsmm = 31.65;
                else
                    strIsmm = 27.10;
            } else if (height - 1 < 175) {
                if (gender.equals("M"))
                    strIsmm = 32.03;
                else
                    strIsmm = 27.43;
            } else if (height - 1 < 176) {
                if (gender.equals("M"))
                    strIsmm = 32.43;
                else
                    strIsmm = 27.77;
            } else if (height - 1 < 177) {
                if (gender.equals("M"))
                    strIsmm = 32.82;
                else
                    strIsmm = 28.11;
            } else if (height - 1 < 178) {
                if (gender.equals("M"))
                    strIsmm = 33.21;
                else
                    strIsmm = 28.45;
            } else if (height - 1 < 179) {
                if (gender.equals("M"))
                    strIsmm = 33.61;
                else
                    strIsmm = 28.79;
            } else if (height - 1 < 180) {
                if (gender.equals("M"))
                    strIsmm = 34.01;
                else
                    strIsmm = 29.14;
            } else if (height - 1 < 181) {
                if (gender.equals("M"))
                    strIsmm = 34.41;
                else
                    strIsmm = 29.48;
            } else if (height - 1 < 182) {
                if (gender.equals("M"))
                    strIsmm = 34.81;
                else
                    strIsmm = 29.83;
            } else if (height - 1 < 183) {
                if (gender.equals("M"))
                    strIsmm = 35.22;
                else
                    strIsmm = 30.18;
            } else if (height - 1 < 184) {
                if (gender.equals("M"))
                    strIsmm = 35.63;
                else
                    strIsmm = 30.54;
            } else if (height - 1 < 185) {
                if (gender.equals("M"))
                    strIsmm = 36.04;
                else
                    strIsmm = 30.89;
            } else if (height - 1 < 186) {
                if (gender.equals("M"))
                    strIsmm = 36.45;
                else
                    strIsmm = 31.25;
            } else if (height - 1 < 187) {
                if (gender.equals("M"))
                    strIsmm = 36.86;
                else
                    strIsmm = 31.60;
            } else if (height - 1 < 188) {
                if (gender.equals("M"))
                    strIsmm = 37.28;
                else
                    strIsmm = 31.97;
            } else if (height - 1 < 189) {
                if (gender.equals("M"))
                    strIsmm = 37.70;
                else
                    strIsmm = 32.33;
            } else {
                if (gender.equals("M"))
                    strIsmm = 38.12;
                else
                    strIsmm = 32.69;
            }

        }

        // The SMM normal range is ±10% of the table value, for example 30.12 gives 27.1–33.1.
        String smm_level_min = String.format(Locale.KOREA, "%.1f", strIsmm * 0.9);
        String smm_level_max = String.format(Locale.KOREA, "%.1f", strIsmm * 1.1);

        // The weight normal range is ideal weight ±15%. For example, 63.58 gives 54.0–73.1.
        String wt_level_min = String.format(Locale.KOREA, "%.1f", Double.parseDouble(ibmi) * ((height / 100f) * (height / 100f)) * 0.85);
        String wt_level_max = String.format(Locale.KOREA, "%.1f", Double.parseDouble(ibmi) * ((height / 100f) * (height / 100f)) * 1.15);

        // Ideal weight is split into lean and fat: 85/15 for "M" and 77/23 otherwise. The non-"M"
        // branch overwrites both values computed just above.
        double iffm = Double.parseDouble(ibmi) * ((height / 100f) * (height / 100f)) * 0.85;
        double ibfm = Double.parseDouble(ibmi) * ((height / 100f) * (height / 100f)) * 0.15;
        if (!gender.equals("M")) {
            iffm = 0.77 * (Double.parseDouble(ibmi) * ((height / 100) * (height / 100)));
            ibfm = Double.parseDouble(ibmi) * ((height / 100) * (height / 100)) * .23;
        }
        double iwt = Double.parseDouble(ibmi) * ((height / 100f) * (height / 100f));


        // Fat mass to gain or lose
        double weightControlStr = (ibfm - bfm);
        String weightControl = String.format(Locale.KOREA, "%.1f", weightControlStr);

        // With enough lean mass but weight below ideal, the whole weight gap is suggested. The
        // branches are tested in order, so weight exactly equal to ideal takes this branch.
        if ((weight - bfm) >= iffm && weight <= iwt) {
            weightControlStr = iwt - weight;
            weightControl = String.format(Locale.KOREA, "%.1f", weightControlStr);
        } else if ((weight - bfm) >= iffm && weight >= iwt && pbf <= Double.parseDouble(ipbf)) {
            weightControlStr = 0.;
            weightControl = "0";
        } else if ((weight - bfm) >= iffm && weight >= iwt && pbf >= Double.parseDouble(ipbf)) {

            // This is the fat mass x to lose so that the remaining body reaches the target
            // percentage p (15 or 23). It solves (bfm − x) / (weight − x) = p/100, which gives x =
            // (100·bfm − weight·p) / (100 − p). For example, weight 80 and bfm 20 for "M": (2000 −
            // 1200) / 85 = 9.41. The target p is fixed here, while ipbf above varies for children.
            if (gender.equals("M")) {
                weightControlStr = (100 * bfm - weight * 15) / (100 - 15);
                weightControl = String.format(Locale.KOREA, "%.1f", weightControlStr);
            } else {
                weightControlStr = (100 * bfm - weight * 23) / (100 - 23);
                weightControl = String.format(Locale.KOREA, "%.1f", weightControlStr);
            }
            // The loss is reported as a negative number, so 9.41 becomes -9.4. This step works on
            // the rounded string, not on weightControlStr.
            if (Double.parseDouble(weightControl) > 0) {
                weightControl = String.format(Locale.KOREA, "%.1f", -1 * Double.parseDouble(weightControl));
            }
        }

        String muscleControl;
        double muscleControlStr;
        // Muscle is suggested only when measured SMM is below the table ideal. The suggestion is
        // whatever remains of the weight gap after the fat suggestion: ideal weight − weight − fat
        // change. This uses the rounded fat string, so it matches the FC value in the report.
        if (strIsmm - smm > 0) {
            muscleControlStr = iwt - weight - Double.parseDouble(weightControl);
            muscleControl = String.format(Locale.KOREA, "%.1f", muscleControlStr);
        } else {
            muscleControl = "0";
        }

        // This is the fat-free mass index: lean mass ÷ height in m². Height is in cm, so the
        // result is multiplied by 10000. For example, 55 kg lean at 170 cm gives 55 / 28900 ×
        // 10000 = 19.03.
        double fffmi = (weight - bfm) / (height * height) * 10000;
        String fs_level;

        if (gender.equals("M")) {
            // The score starts at 80 and moves with 2·BMI − 3·PBF, scaled by 1/1.803. For example,
            // BMI 24 and PBF 20 give 80 + (48 − 60) / 1.803 = 73.3, stored as "73". Each later
            // step parses this rounded integer string, so rounding happens at every stage.
            fs_level = String.format(Locale.KOREA, "%.0f", 80.0 + (((bmi * 2.0) - (3.0 * pbf)) / 1.803));

            // A low fat-free mass index costs 2.5 points per unit below the threshold (18.7 for
            // "M", 16.2 for "F"). For example, 17.7 for "M" subtracts 2.5.
            if (fffmi < 18.7) {
                fs_level = String.format(Locale.KOREA, "%.0f", Double.parseDouble(fs_level) + ((fffmi - 18.7) * 2.5));
            }

        } else if (gender.equals("F")) {
            // The non-male formula adds 26 inside the bracket, which lifts the score by about 14.4
            // points for the same BMI and PBF.
            fs_level = String.format(Locale.KOREA, "%.0f", 80.0 + (((bmi * 2.0) - (3.0 * pbf) + 26.0) / 1.803));

            if (fffmi < 16.2) {
                fs_level = String.format(Locale.KOREA, "%.0f", Double.parseDouble(fs_level) + ((fffmi - 16.2) * 2.5));

            }

        } else {
            // Only "M" and "F" are scored. Any other gender gets 0 here but still receives the age
            // adjustment below.
            fs_level = "0";
        }

        // Above age 50, the score gains 0.1 per year. For example, age 70 adds 2, and this is
        // rounded again to an integer.
        double ageAdjustment = age > 50.0 ? (age - 50.0) * 0.1 : 0.0;
        fs_level = String.format(Locale.KOREA, "%.0f", Double.parseDouble(fs_level) + ageAdjustment);

        // Only users over 60 have their score raised to a floor of 55. Younger users can score
        // lower.
        if (Double.parseDouble(fs_level) < 55.0 && age > 60.0) {
            fs_level = "55";
        }


        // The overall weight change is the sum of the rounded fat and muscle suggestions. For
        // example, "-9.4" + "0" gives "-9.4".
        String combineEvalResult = String.format(Locale.KOREA, "%.1f", Double.parseDouble(weightControl) + Double.parseDouble(muscleControl));
        String ffm_txt = String.format(Locale.KOREA, "%.1f", iffm);
        String ibfm_txt = String.format(Locale.KOREA, "%.1f", ibfm);

        // The rounded range strings are parsed back so the interpretation text sees the same
        // bounds as the JSON. The ideals iwt and strIsmm are passed unrounded.
        String ABStr = buildInterpretation(
                weight,
                Double.parseDouble(wt_level_min), Double.parseDouble(wt_level_max), iwt,
                smm,
                Double.parseDouble(smm_level_min), Double.parseDouble(smm_level_max), strIsmm,
                bfm,
                ibfm,
                pbf,
                Double.parseDouble(pbf_level_min), Double.parseDouble(pbf_level_max),
                gender, age, lang_locale);

        // Line breaks in the text become <BR>. A raw newline inside a JSON string value would make
        // the output invalid.
        ABStr = ABStr.replaceAll("\n", "<BR>");

        // Build final JSON
        String result =
                "{"
                        + "\"IsComplete\":1,"
                        + "\"HT\":\"" + height + "\","
                        + "\"WT\":\"" + weight + "\","
                        + "\"BFM\":\"" + bfm + "\","
                        + "\"SMM\":\"" + smm + "\","
                        + "\"PBF\":\"" + pbf + "\","
                        + "\"BMI\":\"" + bmi + "\","
                        + "\"WHR\":\"" + whr + "\","
                        + "\"GENDER\":\"" + gender + "\","
                        + "\"VFL\":\"" + vfl + "\","
                        + "\"WT_MIN\":\"" + wt_level_min + "\","
                        + "\"WT_MAX\":\"" + wt_level_max + "\","
                        + "\"SMM_MIN\":\"" + smm_level_min + "\","
                        + "\"SMM_MAX\":\"" + smm_level_max + "\","
                        + "\"BFM_MIN\":\"" + bfm_level_min + "\","
                        + "\"BFM_MAX\":\"" + bfm_level_max + "\","
                        + "\"VFL_MIN\":\"1\","
                        + "\"VFL_MAX\":\"20\","
                        + "\"IBMI\":\"" + ibmi + "\","
                        + "\"BMI_MIN\":\"" + bmi_level_min + "\","
                        + "\"BMI_MAX\":\"" + bmi_level_max + "\","
                        + "\"IPBF\":\"" + ipbf + "\","
                        + "\"PBF_MIN\":\"" + pbf_level_min + "\","
                        + "\"PBF_MAX\":\"" + pbf_level_max + "\","
                        + "\"IWHR\":\"" + whr_level + "\","
                        + "\"WHR_MIN\":\"" + whr_level_min + "\","
                        + "\"WHR_MAX\":\"" + whr_level_max + "\","
                        + "\"BMR\":\"" + bmr + "\","
                        + "\"BMR_MIN\":\"" + bmr_level_min + "\","
                        + "\"BMR_MAX\":\"" + bmr_level_max + "\","
                        + "\"WC\":\"" + combineEvalResult + "\","
                        + "\"MC\":\"" + muscleControl + "\","
                        + "\"FC\":\"" + weightControl + "\","
                        + "\"FS\":\"" + fs_level + "\","
                        + "\"IBFM\":\"" + ibfm_txt + "\","
                        + "\"IFFM\":\"" + ffm_txt + "\","
                        + "\"MAX_WT\":\"" + String.format(Locale.KOREA, "%.0f", iwt * 2.05) + "\","
                        + "\"MIN_WT\":\"" + String.format(Locale.KOREA, "%.0f", iwt * .55) + "\","
                        + "\"MAX_SMM\":\"" + String.format(Locale.KOREA, "%.0f", strIsmm * 1.7) + "\","
                        + "\"MIN_SMM\":\"" + String.format(Locale.KOREA, "%.0f", strIsmm * 0.7) + "\","
                        + "\"MAX_BFM\":\"" + String.format(Locale.KOREA, "%.0f", ibfm * 5.2) + "\","
                        + "\"MIN_BFM\":\"" + String.format(Locale.KOREA, "%.0f", ibfm * 0.40) + "\","
                        + "\"MAX_BMI\":\"" + 55.0 + "\","
                        + "\"MIN_BMI\":\"" + 10.0 + "\","
                        + "\"MAX_PBF\":\"" + (Double.parseDouble(ipbf) + 35.0) + "\","
                        + "\"MIN_PBF\":\"" + (Double.parseDouble(ipbf) - 15.0) + "\","
                        + "\"Interpretation\":\"" + ABStr + "\""
                        + "}";

        return result;
    }
}
