/*
 * Shows a two-tab dashboard in which the search tab lists communities and the favorites tab lists
 * favorite communities, swapping each list into the content_frame child container with a child
 * fragment transaction. onCreateView wires both tab buttons to onClick and installs the search
 * field's submit handler. It also shows the unfiltered communities list, sends an analytics event,
 * registers for feedback-request events and starts an ad load. The replaceCommunities flag, shared
 * by the search handler and onClick, lets a submitted search select the search tab without its
 * results being replaced by an unfiltered list. onDestroy undoes the event registration.
 */
package com.evnelix.plugdj.ui.fragments.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.Tracker;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.appevents.AppEvent;
import com.evnelix.plugdj.api.appevents.FeedbackRequestEvent;
import com.evnelix.plugdj.api.model.PDJMe;
import com.evnelix.plugdj.api.translation.PDJDashboardSection;
import com.evnelix.plugdj.manager.AppEventManager;
import com.evnelix.plugdj.ui.DashboardActivity;
import com.evnelix.plugdj.ui.fragments.BaseFragment;
import com.evnelix.plugdj.ui.views.PDJFeedbackView;
import com.evnelix.plugdj.ui.views.PlugButton;

/**
 * Dashboard with a Search tab (popButton) and a Favorites tab, each showing a child fragment in
 * content_frame. It listens for FeedbackRequestEvent to re-check the feedback view.
 */
public class DashboardFragment extends BaseFragment implements View.OnClickListener, AppEventManager.AppEventListener {
    /**
     * Current account, read once in onCreateView; onClick checks it to keep guests out of the
     * favorites tab.
     */
    private PDJMe user;
    private PlugButton favButton;
    private PlugButton popButton;
    private EditText searchField;
    private AdView adView;
    /**
     * True except while the search handler calls onClick. When false, onClick restyles the search
     * tab but leaves content_frame and the search text untouched.
     */
    private boolean replaceCommunities = true;
    /**
     * Translated dashboard strings; here only the guest dialog text for the favorites button is
     * read.
     */
    private PDJDashboardSection dashboardSection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated first so that both early returns below still hand back a layout, just one with
        // no listeners, registrations or ad.
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        if (getActivity().isFinishing()) {
            PlugDJ.logInfo("Activity is Finishing.");
            return rootView;
        }

        PlugDJ plugDJInstance = PlugDJ.getInstance();
        // Without a signed-in user nothing is wired, so the fields stay null and the buttons never
        // reach onClick.
        if (plugDJInstance == null || plugDJInstance.getMe() == null) return rootView;

        dashboardSection = PlugDJApplication.getTranslation().getDashboard();
        user = PlugDJ.getInstance().getMe();

        // Checked once here; onAppEvent repeats the check whenever a FeedbackRequestEvent arrives.
        getPdjActivity().showFeedbackIfNeeded(((PDJFeedbackView) rootView.findViewById(R.id.pdjFeedbackView)));

        popButton = ((PlugButton) rootView.findViewById(R.id.pop_btn));
        favButton = ((PlugButton) rootView.findViewById(R.id.fav_btn));
        popButton.setOnClickListener(this);
        favButton.setOnClickListener(this);

        searchField = (EditText) rootView.findViewById(R.id.search_et);
        // Runs for any editor action, since actionId is not checked, and always returns true so
        // the action is consumed.
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            EventBuilder eventBuilder = null;

            PlugDJApplication app = (PlugDJApplication) getActivity().getApplication();
            Tracker mTracker = app.getTracker();
            eventBuilder = new EventBuilder()
                    .setCategory("Search")
                    .setAction("Dashboard");


            mTracker.send(eventBuilder.build());

            String s = v.getText().toString();
            PlugDJ.logInfo("S: " + s);
            // Replaces content_frame with a communities list filtered by the typed text; unlike
            // the default list it gets no tag.
            CommunitiesFragment f = new CommunitiesFragment();

