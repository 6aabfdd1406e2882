package com.belmelio.epilepsyjournal;

import android.view.ViewPropertyAnimator;

/**
 * Animation helper used by the video box of ThemeActivity.
 */
public class VideoActivity {

    public static void runOnAnimationEnd(ViewPropertyAnimator animator, Runnable r) {
        animator.withEndAction(r);
    }
}
