// Stand-in of net.minecraft.world.level.block.state.BlockState for the mod's build and run; not the game's code.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.owner = owner;
        this.values = values;
        this.definition = definition;
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.m_61709_().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        Comparable<?> current = values.get(property);
        if (current == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (current.equals(value)) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        BlockState state = definition.stateFor(changed);
        if (state == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        }
        return state;
    }

    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    public Map<Property<?>, Comparable<?>> m_61148_() {
        return values;
    }

    public Block m_60734_() {
        return owner;
    }

    public boolean m_60713_(Block block) {
        return owner == block;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return owner.m_204297_().m_203656_(tag);
    }

    public boolean m_60795_() {
        return owner.m_60451_().isAir();
    }

    /** getDestroySpeed: the hardness */
    public float m_60800_(BlockGetter level, BlockPos pos) {
        return owner.m_60451_().destroyTime();
    }

    public boolean m_60834_() {
        return owner.m_60451_().requiresCorrectTool();
    }

    public float m_60625_(Player player, BlockGetter level, BlockPos pos) {
        return owner.m_5880_(this, player, level, pos);
    }

    public boolean m_60629_(BlockPlaceContext context) {
        return owner.m_6864_(this, context);
    }

    public BlockState m_60717_(Rotation rotation) {
        return owner.m_6843_(this, rotation);
    }

    public FluidState m_60819_() {
        return owner.m_5888_(this);
    }

    public boolean m_155947_() {
        return owner instanceof EntityBlock;
    }

    public BlockState m_60728_(Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return owner.m_7417_(this, direction, neighbor, level, pos, neighborPos);
    }

    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    public void m_60696_(Level level, BlockPos pos, BlockState oldState, boolean moving) {
        owner.m_6807_(this, level, pos, oldState, moving);
    }

    public void m_60753_(Level level, BlockPos pos, BlockState newState, boolean moving) {
        owner.m_6810_(this, level, pos, newState, moving);
    }

    public void m_60690_(Level level, BlockPos pos, Block fromBlock, BlockPos fromPos, boolean moving) {
        owner.m_6861_(this, level, pos, fromBlock, fromPos, moving);
    }

    @Override
    public String toString() {
        String text = owner.toString();
        if (!values.isEmpty()) {
            text += values.entrySet().stream()
                    .map(e -> e.getKey().m_61708_() + "=" + nameOf(e.getKey(), e.getValue()))
                    .collect(Collectors.joining(",", "[", "]"));
        }
        return text;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static String nameOf(Property property, Comparable value) {
        return property.m_6940_(value);
    }
}
