package com.evnelix.plugdj.ui.fragments;

import com.kaopiz.kprogresshud.KProgressHUD;

/**
 * Holds one hud; each run calls dismiss() on that same instance.
 */
final class HudDismissRunnable implements Runnable {
    private final KProgressHUD hud;

    private HudDismissRunnable(KProgressHUD hud) {
        this.hud = hud;
    }

    static Runnable create(KProgressHUD hud) {
        return new HudDismissRunnable(hud);
    }

    @Override
    public void run() {
        this.hud.dismiss();
    }
}