            f.setQuery(s);


            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, f);

            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);

            transaction.commit();

            // Select the search tab without replacing the search results just shown
            replaceCommunities = false;

            // onClick runs synchronously, so the flag is still false while it decides whether to
            // replace the list.
            onClick(popButton);

            // Restored so that a later tap on the search tab again clears the text and shows the
            // unfiltered list.
            replaceCommunities = true;

            // Keyboard hidden and focus cleared so the new results are not covered and the field
            // stops taking input.
            hideKeyboard();
            searchField.clearFocus();

            return true;
        });

        // Default content on creation: the unfiltered communities list, tagged like the one
        // onClick puts back on the search tab.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.replace(R.id.content_frame, new CommunitiesFragment(), "COMMUNITIES_FRAGMENT");

        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);

        transaction.commit();

        EventBuilder eventBuilder = new EventBuilder();

        // The event depends on the host: inside DashboardActivity it is recorded as joining a
        // community from /dashboard, otherwise as viewing the dashboard from a community.
        if (getActivity() instanceof DashboardActivity) {
            eventBuilder.setCategory("Join")
                    .setAction("Community")
                    .setLabel("/dashboard");
        } else {
            eventBuilder.setCategory("View")
                    .setAction("Dashboard")
                    .setLabel("From Community");
        }


        PlugDJApplication app = (PlugDJApplication) getActivity().getApplication();
        Tracker mTracker = app.getTracker();

        mTracker.send(eventBuilder.build());

        PlugDJ plugDJ = PlugDJ.getInstance();

        // Only FeedbackRequestEvent is subscribed; it arrives in onAppEvent until onDestroy
        // unregisters this fragment.
        plugDJ.getConnectionManager().register(this, FeedbackRequestEvent.class);

        adView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        return rootView;
    }

    /**
     * Hides the soft keyboard bound to the search field's window; does nothing when the field was
     * never set up.
     */
    public void hideKeyboard() {
        if (searchField != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters even when onCreateView returned before registering; skipped only if no
        // PlugDJ instance exists.
        PlugDJ plugDJInstance = PlugDJ.getInstance();
        if (plugDJInstance != null) {
            plugDJInstance.getConnectionManager().unregister(this);
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The search tab is highlighted and its field shown. The text is cleared and a fresh
        // unfiltered list committed only when replaceCommunities is true.
        if (v == popButton) {
            Crashlytics.setString("lastDashboardSection", "Search");

            popButton.setBackgroundColor(Color.parseColor("#925aff"));
            popButton.setTextColor(Color.parseColor("#FFFFFF"));

            favButton.setBackgroundColor(Color.parseColor("#282c35"));
            favButton.setTextColor(Color.parseColor("#7c818b"));

            searchField.setVisibility(View.VISIBLE);
            if (replaceCommunities) {
                searchField.setText("");
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, new CommunitiesFragment(), "COMMUNITIES_FRAGMENT");
                transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                transaction.commit();
            }
        } else if (v == favButton) {
            // Guests get a dialog instead, and the tab styling and content stay as they were.
            if (user.isGuest()) {
                getPdjActivity().showGuestDialog(dashboardSection.FAVORITE_BUTTON_GUEST_DIALOG_TEXT, "Community: Trigger - Favorite Community");
            } else {
                Crashlytics.setString("lastDashboardSection", "Favorites");

                favButton.setBackgroundColor(Color.parseColor("#925aff"));
                favButton.setTextColor(Color.parseColor("#FFFFFF"));

                popButton.setBackgroundColor(Color.parseColor("#282c35"));
                popButton.setTextColor(Color.parseColor("#7c818b"));
                // The favorites list takes no query, so the search field is hidden and the
                // keyboard dismissed.
                searchField.setVisibility(View.GONE);

                hideKeyboard();

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

                transaction.replace(R.id.content_frame, new FavoriteCommunitiesFragment(), "FAVORITE_COMMUNITIES_FRAGMENT");

                transaction.setTransition(FragmentTransaction.TRANSIT_NONE);

                transaction.commit();
            }

        }
    }


    @Override
    public void onAppEvent(PlugDJ plugDJ, AppEvent event, Object data) {
        // Events arriving after the view is destroyed are ignored, since there is no feedback view
        // to update.
        if (event instanceof FeedbackRequestEvent && getView() != null) {
            getPdjActivity().showFeedbackIfNeeded(((PDJFeedbackView) getView().findViewById(R.id.pdjFeedbackView)));
        }

    }
}
