// Stand-in of net.minecraft.client.resources.sounds.SimpleSoundInstance for the mod's build and run; not the game's code.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** A sound to play once: which event, on which channel, how loud and at what pitch. */
public class SimpleSoundInstance {
    private final SoundSource source;

    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Keeps only the channel, unlike the game.
        this.source = source;
    }

    public static SimpleSoundInstance m_263171_(Holder<SoundEvent> sound, float pitch) {
        return new SimpleSoundInstance(sound.m_203334_(), SoundSource.MASTER, 0.25F, pitch);
    }
}
