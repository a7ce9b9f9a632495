// Stand-in of net.minecraft.client.gui.narration.NarrationElementOutput for the mod's build and run; not the game's code.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    /**
     * Only this one method; the game's interface has more.
     */
    void m_169146_(NarratedElementType type, Component contents);
}
