// Stand-in for the PatternLockView library's PatternLockUtils: converts a pattern to the string of
// its dot ids (Dot.getId(), row * 3 + column: one decimal digit each on the 3x3 grid, e.g. "0125") and
// back.
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.ArrayList;
import java.util.List;

public class PatternLockUtils {

    public static String patternToString(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        StringBuilder result = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            result.append(dot.getId());
        }
        return result.toString();
    }

    public static List<PatternLockView.Dot> stringToPattern(PatternLockView patternLockView, String string) {
        List<PatternLockView.Dot> result = new ArrayList<>();
        int dotCount = patternLockView.getDotCount();
        for (int i = 0; i < string.length(); i++) {
            int id = Character.getNumericValue(string.charAt(i));
            result.add(PatternLockView.Dot.of(id / dotCount, id % dotCount));
        }
        return result;
    }
}
