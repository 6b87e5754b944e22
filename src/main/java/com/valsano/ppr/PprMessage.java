package com.valsano.ppr;

import android.util.JsonWriter;

import java.io.IOException;

/**
 * A unit of work bound to one client's writer: dispatcher tasks run it on the main thread,
 * responses run it on the transmit thread.
 */
public abstract class PprMessage {
    private final JsonWriter writer;

    protected PprMessage(JsonWriter writer) {
        this.writer = writer;
    }

    public void execute() throws IOException {
        send(writer);
    }

    public abstract void send(JsonWriter writer) throws IOException;
}
