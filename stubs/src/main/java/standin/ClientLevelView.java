// Stand-in helper (not a game class): the local client's view of the server's overworld, as in single-player.
package standin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A client-side level (isClientSide true) that shows the server level's blocks, block entities
 * and clock. Block changes are the server's to make, so the client view does not set blocks.
 */
public class ClientLevelView extends Level {
    private final ServerLevel server;

    public ClientLevelView(ServerLevel server) {
        super(server.m_6106_(), true);
        this.server = server;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return server.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return server.m_7702_(pos);
    }

    /**
     * Never changes a block, unlike a game client level, which updates its own copy.
     */
    @Override
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        return false;
    }

    @Override
    public RecipeManager m_7465_() {
        return server.m_7465_();
    }

    @Override
    public RegistryAccess m_9598_() {
        return server.m_9598_();
    }
}
