// Stand-in for the PatternLockView library's listener: told by PatternLockView when a drawing
// starts, each time a dot is added, when the finger is lifted, and when the pattern is cleared.
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface PatternLockViewListener {

    void onStarted();

    void onProgress(List<PatternLockView.Dot> progressPattern);

    void onComplete(List<PatternLockView.Dot> pattern);

    void onCleared();
}
