package com.ea.nimble;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the running components, kept in the order they were registered.
 */
public class Base {
    /**
     * Linked, so listing keeps registration order, which setup, restore, suspend and teardown
     * follow.
     */
    private static final LinkedHashMap<String, Component> components = new LinkedHashMap<String, Component>();

    public static synchronized Component getComponent(String componentId) {
        return components.get(componentId);
    }

    public static synchronized void registerComponent(Component component, String componentId) {
        // Registering again under an existing id replaces the component but keeps its original
        // place in the order.
        components.put(componentId, component);
    }

    /**
     * Components whose id starts with the prefix, in registration order; an empty prefix lists
     * all of them.
     */
    public static synchronized Component[] getComponentList(String componentIdPrefix) {
        ArrayList<Component> list = new ArrayList<Component>();
        for (Map.Entry<String, Component> entry : components.entrySet()) {
            if (entry.getKey().startsWith(componentIdPrefix)) {
                list.add(entry.getValue());
            }
        }
        // Returns a copy, so callers can loop and call into components without holding the lock.
        return list.toArray(new Component[list.size()]);
    }

    /**
     * Taken from the shipped settings ("nimble.configuration"); LIVE when none is set.
     */
    public static NimbleConfiguration getConfiguration() {
        SynergyEnvironment environment = (SynergyEnvironment) getComponent(SynergyEnvironment.COMPONENT_ID);
        String value = environment == null ? null : environment.getSetting("nimble.configuration");
        // The value must match a constant name exactly; "live", for example, makes valueOf throw
        // IllegalArgumentException.
        return Utility.validString(value) ? NimbleConfiguration.valueOf(value) : NimbleConfiguration.LIVE;
    }

    /**
     * Ends every component (cleanup on all, then teardown on all) and empties the registry, so a
     * later start begins anew.
     */
    static void teardown() {
        // Listed once so both passes see the same set; every cleanup runs before any teardown.
        Component[] all = getComponentList("");
        for (Component component : all) {
            component.cleanup();
        }
        for (Component component : all) {
            component.teardown();
        }
        // Cleared only after both passes, so components can still look each other up while ending.
        synchronized (Base.class) {
            components.clear();
        }
    }
}
