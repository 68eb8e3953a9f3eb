/*
 * Creates ExoPlayer instances that loop their media, and progressive media sources for a single
 * URI string. The two calls are independent, and a player plays nothing until a source is set on
 * it and it is prepared.
 */
package com.ev.vision.util;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public final class VideoPlayerFactory {

    public static SimpleExoPlayer createPlayer(Context context) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        // The same bandwidth meter is given to the player, so the adaptive track selector works
        // from the player's own bandwidth estimate when choosing among track variants.
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).setTrackSelector(new DefaultTrackSelector(context, videoTrackSelectionFactory)).setBandwidthMeter(bandwidthMeter).build();
        // REPEAT_MODE_ALL restarts the playlist after its last item, so a single item loops with
        // no end.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        return player;
    }

    public static MediaSource createMediaSource(Context context, String videoSource) {
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, "Hoo"));
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        Uri videoUri = Uri.parse(videoSource);
        // A progressive source plays a single container file such as MP4, not DASH or HLS
        // manifests. The extractors factory tries each default container format on the data.
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(videoUri));
        return mediaSource;
    }
}
