// Stand-in for org.webrtc.DataChannel (the media engine is a device; this host has none).
// A channel opens once its peer connection has both descriptions; nothing is carried.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DataChannel {

    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;

        // Text or binary makes no difference here: nothing is carried.
        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING, OPEN, CLOSED
    }

    private State state = State.CONNECTING;
    private final List<Observer> observers = new ArrayList<>();

    public void registerObserver(Observer observer) {
        observers.add(observer);
    }

    public State state() {
        return state;
    }

    public boolean send(Buffer buffer) {
        return state == State.OPEN;
    }

    public void close() {
        setState(State.CLOSED);
    }

    public void dispose() {
        observers.clear();
    }

    void setState(State newState) {
        if (state == newState) return;
        state = newState;
        for (Observer observer : new ArrayList<>(observers)) observer.onStateChange();
    }
}
