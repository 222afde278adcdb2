package com.ea.nimble;

/**
 * A part of Nimble that the start registers in Base. The lifecycle calls setup and restore when
 * the application starts, suspend and resume when it goes to the background and comes back, and
 * cleanup and teardown when it ends.
 */
public abstract class Component {
    /**
     * Each shown component returns the same COMPONENT_ID it is registered under.
     */
    public abstract String getComponentId();

    /**
     * Every hook does nothing by default; a component overrides only those it needs.
     */
    public void setup() {
    }

    public void restore() {
    }

    public void suspend() {
    }

    public void resume() {
    }

    public void cleanup() {
    }

    public void teardown() {
    }
}
