// Stand-in of net.minecraftforge.eventbus.EventBus for the mod's build and run; not the game's code.
package net.minecraftforge.eventbus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** One bus: listeners by event class (an event reaches the listeners of its class and its super classes), in priority order. */
public class EventBus implements IEventBus {
    private static final Pattern CAST_TARGET = Pattern.compile("cannot be cast to class (\\S+)");

    private record Listener(Object owner, Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> action, long order) {}

    private final String name;
    private final List<Listener> listeners = new ArrayList<>();
    private long nextOrder;

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Class<?> c = type; c != null && c != Object.class; c = statics ? null : c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take one Event");
                }
                method.setAccessible(true);
                Object receiver = statics ? null : target;
                add(target, params[0], subscribe.priority(), subscribe.receiveCanceled(), event -> invoke(method, receiver, event));
                found++;
            }
        }
        if (found == 0) throw new IllegalArgumentException(type.getName() + " has no " + (statics ? "static " : "") + "@SubscribeEvent methods");
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, eventTypeOf(consumer), consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(consumer, eventType, priority, receiveCanceled, event -> ((Consumer<Event>) consumer).accept(event));
    }

    private void add(Object owner, Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> action) {
        listeners.add(new Listener(owner, type, priority, receiveCanceled, action, nextOrder++));
    }

    /**
     * The event class a consumer takes: from its generic interface when it is a class, else (a lambda or method
     * reference) from the cast its generated accept method makes before calling the handler, probed with a plain object.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Event> Class<T> eventTypeOf(Consumer<T> consumer) {
        for (Type type : consumer.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType p && p.getRawType() == Consumer.class && p.getActualTypeArguments()[0] instanceof Class<?> c) {
                return (Class<T>) c;
            }
        }
        // Forge resolves the type from generics without calling the listener. Here accept runs
        // once with a plain Object, and the message of the ClassCastException from the lambda's
        // cast ("cannot be cast to class X") names the event class.
        try {
            ((Consumer) consumer).accept(new Object());
        } catch (ClassCastException e) {
            Matcher m = CAST_TARGET.matcher(String.valueOf(e.getMessage()));
            if (m.find()) {
                try {
                    Class<?> type = Class.forName(m.group(1), false, consumer.getClass().getClassLoader());
                    if (Event.class.isAssignableFrom(type)) return (Class<T>) type;
                } catch (ClassNotFoundException ignored) {
                    // falls through to the error below
                }
            }
        }
        throw new IllegalArgumentException("Cannot tell the event type of listener " + consumer);
    }

    @Override
    public void unregister(Object target) {
        listeners.removeIf(listener -> listener.owner() == target);
    }

    @Override
    public boolean post(Event event) {
        List<Listener> matching = new ArrayList<>();
        for (Listener listener : listeners) {
            if (listener.type().isInstance(event)) matching.add(listener);
        }
        // Filters and sorts all listeners on every post, where Forge keeps a cached list per event
        // class. The order is the same: priority first, then registration.
        matching.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
        for (Listener listener : matching) {
            if (event.isCanceled() && !listener.receiveCanceled()) continue;
            listener.action().accept(event);
        }
        return event.isCanceled();
    }

    @Override
    public String toString() {
        return "EventBus[" + name + ", " + listeners.size() + " listeners]";
    }
}
