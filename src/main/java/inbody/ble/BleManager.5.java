package inbody.ble;
import android.content.Context;
import java.util.Locale;

public class BleManager {
    private static double weight;
    private Context context;

    // 得到身体机能报告文本
    private String buildInterpretation(double weight,
                                       double idealWeight_min,
                                       double idealWeight_max,
                                       double idealWeight,
                                       double SMM,
                                       double idealMuscleMass_min,
                                       double idealMuscleMass_max,
                                       double idealSMM,
                                       double BFM,
                                       double IBFM,
                                       double PBF,
                                       double idealPBF_min,
                                       double idealPBF_max,
                                       String sex, double age,String language) {
        // 肌肉量、体脂量与理想值之差
        double DSMM = SMM - idealSMM;
        double DBFM = BFM - IBFM;
        double CSMM;
        double CBFM;

        double MM = weight - BFM;
        double idealMM = idealWeight - IBFM;
        Locale aDefault = Locale.getDefault();
        // True for every country except "US". When false, masses are converted to pounds below and
        // "kg" becomes "lbs" in the output.
        boolean overSeaLocal = !context.getResources().getConfiguration().locale.getCountry().equals("US");
        // CBFM is the suggested body-fat change and its sign carries the meaning: negative means
        // lose fat, positive means gain, zero means keep. The branches test lean mass (weight
        // minus fat) against the ideal lean mass, then weight against ideal weight.
        if ((MM >= idealMM) && (weight <= idealWeight)) {

            // Lean mass is at or above ideal and weight is at or below ideal, so the whole weight
            // gap becomes the fat change. For example, ideal 70 and weight 65 give +5.
            CBFM = idealWeight - weight;

        } else if ((MM >= idealMM) && (weight >= idealWeight)
                && (PBF <= (idealPBF_max + idealPBF_min) / 2.00)) {

            // Over ideal weight but with percent fat at or below the middle of the ideal range, so
            // no fat change is advised. When PBF equals the midpoint exactly, this branch wins
            // over the next one.
            CBFM = 0.00;

        } else if ((MM >= idealMM) && (weight >= idealWeight)
                && (PBF >= (idealPBF_max + idealPBF_min) / 2.00)) {

            // Any sex string other than "M", including lowercase "m", takes the second formula. A
            // null sex throws here.
            if (sex.equals("M")) {
                // This is the fat to lose to reach 15% fat, assuming the loss is all fat: (100·BFM
                // − 15·W)/85. For example, BFM 20 and W 80 give (2000 − 1200)/85 ≈ 9.41, which the
                // next step turns into −9.41.
                CBFM = (BFM * 100 - 15 * weight) / 85.00;
            } else {
                // The same formula with a 23% target: (100·BFM − 23·W)/77.
                CBFM = (BFM * 100 - 23 * weight) / 77.00;
            }
            // The result is forced to zero or below, so this branch never advises gaining fat. If
            // the body is already under the target percentage, the value flips to a loss of the
            // same size.
            if (CBFM > 0.00) {
                CBFM = CBFM * (-1.00);
            }

        } else {
            // Lean mass is below ideal, so the fat change is simply the fat gap. It is positive
            // when fat is under ideal.
            CBFM = IBFM - BFM;
        }


        // Muscle change is computed only when SMM is under ideal. It is the remaining weight gap
        // after the fat change, so CBFM must be settled first. Example: ideal weight 70, weight
        // 65, CBFM +5 gives CSMM 0.
        if (DSMM < 0.00) {
            CSMM = idealWeight - weight - CBFM;
        } else {
            CSMM = 0.00;
        }


        int type;
        // Both ratios are percentages of ideal. IBFM or idealSMM equal to zero gives Infinity or
        // NaN. NaN fails every ">" test and so falls through to type 1.
        double dSMM = (SMM / idealSMM) * 100;
        // Fat ratio thresholds set the row: above 280, 160, 105, 95, 80, 60, else the lowest row.
        double dBFM = (BFM / IBFM) * 100;
        // 按骨骼肌与体脂量相对理想值的比例得到体型编号 1-49
        if (dSMM > 130) {
            if (dBFM > 280) {
                type = 49;
            } else if (dBFM > 160) {
                type = 42;
            } else if (dBFM > 105) {
                type = 35;
            } else if (dBFM > 95) {
                type = 28;
            } else if (dBFM > 80) {
                type = 21;
            } else if (dBFM > 60) {
                type = 14;
            } else {
                type = 7;
            }
        } else if (dSMM > 110) {
            if (dBFM > 280) {
                type = 48;
            } else if (dBFM > 160) {
                type = 41;
            } else if (dBFM > 105) {
                type = 34;
            } else if (dBFM > 95) {
                type = 27;
            } else if (dBFM > 80) {
                type = 20;
            } else if (dBFM > 60) {
                type = 13;
            } else {
                type = 6;
            }
        } else if (dSMM > 105) {
            if (dBFM > 280) {
                type = 47;
            } else if (dBFM > 160) {
                type = 40;
            } else if (dBFM > 105) {
                type = 33;
            } else if (dBFM > 95) {
                type = 26;
            } else if (dBFM > 80) {
                type = 19;
            } else if (dBFM > 60) {
                type = 12;
            } else {
                type = 5;
            }
        } else if (dSMM > 95) {
            if (dBFM > 280) {
                type = 46;
            } else if (dBFM > 160) {
                type = 39;
            } else if (dBFM > 105) {
                type = 32;
            } else if (dBFM > 95) {
                type = 25;
            } else if (dBFM > 80) {
                type = 18;
            } else if (dBFM > 60) {
                type = 11;
            } else {
                type = 4;
            }
        } else if (dSMM > 90) {
            if (dBFM > 280) {
                type = 45;
            } else if (dBFM > 160) {
                type = 38;
            } else if (dBFM > 105) {
                type = 31;
            } else if (dBFM > 95) {
                type = 24;
            } else if (dBFM > 80) {
                type = 17;
            } else if (dBFM > 60) {
                type = 10;
            } else {
                type = 3;
            }
        } else if (dSMM > 80) {
            if (dBFM > 280) {
                type = 44;
            } else if (dBFM > 160) {
                type = 37;
            } else if (dBFM > 105) {
                type = 30;
            } else if (dBFM > 95) {
                type = 23;
            } else if (dBFM > 80) {
                type = 16;
            } else if (dBFM > 60) {
                type = 9;
            } else {
                type = 2;
            }
        } else {
            if (dBFM > 280) {
                type = 43;
            } else if (dBFM > 160) {
                type = 36;
            } else if (dBFM > 105) {
                type = 29;
            } else if (dBFM > 95) {
                type = 22;
            } else if (dBFM > 80) {
                type = 15;
            } else if (dBFM > 60) {
                type = 8;
            } else {
                type = 1;
            }
        }

        // Age bands are ≥65, 20–64, 13–19 and under 13. The boundary ages fall in the higher band.
        if (age >= 65) {
            interpretationText("interpretation_agecode3",language);
        } else if (age >= 20) {
            interpretationText("interpretation_agecode2",language);
        } else if (age >= 13) {
            interpretationText("interpretation_agecode1",language);
        } else {
            interpretationText("interpretation_agecode0",language);
        }


        // 美国地区将公斤换算为磅
        if (!overSeaLocal) {

            // 1 kg ≈ 2.204667 lb. For example, 70 kg becomes 154.3 lb.
            weight = weight * 2.204667;
            // Ideal weight and ideal SMM are rebuilt from the midpoint of their ranges rather than
            // scaled. For example, a range of 60–70 kg gives 65 kg, then 143.3 lb.
            idealWeight = ((idealWeight_min + idealWeight_max) / 2.00) * 2.204667;
            CBFM = CBFM * 2.204667;
            CSMM = CSMM * 2.204667;
            SMM = SMM * 2.204667;
            idealSMM = ((idealMuscleMass_min + idealMuscleMass_max) / 2.00) * 2.204667;
            BFM = BFM * 2.204667;
            IBFM = IBFM * 2.204667;
            DSMM = DSMM * 2.204667;
            DBFM = DBFM * 2.204667;
        }


        // The x1–x7 markers are passed to replaceAll, so their text is read as a regular
        // expression. The same applies to every marker key below.
        String interpretation_x1= interpretationText("interpretation_x1",language);
        String interpretation_x2=interpretationText("interpretation_x2",language);
        String interpretation_x3=interpretationText("interpretation_x3",language);
        String interpretation_x4=interpretationText("interpretation_x4",language);
        String interpretation_x5=interpretationText("interpretation_x5",language);
        String interpretation_x6=interpretationText("interpretation_x6",language);
        String interpretation_x7=interpretationText("interpretation_x7",language);
        String interpretation;
        // The branch is chosen by substring, checked in order: ko/ja, then en, then zh, then
        // everything else. A language string containing several codes takes the first match. A
        // null language throws.
        if (language.contains("ko")|| language.contains("ja") ) {
            // ko and ja share the same key-driven template. Each x marker is filled with a phrase
            // picked by sign, and the numbers are filled in afterward.
            interpretation = "";
            interpretation = interpretation + interpretationText("interpretation_ment_1",language);
            interpretation = interpretation + interpretationText("interpretation_ment_2",language);
            interpretation = interpretation + interpretationText("interpretation_ment_3",language);
            interpretation = interpretation + interpretationText("interpretation_ment_4",language);
            interpretation = interpretation + interpretationText("interpretation_ment_5",language);

            // Negative CBFM picks _1, positive picks _2, and exactly zero picks _3. The same sign
            // split is used for CSMM, DSMM and DBFM below.
            if (CBFM < 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x1,
                        interpretationText("interpretation_CBFM_1",language));
            } else if (CBFM > 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x1,
                        interpretationText("interpretation_CBFM_2",language));
            } else {

                interpretation = interpretation.replaceAll(interpretation_x1,
                        interpretationText("interpretation_CBFM_3",language));
            }
            if(CSMM <0.00){
                interpretation = interpretation.replaceAll(interpretation_x2,
                        interpretationText("interpretation_CSMM_1",language));
            }else if(CSMM >0.00){
                interpretation = interpretation.replaceAll(interpretation_x2,
                        interpretationText("interpretation_CSMM_2",language));
            }else{
                interpretation = interpretation.replaceAll(interpretation_x2,
                        interpretationText("interpretation_CSMM_3",language));
            }

