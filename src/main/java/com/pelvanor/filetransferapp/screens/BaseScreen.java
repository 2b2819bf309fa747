/*
 * Base for screens hosted by NavigationActivity. It holds the screen's current view, records its
 * lifecycle state, and forwards service, navigation and inflation calls to the activity. A view
 * always exists: the constructor sets a blank Space, and setView swaps a null view for a new one.
 * Lifecycle state changes only in the on* methods here, so a subclass override that skips the
 * super call leaves getState stale. Subclasses supply onDataUpdated and may override the save,
 * restore, result and retain hooks.
 */
package com.pelvanor.filetransferapp.screens;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Space;

import com.pelvanor.filetransferapp.activities.NavigationActivity;
import com.pelvanor.filetransferapp.transfer.TransferItem;

import java.util.Collection;

public abstract class BaseScreen {
    private final NavigationActivity activity;
    private final LayoutInflater inflater;
    private ViewChangeListener listener;

    /**
     * Null until onCreate runs; after that it holds the value set by the latest lifecycle
     * callback.
     */
    private LifecycleState state;
    private Object tag;

    private View view = null;

    public BaseScreen(NavigationActivity activity) {
        this.activity = activity;
        inflater = activity.getLayoutInflater();
        // Set here so getView and findViewById have a view to work on before any setView call.
        view = createPlaceholderView();
    }

    /**
     * An empty Space, so findViewById lookups on it return null instead of failing on a null view.
     */
    private View createPlaceholderView() {
        return new Space(activity);
    }

    public final ComponentName startForegroundService(Intent intent) {
        return activity.startForegroundService(intent);
    }

    protected final View findViewById(int id) {
        return view.findViewById(id);
    }

    /**
     * Asks the activity to remove this exact screen instance; closeScreens below removes screens
     * by class instead.
     */
    protected final void closeScreen() {
        activity.removeScreen(this);
    }

    public final void unbindService(ServiceConnection connection) {
        activity.unbindService(connection);
    }

    public void onCreate(Bundle bundle) {
        state = LifecycleState.CREATED;
    }

    /**
     * Null is replaced by a fresh placeholder so getView never returns null, and the listener,
     * when one is set, is told of the change.
     */
    protected final void setView(View v) {
        this.view = v != null ? v : createPlaceholderView();
        if (listener != null) {
            listener.onViewChanged(v);
        }
    }

    protected void closeScreens(Class<? extends BaseScreen> screen) {
        activity.removeScreens(screen);
    }

    /**
     * Pushes go through the activity's queue, and args are handed on for the new screen; the
     * overload below also passes enter and exit animation resources.
     */
    protected final void openScreen(Class<? extends BaseScreen> screen, Object args) {
        activity.queuePushScreen(screen, args);
    }

    protected final void openScreen(
            Class<? extends BaseScreen> screen,
            Object args,
            int enterAnim,
            int exitAnim
    ) {
        activity.queuePushScreen(screen, args, enterAnim, exitAnim);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public abstract void onDataUpdated(Collection<TransferItem>[] files);

    public final boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return activity.bindService(service, conn, flags);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    protected final void openScreen(Class<? extends BaseScreen> screen) {
        activity.queuePushScreen(screen);
    }

    /**
     * Inflates against the activity's container so the container's layout params apply, but with
     * attachToRoot false, so the view is not attached to it.
     */
    protected final void setViewFromLayout(int layoutId) {
        setView(inflater.inflate(layoutId, activity.getContainer(), false));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public final ComponentName startService(Intent intent) {
        return activity.startService(intent);
    }

    public final View getView() {
        return view;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public Object getTag() {
        return tag;
    }

    public LifecycleState getState() {
        return state;
    }

    public final boolean stopService(Intent intent) {
        return activity.stopService(intent);
    }

    public boolean shouldRetain() {
        return false;
    }

    public interface ViewChangeListener {
        void onViewChanged(View newView);
    }

    /**
     * startForegroundService exists from API 26 (Build.VERSION_CODES.O), so it is used there, and
     * earlier releases fall back to startService.
     */
    public final ComponentName startServiceCompat(Intent service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return startForegroundService(service);
        } else {
            return startService(service);
        }
    }

    public void onDestroy() {
        state = LifecycleState.DESTROYED;
    }

    public void onPause() {
        state = LifecycleState.PAUSED;
    }

    public void onResume() {
        state = LifecycleState.RESUMED;
    }

    public void onStart() {
        state = LifecycleState.STARTED;
    }

    public void onStop() {
        state = LifecycleState.STOPPED;
    }

    public final NavigationActivity getActivity() {
        return activity;
    }

    /**
     * Only the lifecycle methods of this class assign these values.
     */
    public enum LifecycleState {
        CREATED, DESTROYED, STARTED, STOPPED, RESUMED, PAUSED
    }
}
