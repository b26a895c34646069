/*
 * Screen shown while joining a room: a toolbar with a back button and a title holding the room
 * name, when one is known. Once its view is built it registers with the connection manager for
 * StringPairEvent and replaces the title with each event's value; onDestroy unregisters it.
 */
package com.evnelix.plugdj.ui.fragments.community;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.appevents.AppEvent;
import com.evnelix.plugdj.api.appevents.StringPairEvent;
import com.evnelix.plugdj.manager.AppEventManager;
import com.evnelix.plugdj.ui.views.PlugIconOnlyButton;

public class PluggingInFragment extends Fragment implements AppEventManager.AppEventListener {
    private TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.plugging_in_layout, container, false);
        // The check comes after inflating; returning null gives no view and skips the event
        // registration, and titleView stays unassigned.
        if (getActivity().isFinishing()) {
            PlugDJ.logDebug("Activity is Finishing.");
            return null;
        }

        PlugIconOnlyButton optionButton = rootView.findViewById(R.id.option);
        // INVISIBLE hides the option button but keeps its space in the toolbar.
        optionButton.setVisibility(View.INVISIBLE);

        PlugIconOnlyButton logoButton = rootView.findViewById(R.id.logo);
        logoButton.setIcon(R.drawable.icon_back);
        logoButton.setOnClickListener(view -> {
            getActivity().onBackPressed();
        });

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        titleView = toolbar.findViewById(R.id.title);
        // With no room yet, the title starts empty until a StringPairEvent supplies one.
        if (PlugDJ.getInstance().getRoomManager().getRoom() != null) {
            titleView.setText(PlugDJ.getInstance().getRoomManager().getRoom().getName());
            titleView.setPadding(0, 0, 0, 0);
        } else {
            titleView.setText("");
        }
        // Selection is what lets a TextView with marquee ellipsizing scroll long text.
        titleView.setSelected(true);

        PlugDJ.getInstance().getConnectionManager().register(this, StringPairEvent.class);

        PlugDJ.logInfo("plugging you in...");
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The singleton may already be gone at destroy time, so unregister only runs when it
        // exists.
        if (PlugDJ.getInstance() != null) {
            PlugDJ.getInstance().getConnectionManager().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Must only be called after onCreateView has assigned titleView.
     */
    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setSelected(true);
    }

    @Override
    public void onAppEvent(PlugDJ plugDJ, AppEvent appEvent, Object sender) {
        // The pair's value (the room name) is used as the title, as in onCreateView.
        if (appEvent instanceof StringPairEvent) {
            setTitle(((StringPairEvent) appEvent).getValue());
        }
    }
}
