// Stand-in of mezz.jei.api.JeiPlugin for the mod's build and run; not the game's code.
package mezz.jei.api;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
public @interface JeiPlugin {
}
