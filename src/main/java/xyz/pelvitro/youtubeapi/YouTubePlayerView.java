/*
 * Builds the on-screen player: a configured WebView that loads the player page, stacked under a
 * touch-blocking layer, a black cover and an optional debug panel. Callers must call
 * initializeYoutubePlayer after construction. It registers a YouTubePlayer under the JavaScript
 * name yt, wraps the caller's listener so that the wrapper shows or hides the cover and refreshes
 * the debug text, and then loads the page. The page comes either from a raw resource or from the
 * playerLocation XML attribute. Calling destroy stops and destroys the WebView.
 */
package xyz.pelvitro.youtubeapi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnelix.plugdj.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class YouTubePlayerView extends FrameLayout{

    private WebView wv;
    /**
     * Stays default unless the playerLocation attribute is set, and any other value is loaded as a
     * URL.
     */
    private String playerLocation = "default";

    private LinearLayout ll;
    private TextView qualityTextView;
    private TextView timeTextView;
    private TextView videoIdTextView;
    private TextView stateTextView;
    private int width;
    private int height;
    private View view;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context,attrs);
        // Only the playerLocation attribute is read, and every other index in the styled array is
        // skipped.
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.YouTubePlayerView);
        final int N = ta.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = ta.getIndex(i);
            if (attr == R.styleable.YouTubePlayerView_playerLocation) {
                playerLocation = ta.getString(attr);
            }
        }
        ta.recycle();
        // In the layout editor no WebView or overlay is built, so only the attributes are read.
        if (!isInEditMode()) {
            wv = new YTWebView(context.getApplicationContext());
            wv.setClickable(false);
                wv.clearCache(true);
                wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setLoadsImagesAutomatically(false);
                wv.getSettings().setBlockNetworkImage(true);
                wv.getSettings().setLoadWithOverviewMode(true);
                wv.getSettings().setDomStorageEnabled(true);
            wv.getSettings().setAllowFileAccess(true);
            wv.getSettings().setAppCacheEnabled(true);
            // Cached resources are used even when expired, and the network is used only when they
            // are absent; the cache was cleared above, so the first load still goes to the
            // network.
            wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                wv.setBackgroundColor(Color.BLACK);
                // Lets the page start media without a user gesture; touches never reach the page
                // because of the overlay added below.
                wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
            wv.setWebViewClient(new WebViewClient(){
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    // block ad requests with an empty response
                    if(url.contains("googleads.g.doubleclick.net")){
                        return new WebResourceResponse("text/plain","utf-8",new ByteArrayInputStream("".getBytes()));
                    }
                    return super.shouldInterceptRequest(view, url);
                }
            });

            // FrameLayout draws later children on top, so the stack from the bottom is WebView,
            // touch layer, black cover, then debug panel.
            addView(wv);
            // transparent overlay that swallows touches on the player
            View clickableView = new View(context);
            clickableView.setClickable(true);
            addView(clickableView);
            // Black cover over the WebView; the wrapped listener hides it only while the state is
            // PLAYING.
            view = new View(context);
            view.setBackgroundColor(Color.BLACK);
            view.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            addView(view);
            // Checked once here, so debug mode must be on before the view is inflated for the
            // panel to exist; otherwise ll stays null.
            if(YouTubePlayer.isDebugMode()){
                System.out.println("DebugView");

                ll = new LinearLayout(context);

                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setBackgroundColor(Color.parseColor("#50000000"));
                videoIdTextView = new TextView(context);
                ll.addView(videoIdTextView);
                stateTextView = new TextView(context);
                ll.addView(stateTextView);
                qualityTextView = new TextView(context);
                ll.addView(qualityTextView);
                timeTextView = new TextView(context);
                ll.addView(timeTextView);
                stateTextView.setTextColor(Color.WHITE);
                qualityTextView.setTextColor(Color.WHITE);
                timeTextView.setTextColor(Color.WHITE);
                videoIdTextView.setTextColor(Color.WHITE);
                videoIdTextView.setText("Initialization...");
                addView(ll);
                // Posted so that getWidth returns the laid-out width. Example: a width of 1080
                // gives 1080/16 = 67 in integer division, then 67*9 = 603.
                post(new Runnable() {
                    @Override
                    public void run() {
                        width = getWidth();
                        height=Math.round((width/16)*9);
                        LayoutParams youtubePlayerLayout=new LayoutParams(width,height);
                        LayoutParams debugInfoParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                        debugInfoParams.setMargins(20,20,20,20);
                        ll.setLayoutParams(debugInfoParams);

                    }
                });
            }

        }

    }

    /**
     * The caller gets the YouTubePlayer only through these listener callbacks, starting with
     * onPlayerReady, because it is created inline and never stored here.
     */
    public void initializeYoutubePlayer(final YouTubeListener youtubeListener){
        // The page reaches this player's @JavascriptInterface methods through the global name yt.
        wv.addJavascriptInterface(new YouTubePlayer(wv, new YouTubeListener() {

            @Override
            public void onPlayerStateChange(YouTubePlayer player, YouTubePlayer.PlayerState state) {
                // Any state other than PLAYING, including PAUSED and BUFFERING, brings the black
                // cover back.
                if(state == YouTubePlayer.PlayerState.PLAYING){
                    view.setVisibility(GONE);
                }else {
                    view.setVisibility(VISIBLE);
                }
                if(ll!=null){
                    stateTextView.setText("State: " + state.name());
                    // The id and duration text is refreshed only on PLAYING; other states leave
                    // the previous text in place.
                    if(state == YouTubePlayer.PlayerState.PLAYING) {
                        videoIdTextView.setText("Video id: " + player.getVideoId());
                        timeTextView.setText("Duration: " + player.getDuration());
                    }
                }

                youtubeListener.onPlayerStateChange(player,state);
            }

            @Override
            public void onPlayerReady(YouTubePlayer player) {
                // The caller's callback runs before the debug text is filled, unlike in
                // onPlayerStateChange, where it runs after.
                youtubeListener.onPlayerReady(player);
                if(ll!=null){
                    stateTextView.setText("State: "+player.getPlayerState().name());
                    videoIdTextView.setText("Video id: " + player.getVideoId());
                    timeTextView.setText("Duration: " + player.getDuration());
                    qualityTextView.setText("Quality: " + player.getVideoQuality().name());
                }
            }

            @Override
            public void onError(YouTubePlayer player,int error) {
                youtubeListener.onError(player,error);
            }

            @Override
            public void onPlaybackQualityChange(YouTubePlayer player, YouTubePlayer.Quality quality) {
                youtubeListener.onPlaybackQualityChange(player,quality);
                if(ll!=null){
                    qualityTextView.setText("Quality: "+quality.name());
                }
            }
        }), "yt");
        // The load must come after addJavascriptInterface, because the interface is visible only
        // to pages loaded after it is added.
        loadPlayer();
    }

    private void loadPlayer() {
        post(new Runnable() {
            @Override
            public void run() {
                // The check ignores case, so Default also selects the bundled raw resource page.
                if(playerLocation.equalsIgnoreCase("default")) {
                    wv.loadData(getPlayer(getResources().openRawResource(R.raw.youtubeplayer)), "text/html", "UTF-8");
                }else{
                    wv.loadUrl(playerLocation);
                }
            }
        });
    }
    /**
     * This posts stopLoading, and loadPlayer then posts the load again, so the reload runs two
     * queue turns later.
     */
    public void reloadPlayer() {
        post(new Runnable() {
            @Override
            public void run() {
                wv.stopLoading();
                loadPlayer();
            }
        });
    }
    /**
     * Each line gets a newline appended, so the result ends with one; on an IOException the text
     * read so far is returned and the reader is left open.
     */
    private static String getPlayer(InputStream script){
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(script));
        StringBuilder builder = new StringBuilder();
        try {
            for (String line=null; (line=bufferedReader.readLine())!=null;){
                builder.append(line).append("\n");
            }
            bufferedReader.close();
        }catch (IOException e){
            e.printStackTrace();
        }
        System.out.println(builder.toString());
        return builder.toString();
    }



    public void destroy(){
        wv.stopLoading();
        wv.destroy();
    }
}
