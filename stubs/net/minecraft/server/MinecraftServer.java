// Stand-in for Minecraft's MinecraftServer (not its code): only the members this mod calls.
package net.minecraft.server;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.WorldData;

/** A running server: its thread (ticking 20 times a second), world, players, listener and settings. */
public class MinecraftServer implements Executor {
    private final ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Server thread");
        thread.setDaemon(true);
        return thread;
    });
    private final ServerConnectionListener connection = new ServerConnectionListener(this);
    private final PlayerList playerList;
    private final ServerLevel overworld = new ServerLevel(this);
    private final String levelName;
    private final RegistryAccess.Frozen registryAccess;
    private volatile boolean f_129755_ = true;
    private volatile boolean pvp = true;
    private volatile GameType defaultGameType = GameType.SURVIVAL;
    protected volatile int port = -1;

    public MinecraftServer(String levelName, int maxPlayers) {
        this.levelName = levelName;
        this.playerList = new PlayerList(this, maxPlayers);
        RegistryAccess.Frozen synced;
        try {
            synced = new RegistryAccess.ImmutableRegistryAccess(TagParser.m_129359_(
                "{\"minecraft:dimension_type\":{type:\"minecraft:dimension_type\",value:[{name:\"minecraft:overworld\",id:0,element:{height:384,min_y:-64}}]},"
                + "\"minecraft:worldgen/biome\":{type:\"minecraft:worldgen/biome\",value:[{name:\"minecraft:plains\",id:0,element:{has_precipitation:1b,temperature:0.8f,downfall:0.4f,effects:{sky_color:7907327,fog_color:12638463,water_color:4159204,water_fog_color:329011}}}]}}"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        this.registryAccess = synced;
        // Each 50 ms tick here only runs the connection listener's login ticks, while vanilla's
        // tick also ticks levels, players and entities.
        serverThread.scheduleAtFixedRate(connection::m_9721_, 50, 50, TimeUnit.MILLISECONDS);
    }

    @Override
    public void execute(Runnable task) {
        serverThread.execute(task);
    }

    public ServerConnectionListener m_129919_() {
        return connection;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public boolean m_129792_() {
        return false;
    }

    public Iterable<ServerLevel> m_129785_() {
        // Only the overworld is listed, while a vanilla server usually also holds the Nether and
        // the End.
        return List.of(overworld);
    }

    public ServerLevel m_129783_() {
        return overworld;
    }

    public RegistryAccess.Frozen m_206579_() {
        return registryAccess;
    }

    public WorldData m_129910_() {
        return new WorldData() {
            @Override
            public String m_5462_() {
                return levelName;
            }

            @Override
            public boolean m_5468_() {
                return true;
            }
        };
    }

    public GameType m_130008_() {
        return defaultGameType;
    }

    public void m_7835_(GameType gameType) {
        this.defaultGameType = gameType;
    }

    public boolean m_129799_() {
        return pvp;
    }

    public void m_129997_(boolean pvp) {
        this.pvp = pvp;
    }

    public int m_7010_() {
        return port;
    }

    public boolean m_129797_() {
        return f_129755_;
    }

    public void m_129985_(boolean usesAuthentication) {
        this.f_129755_ = usesAuthentication;
    }

    /**
     * waitForShutdown is ignored, and this closes the listener and stops the thread at once, while
     * vanilla's halt(true) waits for the server thread to finish.
     */
    public void m_7570_(boolean waitForShutdown) {
        connection.m_9718_();
        serverThread.shutdownNow();
    }
}
