// Stand-in for org.webrtc.MediaConstraints (the media engine is a device; this host has none).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    // Mandatory entries win over optional ones.
    String get(String key, String fallback) {
        for (KeyValuePair pair : mandatory) if (pair.getKey().equals(key)) return pair.getValue();
        for (KeyValuePair pair : optional) if (pair.getKey().equals(key)) return pair.getValue();
        return fallback;
    }
}
