// Stand-in of com.mojang.blaze3d.platform.InputConstants for the mod's build and run; not the game's code.
package com.mojang.blaze3d.platform;

import java.util.Objects;

public class InputConstants {
    /**
     * Returns a new Key on each call, whereas the game caches one Key per type and value.
     */
    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? new Key(Type.SCANCODE, scanCode) : new Key(Type.KEYSYM, keyCode);
    }

    public enum Type { KEYSYM, SCANCODE }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.type == type && key.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }
    }
}
