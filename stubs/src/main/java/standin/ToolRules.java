// Stand-in helper (not a game class): the game's survival tool rules, read from the block tags.
package standin;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The vanilla digging tools by id ({tier}_{kind}): a tool is right for a block in its
 * mineable/{kind} tag when its tier reaches the block's needs_{stone,iron,diamond}_tool tag, and
 * digs such blocks at its tier's speed.
 */
public final class ToolRules {
    private static final String[] KINDS = {"pickaxe", "axe", "shovel", "hoe"};
    private static final String[] TIERS = {"wooden", "stone", "iron", "diamond", "netherite", "golden"};
    private static final int[] LEVELS = {0, 1, 2, 3, 4, 0};
    private static final float[] SPEEDS = {2.0F, 4.0F, 6.0F, 8.0F, 9.0F, 12.0F};

    private ToolRules() {
    }

    /** isCorrectToolForDrops of the stack for the state */
    public static boolean isCorrectTool(ItemStack stack, BlockState state) {
        Tool tool = toolOf(stack);
        if (tool == null || !state.m_204336_(tag("mineable/" + tool.kind))) {
            return false;
        }
        int needed = state.m_204336_(tag("needs_diamond_tool")) ? 3
                : state.m_204336_(tag("needs_iron_tool")) ? 2
                : state.m_204336_(tag("needs_stone_tool")) ? 1 : 0;
        return tool.level >= needed;
    }

    /** getDestroySpeed of the stack on the state: the tier's speed on its own blocks, else 1 */
    public static float speed(ItemStack stack, BlockState state) {
        Tool tool = toolOf(stack);
        return tool != null && state.m_204336_(tag("mineable/" + tool.kind)) ? tool.speed : 1.0F;
    }

    private static TagKey<Block> tag(String path) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", path));
    }

    private static Tool toolOf(ItemStack stack) {
        if (stack.m_41619_()) {
            return null;
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        // Tools from other namespaces, and swords and shears, get false and speed 1 here. In the
        // game, each of these uses its own item's rules.
        if (id == null || !"minecraft".equals(id.m_135827_())) {
            return null;
        }
        String path = id.m_135815_();
        for (int tier = 0; tier < TIERS.length; tier++) {
            for (String kind : KINDS) {
                if (path.equals(TIERS[tier] + "_" + kind)) {
                    return new Tool(kind, LEVELS[tier], SPEEDS[tier]);
                }
            }
        }
        return null;
    }

    private record Tool(String kind, int level, float speed) {
    }
}
