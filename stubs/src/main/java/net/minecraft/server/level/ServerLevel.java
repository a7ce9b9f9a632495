// Stand-in of net.minecraft.server.level.ServerLevel for the mod's build and run; not the game's code.
package net.minecraft.server.level;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.SleepFinishedTimeEvent;

/**
 * The one overworld. Its blocks, block entities and clock are kept in <world>/level.dat, its
 * saved data in <world>/data.
 */
public class ServerLevel extends net.minecraft.world.level.Level {
    private final MinecraftServer server;
    private final Path worldDir;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, Path worldDir) {
        super(new PrimaryLevelData(), false);
        this.server = server;
        this.worldDir = worldDir;
        this.dataStorage = new DimensionDataStorage(worldDir.resolve("data").toFile());
        load();
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    @Override
    public RecipeManager m_7465_() {
        return server.m_129894_();
    }

    @Override
    public RegistryAccess m_9598_() {
        return server.m_206579_();
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        return server.m_6846_().m_11314_();
    }

    public void m_8615_(long dayTime) {
        f_46442_.m_6247_(dayTime);
    }

    /** What tick does once every player slept through the night: the sleep event with the next morning, then that day time. */
    public long sleepThroughNight() {
        long morning = m_46468_() + 24000L;
        SleepFinishedTimeEvent event = new SleepFinishedTimeEvent(this, morning - morning % 24000L, m_46468_());
        MinecraftForge.EVENT_BUS.post(event);
        m_8615_(event.getNewTime());
        return event.getNewTime();
    }

    /** sendParticles: no one sees them; the count that would be sent */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                 double dx, double dy, double dz, double speed) {
        return 0;
    }

    /** tick: the clock, then the block entities */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        f_46442_.m_6253_(f_46442_.m_6793_() + 1);
        f_46442_.m_6247_(f_46442_.m_6792_() + 1);
        m_46463_();
        entities.removeIf(entity -> entity.m_213877_());
    }

    // ---- saving

    private File levelFile() {
        return worldDir.resolve("level.dat").toFile();
    }

    /** save: the level file and every changed saved data */
    public void save() {
        CompoundTag root = new CompoundTag();
        root.m_128356_("Time", m_46467_());
        root.m_128356_("DayTime", m_46468_());
        ListTag blockList = new ListTag();
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            CompoundTag tag = writeState(entry.getValue());
            tag.m_128405_("x", entry.getKey().m_123341_());
            tag.m_128405_("y", entry.getKey().m_123342_());
            tag.m_128405_("z", entry.getKey().m_123343_());
            blockList.add(tag);
        }
        root.m_128365_("Blocks", blockList);
        ListTag entityList = new ListTag();
        for (BlockEntity blockEntity : blockEntities.values()) {
            if (!blockEntity.m_58901_()) {
                entityList.add(blockEntity.m_187480_());
            }
        }
        root.m_128365_("BlockEntities", entityList);
        try {
            worldDir.toFile().mkdirs();
            NbtIo.m_128944_(root, levelFile());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save the level", e);
        }
        unsaved = false;
        dataStorage.m_78151_();
    }

    private void load() {
        File file = levelFile();
        if (!file.exists()) {
            return;
        }
        CompoundTag root;
        try {
            root = NbtIo.m_128937_(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the level", e);
        }
        f_46442_.m_6253_(root.m_128454_("Time"));
        f_46442_.m_6247_(root.m_128454_("DayTime"));
        ListTag blockList = root.m_128437_("Blocks", 10);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag tag = blockList.m_128728_(i);
            BlockState state = readState(tag);
            if (state != null && !state.m_60795_()) {
                blocks.put(new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z")), state);
            }
        }
        ListTag entityList = root.m_128437_("BlockEntities", 10);
        for (int i = 0; i < entityList.size(); i++) {
            CompoundTag tag = entityList.m_128728_(i);
            BlockPos pos = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
            BlockState state = m_8055_(pos);
            if (state.m_155947_()) {
                BlockEntity blockEntity = BlockEntity.m_155241_(pos, state, tag);
                if (blockEntity != null) {
                    m_151523_(blockEntity);
                }
            }
        }
        unsaved = false;
    }

    /** a block state as {Name, Properties} */
    private static CompoundTag writeState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())));
        if (!state.m_61148_().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> entry : state.m_61148_().entrySet()) {
                properties.m_128359_(entry.getKey().m_61708_(), valueName(entry.getKey(), entry.getValue()));
            }
            tag.m_128365_("Properties", properties);
        }
        return tag;
    }

    /** the state written by writeState; null for a block no longer registered */
    private static BlockState readState(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
        Block block = id == null || !BuiltInRegistries.f_256975_.m_7804_(id) ? null : BuiltInRegistries.f_256975_.m_7745_(id);
        if (block == null) {
            return null;
        }
        BlockState state = block.m_49966_();
        CompoundTag properties = tag.m_128469_("Properties");
        for (String key : properties.m_128431_()) {
            Property<?> property = block.m_49965_().m_61081_(key);
            if (property != null) {
                state = withValue(state, property, properties.m_128461_(key));
            }
        }
        return state;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String valueName(Property property, Comparable value) {
        return property.m_6940_(value);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return property.m_6215_(value).map(v -> state.m_61124_(property, v)).orElse(state);
    }
}
