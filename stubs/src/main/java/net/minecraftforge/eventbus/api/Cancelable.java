// Stand-in of net.minecraftforge.eventbus.api.Cancelable for the mod's build and run; not the game's code.
package net.minecraftforge.eventbus.api;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
public @interface Cancelable {
}
