package com.ev.vision.util;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ad;
import com.google.android.exoplayer2.extractor.e_2;
import com.google.android.exoplayer2.util.aa;

public final class VideoPlayerFactory {

    /**
     * Each call builds a fresh bandwidth meter and track selector, so players share no state.
     */
    public static ad createPlayer(Context context) {
        com.google.android.exoplayer2.upstream.i bandwidthMeter = new com.google.android.exoplayer2.upstream.i();
        com.google.android.exoplayer2.d.a_2.c videoTrackSelectionFactory = new com.google.android.exoplayer2.d.a_2.c(bandwidthMeter);
        ad player = com.google.android.exoplayer2.j.a(context, new com.google.android.exoplayer2.d.c(videoTrackSelectionFactory));
        player.a(2);
        return player;
    }

    /**
     * Uri.parse accepts both remote URLs and local paths. A new data source factory and extractor
     * factory are created for every media source.
     */
    public static com.google.android.exoplayer2.source.k createMediaSource(Context context, String videoSource) {
        com.google.android.exoplayer2.upstream.k dataSourceFactory = new com.google.android.exoplayer2.upstream.k(context,
                aa.a(context, "Hoo"));
        e_2 extractorsFactory = new e_2();
        Uri videoUri = Uri.parse(videoSource);
        com.google.android.exoplayer2.source.k mediaSource = new com.google.android.exoplayer2.source.g(videoUri, dataSourceFactory, extractorsFactory);
        return mediaSource;
    }
}
