/*
 * Fetches a live stream's status page in the background and hands the result to a Listener.
 * doInBackground starts from TrackInfo.empty() and lets TrackInfoFetcher, which reports
 * synchronously, replace it on success. The listener then gets either the parsed info or the empty
 * instance.
 */
package com.elrobex.wardamusic;

/** Asks a live stream's server for its status; a failure gives TrackInfo.empty(). */
public class StreamMetadataTask extends MetadataTask<String> {
    public interface Listener {
        void onTrackInfoLoaded(TrackInfo trackInfo);
    }

    private final Listener listener;
    private TrackInfo trackInfo;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        // Reset on every run, so an error callback leaves the empty instance that the screen
        // recognizes.
        trackInfo = TrackInfo.empty();
        // params[0] is the stream URL; fetch has returned and called back before the next line
        // runs.
        TrackInfoFetcher.fetch(params[0], new TrackInfoFetcher.ResultListener() {
            @Override
            public void onResult(TrackInfo info) {
                trackInfo = info;
            }

            @Override
            public void onError(String streamUrl, int errorCode) {
                // The empty info tells the screen to mark the stream as failed
            }
        });

        // A cancelled task delivers nothing, so the listener hears at most one result per task.
        if (isCancelled() == false)
            listener.onTrackInfoLoaded(trackInfo);
        return null;
    }
}
