/*
 * A Runnable that dismisses the progress HUD it was built with whenever it runs; it is obtained
 * through the create factory.
 */
package com.evnelix.plugdj.ui.fragments;

import com.kaopiz.kprogresshud.KProgressHUD;

final class ProgressHider implements Runnable {
    private final KProgressHUD hud;

    private ProgressHider(KProgressHUD hud) {
        this.hud = hud;
    }

    static Runnable create(KProgressHUD hud) {
        return new ProgressHider(hud);
    }

    @Override
    public void run() {
        this.hud.dismiss();
    }
}
