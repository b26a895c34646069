/*
 * Streams a SoundCloud track's audio through an ExoPlayer with one renderer, and player events go
 * to the listener passed in. setTrackId must come before playFrom, which builds the stream URL,
 * creates a fresh source and renderer, then seeks and prepares. stop and release both clear the
 * playing flag.
 */
package com.evnelix.plugdj.utils;

import android.net.Uri;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJInstance;

public class SoundCloudPlayer
{
    private String trackId;
    private ExoPlayer player;
    private boolean playing = false;
    private boolean ended = false;

    public SoundCloudPlayer(ExoPlayer.Listener listener)
    {
        // One renderer slot matches the single audio renderer given to prepare, and playback
        // starts as soon as the player is ready.
        player = ExoPlayer.Factory.newInstance(1);
        player.setPlayWhenReady(true);
        player.addListener(listener);
    }

    public void setTrackId(String trackId)
    {
        this.trackId = trackId;
    }

    public void playFrom(long positionMs)
    {
        Uri uri = Uri.parse(new TextBuilder(System.getProperty("backend.url", "https://api.soundcloud.com/"))
                        .append("tracks/").append(trackId)
                        .append("/stream?client_id=").append(System.getProperty("soundcloud.clientId", "YOUR_SOUNDCLOUD_CLIENT_ID"))
                        .toString()
        );

        // Log without the query so the client id is not written to the log
        PlugDJ.logInfo("Playing SoundCloud url: " + uri.buildUpon().clearQuery().build());

        // Memory is allocated in 65536-byte units, and the sample source requests a 16777216-byte
        // buffer, which is 256 of those units.
        DefaultAllocator allocator = new DefaultAllocator(65536);
        DefaultUriDataSource dataSource = new DefaultUriDataSource(((PlugDJInstance) PlugDJ.getInstance()).getContext(), null, "Mozilla/5.0 (X11; Linux i586; rv:31.0) Gecko/20100101 Firefox/31.0");
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator, 16777216);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);

        // The seek is issued before prepare so that the new source starts at positionMs.
        player.seekTo(positionMs);
        player.prepare(audioRenderer);
        playing = true;
    }

    public void stop()
    {
        player.stop();
        playing = false;
    }

    public void release()
    {
        player.release();
        playing = false;
    }

    public boolean isPlaying()
    {
        return playing;
    }
}
