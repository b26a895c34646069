/*
 * A Runnable that shows the progress HUD it was built with whenever it runs; it is obtained
 * through the create factory.
 */
package com.evnelix.plugdj.ui.fragments;

import com.kaopiz.kprogresshud.KProgressHUD;

final class ProgressShower implements Runnable {
    private final KProgressHUD hud;

    private ProgressShower(KProgressHUD hud) {
        this.hud = hud;
    }

    static Runnable create(KProgressHUD hud) {
        return new ProgressShower(hud);
    }

    @Override
    public void run() {
        this.hud.show();
    }
}