            if (DSMM > 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x3,
                        interpretationText("interpretation_DSMM_1",language));

            } else if (DSMM < 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x3,
                        interpretationText("interpretation_DSMM_2",language));
            } else {
                interpretation = interpretation.replaceAll(interpretation_x3,
                        interpretationText("interpretation_DSMM_3",language));

            }

            // 体型编号在表中的列
            int plusType = type;
            // Adding 7 does not change the value mod 7, so this is just type % 7, the column.
            // Column 7 maps to 0, which is why 0 is handled last. Example: type 32 → 4.
            plusType = (plusType + 7) % 7;
            if (plusType == 1) {
                interpretation = interpretation.replaceAll(interpretation_x4,
                        interpretationText("interpretation_Type_plus_1",language));
            } else if (plusType == 2) {
                interpretation = interpretation.replaceAll(interpretation_x4,
                        interpretationText("interpretation_Type_plus_2",language));
            } else if (plusType == 3) {

                interpretation = interpretation.replaceAll(interpretation_x4,
                        interpretationText("interpretation_Type_plus_3",language));

            } else if (plusType == 4) {
                // The middle column is split by the muscle gap sign, using the same rule as x3.
                if (DSMM > 0.00) {
                    interpretation = interpretation.replaceAll(interpretation_x4,
                            interpretationText("interpretation_Type_plus_4",language));
                } else if (DSMM < 0.00) {
                    interpretation = interpretation.replaceAll(interpretation_x4,
                            interpretationText("interpretation_Type_plus_5",language));
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x4,
                            interpretationText("interpretation_Type_plus_6",language));
                }
            } else if (plusType == 5) {
                interpretation = interpretation.replaceAll(interpretation_x4,
                        interpretationText("interpretation_Type_plus_7",language));

            } else if (plusType == 6) {
                interpretation = interpretation.replaceAll(interpretation_x4,
                        interpretationText("interpretation_Type_plus_8",language));

            } else if (plusType == 0) {

                interpretation = interpretation.replaceAll(interpretation_x4,
                        interpretationText("interpretation_Type_plus_9",language));
            }


            if (DBFM > 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x5,
                        interpretationText("interpretation_DBFM_1",language));
            } else if (DBFM < 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x5,
                        interpretationText("interpretation_DBFM_2",language));
            } else {
                interpretation = interpretation.replaceAll(interpretation_x5,
                        interpretationText("interpretation_DBFM_3",language));
            }
            // 体型编号在表中的行
            int minusType = type;
            // This gives the row from 0 to 6. Subtracting 1 first keeps multiples of 7 in their
            // own row. Example: type 7 → 0 and type 8 → 1.
            minusType = (minusType - 1) / 7;

            if (minusType == 0) {
                interpretation = interpretation.replaceAll(interpretation_x6,
                        interpretationText("interpretation_Type_minus_1",language));
            } else if (minusType == 1) {
                interpretation = interpretation.replaceAll(interpretation_x6,
                        interpretationText("interpretation_Type_minus_2",language));
            } else if (minusType == 2) {
                interpretation = interpretation.replaceAll(interpretation_x6,
                        interpretationText("interpretation_Type_minus_3",language));
            } else if (minusType == 3) {
                // The middle row is split by the fat gap sign.
                if (DBFM > 0.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,
                            interpretationText("interpretation_Type_minus_4",language));
                } else if (DBFM < 0.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,
                            interpretationText("interpretation_Type_minus_5",language));
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x6,
                            interpretationText("interpretation_Type_minus_6",language));
                }
            } else if (minusType == 4) {

                interpretation = interpretation.replaceAll(interpretation_x6,
                        interpretationText("interpretation_Type_minus_7",language));
            } else if (minusType == 5) {

                interpretation = interpretation.replaceAll(interpretation_x6,
                        interpretationText("interpretation_Type_minus_8",language));
            } else if (minusType == 6) {

                interpretation = interpretation.replaceAll(interpretation_x6,
                        interpretationText("interpretation_Type_minus_9",language));
            }

            // Ideal band is min inclusive, max exclusive, so PBF equal to max counts as above. The
            // en and default branches use the opposite edges, with max inclusive and min
            // exclusive.
            if (idealPBF_min <= PBF && PBF < idealPBF_max) {
                interpretation = interpretation.replaceAll(interpretation_x7,
                        interpretationText("interpretation_PBF_1",language));

            } else if (idealPBF_min > PBF) {
                interpretation = interpretation.replaceAll(interpretation_x7,
                        interpretationText("interpretation_PBF_2",language));
            } else {
                interpretation = interpretation.replaceAll(interpretation_x7,
                        interpretationText("interpretation_PBF_3",language));
            }

            // Values are formatted with the device default locale, so the decimal separator can be
            // a comma even when the text is in another language. Absolute values are used where
            // the sign has already been put into words.
            interpretation = interpretation.replaceAll(interpretationText("interpretation_WT",language),
                    String.format(aDefault,
                            "%.1f", weight));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_IWT",language),
                    String.format(aDefault,
                            "%.1f", idealWeight));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_CBFM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(CBFM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_CSMM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(CSMM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_SMM",language),
                    String.format(aDefault,
                            "%.1f", SMM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_ISMM",language),
                    String.format(aDefault,
                            "%.1f", idealSMM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_BFM",language),
                    String.format(aDefault,
                            "%.1f", BFM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_IBFM",language),
                    String.format(aDefault,
                            "%.1f", IBFM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF",language),
                    String.format(aDefault,
                            "%.1f", PBF));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF_MIN",language),
                    String.format(aDefault,
                            "%.1f", idealPBF_min));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF_MAX",language),
                    String.format(aDefault,
                            "%.1f", idealPBF_max));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_DSMM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(DSMM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_DBFM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(DBFM)));

        } else if (language.contains("en")) {
            // The English template gets a literal "#X6#" added. This marker must match the
            // interpretation_x6 key text for the advice sentence to land.
            interpretation = "";
            interpretation = interpretation + interpretationText("interpretation_ment_1",language);

            interpretation = interpretation + interpretationText("interpretation_ment_2",language);
            interpretation = interpretation + interpretationText("interpretation_ment_3",language);
            interpretation = interpretation + interpretationText("interpretation_ment_4",language);
            interpretation = interpretation + interpretationText("interpretation_ment_5",language);
            interpretation = interpretation + "#X6#";


            String number = "";
            // Weight is classed against ideal: ratio over 1.15 is over, over 0.85 is within, else
            // under. With US units both sides are in pounds, so the ratio is unchanged.
            if (weight / idealWeight > 1.15) {
                //over
                interpretation = interpretation.replaceAll(interpretation_x1,"over");

            } else if (weight / idealWeight > 0.85) {
                //IBW
                interpretation = interpretation.replaceAll(interpretation_x1,"within");

            } else {
                //under
                interpretation = interpretation.replaceAll(interpretation_x1,"under");
            }
            // SMM bands are over 1.1 → "0" (over), over 0.9 → "1", else "2". The digit is the
            // first character of number.
            if (SMM / idealSMM > 1.1) {
                interpretation = interpretation.replaceAll(interpretation_x2,"over");
                number = number + "0";
            } else if (SMM / idealSMM > 0.9) {
                interpretation = interpretation.replaceAll(interpretation_x2,"within");
                number = number + "1";
            } else {
                interpretation = interpretation.replaceAll(interpretation_x2,"under");
                number = number + "2";
            }

            // Fat bands are wider: over 1.6 → "0", over 0.8 → "1", else "2". The digit is the
            // second character. Example: SMM 95% and fat 170% give "10".
            if (BFM / IBFM > 1.6) {
                interpretation = interpretation.replaceAll(interpretation_x4,"over");
                number = number + "0";
            } else if (BFM / IBFM > 0.8) {
                interpretation = interpretation.replaceAll(interpretation_x4,"within");
                number = number + "1";
            } else {
                interpretation = interpretation.replaceAll(interpretation_x4,"under");
                number = number + "2";
            }

            // "also" is added only when muscle and fat fall in the same band, whether both over,
            // both within, or both under.
            if (number.equals("00") || number.equals("11") || number.equals("22")) {
                interpretation = interpretation.replaceAll(interpretation_x3,"also ");
            } else {
                interpretation = interpretation.replaceAll(interpretation_x3,"");
            }

            // Percent fat uses the ideal range edges directly, not a ratio.
            if (idealPBF_max < PBF) {
                interpretation = interpretation.replaceAll(interpretation_x5,"over");
            } else if (idealPBF_min < PBF) {
                interpretation = interpretation.replaceAll(interpretation_x5,"within");
            } else {
                interpretation = interpretation.replaceAll(interpretation_x5,"under");
            }

            //x6

            if ("00".equals(number)) {
                // The nine digit pairs each pick an advice sentence. The sentences contain #CBFM#
                // and #CSMM#, which are filled by the number replacements that follow, so this
                // step must come before them.
                interpretation = interpretation.replaceAll(interpretation_x6,"lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
            } else if ("10".equals(number)) {
                // Inside a band, the exact ratio against 1.00 further splits gain versus maintain.
                if (SMM / idealSMM < 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                }
            } else if ("20".equals(number)) {
                interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
            } else if ("01".equals(number)) {
                if (BFM / IBFM > 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and Body Fat Mass.");
                }
            } else if ("11".equals(number)) {
                // A ratio of exactly 1.00 fails both < and > tests and ends in the last "maintain"
                // sentence.
                if (SMM / idealSMM < 1.00 && BFM / IBFM > 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                } else if (SMM / idealSMM < 1.00 && BFM / IBFM < 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and maintain your Body Fat Mass to better optimize your body composition.");
                } else if (SMM / idealSMM > 1.00 && BFM / IBFM > 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and Body Fat Mass.");
                }
            } else if ("21".equals(number)) {
                interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and maintain your Body Fat Mass to better optimize your body composition.");
            } else if ("02".equals(number)) {
                interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and Body Fat Mass.");
            } else if ("12".equals(number)) {
                if (SMM / idealSMM < 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass to better optimize your body composition.");
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and Body Fat Mass.");
                }
            } else if ("22".equals(number)) {
                interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass to better optimize your body composition.");
            }

            interpretation = interpretation.replaceAll(interpretationText("interpretation_WT",language),
                    String.format(aDefault,
                            "%.1f", weight));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_IWT",language),
                    String.format(aDefault,
                            "%.1f", idealWeight));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_CBFM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(CBFM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_CSMM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(CSMM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_SMM",language),
                    String.format(aDefault,
                            "%.1f", SMM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_ISMM",language),
                    String.format(aDefault,
                            "%.1f", idealSMM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_BFM",language),
                    String.format(aDefault,
                            "%.1f", BFM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_IBFM",language),
                    String.format(aDefault,
                            "%.1f", IBFM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF",language),
                    String.format(aDefault,
                            "%.1f", PBF));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF_MIN",language),
                    String.format(aDefault,
                            "%.1f", idealPBF_min));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF_MAX",language),
                    String.format(aDefault,
                            "%.1f", idealPBF_max));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_DSMM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(DSMM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_DBFM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(DBFM)));

            // US output renames "Muscle Mass" using a localized key. This runs after the sentences
            // are built so it reaches the fixed English phrases too.
            if (!overSeaLocal) {
                interpretation=interpretation.replaceAll("Muscle Mass",interpretationText("interpretation_smm_us",language));
            }

        } else if (language.contains("zh")) {
            // Chinese uses the sign-driven template like ko/ja, but it has no x4 or x6 type
            // phrases.
            interpretation = "";
            interpretation = interpretation + interpretationText("interpretation_ment_1",language);
            interpretation = interpretation + interpretationText("interpretation_ment_2",language);
            interpretation = interpretation + interpretationText("interpretation_ment_3",language);
            interpretation = interpretation + interpretationText("interpretation_ment_4",language);
            interpretation = interpretation + interpretationText("interpretation_ment_5",language);

            if (CBFM < 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x1,
                        interpretationText("interpretation_CBFM_1",language));
            } else if (CBFM > 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x1,
                        interpretationText("interpretation_CBFM_2",language));
            } else {

                interpretation = interpretation.replaceAll(interpretation_x1,
                        interpretationText("interpretation_CBFM_3",language));
            }


            if (CSMM < 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x2,
                        interpretationText("interpretation_CSMM_1",language));
            } else if (CSMM > 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x2,
                        interpretationText("interpretation_CSMM_2",language));
            } else {
                interpretation = interpretation.replaceAll(interpretation_x2,
                        interpretationText("interpretation_CSMM_3",language));
            }

            if (DSMM > 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x3,
                        interpretationText("interpretation_DSMM_1",language));

            } else if (DSMM < 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x3,
                        interpretationText("interpretation_DSMM_2",language));
            } else {
                interpretation = interpretation.replaceAll(interpretation_x3,
                        interpretationText("interpretation_DSMM_3",language));

            }

            if (DBFM > 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x5,
                        interpretationText("interpretation_DBFM_1",language));

            } else if (DBFM < 0.00) {
                interpretation = interpretation.replaceAll(interpretation_x5,
                        interpretationText("interpretation_DBFM_2",language));
            } else {
                interpretation = interpretation.replaceAll(interpretation_x5,
                        interpretationText("interpretation_DBFM_3",language));
            }

            if (idealPBF_min <= PBF && idealPBF_max > PBF) {
                // In the ideal band, the x7 marker and the text that follows it are replaced
                // together. Outside the band, only the marker is replaced.
                interpretation = interpretation.replaceAll(interpretation_x7 + interpretationText("interpretation_PBF_replace",language),
                        interpretationText("interpretation_PBF_1",language));
            } else if (idealPBF_min > PBF) {
                interpretation = interpretation.replaceAll(interpretation_x7,
                        interpretationText("interpretation_PBF_2",language));
            } else {
                interpretation = interpretation.replaceAll(interpretation_x7,
                        interpretationText("interpretation_PBF_3",language));
            }

            interpretation = interpretation.replaceAll(interpretationText("interpretation_WT",language),
                    String.format(aDefault,
                            "%.1f", weight));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_IWT",language),
                    String.format(aDefault,
                            "%.1f", idealWeight));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_CBFM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(CBFM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_CSMM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(CSMM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_SMM",language),
                    String.format(aDefault,
                            "%.1f", SMM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_ISMM",language),
                    String.format(aDefault,
                            "%.1f", idealSMM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_BFM",language),
                    String.format(aDefault,
                            "%.1f", BFM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_IBFM",language),
                    String.format(aDefault,
                            "%.1f", IBFM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF",language),
                    String.format(aDefault,
                            "%.1f", PBF));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF_MIN",language),
                    String.format(aDefault,
                            "%.1f", idealPBF_min));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF_MAX",language),
                    String.format(aDefault,
                            "%.1f", idealPBF_max));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_DSMM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(DSMM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_DBFM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(DBFM)));

        } else {
            // Any language not matched above falls back to the English rules. The words come from
            // the same keys.
            interpretation = "";
            interpretation = interpretation + interpretationText("interpretation_ment_1",language);
            interpretation = interpretation + interpretationText("interpretation_ment_2",language);
            interpretation = interpretation + interpretationText("interpretation_ment_3",language);
            interpretation = interpretation + interpretationText("interpretation_ment_4",language);
            interpretation = interpretation + interpretationText("interpretation_ment_5",language);
            interpretation = interpretation + "#X6#";


            String number = "";
            if (weight / idealWeight > 1.15) {
                interpretation = interpretation.replaceAll(interpretation_x1,"over");
            } else if (weight / idealWeight > 0.85) {
                interpretation = interpretation.replaceAll(interpretation_x1,"within");
            } else {
                interpretation = interpretation.replaceAll(interpretation_x1,"under");
            }
            if (SMM / idealSMM > 1.1) {
                interpretation = interpretation.replaceAll(interpretation_x2,"over");
                number = number + "0";
            } else if (SMM / idealSMM > 0.9) {
                interpretation = interpretation.replaceAll(interpretation_x2,"within");
                number = number + "1";
            } else {
                interpretation = interpretation.replaceAll(interpretation_x2,"under");
                number = number + "2";
            }

            if (BFM / IBFM > 1.6) {
                interpretation = interpretation.replaceAll(interpretation_x4,"over");
                number = number + "0";
            } else if (BFM / IBFM > 0.8) {
                interpretation = interpretation.replaceAll(interpretation_x4,"within");
                number = number + "1";
            } else {
                interpretation = interpretation.replaceAll(interpretation_x4,"under");
                number = number + "2";
            }

            if (number.equals("00") || number.equals("11") || number.equals("22")) {
                interpretation = interpretation.replaceAll(interpretation_x3,"also ");
            } else {
                interpretation = interpretation.replaceAll(interpretation_x3,"");
            }

            if (idealPBF_max < PBF) {
                interpretation = interpretation.replaceAll(interpretation_x5,"over");
            } else if (idealPBF_min < PBF) {
                interpretation = interpretation.replaceAll(interpretation_x5,"within");
            } else {
                interpretation = interpretation.replaceAll(interpretation_x5,"under");
            }

            if ("00".equals(number)) {
                interpretation = interpretation.replaceAll(interpretation_x6,"lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
            } else if ("10".equals(number)) {
                if (SMM / idealSMM < 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                }
            } else if ("20".equals(number)) {
                interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
            } else if ("01".equals(number)) {
                if (BFM / IBFM > 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and Body Fat Mass.");
                }
            } else if ("11".equals(number)) {
                if (SMM / idealSMM < 1.00 && BFM / IBFM > 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                } else if (SMM / idealSMM < 1.00 && BFM / IBFM < 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and maintain your Body Fat Mass to better optimize your body composition.");
                } else if (SMM / idealSMM > 1.00 && BFM / IBFM > 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and lose #CBFM# kg of Body Fat Mass to better optimize your body composition.");
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and Body Fat Mass.");
                }
            } else if ("21".equals(number)) {
                interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass and maintain your Body Fat Mass to better optimize your body composition.");
            } else if ("02".equals(number)) {
                interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and Body Fat Mass.");
            } else if ("12".equals(number)) {
                if (SMM / idealSMM < 1.00) {
                    interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass to better optimize your body composition.");
                } else {
                    interpretation = interpretation.replaceAll(interpretation_x6,"maintain your Muscle Mass and Body Fat Mass.");
                }
            } else if ("22".equals(number)) {
                interpretation = interpretation.replaceAll(interpretation_x6,"gain #CSMM# kg of Muscle Mass to better optimize your body composition.");
            }

            interpretation = interpretation.replaceAll(interpretationText("interpretation_WT",language),
                    String.format(aDefault,
                            "%.1f", weight));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_IWT",language),
                    String.format(aDefault,
                            "%.1f", idealWeight));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_CBFM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(CBFM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_CSMM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(CSMM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_SMM",language),
                    String.format(aDefault,
                            "%.1f", SMM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_ISMM",language),
                    String.format(aDefault,
                            "%.1f", idealSMM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_BFM",language),
                    String.format(aDefault,
                            "%.1f", BFM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_IBFM",language),
                    String.format(aDefault,
                            "%.1f", IBFM));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF",language),
                    String.format(aDefault,
                            "%.1f", PBF));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF_MIN",language),
                    String.format(aDefault,
                            "%.1f", idealPBF_min));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_PBF_MAX",language),
                    String.format(aDefault,
                            "%.1f", idealPBF_max));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_DSMM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(DSMM)));
            interpretation = interpretation.replaceAll(interpretationText("interpretation_DBFM",language),
                    String.format(aDefault,
                            "%.1f", Math.abs(DBFM)));
        }

        // Percent signs are written as #PERCENT# in the templates and restored only at the end.
        interpretation = interpretation.replaceAll("#PERCENT#", "%");
        // This swaps every "kg" in the final text, including the fixed English sentences, to match
        // the pounds conversion above.
        return !overSeaLocal ? interpretation.replaceAll("kg", "lbs") : interpretation;
    }
}
