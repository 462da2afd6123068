/*
 * Serves two roles: built with an index, it is an EventHandler that forwards each event to its
 * Platform owner's handleEvent with that index; built with two arguments, it is a Runnable that
 * hands the first to Platform.dispatcher and, if that throws, the second.
 */
package com.fs.arpg;

import unnamed.Event;
import unnamed.EventHandler;

public final class TaskRunner implements EventHandler, Runnable {
    private int index;
    private Object argument;
    private Object fallbackArgument;
    private Platform owner;

    public TaskRunner(Platform owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    public TaskRunner(Platform owner, Object argument, Object fallbackArgument) {
        this.owner = owner;
        this.argument = argument;
        this.fallbackArgument = fallbackArgument;
    }

    public final void run() {
        try {
            if (Platform.dispatcher == null) {
                // Without a dispatcher or a first argument, run does nothing and the fallback is
                // not used.
                return;
            }
            if (this.argument == null) {
                return;
            }
            Platform.dispatcher.dispatch(this.argument, null);
        } catch (Exception err) {
            if (Platform.dispatcher != null && this.fallbackArgument != null) {
                // The fallback is dispatched outside the try, so an exception it throws leaves
                // run.
                Platform.dispatcher.dispatch(this.fallbackArgument, null);
            }
        }
    }

    public final int onEvent(Event event, int extra) {
        return this.owner.handleEvent(this.index, event, extra);
    }
}
