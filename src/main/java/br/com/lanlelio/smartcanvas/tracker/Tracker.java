package br.com.lanlelio.smartcanvas.tracker;

import android.util.Log;

import java.util.HashMap;

/**
 * The app's analytics entry. No analytics service is configured
 * (SmartCanvasApplication.configureTrackers), so events are recorded through the Android log,
 * tagged with the current track id.
 */
public class Tracker {

    private static final String TAG = "Tracker";

    private static Tracker instance;

    private String trackId;

    public static synchronized Tracker getInstance() {
        if (instance == null) {
            instance = new Tracker();
        }
        return instance;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public void identify(String trackId, HashMap<String, String> properties) {
        setTrackId(trackId);
        Log.i(TAG, "identify " + trackId + " " + properties);
    }

    public void trackEvent(String event, HashMap<String, String> properties) {
        Log.i(TAG, "track [" + trackId + "] " + event + " " + properties);
    }

    /**
     * Events are written as they are tracked, so nothing is pending here.
     */
    public void dispatch() {
    }

    public void reset() {
        trackId = null;
    }
}
