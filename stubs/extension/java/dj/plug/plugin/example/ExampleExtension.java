// The example extension: a package installed apart from the app, as the app's extensions are. The
// build compiles it on its own into target/example-extension/base.apk (a jar, read by the host's
// dex loading stand-in, stubs/host), and it uses only the API that the app hands it. In a room it
// answers the chat lines "!hello" (a greeting with the room's name, and a local line about the
// room), "!images" (switches chat images) and "!about" (its own screen), and notes each new song.
package dj.plug.plugin.example;

import com.evnelix.plugdj.api.PDJChatMessage;
import com.evnelix.plugdj.api.PDJExtension;
import com.evnelix.plugdj.api.PDJMedia;
import com.evnelix.plugdj.api.PDJRoomState;
import com.evnelix.plugdj.api.PDJUser;
import com.evnelix.plugdj.api.PlugAPI;
import com.evnelix.plugdj.api.event.PDJAdvance;
import com.evnelix.plugdj.api.event.PDJChat;
import com.evnelix.plugdj.api.event.PDJEvent;

public class ExampleExtension extends PDJExtension implements PlugAPI.EventListener<PDJEvent> {

    private interface Call {
        void run() throws Throwable;
    }

    @Override
    public boolean onEnable() {
        return call(() -> {
            getPlugAPI().addEventListener(this, PlugAPI.Event.CHAT, this);
            getPlugAPI().addEventListener(this, PlugAPI.Event.ADVANCE, this);
        });
    }

    @Override
    public boolean onDisable() {
        return true;
    }

    @Override
    public void onEvent(PDJEvent event) {
        PlugAPI api = getPlugAPI();
        call(() -> {
            if (event instanceof PDJAdvance) {
                // An advance to an empty booth has no media.
                PDJMedia media = ((PDJAdvance) event).getPlayback().getMedia();
                if (media != null) api.chatLog("Example: now playing " + media.getTitle() + " by " + media.getAuthor());
                return;
            }
            PDJChatMessage chat = ((PDJChat) event).getChatMessage();
            PDJRoomState room = api.getCurrentRoomState();
            if (chat.getMessage().equals("!hello")) {
                PDJUser user = api.getUser(chat.getUsername());
                String answer = "Hello " + user.getUsername() + " (level " + user.getLevel() + ") \\o/ welcome to \""
                        + room.getMeta().getName() + "\"";
                api.runAsync(() -> call(() -> api.sendChat(answer)));
                api.chatLog("Example: " + room.getUsers().size() + " users in " + room.getMeta().getName());
            } else if (chat.getMessage().equals("!images")) {
                boolean images = !api.getAppSetting("CHAT_IMAGES");
                api.setAppSetting("CHAT_IMAGES", images);
                api.chatLog("Example: chat images " + (images ? "on" : "off"));
            } else if (chat.getMessage().equals("!about")) {
                api.run(() -> call(() -> api.startActivity(ExampleScreen.class)));
            }
        });
    }

    private static boolean call(Call call) {
        try {
            call.run();
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }
}
