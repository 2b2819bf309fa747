/*
 * Hosts a stack of BaseScreen objects inside one container view and moves each screen through its
 * own lifecycle in step with the activity. Public requests such as queuePushScreen, removeScreen
 * and navigateBack disable input, then post to the handler, which adds a PendingNavigation to a
 * queue and calls processPending. That method carries out queued items one by one while no enter
 * or exit animation is active, and re-enables input once the queue is empty. Pushing and popping
 * move screens between states with advanceTo and retreatTo, which step through the static
 * per-state handlers. The stack is saved as class names and rebuilt by reflection on restore.
 */
package com.pelvanor.filetransferapp.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.collections.BiMap;
import com.pelvanor.filetransferapp.customviews.MyFrameLayout;
import com.pelvanor.filetransferapp.screens.BaseScreen;
import com.pelvanor.filetransferapp.screens.BaseScreen.LifecycleState;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class NavigationActivity extends AppCompatActivity {

    /**
     * One handler per lifecycle state. advanceScreen and retreatScreen look up the screen's
     * current state here and let that handler move it a single step. CREATED and STOPPED share one
     * handler class, as do STARTED and PAUSED, matching the pairs in oppositeStates.
     */
    private static final TreeMap<LifecycleState, TransitionHandler> handlers
            = new TreeMap<>();

    static {
        handlers.put(LifecycleState.CREATED, new StartDestroyScreenCallback());
        handlers.put(LifecycleState.STARTED, new ResumeStopScreenCallback());
        handlers.put(LifecycleState.RESUMED, new EntryLimitScreenCallback());
        handlers.put(LifecycleState.PAUSED, new ResumeStopScreenCallback());
        handlers.put(LifecycleState.STOPPED, new StartDestroyScreenCallback());
        handlers.put(LifecycleState.DESTROYED, new DestroyedScreenCallback());
    }

    /**
     * Splits states into the way up (CREATED, STARTED, RESUMED) and the way down (PAUSED, STOPPED,
     * DESTROYED); toAscendingState and toDescendingState use these sets to decide which side a
     * state is on.
     */
    private static final TreeSet<LifecycleState> ascendingStates = new TreeSet<>();
    private static final TreeSet<LifecycleState> descendingStates = new TreeSet<>();
    private static final BiMap<LifecycleState, LifecycleState> oppositeStates
            = new BiMap<>();

    static {
        ascendingStates.add(LifecycleState.CREATED);
        ascendingStates.add(LifecycleState.STARTED);
        ascendingStates.add(LifecycleState.RESUMED);

        descendingStates.add(LifecycleState.PAUSED);
        descendingStates.add(LifecycleState.STOPPED);
        descendingStates.add(LifecycleState.DESTROYED);

        // Pairs each rising state with the falling state at the same level, so CREATED maps to
        // STOPPED and STARTED to PAUSED; RESUMED and DESTROYED have no partner here.
        oppositeStates.put(LifecycleState.CREATED, LifecycleState.STOPPED);
        oppositeStates.put(LifecycleState.STARTED, LifecycleState.PAUSED);
    }

    /**
     * Created in onCreate, so posted navigation work runs later on the thread that created the
     * activity, not inside the caller's own call.
     */
    Handler handler;
    /**
     * Last lifecycle callback the activity received; pushScreen and popScreenWithAnim bring a
     * screen up to the ascending form of this state.
     */
    private LifecycleState currentState;
    MyFrameLayout container;
    /**
     * Holds screens bottom to top; only the top one receives activity lifecycle, result and back
     * events.
     */
    private Stack<BaseScreen> screens;

    /**
     * Animation resource ids, where 0 means no animation. The default pair is used by popScreen,
     * the other pair by the pushScreen overloads that take no animation arguments.
     */
    private int defaultEnterAnim = 0;
    private int defaultExitAnim = 0;
    private int enterAnim = 0;
    private int exitAnim = 0;

    /**
     * Navigation requests not yet carried out, consumed in FIFO order by processPending.
     */
    private Queue<PendingNavigation> pending = new LinkedList<>();
    /**
     * Both flags must be true for processPending to do anything; each animation that starts clears
     * its own flag.
     */
    AnimationGate gate = new AnimationGate();

    /**
     * Both listeners return true for every event, which marks the event as consumed.
     */
    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener touchListener = (v, e) -> true;

    private View.OnKeyListener keyListener = (v, code, event) -> true;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Removes the key under which the support library keeps fragment state, after super has
        // written it; screen state then goes into the same bundle.
        removeFragmentState(outState);
        saveScreens(outState);
    }

    private void removeFragmentState(Bundle bundle) {
        if (bundle != null) {
            bundle.remove("android:support:fragments");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        restoreScreens(inState);
        // The stack was rebuilt bottom first, so peek gives the screen that was on top; only that
        // screen is started and has its view attached.
        BaseScreen screen = screens.peek();
        screen.onStart();
        container.addView(viewOf(screen));
    }

    private View viewOf(BaseScreen screen) {
        return screen.getView();
    }

    /**
     * Rebuilds screens in saved order, bottom first. Each class needs a public constructor taking
     * a NavigationActivity, and every screen gets onCreate and onRestoreInstanceState with the
     * same shared bundle. A class that fails any reflective step is printed and left out, so the
     * rebuilt stack can be shorter than the saved one.
     */
    private void restoreScreens(Bundle bundle) {
        String[] names = bundle.getStringArray("StackSaveKey");
        for (String name : names) {
            try {
                Class clazz = Class.forName(name);
                Constructor constructor = clazz.getConstructor(NavigationActivity.class);
                BaseScreen screen = (BaseScreen) constructor.newInstance(this);
                screen.onCreate(bundle);
                screen.onRestoreInstanceState(bundle);
                screens.push(screen);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Iterates bottom to top, so names[0] is the bottom screen and restoreScreens pushes the
     * screens back in the same order. Every screen writes into the one bundle, so their keys must
     * not collide.
     */
    private void saveScreens(Bundle bundle) {
        String[] names = new String[screens.size()];
        int i = -1;
        for (BaseScreen screen : screens) {
            ++i;
            screen.onSaveInstanceState(bundle);
            names[i] = screen.getClass().getName();
        }
        bundle.putStringArray("StackSaveKey", names);
    }

    /**
     * Maps a falling state to its rising partner, for example PAUSED gives STARTED and STOPPED
     * gives CREATED; rising states pass through unchanged. A state in neither set throws.
     */
    private static LifecycleState toAscendingState(LifecycleState state) {
        if (isAscending(state)) {
            return state;
        } else if (isDescending(state)) {
            return oppositeStates.getKeyForValue(state);
        } else {
            throw new IllegalArgumentException("Unknown state");
        }
    }

    private static boolean isAscending(LifecycleState state) {
        return ascendingStates.contains(state);
    }

    /**
     * Mirror of toAscendingState: STARTED gives PAUSED and CREATED gives STOPPED, while falling
     * states pass through unchanged.
     */
    private static LifecycleState toDescendingState(LifecycleState state) {
        if (isDescending(state)) {
            return state;
        } else if(isAscending(state)) {
            return oppositeStates.getValueForKey(state);
        } else {
            throw new IllegalArgumentException("Unknown state");
        }
    }

    private static boolean isDescending(LifecycleState state) {
        return descendingStates.contains(state);
    }

    private static void advanceScreen(BaseScreen screen) {
        handlers.get(screen.getState()).advance(screen);
    }

    /**
     * Returns early when the screen's state already counts as the target: a PAUSED screen with
     * target STARTED maps to STARTED and is left alone. Otherwise it steps through the per-state
     * handlers until the state equals the target exactly, so the handlers must reach it or the
     * loop never ends.
     */
    private static void advanceTo(LifecycleState target, BaseScreen screen) {
        if (toAscendingState(screen.getState()) == target) {
            return;
        }
        while (target != screen.getState()) {
            advanceScreen(screen);
        }
    }

    /**
     * Same shape as advanceTo on the way down: a CREATED screen with target STOPPED maps to
     * STOPPED and is left alone, while a RESUMED screen is stepped until it reports STOPPED.
     */
    private static void retreatTo(LifecycleState target, BaseScreen screen) {
        if (toDescendingState(screen.getState()) == target) {
            return;
        }
        while (target != screen.getState()) {
            retreatScreen(screen);
        }
    }

    private static void retreatScreen(BaseScreen screen) {
        handlers.get(screen.getState()).retreat(screen);
    }

    private void disableInput() {
        container.setInputEnabled(false);
    }

    private void enableInput() {
        container.setInputEnabled(true);
    }

    /**
     * Sets the pair used by popScreen, and so by every non-animated back or removal of the top
     * screen in processPending.
     */
    protected final void setDefaultTransitionAnims(int defaultEnter, int defaultExit) {
        defaultEnterAnim = defaultEnter;
        defaultExitAnim = defaultExit;
    }

    /**
     * Sets the pair used by the pushScreen overloads without animation arguments, non-animated
     * queued pushes included.
     */
    protected final void setTransitionAnims(int enter, int exit) {
        enterAnim = enter;
        exitAnim = exit;
    }

    /**
     * Carries out one queued item, then recurses for the next. An item that starts an animation
     * makes isIdle false, so the recursion stops there and input stays disabled; the remaining
     * items wait until this method is called again while idle. When the queue is empty and no
     * animation is active, input is enabled again.
     */
    final void processPending() {
        if (isIdle()) {
            if (!pending.isEmpty()) {
                PendingNavigation item = pending.poll();
                // A Class target means push, a BaseScreen target means remove that screen, and a
                // null target means go back.
                if (item.target != null) {
                    if (item.target instanceof Class) {
                        // Push a screen
                        if (item.animated) {
                            pushScreen((Class<? extends BaseScreen>) item.target,
                                    item.data, item.enterAnim, item.exitAnim);
                        } else {
                            // Non-animated pushes still use the enterAnim and exitAnim fields
                            // through this overload.
                            pushScreen((Class<? extends BaseScreen>) item.target, item.data);
                        }
                    } else if (item.target instanceof BaseScreen) {
                        BaseScreen screen = (BaseScreen) item.target;
                        if (screen == screens.peek()) {
                            // If destination is the current screen
                            if (screens.size() <= 1) {
                                // Removing the only remaining screen finishes the activity instead
                                // of popping it.
                                finish();
                            } else if (!item.animated) {
                                popScreen();
                            } else {
                                popScreenWithAnim(item.enterAnim, item.exitAnim);
                            }
                        } else {
                            // Remove some previous screen
                            retreatTo(LifecycleState.DESTROYED, screen);
                            // The buried screen has already been retreated to DESTROYED; here it
                            // only leaves the stack, and the container's views are left unchanged.
                            screens.remove(screen);
                        }
                    }
                } else {
                    // No target: go back
                    if (screens.size() <= 1) {
                        // Going back with a single screen finishes the activity.
                        finish();
                    } else if (!item.animated) {
                        popScreen();
                    } else {
                        popScreenWithAnim(item.enterAnim, item.exitAnim);
                    }
                }
                // Process the next pending item
                processPending();
            } else {
                enableInput();
            }
        }
    }

    /**
     * True only when neither an enter nor an exit animation has its flag cleared.
     */
    private boolean isIdle() {
        return gate.enterIdle && gate.exitIdle;
    }

    /**
     * Input is disabled from the moment a request is made until processPending drains the queue,
     * so back presses in between are ignored.
     */
    private boolean canNavigateBack() {
        return container.isInputEnabled();
    }

    /**
     * Disables input at once but defers the queue work to the handler, so the stack does not
     * change while the caller is still running.
     */
    public final void removeScreen(BaseScreen screen) {
        disableInput();
        handler.post(() -> {
            enqueue(screen, null);
            processPending();
        });
    }

    protected final void pushScreen(Class<? extends BaseScreen> screenClass) {
        pushScreen(screenClass, null);
    }

    protected final void pushScreen(Class<? extends BaseScreen> screenClass, Object data) {
        pushScreen(screenClass, data, enterAnim, exitAnim);
    }

    /**
     * Instantiates the class through its public NavigationActivity constructor, hands it data via
     * setTag, creates it with a null bundle and attaches its view. The new screen is pushed and
     * raised to the ascending form of the activity's state (STARTED while the activity is PAUSED),
     * then the old top is lowered to STOPPED. Reflection failures are printed and nothing is
     * pushed.
     */
    protected final void pushScreen(Class<? extends BaseScreen> screenClass, Object data,
                                    int enterAnim, int exitAnim) {
        try {
            Constructor constructor = screenClass.getConstructor(NavigationActivity.class);
            BaseScreen screen = (BaseScreen) constructor.newInstance(this);
            screen.setTag(data);
            screen.onCreate(null);

            View screenView = viewOf(screen);

            container.addView(screenView);

            BaseScreen previous = screens.empty() ? null : screens.peek();
            // Stack extends Vector, so add appends at the top just as push would.
            screens.add(screen);
            advanceTo(toAscendingState(currentState), screen);
            if (previous != null) {
                retreatTo(LifecycleState.STOPPED, previous);
            }

            if (enterAnim != 0) {
                Animation enterAnimObj = AnimationUtils.loadAnimation(this, enterAnim);
                enterAnimObj.setAnimationListener(new ScreenStartListener(this));
                // Clearing enterIdle makes isIdle false, so queued items wait behind this
                // animation.
                gate.enterIdle = false;
                screenView.startAnimation(enterAnimObj);
            }

            if (previous != null) {
                View previousView = viewOf(previous);
                // Without an exit animation the old view is removed at once; with one, the view is
                // handed to ScreenExitListener instead of being removed here.
                if (exitAnim != 0) {
                    Animation exitAnimObj = AnimationUtils.loadAnimation(this, exitAnim);
                    exitAnimObj.setAnimationListener(new ScreenExitListener(this, previousView));
                    gate.exitIdle = false;
                    previousView.startAnimation(exitAnimObj);
                } else {
                    container.removeView(previousView);
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    protected final boolean popScreen() {
        return popScreenWithAnim(defaultEnterAnim, defaultExitAnim);
    }

    /**
     * Destroys the top screen and brings the one below up to the activity's ascending state,
     * re-attaching its view. Stack.pop throws EmptyStackException on an empty stack. Returns false
     * when no screen remains; in that case the popped screen's view is neither animated nor
     * removed.
     */
    protected final boolean popScreenWithAnim(int enterAnim, int exitAnim) {
        BaseScreen top = screens.pop();

        BaseScreen previous = screens.empty() ? null : screens.peek();
        retreatTo(LifecycleState.DESTROYED, top);
        if (previous != null) {
            advanceTo(toAscendingState(currentState), previous);
        }

        if (previous != null) {
            View previousView = viewOf(previous);
            container.addView(previousView);

            if (enterAnim != 0) {
                Animation enterAnimObj = AnimationUtils.loadAnimation(this, enterAnim);
                enterAnimObj.setAnimationListener(new ScreenStartListener(this));
                gate.enterIdle = false;
                previousView.startAnimation(enterAnimObj);
            }
        }

        View topView = viewOf(top);

        if (previous != null) {
            if (exitAnim != 0) {
                Animation exitAnimObj = AnimationUtils.loadAnimation(this, exitAnim);
                exitAnimObj.setAnimationListener(new ScreenExitListener(this, topView));
                gate.exitIdle = false;
                topView.startAnimation(exitAnimObj);
            } else {
                container.removeView(topView);
            }
        }

        return previous != null;
    }

    /**
     * Iterating the stack does not conflict with removal, because removeScreen only posts work for
     * later. Matching is by exact class, so subclasses of screenClass are kept.
     */
    public void removeScreens(Class<? extends BaseScreen> screenClass) {
        for (BaseScreen screen : screens) {
            if (screen.getClass() == screenClass) {
                removeScreen(screen);
            }
        }
    }

    public final void queuePushScreen(Class<? extends BaseScreen> screenClass) {
        queuePushScreen(screenClass, null);
    }

    /**
     * Queues a non-animated push, which still uses the enterAnim and exitAnim fields.
     */
    public final void queuePushScreen(Class<? extends BaseScreen> screenClass,
                                      Object data) {
        disableInput();
        handler.post(() -> {
            enqueue(screenClass, data);
            processPending();
        });
    }

    /**
     * Queues an animated push whose ids apply to this push only.
     */
    public final void queuePushScreen(Class<? extends BaseScreen> screenClass,
                                      Object data, int enterAnim, int exitAnim) {
        disableInput();
        handler.post(() -> {
            enqueue(screenClass, data, enterAnim, exitAnim);
            processPending();
        });
    }

    /**
     * Queues an item with a null target, which processPending treats as popping the top screen, or
     * finishing when only one screen is left.
     */
    public final void navigateBack() {
        disableInput();
        handler.post(() -> {
            enqueue(null, null);
            processPending();
        });
    }

    private void enqueue(Object target, Object data) {
        pending.add(new PendingNavigation(target, data));
    }

    private void enqueue(Object target, Object data, int enterAnim, int exitAnim) {
        pending.add(new PendingNavigation(target, data, enterAnim, exitAnim));
    }

    /**
     * Stack.peek throws EmptyStackException when no screen has been pushed.
     */
    protected BaseScreen getCurrentScreen() {
        return screens.peek();
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent intent) {
        super.onActivityResult(reqCode, resCode, intent);
        BaseScreen screen = screens.empty() ? null : screens.peek();
        if (screen != null) {
            screen.onActivityResult(reqCode, resCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any screen exists, so a screen pushed during onCreate is raised only to
        // CREATED.
        currentState = LifecycleState.CREATED;

        setContentView(R.layout.activity_main);

        handler = new Handler();
        screens = new Stack<>();
        // Every screen view is added to this container, which activity_main must provide under
        // this id.
        container = findViewById(R.id.myFrameLayout_main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentState = LifecycleState.DESTROYED;
        // Every screen gets onDestroy, not only the top one, since all are still held in the
        // stack.
        for (BaseScreen screen : screens) {
            screen.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        currentState = LifecycleState.PAUSED;
        // Lifecycle events go to the top screen only; lower screens were lowered to STOPPED when
        // they were covered.
        BaseScreen screen = screens.empty() ? null : screens.peek();
        if (screen != null) {
            screen.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentState = LifecycleState.RESUMED;
        BaseScreen screen = screens.empty() ? null : screens.peek();
        if (screen != null) {
            screen.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        currentState = LifecycleState.STARTED;
        BaseScreen screen = screens.empty() ? null : screens.peek();
        if (screen != null) {
            screen.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        currentState = LifecycleState.STOPPED;
        BaseScreen screen = screens.empty() ? null : screens.peek();
        if (screen != null) {
            screen.onStop();
        }
    }

    @Override
    public final void onBackPressed() {
        // Ignored while a navigation is pending, and when the top screen asks to be retained.
        if (canNavigateBack()) {
            if (!screens.peek().shouldRetain()) {
                navigateBack();
            }
        }
    }

    public ViewGroup getContainer() {
        return container;
    }

    /**
     * Moves a screen one lifecycle step in either direction; the instance is chosen by the
     * screen's current state.
     */
    interface TransitionHandler {

        void advance(BaseScreen screen);

        void retreat(BaseScreen screen);

    }

    /**
     * One queued request; the runtime type of target selects push, remove or back in
     * processPending.
     */
    private class PendingNavigation {

        private final Object target;
        private final int enterAnim, exitAnim;
        private final boolean animated;
        private final Object data;

        /**
         * Non-animated form: animated is false and both ids are 0, so processPending uses the
         * overloads without animation arguments.
         */
        private PendingNavigation(Object target, Object data) {
            this.target = target;
            this.animated = false;
            this.enterAnim = exitAnim = 0;
            this.data = data;
        }

        /**
         * Animated form: processPending passes these ids through even when they are 0.
         */
        private PendingNavigation(Object target, Object data, int enterAnim, int exitAnim) {
            this.target = target;
            this.enterAnim = enterAnim;
            this.exitAnim = exitAnim;
            this.animated = true;
            this.data = data;
        }

    }

    /**
     * Each flag is cleared when the matching animation starts; isIdle needs both to be true.
     */
    static class AnimationGate {

        boolean enterIdle = true;
        boolean exitIdle = true;

    }

}
