// Stand-in of net.minecraft.client.sounds.SoundManager for the mod's build and run; not the game's code.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

/** There is no audio device: sounds asked for are accepted and not played. */
public class SoundManager {
    public void m_120367_(SimpleSoundInstance sound) {
    }
}
