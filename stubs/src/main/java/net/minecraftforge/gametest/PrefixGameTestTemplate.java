// Stand-in of net.minecraftforge.gametest.PrefixGameTestTemplate for the mod's build and run; not the game's code.
package net.minecraftforge.gametest;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target({java.lang.annotation.ElementType.TYPE, java.lang.annotation.ElementType.METHOD})
public @interface PrefixGameTestTemplate {
    /** Whether template names get the class name as prefix. */
    boolean value() default true;
}
