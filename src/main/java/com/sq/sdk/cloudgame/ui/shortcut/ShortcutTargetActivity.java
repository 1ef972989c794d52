package com.sq.sdk.cloudgame.ui.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sq.sdk.cloudgame.ui.CloudPlayerActivity;

/** Where a cloud phone's launcher shortcut leads: it opens the player with the shortcut's extras. */
public class ShortcutTargetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Without a shortcut launch, the activity closes without opening the player.
        if (ShortcutHelper.getInstance().checkIsShortcutLaunch(extras)) {
            Intent intent = new Intent(this, CloudPlayerActivity.class);
            intent.putExtras(extras);
            // Marks the player's launch as coming from a shortcut.
            intent.putExtra("method", "shortcut");
            startActivity(intent);
        }
        // Always finishes, so this activity never stays on the back stack.
        finish();
    }
}
