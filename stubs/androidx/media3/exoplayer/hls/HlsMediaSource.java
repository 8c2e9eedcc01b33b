/*
 * Stand-in for media3's HLS module (androidx.media3:media3-exoplayer-hls 1.4.1), which no registry
 * reachable here serves. DefaultMediaSourceFactory loads HlsMediaSource.Factory by name for the
 * .m3u8 items the player builds (live stream format M3U8). It plays a media playlist of MPEG-TS
 * segments: it reads the playlist, then streams the segments back to back as one TS stream through
 * ProgressiveMediaSource. Master playlists, playlist reloading, encryption and alternative
 * renditions are not handled.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.UriUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class HlsMediaSource {
    private HlsMediaSource() {}

    public static final class Factory implements MediaSource.Factory {
        private final ProgressiveMediaSource.Factory progressive;

        public Factory(DataSource.Factory upstream) {
            progressive = new ProgressiveMediaSource.Factory(() -> new Segments(upstream.createDataSource()));
        }

        @Override public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            progressive.setDrmSessionManagerProvider(provider);
            return this;
        }

        @Override public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            progressive.setLoadErrorHandlingPolicy(policy);
            return this;
        }

        @Override public int[] getSupportedTypes() { return new int[] {C.CONTENT_TYPE_HLS}; }

        @Override public MediaSource createMediaSource(MediaItem item) {
            return progressive.createMediaSource(item.buildUpon().setMimeType(null).build());
        }
    }

    /** Reads the playlist at the opened address, then serves its segments one after another. */
    private static final class Segments implements DataSource {
        private final DataSource upstream;
        private final List<Uri> segments = new ArrayList<>();
        private int next;
        private boolean segmentOpen;
        private Uri uri;

        Segments(DataSource upstream) { this.upstream = upstream; }

        @Override public void addTransferListener(TransferListener listener) { upstream.addTransferListener(listener); }

        @Override public long open(DataSpec spec) throws IOException {
            uri = spec.uri;
            upstream.open(spec.buildUpon().setPosition(0).setLength(C.LENGTH_UNSET).build());
            String playlist;
            try {
                playlist = new String(DataSourceUtil.readToEnd(upstream), StandardCharsets.UTF_8);
            } finally {
                upstream.close();
            }
            segments.clear();
            next = 0;
            for (String line : playlist.split("\n")) {
                String s = line.trim();
                if (!s.isEmpty() && !s.startsWith("#")) segments.add(UriUtil.resolveToUri(spec.uri.toString(), s));
            }
            if (segments.isEmpty()) throw new IOException("No segments in " + spec.uri);
            // A load that resumes part-way skips what the joined stream already gave.
            byte[] skip = new byte[8192];
            for (long left = spec.position; left > 0; ) {
                int n = read(skip, 0, (int) Math.min(skip.length, left));
                if (n == C.RESULT_END_OF_INPUT) break;
                left -= n;
            }
            return C.LENGTH_UNSET;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            while (true) {
                if (!segmentOpen) {
                    if (next >= segments.size()) return C.RESULT_END_OF_INPUT;
                    upstream.open(new DataSpec(segments.get(next++)));
                    segmentOpen = true;
                }
                int n = upstream.read(buffer, offset, length);
                if (n != C.RESULT_END_OF_INPUT) return n;
                upstream.close();
                segmentOpen = false;
            }
        }

        @Override public Uri getUri() { return uri; }

        @Override public void close() throws IOException {
            uri = null;
            if (segmentOpen) {
                segmentOpen = false;
                upstream.close();
            }
        }
    }
}
