package inbody.ble;

public class BleManager {

    /**
     * Looks up the display text for one interpretation key in the given locale. Neither argument
     * may be null: key.equals and locale.contains are called on them directly and would throw
     * NullPointerException. A key with no match gives the empty string, never null, in every
     * branch. So a misspelt key shows up as missing text, not as an exception. Templates come back
     * with their #NAME# tokens intact, because this method does no substitution. The first
     * matching check wins, so a key is answered by the earliest line that names it.
     */
    private String interpretationText(String key, String locale) {

        // Placeholder tokens, the same for every locale
        if (key.equals("interpretation_percent")) return "%";
        if (key.equals("interpretation_percent")) return "%";
        // These locale-independent keys are checked before any locale branch. A locale branch that
        // defines one of these same keys can never be reached for it.
        if (key.equals("interpretation_genter")) return "M";
        if (key.equals("interpretation_agecode0")) return "age0";
        if (key.equals("interpretation_agecode1")) return "age1";
        if (key.equals("interpretation_agecode2")) return "age2";
        if (key.equals("interpretation_agecode3")) return "age3";
        // Each #X1#..#X7# token is the literal form that the ment templates embed. If a token
        // string here is changed, every template that contains it must change with it, or the
        // token will no longer match.
        if (key.equals("interpretation_x1")) return "#X1#";
        if (key.equals("interpretation_x2")) return "#X2#";
        if (key.equals("interpretation_x3")) return "#X3#";
        if (key.equals("interpretation_x4")) return "#X4#";
        if (key.equals("interpretation_x5")) return "#X5#";
        if (key.equals("interpretation_x6")) return "#X6#";
        if (key.equals("interpretation_x7")) return "#X7#";
        // Every returned token is the key's suffix wrapped in '#', for example
        // "interpretation_PBF_MIN" gives "#PBF_MIN#". The templates below use exactly these
        // spellings.
        if (key.equals("interpretation_SMMMENT")) return "#SMMMENT#";
        if (key.equals("interpretation_BFMMENT")) return "#BFMMENT#";
        if (key.equals("interpretation_WT")) return "#WT#";
        if (key.equals("interpretation_IWT")) return "#IWT#";
        if (key.equals("interpretation_CBFM")) return "#CBFM#";
        if (key.equals("interpretation_CSMM")) return "#CSMM#";
        if (key.equals("interpretation_SMM")) return "#SMM#";
        if (key.equals("interpretation_ISMM")) return "#ISMM#";
        if (key.equals("interpretation_BFM")) return "#BFM#";
        if (key.equals("interpretation_IBFM")) return "#IBFM#";
        if (key.equals("interpretation_PBF")) return "#PBF#";
        if (key.equals("interpretation_PBF_MIN")) return "#PBF_MIN#";
        if (key.equals("interpretation_PBF_MAX")) return "#PBF_MAX#";
        if (key.equals("interpretation_DSMM")) return "#DSMM#";
        if (key.equals("interpretation_DBFM")) return "#DBFM#";

        //--Korean
        if (locale.contains("ko")) {
            // Locale is matched by substring, case-sensitively, not by parsing a language tag. Any
            // locale string that contains "ko" takes this branch, whatever else it holds. The
            // branch order ko, ja, Hant, zh therefore decides ties between tags that contain more
            // than one of these.
            if (key.equals("interpretation_title")) return "\uacb0\uacfc\ud574\uc124";
            // The ment_1..ment_5 texts in this branch carry #WT#, #IWT#, #X1#..#X7#, #SMM#,
            // #ISMM#, #BFM#, #IBFM#, #PBF#, #PBF_MIN# and #PBF_MAX#. The tokens sit in a different
            // order than in the English branch, so token positions cannot be assumed to match
            // across locales.
            if (key.equals("interpretation_ment_1")) return "\ud68c\uc6d0\ub2d8\uc758 \uccb4\uc911\uc740 #WT#kg\uc774\uba70, \ud68c\uc6d0\ub2d8\uc758 \uc2e0\uc7a5\uc5d0 \uc801\ud569\ud55c \ud45c\uc900 \uccb4\uc911\uc740 #IWT#kg\uc785\ub2c8\ub2e4. ";
            if (key.equals("interpretation_ment_2")) return "\uccb4\uc9c0\ubc29\uc744 #X1# \uadfc\uc721\uc744 #X2# \uade0\ud615\uc801\uc778 \uccb4\uc131\ubd84 \uc0c1\ud0dc\ub97c \ub9cc\ub4e4 \uc218 \uc788\uc2b5\ub2c8\ub2e4.\n\n";
            // This ment_3 ends in a blank line ("\n\n"), while the ment_3 in the ja branch has no
            // trailing newline. Output joined across locales will therefore differ in spacing.
            if (key.equals("interpretation_ment_3")) return "\uadfc\uc721\ub7c9\uc740 #SMM#kg\uc73c\ub85c \ud45c\uc900(#ISMM#kg)#X3##X4#\n\n";
            if (key.equals("interpretation_ment_4")) return "\uccb4\uc9c0\ubc29\ub7c9\uc740 #BFM#kg\uc774\uba70, \ud45c\uc900(#IBFM#kg)#X5##X6#, ";
            // This template contains #PERCENT#, which is not one of the placeholder keys above.
            // "interpretation_percent" returns "%", not "#PERCENT#".
            if (key.equals("interpretation_ment_5")) return "\uccb4\uc9c0\ubc29\ub960(#PBF##PERCENT#)\uc740 \ud45c\uc900 \ubc94\uc704(#PBF_MIN#~#PBF_MAX##PERCENT#)#X7#";

            // ment_6 and ment_7 begin with "\n\n " in the ko, ja and Chinese branches, but not in
            // the English branch. Text appended after ment_5 is separated only in those locales.
            if (key.equals("interpretation_ment_6")) return "\n\n \uc138\ud3ec\uc678\uc218\ubd84\ube44\ub294 \ubab8\uc758 50~70%\ub294 \uc218\ubd84\uc73c\ub85c \uc774\ub8e8\uc5b4\uc838 \uc788\uace0 \uc774 \uc218\ubd84\uc740 \uc138\ud3ec \uc548\ucabd\uc758 \uc218\ubd84\uacfc \ubc14\uae65\ucabd\uc758 \uc218\ubd84\uc73c\ub85c \ub098\ub269\ub2c8\ub2e4. \uc138\ud3ec\uc678\uc218\ubd84\ube44\ub294 \uc804\uccb4 \uccb4\uc218\ubd84\uc5d0 \ube44\ud55c \uc138\ud3ec\uc678\uc218\ubd84\uc758 \ube44\uc728\uc785\ub2c8\ub2e4. \uac74\uac15\ud55c \uc0ac\ub78c\uc740 \uc138\ud3ec\uc678\uc218\ubd84\ube44\uac00 \uc77c\uc815\ud558\uc9c0\ub9cc, \uc2ec\uc7a5, \uc2e0\uc7a5, \uac04 \uc9c8\ud658\uc774 \uc788\uac70\ub098 \ud639\uc740 \ud53c\ub85c\ub85c \uc778\ud574 \uc2e0\uccb4\uc758 \ub9ac\ub4ec\uc774 \uae68\uc9c4 \uc0ac\ub78c\uc758 \uacbd\uc6b0\uc5d0\ub294 \uc138\ud3ec\uc678\uc218\ubd84\ube44\uac00 \uc99d\uac00\ud558\uc5ec \ud754\ud788 \ub9d0\ud558\ub294 \ubab8\uc774 \ubd80\uc740 \uc0c1\ud0dc\uac00 \ub420 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
            if (key.equals("interpretation_ment_7")) return "\n\n \ub2e4\ub9ac\uadfc\uc721\ub7c9\uc740 \ubab8\uc744 \uc9c0\ud0f1\ud558\uace0 \uc788\ub294 \ub2e4\ub9ac\uadfc\uc721\uc758 \ubb34\uac8c\uc785\ub2c8\ub2e4. \ubab8\uc758 \ud070 \uadfc\uc721 \uc911 \ud558\ub098\uc5d0 \ud574\ub2f9\ud558\uae30 \ub54c\ubb38\uc5d0 \ub2e4\ub9ac\uadfc\uc721\ub7c9\uc774 \uac10\uc18c\ud558\uba74 \uc804\uccb4 \uadfc\uc721\ub7c9\uc5d0\ub3c4 \uc601\ud5a5\uc774 \ud07d\ub2c8\ub2e4. \ub2e4\ub9ac\uadfc\uc721\ub7c9\uc740 \ub098\uc774\uac00 \ub4e4\uc218\ub85d \uac10\uc18c\ud558\ub294 \uacbd\ud5a5\uc744 \ubcf4\uc774\ubbc0\ub85c \uaddc\uce59\uc801\uc778 \uc6b4\ub3d9\uc744 \ud1b5\ud55c \uad00\ub9ac\uac00 \ud544\uc694\ud569\ub2c8\ub2e4.";

            // CBFM_n and CSMM_n are three-way choices selected by their numeric suffix. In this
            // branch CSMM_1 and CSMM_3 return identical text, so the two cannot be told apart from
            // the output.
            if (key.equals("interpretation_CBFM_1")) return "#CBFM#kg \uc904\uc774\uace0";
            if (key.equals("interpretation_CBFM_2")) return "#CBFM#kg \ub298\ub9ac\uace0";
            if (key.equals("interpretation_CBFM_3")) return "\uadf8\ub300\ub85c \uc720\uc9c0\ud558\uace0";
            if (key.equals("interpretation_CSMM_1")) return "\uadf8\ub300\ub85c \uc720\uc9c0\ud558\uba74";
            if (key.equals("interpretation_CSMM_2")) return "#CSMM#kg \ub298\ub9ac\uba74";
            if (key.equals("interpretation_CSMM_3")) return "\uadf8\ub300\ub85c \uc720\uc9c0\ud558\uba74";

            // DSMM_1 and DSMM_2 return identical text here, as do DBFM_1 and DBFM_2 below. The
            // returned string does not carry the direction of the difference.
            if (key.equals("interpretation_DSMM_1")) return "\ubcf4\ub2e4 #DSMM#kg ";
            if (key.equals("interpretation_DSMM_2")) return "\ubcf4\ub2e4 #DSMM#kg ";
            if (key.equals("interpretation_DSMM_3")) return "\uacfc \uac19\uc544";
            // Type_plus_1..9 and Type_minus_1..9 form two nine-step scales addressed by suffix.
            // All nine entries must be present for each scale, or the missing grade yields "".
            if (key.equals("interpretation_Type_plus_1")) return "\uc6d4\ub4f1\ud788 \uc801\uc73c\ubbc0\ub85c \uadfc\uc721\uc744 \ub298\ub9ac\ub294 \uac83\uc774 \ub9e4\uc6b0 \uc911\uc694\ud569\ub2c8\ub2e4.";
            if (key.equals("interpretation_Type_plus_2")) return "\uc801\uc73c\ubbc0\ub85c \uadfc\uc721\uc744 \ub298\ub9ac\ub294 \uac83\uc774 \uc911\uc694\ud569\ub2c8\ub2e4.";
            if (key.equals("interpretation_Type_plus_3")) return "\uc870\uae08 \uc801\uc73c\ubbc0\ub85c \uadfc\uc721\uc744 \ub298\ub9ac\ub294 \uac83\uc774 \uc911\uc694\ud569\ub2c8\ub2e4.";
            if (key.equals("interpretation_Type_plus_4")) return "\uc870\uae08 \ub9ce\uc740 \ud45c\uc900\uc774\ubbc0\ub85c \uadfc\uc721\uc758 \uc720\uc9c0\uac00 \uc911\uc694\ud569\ub2c8\ub2e4.";
            if (key.equals("interpretation_Type_plus_5")) return "\uc870\uae08 \uc801\uc740 \ud45c\uc900\uc774\ubbc0\ub85c \uadfc\uc721\uc758 \uc720\uc9c0\uac00 \uc911\uc694\ud569\ub2c8\ub2e4.";
            if (key.equals("interpretation_Type_plus_6")) return "\ud45c\uc900\uc774\ubbc0\ub85c \uadfc\uc721\uc758 \uc720\uc9c0\uac00 \uc911\uc694\ud569\ub2c8\ub2e4.";
            if (key.equals("interpretation_Type_plus_7")) return "\uc870\uae08 \ub9ce\uc73c\ubbc0\ub85c \uadfc\uc721\uc758 \uc720\uc9c0\uac00 \uc911\uc694\ud569\ub2c8\ub2e4.";
            if (key.equals("interpretation_Type_plus_8")) return "\ub9ce\uc73c\ubbc0\ub85c \uadfc\uc721\uc758 \uc720\uc9c0\uac00 \uc911\uc694\ud569\ub2c8\ub2e4.";
            if (key.equals("interpretation_Type_plus_9")) return "\uc6d4\ub4f1\ud788 \ub9ce\uc73c\ubbc0\ub85c \uadfc\uc721\uc758 \uc720\uc9c0\uac00 \uc911\uc694\ud569\ub2c8\ub2e4.";

            if (key.equals("interpretation_DBFM_1")) return "\ubcf4\ub2e4 #DBFM#kg ";
            if (key.equals("interpretation_DBFM_2")) return "\ubcf4\ub2e4 #DBFM#kg ";
            if (key.equals("interpretation_DBFM_3")) return "\uacfc \uac19\uc544";
            if (key.equals("interpretation_Type_minus_1")) return "\uc6d4\ub4f1\ud788 \uc801\uc73c\uba70";
            if (key.equals("interpretation_Type_minus_2")) return "\uc801\uc73c\uba70";
            if (key.equals("interpretation_Type_minus_3")) return "\uc870\uae08 \uc801\uc73c\uba70";
            if (key.equals("interpretation_Type_minus_4")) return "\uc870\uae08 \ub9ce\uc740 \ud45c\uc900\uc774\uba70";
            if (key.equals("interpretation_Type_minus_5")) return "\uc870\uae08 \uc801\uc740 \ud45c\uc900\uc774\uba70";
            if (key.equals("interpretation_Type_minus_6")) return "\ud45c\uc900\uc774\uba70";
            if (key.equals("interpretation_Type_minus_7")) return "\uc870\uae08 \ub9ce\uc73c\uba70";
            if (key.equals("interpretation_Type_minus_8")) return "\ub9ce\uc73c\uba70";
            if (key.equals("interpretation_Type_minus_9")) return "\uc6d4\ub4f1\ud788 \ub9ce\uc73c\uba70";


            // An empty result here is the defined value for this locale, not a missing entry.
            if (key.equals("interpretation_PBF_replace")) return "";

            if (key.equals("interpretation_PBF_1")) return "\uc5d0 \uc18d\ud569\ub2c8\ub2e4.";
            if (key.equals("interpretation_PBF_2")) return "\ubcf4\ub2e4 \ub0ae\uc2b5\ub2c8\ub2e4.";
            if (key.equals("interpretation_PBF_3")) return "\ubcf4\ub2e4 \ub192\uc2b5\ub2c8\ub2e4.";

            // The Korean text for this key is empty, so anything built from it is blank in this
            // locale.
            if (key.equals("interpretation_smm_us")) return "";
            // Every key not matched in the ko branch ends here, giving the same "" result that the
            // final return gives the other branches.
            return "";
        }

        //--Japanese
        if (locale.contains("ja")) {
            // The ja branch has no explicit fallback return. Unmatched keys fall through past the
            // other branches to the final return "".
            if (key.equals("interpretation_title")) return "\u7d50\u679c\u89e3\u8aac";
            if (key.equals("interpretation_ment_1")) return "\u3042\u306a\u305f\u306e\u4f53\u91cd\u306f#WT#kg\u3067\u3001\u3042\u306a\u305f\u306e\u8eab\u9577\u306b\u9069\u5207\u306a\u6a19\u6e96\u4f53\u91cd\u306f#IWT#kg\u3067\u3059\u3002";
            if (key.equals("interpretation_ment_2")) return "\u4f53\u8102\u80aa\u91cf\u3092#X1#\u3001\u7b4b\u8089\u91cf\u3092#X2#\u5747\u8861\u306e\u53d6\u308c\u305f\u4f53\u6210\u5206\u72b6\u614b\u306b\u306a\u308a\u307e\u3059\u3002\n\n";
            // Unlike ko, this template carries no trailing newline.
            if (key.equals("interpretation_ment_3")) return "\u9aa8\u683c\u7b4b\u91cf\u306f#SMM#kg\u3067\u3001\u6a19\u6e96(#ISMM#kg)#X3##X4#";
            if (key.equals("interpretation_ment_4")) return "\u4f53\u8102\u80aa\u91cf\u306f#BFM#kg\u3067\u3001\u6a19\u6e96(#IBFM#kg)#X5##X6#";
            if (key.equals("interpretation_ment_5")) return "\u4f53\u8102\u80aa\u7387(#PBF##PERCENT#)\u306f\u6a19\u6e96\u7bc4\u56f2(#PBF_MIN#~#PBF_MAX##PERCENT#)#X7#";

            if (key.equals("interpretation_ment_6")) return "\n\n \u4f53\u306e50~70%\u306f\u6c34\u5206\u3067\u69cb\u6210\u3055\u308c\u3066\u304a\u308a\u3001\u3053\u306e\u6c34\u5206\u306f\u7d30\u80de\u5185\u3068\u7d30\u80de\u5916\u306e\u6c34\u5206\u306b\u5206\u304b\u308c\u307e\u3059\u3002\u7d30\u80de\u5916\u6c34\u5206\u6bd4\u306f\u5168\u4f53\u4f53\u6c34\u5206\u306b\u5bfe\u3059\u308b\u7d30\u80de\u5916\u6c34\u5206\u306e\u5272\u5408\u3067\u3059\u3002\u5065\u5e38\u4eba\u306f\u7d30\u80de\u5916\u6c34\u5206\u6bd4\u304c\u4e00\u5b9a\u3067\u3059\u304c\u3001\u5fc3\u30fb\u814e\u30fb\u809d\u75be\u60a3\u3092\u6301\u3063\u3066\u3044\u305f\u308a\u3001\u6804\u990a\u72b6\u614b\u304c\u60aa\u3044\u5834\u5408\u3001\u7d30\u80de\u5916\u6c34\u5206\u6bd4\u304c\u5897\u52a0\u3057\u3066\u4f53\u304c\u3080\u304f\u3080\u3053\u3068\u304c\u3042\u308a\u307e\u3059\u3002";
            if (key.equals("interpretation_ment_7")) return "\n\n \u4e0b\u534a\u8eab\u7b4b\u8089\u91cf\u306f\u4f53\u3092\u652f\u3048\u3066\u3044\u308b\u811a\u306e\u7b4b\u8089\u91cf\u306e\u91cd\u3055\u3067\u3059\u3002\u4f53\u306e\u5927\u304d\u3044\u7b4b\u8089\u306e\u4e00\u3064\u3067\u3082\u3042\u308b\u305f\u3081\u3001\u4e0b\u534a\u8eab\u7b4b\u8089\u91cf\u304c\u6e1b\u5c11\u3059\u308b\u3068\u5168\u4f53\u306e\u7b4b\u8089\u91cf\u306b\u3082\u5f71\u97ff\u3092\u53ca\u307c\u3057\u307e\u3059\u3002\u4e0b\u534a\u8eab\u7b4b\u8089\u91cf\u306f\u52a0\u9f62\u306b\u3088\u3063\u3066\u6e1b\u5c11\u3059\u308b\u50be\u5411\u304c\u3042\u308b\u305f\u3081\u3001\u5b9a\u671f\u7684\u306a\u904b\u52d5\u306b\u3088\u308b\u7ba1\u7406\u304c\u5fc5\u8981\u3067\u3059\u3002";

            // In this branch too, CSMM_1 and CSMM_3 return the same text.
            if (key.equals("interpretation_CBFM_1")) return "#CBFM#kg\u6e1b\u3089\u3057";
            if (key.equals("interpretation_CBFM_2")) return "#CBFM#kg\u5897\u3084\u3057";
            if (key.equals("interpretation_CBFM_3")) return "\u3053\u306e\u307e\u307e\u7dad\u6301\u3057";
            if (key.equals("interpretation_CSMM_1")) return "\u3053\u306e\u307e\u307e\u7dad\u6301\u3059\u308b\u3068\u3001";
            if (key.equals("interpretation_CSMM_2")) return "#CSMM#kg\u5897\u3084\u3059\u3068\u3001";
            if (key.equals("interpretation_CSMM_3")) return "\u3053\u306e\u307e\u307e\u7dad\u6301\u3059\u308b\u3068\u3001";

            if (key.equals("interpretation_DSMM_1")) return "\u3088\u308a#DSMM#kg";
            if (key.equals("interpretation_DSMM_2")) return "\u3088\u308a#DSMM#kg";
            if (key.equals("interpretation_DSMM_3")) return "\u3068\u540c\u3058";
            // Type_plus_n and Type_minus_n return identical text for each n in this branch.
            if (key.equals("interpretation_Type_plus_1")) return "\u3068\u3066\u3082\u5c11\u306a\u304f\u3001";
            if (key.equals("interpretation_Type_plus_2")) return "\u5c11\u306a\u304f\u3001";
            if (key.equals("interpretation_Type_plus_3")) return "\u3084\u3084\u5c11\u306a\u304f\u3001";
            if (key.equals("interpretation_Type_plus_4")) return "\u50c5\u304b\u306b\u591a\u304f\u3001";
            if (key.equals("interpretation_Type_plus_5")) return "\u50c5\u304b\u306b\u5c11\u306a\u304f\u3001";
            if (key.equals("interpretation_Type_plus_6")) return "\u5024\u3067\u3001";
            if (key.equals("interpretation_Type_plus_7")) return "\u3084\u3084\u591a\u304f\u3001";
            if (key.equals("interpretation_Type_plus_8")) return "\u591a\u304f\u3001";
            if (key.equals("interpretation_Type_plus_9")) return "\u3068\u3066\u3082\u591a\u304f\u3001";

            if (key.equals("interpretation_DBFM_1")) return "\u3088\u308a#DBFM#kg";
            if (key.equals("interpretation_DBFM_2")) return "\u3088\u308a#DBFM#kg";
            if (key.equals("interpretation_DBFM_3")) return "\u3068\u540c\u3058";
            if (key.equals("interpretation_Type_minus_1")) return "\u3068\u3066\u3082\u5c11\u306a\u304f\u3001";
            if (key.equals("interpretation_Type_minus_2")) return "\u5c11\u306a\u304f\u3001";
            if (key.equals("interpretation_Type_minus_3")) return "\u3084\u3084\u5c11\u306a\u304f\u3001";
            if (key.equals("interpretation_Type_minus_4")) return "\u50c5\u304b\u306b\u591a\u304f\u3001";
            if (key.equals("interpretation_Type_minus_5")) return "\u50c5\u304b\u306b\u5c11\u306a\u304f\u3001";
            if (key.equals("interpretation_Type_minus_6")) return "\u5024\u3067\u3001";
            if (key.equals("interpretation_Type_minus_7")) return "\u3084\u3084\u591a\u304f\u3001";
            if (key.equals("interpretation_Type_minus_8")) return "\u591a\u304f\u3001";
            if (key.equals("interpretation_Type_minus_9")) return "\u3068\u3066\u3082\u591a\u304f\u3001";



            // Empty here, unlike the Chinese branches, which return text for this key.
            if (key.equals("interpretation_PBF_replace")) return "";

            if (key.equals("interpretation_PBF_1")) return "\u306b\u8a72\u5f53\u3057\u307e\u3059\u3002";
            if (key.equals("interpretation_PBF_2")) return "\u3088\u308a\u4f4e\u3044\u3067\u3059\u3002";
            if (key.equals("interpretation_PBF_3")) return "\u3088\u308a\u9ad8\u3044\u3067\u3059\u3002";

            if (key.equals("interpretation_smm_us")) return "\u9aa8\u683c\u7b4b\u91cf";


        } else if(locale.contains("Hant")) {
            //--Chinese, for locales tagged Hant
            if (key.equals("interpretation_title")) return "\u7ed3\u679c\u9879\u76ee\u89e3\u6790";
            // The Hant and zh branches currently return identical strings for every key. An edit
            // to one leaves the other unchanged unless it is repeated there.
            if (key.equals("interpretation_ment_1")) return "\u60a8\u7684\u4f53\u91cd\u662f#WT#kg\u3002\u60a8\u7684\u7406\u60f3\u4f53\u91cd\u662f#IWT#kg\u3002 ";
            // In both Chinese branches the ment_n numbering does not follow the ko/ja/English
            // meaning. ment_2 carries #SMM# and #X3#, and #X1#/#X2# move to ment_5. Code that
            // assumes a fixed token-per-ment layout will mismatch here.
            if (key.equals("interpretation_ment_2")) return "\u808c\u8089\u91cf\u662f#SMM#kg\u3002#X3#\u3002\n";
            if (key.equals("interpretation_ment_3")) return "\u60a8\u7684\u4f53\u8102\u80aa\u542b\u91cf\u662f#BFM#kg\u3002";
            if (key.equals("interpretation_ment_4")) return "#X5#\u3002\u4f53\u8102\u767e\u5206\u6bd4\u662f#PBF##PERCENT#, #X7#\u6b63\u5e38\u8303\u56f4(#PBF_MIN#~#PBF_MAX##PERCENT#)\u3002\n";
            if (key.equals("interpretation_ment_5")) return "\u4e3a\u4e86\u8fbe\u5230\u60a8\u7684\u7406\u60f3\u503c, \u5e94#X1#\u4f53\u8102\u80aa\u542b\u91cf, #X2#\u808c\u8089\u91cf\u3002";

            if (key.equals("interpretation_ment_6")) return "\n\n \u8eab\u4f53\u768450~70%\u7531\u6c34\u5206\u6784\u6210\uff0c \u6c34\u5206\u53c8\u5206\u4e3a\u7ec6\u80de\u5185\u6c34\u5206\u548c\u7ec6\u80de\u5916\u6c34\u5206\u3002\u7ec6\u80de\u5916\u6c34\u5206\u6bd4\u7387\u662f\u8eab\u4f53\u603b\u6c34\u5206\u4e2d\u7ec6\u80de\u5916\u6c34\u5206\u6240\u5360\u7684\u6bd4\u4f8b\u3002  \u5065\u5eb7\u7684\u4eba\u7ec6\u80de\u5916\u6c34\u5206\u6bd4\u7387\u4e00\u822c\u76f8\u5bf9\u56fa\u5b9a,\u4f46\u662f\u6709\u5fc3\u810f\u3001\u80be\u810f\u3001\u809d\u810f\u75be\u75c5\u7684\u60a3\u8005\u5219\u5bb9\u6613\u56e0\u4e3a\u75b2\u52b3\uff0c\u8eab\u4f53\u89c4\u5f8b\u7d0a\u4e71\u800c\u9020\u6210\u7684\u7ec6\u80de\u5916\u6c34\u5206\u6bd4\u7387\u589e\u52a0\uff0c\u5373\u6211\u4eec\u5e38\u8bf4\u7684\u6d6e\u80bf\u72b6\u6001\u3002";
            if (key.equals("interpretation_ment_7")) return "\n\n \u4e0b\u80a2\u808c\u8089\u91cf\u662f\u652f\u6491\u8eab\u4f53\u7684\u817f\u90e8\u808c\u8089\u7684\u91cd\u91cf\u3002\u4e0b\u80a2\u808c\u8089\u5c5e\u4e8e\u8eab\u4f53\u5927\u808c\u8089\u4e2d\u7684\u4e00\u9879\uff0c\u56e0\u6b64\u4e0b\u80a2\u808c\u8089\u51cf\u5c11\u7684\u8bdd\u5bf9\u6574\u4f53\u808c\u8089\u91cf\u7684\u5f71\u54cd\u4e5f\u6bd4\u8f83\u5927\u3002\u4e0b\u80a2\u808c\u8089\u91cf\u968f\u7740\u5e74\u9f84\u7684\u589e\u957f\uff0c\u6709\u51cf\u5c11\u7684\u8d8b\u52bf\uff0c\u56e0\u6b64\u9700\u8981\u901a\u8fc7\u6709\u89c4\u5f8b\u7684\u8fd0\u52a8\u8fdb\u884c\u7ba1\u7406\u3002";

            if (key.equals("interpretation_CBFM_1")) return "\u51cf\u5c11#CBFM#kg\u7684";
            if (key.equals("interpretation_CBFM_2")) return "\u589e\u52a0#CBFM#kg\u7684";
            if (key.equals("interpretation_CBFM_3")) return "\u7ef4\u6301";
            if (key.equals("interpretation_CSMM_1")) return "\u7ef4\u6301";
            if (key.equals("interpretation_CSMM_2")) return "\u589e\u52a0#CSMM#kg\u7684";
            if (key.equals("interpretation_CSMM_3")) return "\u7ef4\u6301";

            // In the Chinese branches the DSMM and DBFM texts also embed #ISMM# and #IBFM#. Those
            // tokens must still be substituted when these fragments are used.
            if (key.equals("interpretation_DSMM_1")) return "\u6bd4\u60a8\u7684\u7406\u60f3\u808c\u8089\u91cf(#ISMM#kg)\u9ad8#DSMM#kg";
            if (key.equals("interpretation_DSMM_2")) return "\u6bd4\u60a8\u7684\u7406\u60f3\u808c\u8089\u91cf(#ISMM#kg)\u4f4e#DSMM#kg";
            if (key.equals("interpretation_DSMM_3")) return "\u4e0e\u60a8\u7684\u7406\u60f3\u808c\u8089\u91cf(#ISMM#kg)\u76f8\u540c";

            // Type_plus_n and Type_minus_n are the same for n = 1..8 in this branch. At n = 9 they
            // return different text.
            if (key.equals("interpretation_Type_plus_1")) return "\u7279\u522b\u4f4e";
            if (key.equals("interpretation_Type_plus_2")) return "\u4f4e";
            if (key.equals("interpretation_Type_plus_3")) return "\u504f\u4f4e";
            if (key.equals("interpretation_Type_plus_4")) return "\u9ad8\u4e8e\u6b63\u5e38\u6807\u51c6";
            if (key.equals("interpretation_Type_plus_5")) return "\u4f4e\u4e8e\u6b63\u5e38\u8303\u56f4";
            if (key.equals("interpretation_Type_plus_6")) return "\u6807\u51c6";
            if (key.equals("interpretation_Type_plus_7")) return "\u504f\u9ad8";
            if (key.equals("interpretation_Type_plus_8")) return "\u9ad8";
            if (key.equals("interpretation_Type_plus_9")) return "\u7279\u522b\u9ad8";

            if (key.equals("interpretation_DBFM_1")) return "\u6bd4\u60a8\u7684\u7406\u60f3\u8102\u80aa\u91cf(#IBFM#kg)\u9ad8#DBFM#kg";
            if (key.equals("interpretation_DBFM_2")) return "\u6bd4\u60a8\u7684\u7406\u60f3\u8102\u80aa\u91cf(#IBFM#kg)\u4f4e#DBFM#kg";
            if (key.equals("interpretation_DBFM_3")) return "\u4e0e\u60a8\u7684\u7406\u60f3\u8102\u80aa\u91cf(#IBFM#kg)\u76f8\u540c";

            if (key.equals("interpretation_Type_minus_1")) return "\u7279\u522b\u4f4e";
            if (key.equals("interpretation_Type_minus_2")) return "\u4f4e";
            if (key.equals("interpretation_Type_minus_3")) return "\u504f\u4f4e";
            if (key.equals("interpretation_Type_minus_4")) return "\u9ad8\u4e8e\u6b63\u5e38\u6807\u51c6";
            if (key.equals("interpretation_Type_minus_5")) return "\u4f4e\u4e8e\u6b63\u5e38\u6807\u51c6";
            if (key.equals("interpretation_Type_minus_6")) return "\u6807\u51c6";
            if (key.equals("interpretation_Type_minus_7")) return "\u504f\u9ad8";
            if (key.equals("interpretation_Type_minus_8")) return "\u9ad8";
            if (key.equals("interpretation_Type_minus_9")) return "\u975e\u5e38\u9ad8";



            // Unlike the ko and ja branches, this returns non-empty text.
            if (key.equals("interpretation_PBF_replace")) return "\u6b63\u5e38\u8303\u56f4";

            if (key.equals("interpretation_PBF_1")) return "\u5728\u6b63\u5e38\u8303\u56f4\u5185";
            if (key.equals("interpretation_PBF_2")) return "\u4f4e\u4e8e";
            if (key.equals("interpretation_PBF_3")) return "\u9ad8\u4e8e";

            if (key.equals("interpretation_smm_us")) return "\u9aa8\u9abc\u808c\u8d28\u91cf";

        } else if(locale.contains("zh")) {

            //--Chinese
            if (key.equals("interpretation_title")) return "\u7ed3\u679c\u9879\u76ee\u89e3\u6790";
            if (key.equals("interpretation_ment_1")) return "\u60a8\u7684\u4f53\u91cd\u662f#WT#kg\u3002\u60a8\u7684\u7406\u60f3\u4f53\u91cd\u662f#IWT#kg\u3002 ";
            if (key.equals("interpretation_ment_2")) return "\u808c\u8089\u91cf\u662f#SMM#kg\u3002#X3#\u3002\n";
            if (key.equals("interpretation_ment_3")) return "\u60a8\u7684\u4f53\u8102\u80aa\u542b\u91cf\u662f#BFM#kg\u3002";
            if (key.equals("interpretation_ment_4")) return "#X5#\u3002\u4f53\u8102\u767e\u5206\u6bd4\u662f#PBF##PERCENT#, #X7#\u6b63\u5e38\u8303\u56f4(#PBF_MIN#~#PBF_MAX##PERCENT#)\u3002\n";
            if (key.equals("interpretation_ment_5")) return "\u4e3a\u4e86\u8fbe\u5230\u60a8\u7684\u7406\u60f3\u503c, \u5e94#X1#\u4f53\u8102\u80aa\u542b\u91cf, #X2#\u808c\u8089\u91cf\u3002";

            if (key.equals("interpretation_ment_6")) return "\n\n \u8eab\u4f53\u768450~70%\u7531\u6c34\u5206\u6784\u6210\uff0c \u6c34\u5206\u53c8\u5206\u4e3a\u7ec6\u80de\u5185\u6c34\u5206\u548c\u7ec6\u80de\u5916\u6c34\u5206\u3002\u7ec6\u80de\u5916\u6c34\u5206\u6bd4\u7387\u662f\u8eab\u4f53\u603b\u6c34\u5206\u4e2d\u7ec6\u80de\u5916\u6c34\u5206\u6240\u5360\u7684\u6bd4\u4f8b\u3002  \u5065\u5eb7\u7684\u4eba\u7ec6\u80de\u5916\u6c34\u5206\u6bd4\u7387\u4e00\u822c\u76f8\u5bf9\u56fa\u5b9a,\u4f46\u662f\u6709\u5fc3\u810f\u3001\u80be\u810f\u3001\u809d\u810f\u75be\u75c5\u7684\u60a3\u8005\u5219\u5bb9\u6613\u56e0\u4e3a\u75b2\u52b3\uff0c\u8eab\u4f53\u89c4\u5f8b\u7d0a\u4e71\u800c\u9020\u6210\u7684\u7ec6\u80de\u5916\u6c34\u5206\u6bd4\u7387\u589e\u52a0\uff0c\u5373\u6211\u4eec\u5e38\u8bf4\u7684\u6d6e\u80bf\u72b6\u6001\u3002";
            if (key.equals("interpretation_ment_7")) return "\n\n \u4e0b\u80a2\u808c\u8089\u91cf\u662f\u652f\u6491\u8eab\u4f53\u7684\u817f\u90e8\u808c\u8089\u7684\u91cd\u91cf\u3002\u4e0b\u80a2\u808c\u8089\u5c5e\u4e8e\u8eab\u4f53\u5927\u808c\u8089\u4e2d\u7684\u4e00\u9879\uff0c\u56e0\u6b64\u4e0b\u80a2\u808c\u8089\u51cf\u5c11\u7684\u8bdd\u5bf9\u6574\u4f53\u808c\u8089\u91cf\u7684\u5f71\u54cd\u4e5f\u6bd4\u8f83\u5927\u3002\u4e0b\u80a2\u808c\u8089\u91cf\u968f\u7740\u5e74\u9f84\u7684\u589e\u957f\uff0c\u6709\u51cf\u5c11\u7684\u8d8b\u52bf\uff0c\u56e0\u6b64\u9700\u8981\u901a\u8fc7\u6709\u89c4\u5f8b\u7684\u8fd0\u52a8\u8fdb\u884c\u7ba1\u7406\u3002";

            if (key.equals("interpretation_CBFM_1")) return "\u51cf\u5c11#CBFM#kg\u7684";
            if (key.equals("interpretation_CBFM_2")) return "\u589e\u52a0#CBFM#kg\u7684";
            if (key.equals("interpretation_CBFM_3")) return "\u7ef4\u6301";
            if (key.equals("interpretation_CSMM_1")) return "\u7ef4\u6301";
            if (key.equals("interpretation_CSMM_2")) return "\u589e\u52a0#CSMM#kg\u7684";
            if (key.equals("interpretation_CSMM_3")) return "\u7ef4\u6301";

            if (key.equals("interpretation_DSMM_1")) return "\u6bd4\u60a8\u7684\u7406\u60f3\u808c\u8089\u91cf(#ISMM#kg)\u9ad8#DSMM#kg";
            if (key.equals("interpretation_DSMM_2")) return "\u6bd4\u60a8\u7684\u7406\u60f3\u808c\u8089\u91cf(#ISMM#kg)\u4f4e#DSMM#kg";
            if (key.equals("interpretation_DSMM_3")) return "\u4e0e\u60a8\u7684\u7406\u60f3\u808c\u8089\u91cf(#ISMM#kg)\u76f8\u540c";

            if (key.equals("interpretation_Type_plus_1")) return "\u7279\u522b\u4f4e";
            if (key.equals("interpretation_Type_plus_2")) return "\u4f4e";
            if (key.equals("interpretation_Type_plus_3")) return "\u504f\u4f4e";
            if (key.equals("interpretation_Type_plus_4")) return "\u9ad8\u4e8e\u6b63\u5e38\u6807\u51c6";
            if (key.equals("interpretation_Type_plus_5")) return "\u4f4e\u4e8e\u6b63\u5e38\u8303\u56f4";
            if (key.equals("interpretation_Type_plus_6")) return "\u6807\u51c6";
            if (key.equals("interpretation_Type_plus_7")) return "\u504f\u9ad8";
            if (key.equals("interpretation_Type_plus_8")) return "\u9ad8";
            if (key.equals("interpretation_Type_plus_9")) return "\u7279\u522b\u9ad8";

            if (key.equals("interpretation_DBFM_1")) return "\u6bd4\u60a8\u7684\u7406\u60f3\u8102\u80aa\u91cf(#IBFM#kg)\u9ad8#DBFM#kg";
            if (key.equals("interpretation_DBFM_2")) return "\u6bd4\u60a8\u7684\u7406\u60f3\u8102\u80aa\u91cf(#IBFM#kg)\u4f4e#DBFM#kg";
            if (key.equals("interpretation_DBFM_3")) return "\u4e0e\u60a8\u7684\u7406\u60f3\u8102\u80aa\u91cf(#IBFM#kg)\u76f8\u540c";

            if (key.equals("interpretation_Type_minus_1")) return "\u7279\u522b\u4f4e";
            if (key.equals("interpretation_Type_minus_2")) return "\u4f4e";
            if (key.equals("interpretation_Type_minus_3")) return "\u504f\u4f4e";
            if (key.equals("interpretation_Type_minus_4")) return "\u9ad8\u4e8e\u6b63\u5e38\u6807\u51c6";
            if (key.equals("interpretation_Type_minus_5")) return "\u4f4e\u4e8e\u6b63\u5e38\u6807\u51c6";
            if (key.equals("interpretation_Type_minus_6")) return "\u6807\u51c6";
            if (key.equals("interpretation_Type_minus_7")) return "\u504f\u9ad8";
            if (key.equals("interpretation_Type_minus_8")) return "\u9ad8";
            if (key.equals("interpretation_Type_minus_9")) return "\u975e\u5e38\u9ad8";



            if (key.equals("interpretation_PBF_replace")) return "\u6b63\u5e38\u8303\u56f4";

            if (key.equals("interpretation_PBF_1")) return "\u5728\u6b63\u5e38\u8303\u56f4\u5185";
            if (key.equals("interpretation_PBF_2")) return "\u4f4e\u4e8e";
            if (key.equals("interpretation_PBF_3")) return "\u9ad8\u4e8e";

            if (key.equals("interpretation_smm_us")) return "\u9aa8\u9abc\u808c\u8d28\u91cf";

        } else {
            //--English, also the fallback for every other locale
            if (key.equals("interpretation_title")) return "Interpretation";
            // In English, #X1# sits in ment_1 and #X3##X4# in ment_3. The English token slots
            // therefore differ from those in every other branch.
            if (key.equals("interpretation_ment_1")) return "Your weight is #WT#kg, which is #X1# the normal range for someone of your height and gender. ";
            if (key.equals("interpretation_ment_2")) return "Your Muscle Mass (#SMM#kg) is #X2# the normal range and ";
            if (key.equals("interpretation_ment_3")) return "your Body Fat Mass (#BFM#kg) is #X3##X4# the normal range.\n ";
            if (key.equals("interpretation_ment_4")) return "Your Percent Body Fat (#PBF##PERCENT#) is #X5# the normal range (#PBF_MIN#~#PBF_MAX##PERCENT#). ";
            if (key.equals("interpretation_ment_5")) return "Based on your results, Northwind Clinical Team recommends that you ";
            if (key.equals("interpretation_smm_us")) return "Skeletal Muscle Mass";

            // These two English texts have no leading "\n\n ", unlike the other branches.
            if (key.equals("interpretation_ment_6")) return "Human body is made 50~70% of water and this can be divided into water inside the cell and outside the celll. ECW ratio is the rate of extracellular water to total body water. Healthy people have a consistent ECW ratio. However, people with heart, kidney,";
            if (key.equals("interpretation_ment_7")) return "Leg muscle mass if the weight of the muscle that supports the body. Leg muscle takes up a big part of the muscle, so decrease in leg muscle can influences the whole body muscle mass. Leg muscle tends to decrease by aging, so mangement by exercise is neede";

            // CSMM_1 and CSMM_3 return identical text here as well.
            if (key.equals("interpretation_CBFM_1")) return "Decrease #CBFM#kg";
            if (key.equals("interpretation_CBFM_2")) return "Increase #CBFM#kg";
            if (key.equals("interpretation_CBFM_3")) return "Maintain";
            if (key.equals("interpretation_CSMM_1")) return "If you maintain";
            if (key.equals("interpretation_CSMM_2")) return "If you increase #CSMM#kg";
            if (key.equals("interpretation_CSMM_3")) return "If you maintain";

            // DSMM_1 and DSMM_2 are identical, so the direction of the difference is not in the
            // returned text.
            if (key.equals("interpretation_DSMM_1")) return "#DSMM#kg than";
            if (key.equals("interpretation_DSMM_2")) return "#DSMM#kg than";
            if (key.equals("interpretation_DSMM_3")) return "equal to";

            // Unlike the Chinese branches, Type_plus and Type_minus differ for most n here. The
            // plus scale reads as a comparison, for example "lower than", while the minus scale
            // reads as a level, for example "low".
            if (key.equals("interpretation_Type_plus_1")) return "exceptionally lower than";
            if (key.equals("interpretation_Type_plus_2")) return "lower than";
            if (key.equals("interpretation_Type_plus_3")) return "bit lower than";
            if (key.equals("interpretation_Type_plus_4")) return "bit higher than";
            if (key.equals("interpretation_Type_plus_5")) return "lower end of the normal range";
            if (key.equals("interpretation_Type_plus_6")) return "normal";
            if (key.equals("interpretation_Type_plus_7")) return "bit higher than";
            if (key.equals("interpretation_Type_plus_8")) return "higher";
            if (key.equals("interpretation_Type_plus_9")) return "exceptionally higher";

            // These DBFM texts carry the #DSMM# token, not #DBFM#. Substituting #DBFM# leaves them
            // unchanged.
            if (key.equals("interpretation_DBFM_1")) return "#DSMM#kg than";
            if (key.equals("interpretation_DBFM_2")) return "#DSMM#kg than";
            if (key.equals("interpretation_DBFM_3")) return "equal to";

            if (key.equals("interpretation_Type_minus_1")) return "exceptionally low";
            if (key.equals("interpretation_Type_minus_2")) return "low";
            if (key.equals("interpretation_Type_minus_3")) return "a bit low";
            if (key.equals("interpretation_Type_minus_4")) return "higher end of the normal range";
            if (key.equals("interpretation_Type_minus_5")) return "lower end of the normal range";
            if (key.equals("interpretation_Type_minus_6")) return "normal";
            if (key.equals("interpretation_Type_minus_7")) return "a bit higher";
            if (key.equals("interpretation_Type_minus_8")) return "higher";
            if (key.equals("interpretation_Type_minus_9")) return "exceptionally high";

            // PBF_1..3 fill the #X5# slot of the English ment_4 and end in a preposition ("belong
            // to", "lower than"), so they read correctly only before "the normal range".
            if (key.equals("interpretation_PBF_1")) return "belong to";
            if (key.equals("interpretation_PBF_2")) return "lower than";
            if (key.equals("interpretation_PBF_3")) return "higher than";

            if (key.equals("interpretation_PBF_replace")) return "";
            // Every key not matched in the English branch ends here with "".
            return "";
        }

        // Reached only from the ja, Hant and zh branches, which have no return of their own at the
        // end. The ko and English branches return before this point.
        return "";
    }
}
