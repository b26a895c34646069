package com.evnelix.plugdj.ui.fragments;

import com.kaopiz.kprogresshud.KProgressHUD;

/**
 * Holds one hud; each run calls show() on that same instance.
 */
final class HudShowRunnable implements Runnable {
    private final KProgressHUD hud;

    private HudShowRunnable(KProgressHUD hud) {
        this.hud = hud;
    }

    static Runnable create(KProgressHUD hud) {
        return new HudShowRunnable(hud);
    }

    @Override
    public void run() {
        this.hud.show();
    }
}
