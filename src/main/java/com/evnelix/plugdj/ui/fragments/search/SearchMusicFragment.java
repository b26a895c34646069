/*
 * Builds the music search screen: two buttons pick YouTube or SoundCloud mode, the text field
 * fetches autocomplete suggestions as the user types, and submitting the field or picking a
 * suggestion opens a child results fragment for the chosen mode. The button listeners set
 * searchMode and performSearch reads it. Switching mode clears the text and removes the other
 * mode's results fragment by its tag. Suggestions are fetched on the shared executor and posted
 * back to the main thread, where they are applied only if the field still holds the query they
 * were fetched for. An ad banner is also loaded when the view is created.
 */
package com.evnelix.plugdj.ui.fragments.search;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.translation.PDJSearchMusicSection;
import com.evnelix.plugdj.ui.views.PlugButton;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import xyz.pelvitro.dhttp.legacy.HTTPRequest;
import xyz.pelvitro.dhttp.legacy.HTTPResponse;

public class SearchMusicFragment extends Fragment {

    private PlugButton youTubeButton;
    private PlugButton soundCloudButton;

    /**
     * Starts as 1, so a search made before any button press goes to YouTube; only 1 and 2 are ever
     * assigned.
     */
    private int searchMode = 1; // 1. Youtube, 2. SoundCloud

    private PDJSearchMusicSection searchMusicSection;

    private AutoCompleteTextView searchEditText;

