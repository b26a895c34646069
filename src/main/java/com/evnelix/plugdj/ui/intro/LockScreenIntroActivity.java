/*
 * Shows a three-page onboarding walkthrough for the lock screen mode, with titles, descriptions
 * and button labels taken from the app's translation object. onCreate builds the pages once and
 * hands them to the base activity. The skip and finish buttons both leave the screen the same way
 * the back key does.
 */
package com.evnelix.plugdj.ui.intro;

import android.os.Bundle;

import com.chyrta.onboarder.OnboarderActivity;
import com.chyrta.onboarder.OnboarderPage;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.translation.PDJLockScreenIntro;

import java.util.ArrayList;
import java.util.List;

public class LockScreenIntroActivity extends OnboarderActivity {

    List<OnboarderPage> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views the base activity
        // creates.
        setTheme(R.style.AppThemeIntro);
        super.onCreate(savedInstanceState);
        // Without a PlugDJ instance the activity closes at once, before the translation is read.
        if (PlugDJ.getInstance() == null) {
            finish();
            return;
        }

        PDJLockScreenIntro lockScreenIntro = PlugDJApplication.getTranslation().getLockScreenIntro();
        setSkipButtonTitle(lockScreenIntro.SKIP_BUTTON);
        setFinishButtonTitle(lockScreenIntro.FINISH_BUTTON);
        setActiveIndicatorColor(R.color.purple);

        screens.add(new OnboarderPage(lockScreenIntro.SCREEN_1_TITLE, lockScreenIntro.SCREEN_1_DESCRIPTION, R.drawable.lockscreenmode12));
        screens.add(new OnboarderPage(lockScreenIntro.SCREEN_2_TITLE, lockScreenIntro.SCREEN_2_DESCRIPTION, R.drawable.lockscreenmode22));
        screens.add(new OnboarderPage(lockScreenIntro.SCREEN_3_TITLE, lockScreenIntro.SCREEN_3_DESCRIPTION, R.drawable.lockscreenmode33));

        for (OnboarderPage screen : screens) {
            // Each page gets the same background color resource.
            screen.setBackgroundColor(R.color.bg);
        }

        setOnboardPagesReady(screens);
    }

    @Override
    protected void onSkipButtonPressed() {
        // Skipping ends the intro exactly as finishing it does.
        onBackPressed();
    }

    @Override
    public void onFinishButtonPressed() {
        onBackPressed();
    }
}
