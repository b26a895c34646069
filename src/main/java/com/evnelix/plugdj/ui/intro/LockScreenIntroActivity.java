package com.evnelix.plugdj.ui.intro;

import android.os.Bundle;

import com.chyrta.onboarder.K9djgSF90RgIC6AXB2rp;
import com.chyrta.onboarder.LDWGFwhaYKTzjcMs38X3;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.translation.PDJLockScreenIntro;

import java.util.ArrayList;
import java.util.List;

public class LockScreenIntroActivity extends LDWGFwhaYKTzjcMs38X3 {

    List<K9djgSF90RgIC6AXB2rp> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to apply to views created there.
        setTheme(R.style.AppThemeIntro);
        super.onCreate(savedInstanceState);
        // Without a PlugDJ instance the intro closes at once and no screens are built.
        if (PlugDJ.getInstance() == null) {
            finish();
            return;
        }

        PDJLockScreenIntro lockScreenIntro = PlugDJApplication.getTranslation().getLockScreenIntro();
        LDWGFwhaYKTzjcMs38X3(lockScreenIntro.SKIP_BUTTON);
        waJ1bJL4OKudxO0Jrv7Y(lockScreenIntro.FINISH_BUTTON);
        LDWGFwhaYKTzjcMs38X3(R.color.purple);

        screens.add(new K9djgSF90RgIC6AXB2rp(lockScreenIntro.SCREEN_1_TITLE, lockScreenIntro.SCREEN_1_DESCRIPTION, R.drawable.lockscreenmode12));
        screens.add(new K9djgSF90RgIC6AXB2rp(lockScreenIntro.SCREEN_2_TITLE, lockScreenIntro.SCREEN_2_DESCRIPTION, R.drawable.lockscreenmode22));
        screens.add(new K9djgSF90RgIC6AXB2rp(lockScreenIntro.SCREEN_3_TITLE, lockScreenIntro.SCREEN_3_DESCRIPTION, R.drawable.lockscreenmode33));

        for (K9djgSF90RgIC6AXB2rp screen : screens) {
            screen.LDWGFwhaYKTzjcMs38X3(R.color.bg);
        }

        LDWGFwhaYKTzjcMs38X3(screens);
    }

    /**
     * Both callbacks behave like Back and close the intro.
     */
    @Override
    protected void waJ1bJL4OKudxO0Jrv7Y() {
        onBackPressed();
    }

    @Override
    public void d2EkavihYx59kByP0sTw() {
        onBackPressed();
    }
}
