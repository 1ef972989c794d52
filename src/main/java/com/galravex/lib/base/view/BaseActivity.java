package com.galravex.lib.base.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the SDK's own screens (pay, update): each open one is tracked, so that logout can close
 * them all (clearAllActivity).
 */
public class BaseActivity extends Activity {
    /**
     * Only lifecycle calls touch this list, and ArrayList has no locking, so call clearAllActivity
     * from the main thread.
     */
    private static final List<Activity> OPEN = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must come before any content is set, so it runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        OPEN.add(this);
    }

    @Override
    protected void onDestroy() {
        OPEN.remove(this);
        super.onDestroy();
    }

    /** Shows the screen as a dialog over the game: see-through window, dimmed behind, content-sized. */
    protected void setWindowBg() {
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Half dims the game behind the dialog.
        window.setDimAmount(0.5f);
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void clearAllActivity() {
        // Iterates over a copy, since a finish that destroys at once would remove from OPEN
        // mid-loop.
        for (Activity activity : new ArrayList<>(OPEN)) {
            activity.finish();
        }
        // Emptied now because onDestroy runs later; its remove then finds nothing.
        OPEN.clear();
    }
}
