package com.cylara.acsdk.player;

import com.cylara.acsdk.core.AcsInput;

/** Told of each touch the player sends to the engine. */
public interface TouchListener {
    void onTouch(AcsInput.TouchSample sample);
}
