// Stand-in for the crash reporter SDK's listener of new developer feedback texts.
package com.bugsee.library.feedback;

import java.util.List;

public interface OnNewFeedbackListener {
    void onNewFeedback(List<String> messages);
}