    private AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_searchmusic, container, false);
        // When the activity is finishing, no views are wired and every field stays null, so later
        // calls that touch them depend on the else branch having run; hideKeyboard checks for
        // this.
        if (getActivity().isFinishing()) {
            PlugDJ.logDebug("Activity is Finishing.");
        } else {
            searchMusicSection =  PlugDJApplication.getTranslation().getSearchMusic();
            youTubeButton = (PlugButton)rootView.findViewById(R.id.yt_btn);
            soundCloudButton = (PlugButton)rootView.findViewById(R.id.sc_btn);
            searchEditText = (AutoCompleteTextView)rootView.findViewById(R.id.search_et);

            youTubeButton.setOnClickListener(view -> {
                soundCloudButton.setTextColor(Color.parseColor("#7c818b"));
                soundCloudButton.setBackgroundColor(Color.parseColor("#282c35"));
                youTubeButton.setTextColor(Color.parseColor("#FFFFFF"));
                youTubeButton.setBackgroundResource(R.color.purple);
                searchEditText.setHint(searchMusicSection.SEARCH_YOUTUBE_HINT_EDIT_TEXT);
                // Clearing the text fires onTextChanged with length zero, which the length check
                // skips, so no suggestion request is made.
                searchEditText.setText("");
                // Removes the other mode's results so the frame doesn't keep showing them under
                // the new mode.
                removeFragment("SOUNDCLOUD_SEARCH_FRAGMENT");
                searchMode = 1;
            });

            soundCloudButton.setOnClickListener(view -> {
                youTubeButton.setTextColor(Color.parseColor("#7c818b"));
                youTubeButton.setBackgroundColor(Color.parseColor("#282c35"));
                soundCloudButton.setTextColor(Color.parseColor("#FFFFFF"));
                soundCloudButton.setBackgroundResource(R.color.purple);
                searchEditText.setHint(searchMusicSection.SEARCH_SOUNDCLOUD_HINT_EDIT_TEXT);
                searchEditText.setText("");
                removeFragment("YOUTUBE_SEARCH_FRAGMENT");
                searchMode = 2;
            });

            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Each keystroke starts its own request, and only a reply for the current text
                    // sets the adapter.
                    if (charSequence.length() >= 1) {
                        loadSuggestions(charSequence.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Runs for any editor action whatever its id, and returns true so the event is
            // consumed.
            searchEditText.setOnEditorActionListener((textView, i, keyEvent) -> {
                performSearch(textView.getText().toString());
                hideKeyboard();
                searchEditText.clearFocus();
                return true;
            });

            // With a threshold of 1 the dropdown can appear after a single character, matching the
            // length check in onTextChanged.
            searchEditText.setThreshold(1);

            searchEditText.setOnItemClickListener((adapterView, view, i, l) -> {
                // By the time this runs the widget has already put the chosen suggestion into the
                // field, so the search uses the suggestion's text.
                performSearch(searchEditText.getText().toString());
                hideKeyboard();
                searchEditText.clearFocus();
            });


            adView = (AdView)rootView.findViewById(R.id.adView);

            AdRequest adRequest = new AdRequest.Builder().build();


            adView.loadAd(adRequest);
        }
        return rootView;
    }

    /**
     * Chooses the results fragment from searchMode and logs an analytics event; for a mode other
     * than 1 or 2 no fragment is shown and the event is sent without a label.
     */
    public void performSearch(String query) {
        Tracker t = ((PlugDJApplication) getActivity().getApplication()).getTracker();
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("Search Music").setAction("Song Searched");
        if (searchMode == 1) {
            builder.setLabel("Searched With YouTube");
            YoutubeSearchFragment fragment = new YoutubeSearchFragment();
            fragment.setQuery(query);
            showFragment(fragment, "YOUTUBE_SEARCH_FRAGMENT");
        } else if (searchMode == 2) {
            builder.setLabel("Searched With SoundCloud");
            SoundCloudSearchFragment fragment = new SoundCloudSearchFragment();
            fragment.setQuery(query);
            showFragment(fragment, "SOUNDCLOUD_SEARCH_FRAGMENT");
        }
        t.send(builder.build());
    }

    public void hideKeyboard() {
        if (searchEditText != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    private void loadSuggestions(String query) {
        PlugDJ.getExecutorService().execute(() -> {
            try {
                // The host comes from the backend.url system property, falling back to the given
                // default; the query is URL-encoded as UTF-8 so spaces and symbols survive in the
                // URL.
                String autocomplete = System.getProperty("backend.url", "https://suggestqueries.google.com/") + "complete/search?client=firefox&ds=yt&q=" + URLEncoder.encode(query, "UTF-8");
                HTTPResponse response = HTTPRequest.create(autocomplete, HTTPRequest.Method.GET).execute();
                PlugDJ.logDebug(response.getBody());
                // The reply is a JSON array whose element at index 1 is the list of suggestion
                // strings; a body that doesn't fit this shape throws and is caught below.
                JSONArray searchArray = new JSONArray(response.getBody()).getJSONArray(1);
                List<String> suggestions = new ArrayList<>();
                for (int i = 0; i < searchArray.length(); i++) {
                    suggestions.add(searchArray.getString(i));
                }
                String[] suggestionArray = suggestions.toArray(new String[0]);
                PlugDJ.logDebug("Suggestions: " + suggestionArray.length);
                // The adapter is built here on the worker thread and handed to the main thread
                // only for setAdapter.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, suggestionArray);

                PlugDJ.runOnMainThread(() -> {
                    // For example, typing "ab" quickly starts requests for "a" and "ab"; if the
                    // "a" reply lands last, the field reads "ab" and that reply is dropped.
                    if (query.equals(searchEditText.getText().toString())) {
                        searchEditText.setAdapter(adapter);
                    }
                });

            } catch (Exception ex) {
                // Any network or parse failure is only printed, so the field keeps whatever
                // adapter it had before.
                ex.printStackTrace();
            }
        });
    }

    private void removeFragment(String fragmentTag) {
        // Looks up the child fragment by the same tag showFragment used; if none was ever shown,
        // no transaction is committed.
        Fragment existingFragment = getChildFragmentManager().findFragmentByTag(fragmentTag);
        if (existingFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(existingFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.commit();
        }
    }

    private void showFragment(Fragment fragment, String fragmentTag) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // replace takes out whatever sits in content_frame, so a new search in the same mode swaps
        // out the previous results.
        transaction.replace(R.id.content_frame, fragment, fragmentTag);

        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);

        transaction.commit();
    }
}
