// Stand-in of net.minecraft.gametest.framework.GameTest for the mod's build and run; not the game's code.
package net.minecraft.gametest.framework;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.METHOD)
public @interface GameTest {
    int timeoutTicks() default 100;

    String batch() default "defaultBatch";

    boolean required() default true;

    String template() default "";

    String templateNamespace() default "";
}
