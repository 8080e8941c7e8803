/*
 * Car-app session that builds the main screen and relays its own lifecycle events to registered
 * listeners. The constructor installs the app logger for the car library and attaches one observer
 * that calls the matching method on every listener for each event. On destroy, the observer
 * notifies the listeners, empties the set and detaches itself. onCreateScreen creates the main
 * screen and registers it, so the screen receives the session's later lifecycle events.
 */
package cloud.elrarex.smartcontrol.auto;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.constraints.ConstraintManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import cloud.elrarex.carlibrary.helpers.Utils;
import cloud.elrarex.smartcontrol.auto.ui.screens.MainScreen;

import java.util.HashSet;
import java.util.Set;

public class ShellySession extends Session {

    public interface OnLifecycleEventListener {
        void onCreate();

        void onStop();

        void onStart();

        void onResume();

        void onPause();

        void onDestroy();
    }

    /**
     * A HashSet, so adding the same listener twice has no effect and the call order among
     * listeners is not fixed. Listeners are iterated directly, so a callback must not add or
     * remove listeners.
     */
    private final Set<OnLifecycleEventListener> listeners;
    /**
     * Wall-clock time in ms of the latest resume.
     */
    private long LAST_ON_RESUME = 0;

    public void addLifecycleEventListener(OnLifecycleEventListener listener) {
        listeners.add(listener);
    }

    public void removeLifecycleEventListener(OnLifecycleEventListener listener) {
        listeners.remove(listener);
    }

    // Defines an entry point for Auto functionality.
    public ShellySession() {
        listeners = new HashSet<>();

        Utils.setLogger(new AutoUtils.AutoLogger());

        getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                switch (event) {
                    case ON_CREATE:
                        for (OnLifecycleEventListener listener : listeners) {
                            listener.onCreate();
                        }
                        break;
                    case ON_STOP:
                        for (OnLifecycleEventListener listener : listeners) {
                            listener.onStop();
                        }
                        break;
                    case ON_START:
                        for (OnLifecycleEventListener listener : listeners) {
                            listener.onStart();
                        }
                        break;
                    case ON_RESUME:
                        LAST_ON_RESUME = System.currentTimeMillis();
                        for (OnLifecycleEventListener listener : listeners) {
                            listener.onResume();
                        }
                        break;
                    case ON_PAUSE:
                        for (OnLifecycleEventListener listener : listeners) {
                            listener.onPause();
                        }
                        break;
                    case ON_DESTROY:
                        for (OnLifecycleEventListener listener : listeners) {
                            listener.onDestroy();
                        }
                        // Clearing after the notifications drops the references to screens and
                        // other listeners once the session ends; removing the observer stops
                        // further events from reaching it.
                        listeners.clear();
                        ShellySession.this.getLifecycle().removeObserver(this);
                        break;
                    case ON_ANY:
                        break;
                }
            }
        });
        Utils.logData("!! !! !! NEW SHELLY SESSION INSTANCE !! !! !!");
    }

    // This method is called when a new app screen is required to be displayed.
    @NonNull
    @Override
    public Screen onCreateScreen(@NonNull Intent intent) {
        ConstraintManager constraintManager =
                getCarContext().getCarService(ConstraintManager.class);

        // The screen is given the session and registered as a listener; it stays registered until
        // it is removed or until destroy clears the set.
        final MainScreen mainScreen = new MainScreen(getCarContext(), this);
        addLifecycleEventListener(mainScreen);
        return mainScreen;
    }
}
