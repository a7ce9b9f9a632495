// Stand-in of net.minecraftforge.gametest.GameTestHolder for the mod's build and run; not the game's code.
package net.minecraftforge.gametest;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
public @interface GameTestHolder {
    /** The namespace of the tests' structure templates (and the mod id that enables them). */
    String value() default "minecraft";
}
