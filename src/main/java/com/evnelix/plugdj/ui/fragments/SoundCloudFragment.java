/*
 * Plays one SoundCloud track in a WebView. The caller sets trackId before onCreateView runs, and
 * onCreateView then builds a stream URL and loads an inline HTML page whose audio element plays
 * the track. onDestroy blanks the page and releases the WebView.
 */
package com.evnelix.plugdj.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evnelix.plugdj.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class SoundCloudFragment extends Fragment {

    WebView webView;
    private String trackId;

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getTrackId() {
        return trackId;
    }

    public SoundCloudFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = (android.webkit.WebView) inflater.inflate(R.layout.fragment_soundcloud_player, container, false);
        webView.setVisibility(View.VISIBLE);
        webView.clearCache(true);
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Lifting the user-gesture requirement lets the page's autoplay attribute start playback
        // without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        final String clientId = System.getProperty("soundcloud.clientId", "YOUR_SOUNDCLOUD_CLIENT_ID");
        String url = System.getProperty("backend.url", "https://api.soundcloud.com/") + "tracks/" + trackId + "/stream?client_id=" + clientId;

        // The CSS hides the download button and makes the controls panel 40px wider than its
        // clipped enclosure, so the rightmost 40px of controls are cut off.
        webView.loadDataWithBaseURL("", "<html>" +
                "<style>" +
                "audio::-internal-media-controls-download-button {\n" +
                "    display:none;\n" +
                "   }\n" +
                "   audio::-webkit-media-controls-enclosure {\n" +
                "        overflow:hidden;\n" +
                "   }\n" +
                "   audio::-webkit-media-controls-panel {\n" +
                "        width: calc(100% + 40px);\n" +
                "   }" +
                "</style> " +
                "<meta name=\"viewport\" content=\"user-scalable=yes\"/>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                " <audio width=100% src='" + url + "' autoplay=\"autoplay\" controls=\"controls\"></audio>" +
                "</html>", "text/html", "UTF-8", "");

        return webView;
    }

    @Override
    public void onDestroy() {
        // Loading a blank page and stopping before destroy ends audio playback before the WebView
        // is released.
        webView.loadUrl("about:blank");
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();
    }
}
