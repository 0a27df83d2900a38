/*
 * Dispatches events to subscriber methods found by reflection. register scans a subscriber's
 * public methods and files each onBusEvent handler under its parameter's event class in
 * mSubscriptions. send looks up the event's exact runtime class, copies that list under the lock
 * and calls each handler outside it. post defers that same send to the bus Handler. All map access
 * goes through the mSubscriptions monitor, so any thread may register, unregister or send.
 */
package com.android.systemui.recents.events;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's event bus. A subscriber registers itself and receives every event whose class matches
 * the parameter of one of its {@code public final void onBusEvent(SomeEvent)} methods. Events go out
 * either at once on the sender's thread ({@link #send}) or later on the main thread ({@link #post}),
 * in the order the subscribers registered.
 */
public class EventBus {
    private static final String TAG = "EventBus";
    private static final String METHOD_NAME = "onBusEvent";

    /**
     * Created lazily by getDefault and then kept for the process; the constructor is private, so
     * this is the only instance and its Handler always runs on the main looper.
     */
    private static EventBus sDefaultBus;

    /** Base class of every event sent on the bus. */
    public static class Event {
        protected Event() {
        }
    }

    /** An event that a sender may keep and send again; it carries no state between sends. */
    public static class ReusableEvent extends Event {
        protected ReusableEvent() {
        }
    }

    /**
     * Pairs a subscriber with one of its handlers; a subscriber with handlers for three event
     * types owns three of these, one in each list.
     */
    private static final class Subscription {
        final Object subscriber;
        final Method method;

        Subscription(Object subscriber, Method method) {
            this.subscriber = subscriber;
            this.method = method;
        }
    }

    private final Handler mHandler;
    // Event class -> subscriptions, in the order of registration.
    private final HashMap<Class<? extends Event>, ArrayList<Subscription>> mSubscriptions = new HashMap<>();

    private EventBus(Looper looper) {
        mHandler = new Handler(looper);
    }

    /**
     * Synchronized on the class so two threads calling it first at the same time cannot each
     * create a bus.
     */
    public static synchronized EventBus getDefault() {
        if (sDefaultBus == null) {
            sDefaultBus = new EventBus(Looper.getMainLooper());
        }
        return sDefaultBus;
    }

    /**
     * Does nothing for a subscriber already present in any list, judged by identity, so
     * registering twice never doubles deliveries. A subscriber with no matching handler is never
     * recorded, so a later call scans its methods again to the same empty result.
     */
    public void register(Object subscriber) {
        synchronized (mSubscriptions) {
            if (isRegistered(subscriber)) {
                return;
            }
            // getMethods returns only public methods, inherited ones included, so a public final
            // onBusEvent declared in a superclass is picked up too; getEventType rejects every
            // other method.
            for (Method method : subscriber.getClass().getMethods()) {
                Class<? extends Event> eventType = getEventType(method);
                if (eventType == null) {
                    continue;
                }
                ArrayList<Subscription> list = mSubscriptions.get(eventType);
                if (list == null) {
                    list = new ArrayList<>();
                    mSubscriptions.put(eventType, list);
                }
                // Subscribers may be non-public (inner) classes.
                method.setAccessible(true);
                list.add(new Subscription(subscriber, method));
            }
        }
    }

    /**
     * Removes every subscription whose subscriber is this same object; emptied lists stay in the
     * map, which send treats as having no subscribers. An unknown subscriber is ignored.
     */
    public void unregister(Object subscriber) {
        synchronized (mSubscriptions) {
            for (ArrayList<Subscription> list : mSubscriptions.values()) {
                // Walks each list backwards so that removing index i does not shift the next
                // element to check into slot i.
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).subscriber == subscriber) {
                        list.remove(i);
                    }
                }
            }
        }
    }

    /** Delivers the event to its subscribers now, on the calling thread. */
    public void send(Event event) {
        List<Subscription> targets;
        // Only the lookup and copy hold the lock, and handlers run on the copy: one may register
        // or unregister during delivery without breaking the loop, and a subscriber removed
        // mid-delivery still receives this event.
        synchronized (mSubscriptions) {
            // Lookup is by the event's exact class, so a handler declared for a superclass such as
            // Event receives no subclass events.
            ArrayList<Subscription> list = mSubscriptions.get(event.getClass());
            if (list == null || list.isEmpty()) {
                return;
            }
            targets = new ArrayList<>(list);
        }
        // Handlers run in list order, which is registration order; if one throws, the loop ends
        // and later handlers get nothing.
        for (Subscription subscription : targets) {
            try {
                subscription.method.invoke(subscription.subscriber, event);
            } catch (IllegalAccessException e) {
                // An access failure is only logged, and delivery goes on to the next handler.
                Log.e(TAG, "Cannot call " + subscription.method, e);
            } catch (InvocationTargetException e) {
                // The handler's own exception is unwrapped and rethrown to the sender; a checked
                // cause is wrapped in a RuntimeException because send declares no checked
                // exceptions.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            }
        }
    }

    /** Delivers the event later on the main thread. */
    public void post(final Event event) {
        // The subscriber list is read when the Runnable runs, not now: a subscriber registered
        // before then receives the event, one unregistered before then does not.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                send(event);
            }
        });
    }

    /**
     * Called only from register with the mSubscriptions lock held; it scans every list, so its
     * cost grows with the total number of subscriptions.
     */
    private boolean isRegistered(Object subscriber) {
        for (ArrayList<Subscription> list : mSubscriptions.values()) {
            for (Subscription subscription : list) {
                if (subscription.subscriber == subscriber) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the handler's event class, or null unless the method is named onBusEvent, takes
     * exactly one Event-typed parameter, is final and returns void. The unchecked cast holds
     * because isAssignableFrom was just checked.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Event> getEventType(Method method) {
        Class<?>[] params = method.getParameterTypes();
        int modifiers = method.getModifiers();
        if (!METHOD_NAME.equals(method.getName()) || params.length != 1
                || !Event.class.isAssignableFrom(params[0])
                || !Modifier.isFinal(modifiers) || method.getReturnType() != void.class) {
            return null;
        }
        return (Class<? extends Event>) params[0];
    }
}
