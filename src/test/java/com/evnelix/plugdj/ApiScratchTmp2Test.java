package com.evnelix.plugdj;

import static org.junit.Assert.*;

import com.evnelix.plugdj.api.appevents.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ApiScratchTmp2Test {
    @Test
    public void instanceAppliesSettings() throws Exception {
        PlugDJ pdj = PlugDJInstance.getOrCreate(RuntimeEnvironment.getApplication(), "cookie1");
        assertSame(pdj, PlugDJInstance.getCurrent());
        assertSame(pdj, PlugDJInstance.getOrCreate(RuntimeEnvironment.getApplication(), "cookie1"));
        PlugDJInstance ins = PlugDJInstance.getCurrent();
        assertSame(ins.getAndroidOptions(), ins.getFeatureSettings());
        assertNotNull(ins.getExtensionManager());
        assertNotNull(ins.getChromecastManager());
        assertNotNull(ins.getAvatarLoader());
        ins.getConnectionManager().publish(new SettingUpdateEvent<>("CHAT_IMAGES", false));
        ShadowLooper.idleMainLooper();
        assertFalse(ins.getAndroidOptions().chatImages);
        assertFalse(ins.getSetting("CHAT_IMAGES", true));
        assertNotNull(ins.formatChatAction(com.evnelix.plugdj.api.model.PDJChatActionType.ModBan, 2));
        ins.onStarted();
        assertNull(PlugDJInstance.getAccountValue(RuntimeEnvironment.getApplication(), "cookie"));
    }
}
