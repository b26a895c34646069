/*
 * Checks the serializers registered on the shared PlugDJ.gson: enums are written as their numeric
 * codes, strings are HTML-unescaped when read, and a status string no constant names is read as
 * PDJStatus.Unknown.
 */
package com.evnelix.plugdj.utils;

import static org.junit.Assert.assertEquals;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.backend.model.PDJStatus;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import com.evnelix.plugdj.api.model.PDJBanReason;
import com.evnelix.plugdj.api.model.PDJMediaType;
import com.evnelix.plugdj.api.model.PDJMuteReason;
import com.evnelix.plugdj.api.model.PDJRoomRole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The shared Gson (PlugDJ.gson) with the serializers it registers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SharedGsonTest {

    @Test
    public void enumsGoOutAsTheirNumbers() {
        // Each enum goes out as its number, for example 3000 for MANAGER, instead of the constant
        // name that plain Gson writes.
        assertEquals("2", PlugDJ.gson.toJson(PDJMediaType.SOUNDCLOUD));
        assertEquals("2", PlugDJ.gson.toJson(PDJMuteReason.VERBAL_ABUSE));
        assertEquals("3000", PlugDJ.gson.toJson(PDJRoomRole.MANAGER));
        assertEquals("5", PlugDJ.gson.toJson(PDJBanReason.NEGATIVE_ATTITUDE));
    }

    @Test
    public void stringsAreEscapedOutAndDecodedIn() {
        String text = "caf\u00e9 \u2615 \"quoted\"";
        // A round trip keeps non-ASCII characters and quotes exactly as they were.
        assertEquals(text, PlugDJ.gson.fromJson(PlugDJ.gson.toJson(text), String.class));
        // Reading turns &amp; and &lt; back into & and <.
        assertEquals("a & b <c>", PlugDJ.gson.fromJson("\"a &amp; b &lt;c>\"", String.class));
        // an escaped ampersand is undone last, so a typed "&lt;3" stays as typed
        assertEquals("&lt;3", PlugDJ.gson.fromJson("\"&amp;lt;3\"", String.class));
    }

    @Test
    public void aStatusNoConstantNamesReadsAsUnknown() {
        StringArrayModel known = PlugDJ.gson.fromJson("{\"status\":\"ok\",\"data\":[\"x\"]}", StringArrayModel.class);
        // "brandNew" names no PDJStatus constant; the read still succeeds and gives Unknown.
        StringArrayModel unknown = PlugDJ.gson.fromJson("{\"status\":\"brandNew\",\"data\":[]}", StringArrayModel.class);

        assertEquals(PDJStatus.OK, known.getStatus());
        assertEquals(PDJStatus.Unknown, unknown.getStatus());
    }
}
