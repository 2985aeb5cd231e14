/*
 * Runs wandering-trader caravans on a server: it spawns a trader with trailing animals and
 * villagers, steers them each tick, and runs small pillager raids against them that reward the
 * defending players. The server calls tick once per game tick, which drives player spawn timers,
 * stop discovery, queued stop placement and every tracked caravan in that order. The onChunkLoaded
 * hook queues campfire "caravan stop" sites, and later ticks build them. The event hooks and
 * commands read and change the same static maps, keyed by trader UUID or by dimension id string.
 * onServerStarted must run first, because it loads the config that tick checks and clears all of
 * that state.
 */
package ru.selrorel.bettercaravans;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.equine.AbstractChestedHorse;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import ru.selrorel.bettercaravans.trade.CaravanTradeEntry;
import ru.selrorel.bettercaravans.trade.CaravanTradeManager;

/**
 * All state lives in static maps that onServerStarted clears; nothing in this class writes them to
 * disk, so caravans, stops and discounts known here last only for one server run.
 */
public final class CaravanManager {
    /**
     * Key in a pillager's persistent data that holds the UUID string of the trader whose caravan
     * it raids; the attack and death hooks read it to find the caravan again.
     */
    private static final String TAG_RAID_LEADER = "bettercaravans.raid_leader";
    private static final String STOP_ADVANCEMENT_ID = "bettercaravans:caravan_stop_finder";
    /**
     * 20 ticks per second times 60, so a failed advancement grant waits 1200 ticks, one minute of
     * game time, before it is tried again.
     */
    private static final long ADVANCEMENT_RETRY_COOLDOWN_TICKS = 20L * 60L;
    /**
     * A leash chain link farther than 12 blocks (144 squared) is left alone, and the mob still
     * becomes the holder for the next link.
     */
    private static final double LEASH_SNAP_DISTANCE_SQR = 12.0 * 12.0;
    /**
     * Links within 10 blocks (100 squared) are leashed again; between 10 and 12 blocks an existing
     * leash is left as it is. The follower speed tiers reuse this value as their top tier.
     */
    private static final double LEASH_REATTACH_DISTANCE_SQR = 10.0 * 10.0;
    /**
     * Set once by resolveTradeOfferFactory. It stays null if no known MerchantOffer constructor
     * matched, and that null is cached as well.
     */
    private static volatile TradeOfferFactory TRADE_OFFER_FACTORY;
    /**
     * Becomes true after the first lookup, whatever its outcome, so the reflective constructor
     * search runs at most once per class load.
     */
    private static volatile boolean TRADE_OFFER_FACTORY_RESOLVED;
    /**
     * Makes createOffer log only the first factory failure, so a broken constructor does not flood
     * the log on every spawn.
     */
    private static volatile boolean TRADE_OFFER_FACTORY_ERROR_LOGGED;
    /**
     * Set by onServerStopping and cleared by onServerStarted; tick, spawning, stop handling and
     * advancement grants return early while it is true.
     */
    private static volatile boolean SERVER_STOPPING;

    /**
     * Ticks left per player before the next spawn roll. An absent entry is seeded with a fresh
     * random delay on the player's first tick.
     */
    private static final Map<UUID, Integer> PLAYER_SPAWN_TIMER = new HashMap<>();
    /**
     * Tracked caravans keyed by the UUID of their leading trader; tick drops entries whose trader
     * can no longer be found or is dead.
     */
    private static final Map<UUID, CaravanData> CARAVANS = new HashMap<>();
    /**
     * Dimension of each tracked trader, so lookups can ask only that level. It is kept in step
     * with CARAVANS on every removal.
     */
    private static final Map<UUID, ResourceKey<Level>> CARAVAN_LEVELS = new HashMap<>();
    /**
     * Center blocks of placed stops, grouped by the dimension id string from dimensionKey.
     */
    private static final Map<String, Set<BlockPos>> CARAVAN_STOPS = new HashMap<>();
    /**
     * Packed chunk positions already rolled for a stop, per dimension, so each fresh chunk gets at
     * most one roll per server run even if it loads again.
     */
    private static final Map<String, Set<Long>> GENERATED_STOP_CHUNKS = new HashMap<>();
    /**
     * Stop positions chosen in onChunkLoaded that still wait for their area to be loaded and clear
     * of players; processPendingStops drains them.
     */
    private static final Map<String, List<BlockPos>> PENDING_STOPS = new HashMap<>();
    /**
     * Advancement ids this class has seen as done for each player; grantAdvancementById clears an
     * entry when the player no longer has that advancement.
     */
    private static final Map<UUID, Set<String>> COMPLETED_ADVANCEMENTS = new HashMap<>();
    /**
     * Game tick before which a failed grant of an advancement is not retried, per player and
     * advancement id.
     */
    private static final Map<UUID, Map<String, Long>> ADVANCEMENT_RETRY_TICKS = new HashMap<>();

    private CaravanManager() {
    }

    /**
     * Config is loaded before the trade tables are reloaded and the maps are cleared, so tick
     * finds a loaded config from the first tick on.
     */
    public static void onServerStarted(MinecraftServer server, Path gameDir) {
        BetterCaravansConfig.load(gameDir);
        CaravanTradeManager.reload(server.getResourceManager());
        SERVER_STOPPING = false;
        PLAYER_SPAWN_TIMER.clear();
        CARAVANS.clear();
        CARAVAN_LEVELS.clear();
        CARAVAN_STOPS.clear();
        GENERATED_STOP_CHUNKS.clear();
        PENDING_STOPS.clear();
        COMPLETED_ADVANCEMENTS.clear();
        ADVANCEMENT_RETRY_TICKS.clear();
    }

    public static void onServerStopping() {
        SERVER_STOPPING = true;
    }

    /**
     * Player timers and stop discovery run first, then queued stops are placed, then each caravan
     * is advanced.
     */
    public static void tick(MinecraftServer server) {
        if (!BetterCaravansConfig.isLoaded() || SERVER_STOPPING) {
            return;
        }

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            tickPlayerSpawn(player);
            // Discovery runs once every 20 ticks of that player's level, about once per second,
            // since it scans every stop in the dimension.
            if (player.level().getGameTime() % 20L == 0L) {
                checkStopDiscovery(player);
            }
        }

        processPendingStops(server);

        List<UUID> toRemove = new ArrayList<>();
        // Iterate over a copy: tickCaravan may remove the caravan from CARAVANS.
        for (Map.Entry<UUID, CaravanData> entry : new ArrayList<>(CARAVANS.entrySet())) {
            // A trader that is missing from its level, for example because its chunk is not
            // loaded, counts the same as a dead one, and the caravan stops being tracked.
            WanderingTrader trader = findTrader(server, entry.getKey());
            if (trader == null || !trader.isAlive()) {
                toRemove.add(entry.getKey());
                continue;
            }
            tickCaravan(trader, entry.getValue());
        }
        // Removal happens after the loop so the map copy being walked stays consistent; removing a
        // key that tickCaravan already removed does nothing.
        for (UUID leaderId : toRemove) {
            CARAVANS.remove(leaderId);
            CARAVAN_LEVELS.remove(leaderId);
        }
    }

    /**
     * The requires check hides the whole tree from sources below gamemaster level or when commands
     * are off in config; each handler checks the config flag again through commandsEnabled.
     */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("bettercaravans")
                .requires(source -> source.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS)) && BetterCaravansConfig.enableCommands)
                .then(Commands.literal("spawn")
                        .executes(ctx -> spawnCommand(ctx, false))
                        .then(Commands.literal("here").executes(ctx -> spawnCommand(ctx, true))))
                .then(Commands.literal("despawn").executes(CaravanManager::despawnCommand))
                .then(Commands.literal("trade_reload").executes(CaravanManager::reloadTradesCommand))
                .then(Commands.literal("raid")
                        .then(Commands.literal("start").executes(CaravanManager::raidStartCommand))
                        .then(Commands.literal("kill_enemies").executes(CaravanManager::raidKillCommand)))
                .then(Commands.literal("stop")
                        .then(Commands.literal("place").executes(CaravanManager::stopPlaceCommand))
                        .then(Commands.literal("find").executes(CaravanManager::stopFindCommand)))
                .then(Commands.literal("info").executes(CaravanManager::infoCommand)));
    }

    /**
     * Counts a player as a raid participant only while the raid is active, so only players who hit
     * one of its pillagers share the reward in finishRaidSuccess.
     */
    public static void onAttackByPlayer(ServerPlayer player, Entity entity) {
        if (!(entity instanceof Pillager pillager)) {
            return;
        }

        // A pillager without the tag gives an empty string, which parseLeaderId turns into null,
        // so ordinary pillagers are ignored.
        UUID leaderId = parseLeaderId(pillager.getPersistentData().getString(TAG_RAID_LEADER).orElse(""));
        if (leaderId == null) {
            return;
        }

        CaravanData data = CARAVANS.get(leaderId);
        if (data != null && data.raidData != null && data.raidData.active) {
            data.raidData.participants.add(player.getUUID());
        }
    }

    /**
     * Kills are counted whether or not the raid is still active. tickRaid compares this count with
     * totalRaiders to decide between success and an abandoned raid.
     */
    public static void onEntityDeath(Entity entity) {
        if (!(entity instanceof Pillager pillager)) {
            return;
        }

        UUID leaderId = parseLeaderId(pillager.getPersistentData().getString(TAG_RAID_LEADER).orElse(""));
        if (leaderId == null) {
            return;
        }

        CaravanData data = CARAVANS.get(leaderId);
        if (data != null && data.raidData != null) {
            data.raidData.killedCount++;
        }
    }

    /**
     * The discount is applied again on each interaction for players with a positive discount. The
     * offers are shared, so any other player gets the base prices back.
     */
    public static void onPlayerInteractWithEntity(Player player, Entity entity) {
        // Only server-side players and wandering traders that lead a tracked caravan are handled.
        if (!(player instanceof ServerPlayer serverPlayer) || !(entity instanceof WanderingTrader trader)) {
            return;
        }

        CaravanData data = CARAVANS.get(trader.getUUID());
        if (data == null) {
            return;
        }

        Integer discount = data.discountByPlayer.get(serverPlayer.getUUID());
        boolean discounted = discount != null && discount > 0;

        for (MerchantOffer offer : trader.getOffers()) {
            ItemStack baseA = offer.getBaseCostA();
            // Example: base cost 20 emeralds and a 15% discount gives floor(20 × 0.15) = 3, so the
            // diff is −3; at 2% floor(0.4) is 0 and the max lifts it to 1. A player with no
            // positive discount gets a diff of 0, which restores base prices.
            int reduction = discounted ? Math.max(1, Mth.floor(baseA.getCount() * (discount / 100D))) : 0;
            applySpecialPriceDiscount(offer, -reduction);
        }
    }

    /**
     * Spawns a full caravan: the trader with its trades, then the trailing animals and villagers,
     * the leash chain and an optional golem. It returns false without spawning anything when the
     * config is not loaded, the server is stopping, the spot is too close to another caravan, or
     * the trader cannot be created.
     */
    public static boolean spawnCaravanNearPlayer(ServerLevel level, ServerPlayer player, boolean exactPosition) {
        if (!BetterCaravansConfig.isLoaded() || SERVER_STOPPING) {
            return false;
        }

        BlockPos playerPos = player.blockPosition();
        // Without the exact flag, the spot is a random point on a ring between the configured min
        // and max distances around the player, raised to the surface.
        BlockPos spawn = exactPosition
                ? playerPos
                : randomGroundPosition(level, playerPos, BetterCaravansConfig.spawnMinDistance, BetterCaravansConfig.spawnMaxDistance, level.getRandom());

        // Rejected before any entity is created, so a failed check leaves nothing behind in the
        // world.
        if (!isLocationUnique(level, spawn)) {
            return false;
        }

        WanderingTrader trader = EntityType.WANDERING_TRADER.create(level, EntitySpawnReason.EVENT);
        if (trader == null) {
            return false;
        }

        // The 0.5 offsets center the trader in the block, and the yaw is random.
        trader.snapTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, level.getRandom().nextFloat() * 360F, 0F);
        assignTrades(trader, level.getRandom());
        level.addFreshEntity(trader);

        CaravanData data = new CaravanData();
        data.birthTime = level.getGameTime();
        // Null when no village is found within the search radius; tickCaravan then steers by
        // wandering alone.
        data.targetPos = findVillageTarget(level, spawn).orElse(null);

        // A max of zero or less turns villagers off entirely; otherwise randomRange picks an
        // inclusive count.
        int villagerCount = BetterCaravansConfig.maxVillagers <= 0
                ? 0
                : randomRange(level.getRandom(), BetterCaravansConfig.minVillagers, BetterCaravansConfig.maxVillagers);
        // Heading from the spawn toward the village, or a random angle. groundPositionFromOffset
        // subtracts along it, so followers line up on the side facing away from the target.
        double behindAngle = resolveHeading(spawn, data.targetPos, level.getRandom());

        // Followers must be in the level before rebuildLeashChain, because it finds them by UUID
        // through level.getEntity.
        spawnStretchedCaravan(level, spawn, behindAngle, data, villagerCount);
        rebuildLeashChain(level, trader, data);
        spawnGolem(level, spawn, data);

        // The caravan is registered only after everything is spawned, so a tick never sees it half
        // built.
        CARAVANS.put(trader.getUUID(), data);
        CARAVAN_LEVELS.put(trader.getUUID(), level.dimension());
        return true;
    }

    /**
     * Each call takes one tick off the player's countdown. At zero the timer is reset first, so a
     * failed chance roll or a rejected spawn still waits a full new delay. The first call for a
     * player starts from a fresh random delay minus one.
     */
    private static void tickPlayerSpawn(ServerPlayer player) {
        UUID playerId = player.getUUID();
        int ticksLeft = PLAYER_SPAWN_TIMER.getOrDefault(playerId, randomSpawnDelayTicks(player.getRandom()));
        ticksLeft--;
        if (ticksLeft > 0) {
            PLAYER_SPAWN_TIMER.put(playerId, ticksLeft);
            return;
        }

        PLAYER_SPAWN_TIMER.put(playerId, randomSpawnDelayTicks(player.getRandom()));
        // Example: with spawnChance 0.25 the draw exceeds it about three times in four, so roughly
        // one timer expiry in four tries to spawn.
        if (player.getRandom().nextDouble() > BetterCaravansConfig.spawnChance) {
            return;
        }

        spawnCaravanNearPlayer(player.level(), player, false);
    }

    /**
     * Per-tick control of one caravan. Expiry and player distance are checked first and may remove
     * it. Then random pauses, stuck detection every 40 ticks and re-pathing every 10 ticks run,
     * and followers and the raid are updated on every tick.
     */
    private static void tickCaravan(WanderingTrader trader, CaravanData data) {
        ServerLevel level = (ServerLevel) trader.level();
        long now = level.getGameTime();

        // A day is 24000 ticks; example: a 3-day lifespan removes the caravan once 72000 ticks
        // have passed since birthTime.
        if (now - data.birthTime >= BetterCaravansConfig.caravanLifespanDays * 24000L) {
            removeCaravan(data, trader, "expired");
            return;
        }

        // Players are looked up only in the trader's own level, so a caravan with nobody inside
        // despawnDistance is removed on that tick.
        if (!isAnyPlayerNear(level, trader, BetterCaravansConfig.despawnDistance)) {
            removeCaravan(data, trader, "far_from_players");
            return;
        }

        if (now >= data.nextPauseCheckTick) {
            // The next check is scheduled before the roll; the max(1) keeps an interval of zero
            // from running the check every tick.
            data.nextPauseCheckTick = now + Math.max(1, BetterCaravansConfig.caravanPauseCheckIntervalSeconds) * 20L;
            // A new pause is rolled only when no pause is running. Example: pause 5–10 seconds
            // rolling 7 sets pauseUntilTick to now + 140.
            if (now >= data.pauseUntilTick && level.getRandom().nextDouble() <= BetterCaravansConfig.caravanPauseChance) {
                int pauseSeconds = randomRange(level.getRandom(), BetterCaravansConfig.caravanPauseMinSeconds, BetterCaravansConfig.caravanPauseMaxSeconds);
                data.pauseUntilTick = now + Math.max(1, pauseSeconds) * 20L;
            }
        }

        // While paused the leader stands still, but followers still close up and a raid keeps
        // running, so raiders are not frozen by a pause.
        if (now < data.pauseUntilTick) {
            trader.getNavigation().stop();
            updateFollowers(level, trader, data);
            tickRaid(trader, data, level);
            return;
        }

        if (now % 40L == 0L) {
            // Block positions are whole numbers, so a squared distance below 0.04 means the same
            // block. A check counts as stuck only when the leader has also finished its path.
            if (data.lastLeaderPos != null && data.lastLeaderPos.distSqr(trader.blockPosition()) < 0.04D && trader.getNavigation().isDone()) {
                data.stuckChecks++;
            } else {
                data.stuckChecks = 0;
            }
            data.lastLeaderPos = trader.blockPosition();
        }

        if (now % 10L == 0L) {
            BlockPos leaderTarget = resolveLeaderTarget(level, trader, data);
            boolean moving = trader.getNavigation().moveTo(
                    leaderTarget.getX() + 0.5D,
                    leaderTarget.getY(),
                    leaderTarget.getZ() + 0.5D,
                    BetterCaravansConfig.caravanMoveSpeed);

            // A failed path, or five stuck checks in a row (about 200 ticks), sends the leader
            // 32–56 blocks along a new travel direction to break out.
            if (!moving || data.stuckChecks >= 5) {
                // Clearing the timer means the next resolveLeaderTarget call picks a new wander
                // point instead of going back to the one that failed, unless a village target is
                // still more than 8 blocks away.
                data.wanderUntilTick = 0L;
                data.wanderTarget = directionalGroundPosition(level, trader.blockPosition(), data, 32.0D, 56.0D, level.getRandom());
                trader.getNavigation().moveTo(
                        data.wanderTarget.getX() + 0.5D,
                        data.wanderTarget.getY(),
                        data.wanderTarget.getZ() + 0.5D,
                        BetterCaravansConfig.caravanMoveSpeed);
                // Reset only after the detour is issued, so five new checks must pass before
                // another detour.
                data.stuckChecks = 0;
            }
        }

        updateFollowers(level, trader, data);
        tickRaid(trader, data, level);
    }

    /**
     * Advances an active raid, or otherwise counts how long players have stayed near the caravan
     * and may start one. Does nothing when mini raids are turned off in config.
     */
    private static void tickRaid(WanderingTrader trader, CaravanData data, ServerLevel level) {
        if (!BetterCaravansConfig.enableMiniRaids) {
            return;
        }
        if (data.raidData != null && data.raidData.active) {
            RaidData raidData = data.raidData;
            int aliveRaiders = 0;
            // The golem is the target while it lives, otherwise the trader. The target is
            // refreshed each tick so raiders switch over when the golem dies.
            Entity primaryTarget = resolveRaidTarget(level, trader, data.golemId);
            for (UUID raiderId : raidData.raiderIds) {
                Entity raider = level.getEntity(raiderId);
                // Raiders that are unloaded, removed or dead are skipped and do not count as
                // alive.
                if (!(raider instanceof Pillager pillager) || !pillager.isAlive()) {
                    continue;
                }
                aliveRaiders++;
                if (primaryTarget instanceof Mob mob) {
                    pillager.setTarget(mob);
                    pillager.getNavigation().moveTo(mob, BetterCaravansConfig.raiderMoveSpeed);
                }
                // Glowing is applied again every tick, so a short configured duration still keeps
                // raiders visible while they live.
                if (BetterCaravansConfig.enableRaidersGlow) {
                    pillager.addEffect(new MobEffectInstance(MobEffects.GLOWING,
                            BetterCaravansConfig.raidersGlowDurationTicks,
                            0,
                            false,
                            false));
                }
            }

            // With no raider left, the raid succeeds if enough kills were counted; otherwise, for
            // example when raiders were removed without dying, it is dropped with no reward.
            if (aliveRaiders == 0) {
                if (raidData.killedCount >= raidData.totalRaiders) {
                    finishRaidSuccess(trader, data, level);
                } else {
                    data.raidData = null;
                }
            }
            return;
        }

        long now = level.getGameTime();
        // Raid triggering runs only on multiples of the check interval; the max(1) guards the
        // modulo against zero.
        if (now % Math.max(1, BetterCaravansConfig.checkIntervalTicks) != 0L) {
            return;
        }

        // Any gap in player presence resets the counter, so players must stay within the detection
        // radius for the whole trigger time.
        if (!isAnyPlayerNear(level, trader, BetterCaravansConfig.playerDetectionRadius)) {
            data.nearPlayerTicks = 0;
            return;
        }

        data.nearPlayerTicks += BetterCaravansConfig.checkIntervalTicks;
        // Example: a 20-tick interval and 30 trigger seconds need 600 ticks, which is 30 checks in
        // a row with a player near.
        if (data.nearPlayerTicks < BetterCaravansConfig.raidTriggerSeconds * 20) {
            return;
        }
        // Reset before the chance roll, so a failed roll waits a full trigger period before the
        // next one.
        data.nearPlayerTicks = 0;

        if (level.getRandom().nextDouble() > BetterCaravansConfig.raidChance) {
            return;
        }

        startRaid(trader, data, level);
    }

    /**
     * Spawns totalRaiders pillagers around the trader, tags each one with the trader's UUID so the
     * death and attack hooks find this caravan, aims them at the golem or trader, and stores the
     * new raid on the caravan.
     */
    private static void startRaid(WanderingTrader trader, CaravanData data, ServerLevel level) {
        RaidData raidData = new RaidData();
        raidData.active = true;
        raidData.totalRaiders = randomRange(level.getRandom(), BetterCaravansConfig.minRaiders, BetterCaravansConfig.maxRaiders);

        Entity priorityTarget = resolveRaidTarget(level, trader, data.golemId);
        for (int i = 0; i < raidData.totalRaiders; i++) {
            // Each raider gets its own random surface spot on a ring from raidSpawnRadius out to 8
            // blocks beyond it.
            BlockPos raiderPos = randomGroundPosition(level, trader.blockPosition(), BetterCaravansConfig.raidSpawnRadius, BetterCaravansConfig.raidSpawnRadius + 8.0D, level.getRandom());
            Pillager raider = EntityType.PILLAGER.create(level, EntitySpawnReason.EVENT);
            if (raider == null) {
                continue;
            }
            raider.snapTo(raiderPos.getX() + 0.5D, raiderPos.getY(), raiderPos.getZ() + 0.5D, level.getRandom().nextFloat() * 360F, 0F);
            // The tag is written before addFreshEntity, so it is present from the pillager's first
            // tick in the world.
            raider.getPersistentData().putString(TAG_RAID_LEADER, trader.getUUID().toString());
            if (priorityTarget instanceof Mob mob) {
                raider.setTarget(mob);
                raider.getNavigation().moveTo(mob, BetterCaravansConfig.raiderMoveSpeed);
            }
            if (BetterCaravansConfig.enableRaidersGlow) {
                raider.addEffect(new MobEffectInstance(MobEffects.GLOWING,
                        BetterCaravansConfig.raidersGlowDurationTicks,
                        0,
                        false,
                        false));
            }
            level.addFreshEntity(raider);
            raidData.raiderIds.add(raider.getUUID());
        }

        data.raidData = raidData;
        playRaidStartSound(level, trader.blockPosition());
    }

    /**
     * Rewards every online participant with XP, a random discount on this caravan's trades and a
     * message, and plays the win sound near the trader. raidData is cleared first, so the next
     * tickRaid starts counting toward a new raid.
     */
    private static void finishRaidSuccess(WanderingTrader trader, CaravanData data, ServerLevel level) {
        RaidData raidData = data.raidData;
        data.raidData = null;
        SoundEvent winSound = resolveSound(BetterCaravansConfig.raidWinSound);

        for (UUID playerId : raidData.participants) {
            // Participants who have left the server are skipped and get nothing.
            ServerPlayer participant = level.getServer().getPlayerList().getPlayer(playerId);
            if (participant == null) {
                continue;
            }

            int totalXp = BetterCaravansConfig.xpRewardForRaid;
            // The bonus XP is given only when this call newly grants the advancement; a player who
            // already has it gets the base raid XP alone.
            if (grantAdvancementById(participant, BetterCaravansConfig.raidRewardAdvancementId)) {
                totalXp += BetterCaravansConfig.xpRewardForAdvancement;
            }
            participant.giveExperiencePoints(totalXp);

            int discount = randomRange(level.getRandom(), BetterCaravansConfig.minDiscountPercent, BetterCaravansConfig.maxDiscountPercent);
            // Replaces any earlier discount this player had on this caravan;
            // onPlayerInteractWithEntity applies it on the next trade screen.
            data.discountByPlayer.put(playerId, discount);

            // The win sound plays only for participants within soundRadius of the trader, and only
            // if the configured sound id resolves.
            if (winSound != null && participant.distanceToSqr(trader) <= (BetterCaravansConfig.soundRadius * BetterCaravansConfig.soundRadius)) {
                participant.level().playSound(null, participant.blockPosition(), winSound, SoundSource.NEUTRAL, 1.0F, 1.0F);
            }

            participant.sendSystemMessage(Component.translatable("message.bettercaravans.discount_awarded", discount));
        }
    }

    /**
     * Lays the caravan out in a line behind the start, alternating animal groups and villagers 2.8
     * blocks apart. Example: one animal per group and two villagers gives an animal at 2.8, a
     * villager at 5.6, an animal at 8.4, a villager at 11.2 and an animal at 14.0.
     */
    private static void spawnStretchedCaravan(ServerLevel level, BlockPos start, double behindAngle, CaravanData data, int villagerCount) {
        double spacing = 2.8D;
        double behindDistance = 2.8D;
        List<UUID> chestedCandidates = new ArrayList<>();

        // The group before the first villager sits directly behind the trader, so animals lead and
        // trail the villagers.
        behindDistance = spawnAnimalGroup(level, start, behindAngle, data, chestedCandidates, behindDistance);

        for (int i = 0; i < villagerCount; i++) {
            BlockPos villagerPos = groundPositionFromOffset(level, start, behindAngle, behindDistance);
            Villager villager = EntityType.VILLAGER.create(level, EntitySpawnReason.EVENT);
            if (villager != null) {
                float yaw = (float) Math.toDegrees(behindAngle);
                villager.snapTo(villagerPos.getX() + 0.5D, villagerPos.getY(), villagerPos.getZ() + 0.5D, yaw, 0F);
                level.addFreshEntity(villager);
                // Villagers follow the line but are never added to the leash chain, and only
                // animals can receive chests.
                data.villagerIds.add(villager.getUUID());
                data.followerIds.add(villager.getUUID());
            }
            behindDistance += spacing;

            behindDistance = spawnAnimalGroup(level, start, behindAngle, data, chestedCandidates, behindDistance);
        }

        assignAnimalChests(level, chestedCandidates);
    }

    /**
     * Spawns one random-sized group, each animal 2.8 blocks behind the last, and returns the
     * distance where the next entity should go. Each animal is added to the follower list, the
     * leash chain, and to the chest candidates if it is a chested horse type.
     */
    private static double spawnAnimalGroup(ServerLevel level, BlockPos start, double behindAngle, CaravanData data, List<UUID> chestedCandidates, double behindDistance) {
        int animalsAtPoint = BetterCaravansConfig.maxAnimals <= 0
                ? 0
                : randomRange(level.getRandom(), BetterCaravansConfig.minAnimals, BetterCaravansConfig.maxAnimals);
        for (int j = 0; j < animalsAtPoint; j++) {
            BlockPos pos = groundPositionFromOffset(level, start, behindAngle, behindDistance);
            // The animal type is chosen per spawn position, so a line crossing a biome border can
            // mix kinds.
            EntityType<? extends Mob> animalType = chooseAnimalType(level, pos);
            Mob animal = animalType.create(level, EntitySpawnReason.EVENT);
            if (animal != null) {
                float yaw = (float) Math.toDegrees(behindAngle);
                animal.snapTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yaw, 0F);
                level.addFreshEntity(animal);
                data.animalIds.add(animal.getUUID());
                data.followerIds.add(animal.getUUID());
                data.leashChainIds.add(animal.getUUID());
                if (animal instanceof AbstractChestedHorse) {
                    chestedCandidates.add(animal.getUUID());
                }
            }
            behindDistance += 2.8D;
        }
        return behindDistance;
    }

    /**
     * Gives chests to a random subset of the chested candidates: a Fisher–Yates shuffle, then the
     * first chestedCount entries. The count is capped at the number of candidates.
     */
    private static void assignAnimalChests(ServerLevel level, List<UUID> chestedCandidates) {
        if (!BetterCaravansConfig.enableChestedAnimals || chestedCandidates.isEmpty()) {
            return;
        }
        List<UUID> shuffled = new ArrayList<>(chestedCandidates);
        for (int i = shuffled.size() - 1; i > 0; i--) {
            int j = level.getRandom().nextInt(i + 1);
            UUID temp = shuffled.get(i);
            shuffled.set(i, shuffled.get(j));
            shuffled.set(j, temp);
        }
        int chestedCount = Math.min(shuffled.size(), randomRange(level.getRandom(), BetterCaravansConfig.minChestedAnimals, BetterCaravansConfig.maxChestedAnimals));
        for (int i = 0; i < chestedCount; i++) {
            // An entity that cannot be found by UUID, or is no longer a chested horse type, is
            // skipped and still uses up one of the chosen slots.
            Entity chestedEntity = level.getEntity(shuffled.get(i));
            if (chestedEntity instanceof AbstractChestedHorse chestedHorse) {
                chestedHorse.setChest(true);
                // setChest only marks the chest; the inventory is made again to get its slots.
                recreateAnimalInventory(chestedHorse);
                fillChestedAnimalLoot(level, chestedHorse);
            }
        }
    }

    /**
     * Fills a chested animal's inventory with biome-themed or generic loot, depending on config.
     * Nothing happens when loot is off or no container can be found by reflection.
     */
    private static void fillChestedAnimalLoot(ServerLevel level, AbstractChestedHorse animal) {
        if (!BetterCaravansConfig.enableChestedAnimalLoot) {
            return;
        }
        Container container = resolveAnimalContainer(animal);
        if (container == null) {
            return;
        }
        // A container larger than two slots gets loot only from slot 2 on, leaving slots 0 and 1
        // empty; a smaller one is filled from slot 0.
        int firstInventorySlot = container.getContainerSize() > 2 ? 2 : 0;
        if (BetterCaravansConfig.enableBiomeChestedAnimalLoot) {
            applyBiomeThemedChestedLoot(level, animal.blockPosition(), container, firstInventorySlot);
            return;
        }
        applyGenericChestedLoot(level, container, firstInventorySlot);
    }

    /**
     * Wheat and hay are always tried; a rolled count of zero makes an empty stack that
     * scatterIntoContainerRange skips. Emerald and leather are added only when their count is
     * positive.
     */
    private static void applyGenericChestedLoot(ServerLevel level, Container container, int firstInventorySlot) {
        ItemStack wheat = new ItemStack(Items.WHEAT, randomRange(level.getRandom(), BetterCaravansConfig.chestedLootWheatMin, BetterCaravansConfig.chestedLootWheatMax));
        scatterIntoContainerRange(container, wheat, level.getRandom(), firstInventorySlot);

        ItemStack hay = new ItemStack(Items.HAY_BLOCK, randomRange(level.getRandom(), BetterCaravansConfig.chestedLootHayMin, BetterCaravansConfig.chestedLootHayMax));
        scatterIntoContainerRange(container, hay, level.getRandom(), firstInventorySlot);

        int emerald = randomRange(level.getRandom(), BetterCaravansConfig.chestedLootEmeraldMin, BetterCaravansConfig.chestedLootEmeraldMax);
        if (emerald > 0) {
            scatterIntoContainerRange(container, new ItemStack(Items.EMERALD, emerald), level.getRandom(), firstInventorySlot);
        }

        int leather = randomRange(level.getRandom(), BetterCaravansConfig.chestedLootLeatherMin, BetterCaravansConfig.chestedLootLeatherMax);
        if (leather > 0) {
            scatterIntoContainerRange(container, new ItemStack(Items.LEATHER, leather), level.getRandom(), firstInventorySlot);
        }
    }

    /**
     * Picks the loot list for the biome at the animal's position; anything that is neither desert
     * nor cold uses the temperate list.
     */
    private static void applyBiomeThemedChestedLoot(ServerLevel level, BlockPos pos, Container container, int firstInventorySlot) {
        BiomeLootProfile profile = biomeLootProfile(level, pos);
        if (profile == BiomeLootProfile.DESERT) {
            scatterConfigLootList(container, level.getRandom(), BetterCaravansConfig.desertChestLoot, firstInventorySlot);
            return;
        }
        if (profile == BiomeLootProfile.COLD) {
            scatterConfigLootList(container, level.getRandom(), BetterCaravansConfig.coldChestLoot, firstInventorySlot);
            return;
        }
        scatterConfigLootList(container, level.getRandom(), BetterCaravansConfig.temperateChestLoot, firstInventorySlot);
    }

    /**
     * Each entry is parsed and placed on its own, so one bad entry skips only itself.
     */
    private static void scatterConfigLootList(Container container, RandomSource random, List<String> lootEntries, int firstInventorySlot) {
        if (lootEntries == null || lootEntries.isEmpty()) {
            return;
        }
        for (String entry : lootEntries) {
            scatterConfigLootEntry(container, random, entry, firstInventorySlot);
        }
    }

    /**
     * An entry is dropped when it does not parse, its id is not valid, the item is not registered
     * or is air, or its rolled count is zero or less.
     */
    private static void scatterConfigLootEntry(Container container, RandomSource random, String encodedEntry, int firstInventorySlot) {
        LootSpec spec = parseLootSpec(encodedEntry);
        if (spec == null) {
            return;
        }
        Identifier itemId = Identifier.tryParse(spec.itemId());
        if (itemId == null) {
            return;
        }
        Holder.Reference<Item> item = BuiltInRegistries.ITEM.get(itemId).orElse(null);
        if (item == null || item.value() == Items.AIR) {
            return;
        }
        int count = randomRange(random, spec.min(), spec.max());
        if (count <= 0) {
            return;
        }
        scatterIntoContainerRange(container, new ItemStack(item, count), random, firstInventorySlot);
    }

    /**
     * Entries read "item,min,max". Parts past the third are ignored, and a reversed range is
     * swapped. Example: "minecraft:bread, 5, 2" becomes bread with min 2 and max 5. Fewer than
     * three parts, an empty id or a number that does not parse gives null.
     */
    private static LootSpec parseLootSpec(String encodedEntry) {
        if (encodedEntry == null) {
            return null;
        }
        String[] parts = encodedEntry.split(",");
        if (parts.length < 3) {
            return null;
        }
        String itemId = parts[0].trim();
        if (itemId.isEmpty()) {
            return null;
        }
        try {
            int min = Integer.parseInt(parts[1].trim());
            int max = Integer.parseInt(parts[2].trim());
            if (max < min) {
                int tmp = min;
                min = max;
                max = tmp;
            }
            return new LootSpec(itemId, min, max);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Sorts the biome by substrings of its registry path. Desert and badlands are tested first, so
     * they win over the cold words. A biome with no registry key counts as "plains", which is
     * temperate. Example: "snowy_taiga" contains "snow" and is COLD.
     */
    private static BiomeLootProfile biomeLootProfile(ServerLevel level, BlockPos pos) {
        String biomePath = level.getBiome(pos).unwrapKey().map(key -> key.identifier().getPath()).orElse("plains");
        if (biomePath.contains("desert") || biomePath.contains("badlands")) {
            return BiomeLootProfile.DESERT;
        }
        if (biomePath.contains("snow") || biomePath.contains("frozen") || biomePath.contains("mountain")) {
            return BiomeLootProfile.COLD;
        }
        return BiomeLootProfile.TEMPERATE;
    }

    /**
     * createInventory is protected, so it is looked up by name from the runtime class up through
     * its superclasses. Any failure leaves the old inventory.
     */
    private static void recreateAnimalInventory(AbstractChestedHorse animal) {
        try {
            // The search goes from the runtime class up through each superclass and calls the
            // first zero-argument createInventory it finds, then stops.
            for (Class<?> cls = animal.getClass(); cls != null; cls = cls.getSuperclass()) {
                for (Method method : cls.getDeclaredMethods()) {
                    if (method.getName().equals("createInventory") && method.getParameterCount() == 0) {
                        method.setAccessible(true);
                        method.invoke(animal);
                        return;
                    }
                }
            }
        } catch (Exception ignored) {
            // The loot then goes into the slots the old inventory has.
        }
    }

    /**
     * Finds the animal's inventory by calling, from the subclass upward, zero-argument methods
     * whose declared return type is a Container until one returns a Container. Within one class
     * the method order of getDeclaredMethods is unspecified. Any reflection failure gives null.
     */
    private static Container resolveAnimalContainer(AbstractChestedHorse animal) {
        try {
            Class<?> cls = animal.getClass();
            while (cls != null) {
                for (Method method : cls.getDeclaredMethods()) {
                    if (method.getParameterCount() != 0 || !Container.class.isAssignableFrom(method.getReturnType())) {
                        continue;
                    }
                    method.setAccessible(true);
                    Object value = method.invoke(animal);
                    if (value instanceof Container container) {
                        return container;
                    }
                }
                cls = cls.getSuperclass();
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Leashes each animal in the chain to the one before it, and the first one to the trader.
     * Entities that cannot be found are skipped without taking the holder role, so the next animal
     * links to the last one found.
     */
    private static void rebuildLeashChain(ServerLevel level, WanderingTrader trader, CaravanData data) {
        Entity prev = trader;
        for (UUID id : data.leashChainIds) {
            Entity current = level.getEntity(id);
            if (!(current instanceof Mob mob) || prev == null) {
                continue;
            }
            double dSqr = mob.distanceToSqr(prev);
            if (dSqr > LEASH_SNAP_DISTANCE_SQR) {
                prev = mob;
                continue;
            }
            if (dSqr <= LEASH_REATTACH_DISTANCE_SQR) {
                ensureLeashedTo(mob, prev);
            }
            prev = mob;
        }
    }

    /**
     * Leash links are refreshed first, then each follower walks to the one before it in spawn
     * order, with the trader at the head. A follower within 2 blocks (4 squared) of its
     * predecessor gets no new path.
     */
    private static void updateFollowers(ServerLevel level, WanderingTrader trader, CaravanData data) {
        rebuildLeashChain(level, trader, data);

        Entity prev = trader;
        for (UUID follower : data.followerIds) {
            Entity currentEntity = level.getEntity(follower);
            // When the predecessor is not alive, prev is not moved forward, so every later
            // follower in the list is also skipped on this tick.
            if (!(currentEntity instanceof Mob current) || prev == null || !prev.isAlive()) {
                continue;
            }

            double dSqr = current.distanceToSqr(prev);
            double speed = resolveFollowerSpeed(currentEntity, dSqr);
            if (dSqr > 4.0D) {
                current.getNavigation().moveTo(prev, speed);
            }
            prev = current;
        }
    }

    /**
     * Lagging followers speed up by distance to the one ahead. Example: base 0.5 at a squared
     * distance of 50, about 7 blocks, is above 36, so the speed is 0.8. Beyond 10 blocks it
     * doubles, and beyond 4 blocks it is 1.25 times.
     */
    private static double resolveFollowerSpeed(Entity entity, double distanceSqr) {
        double base = entity instanceof Villager ? BetterCaravansConfig.villagerMoveSpeed : BetterCaravansConfig.caravanMoveSpeed;
        if (distanceSqr > LEASH_REATTACH_DISTANCE_SQR) {
            return base * 2.0D;
        }
        if (distanceSqr > 36.0D) {
            return base * 1.6D;
        }
        if (distanceSqr > 16.0D) {
            return base * 1.25D;
        }
        return base;
    }

    /**
     * The leash is set only when the mob is unleashed or held by another entity, so calling this
     * every tick does not attach the leash again each time.
     */
    private static void ensureLeashedTo(Mob mob, Entity holder) {
        if (holder == null) {
            return;
        }
        if (!mob.isLeashed() || mob.getLeashHolder() != holder) {
            mob.setLeashedTo(holder, true);
        }
    }

    /**
     * The golem spawns at most once per caravan, on a chance roll. It is placed 2.5 blocks
     * diagonally from the spawn at the spawn's Y, with no surface lookup.
     */
    private static void spawnGolem(ServerLevel level, BlockPos center, CaravanData data) {
        if (!BetterCaravansConfig.enableGolemGuard) {
            return;
        }
        if (level.getRandom().nextDouble() > BetterCaravansConfig.golemSpawnChance) {
            return;
        }

        IronGolem golem = EntityType.IRON_GOLEM.create(level, EntitySpawnReason.EVENT);
        if (golem == null) {
            return;
        }
        golem.snapTo(center.getX() + 2.5D, center.getY(), center.getZ() + 2.5D, level.getRandom().nextFloat() * 360F, 0F);
        level.addFreshEntity(golem);
        data.golemId = golem.getUUID();
    }

    /**
     * Draws a weighted random set of trade entries without replacement and turns each into a
     * MerchantOffer. Entries with unknown or air items are skipped but still use up a draw. When
     * nothing usable comes out, the trader gets a single bread trade. Returns without changing the
     * trader when no entries are loaded.
     */
    private static void assignTrades(WanderingTrader trader, RandomSource random) {
        List<CaravanTradeEntry> entries = CaravanTradeManager.getEntries();
        if (entries.isEmpty()) {
            return;
        }

        // Example: 10 loaded entries with trades set to 3–5 rolling 4 gives four draws; with only
        // 2 entries the count drops to 2.
        int tradesCount = Math.min(entries.size(), randomRange(random, BetterCaravansConfig.minTrades, BetterCaravansConfig.maxTrades));
        MerchantOffers offers = new MerchantOffers();
        List<CaravanTradeEntry> pool = new ArrayList<>(entries);

        for (int i = 0; i < tradesCount && !pool.isEmpty(); i++) {
            CaravanTradeEntry chosen = chooseWeighted(pool, random);
            if (chosen == null) {
                break;
            }
            // Removing the chosen entry from the pool keeps a trader from offering the same trade
            // twice.
            pool.remove(chosen);

            Holder.Reference<Item> buyItem = BuiltInRegistries.ITEM.get(chosen.buyItem()).orElse(null);
            Holder.Reference<Item> sellItem = BuiltInRegistries.ITEM.get(chosen.sellItem()).orElse(null);
            if (buyItem == null || sellItem == null) {
                continue;
            }
            if (buyItem.value() == Items.AIR || sellItem.value() == Items.AIR) {
                continue;
            }

            ItemStack costA = new ItemStack(buyItem, chosen.buyCount());
            ItemStack result = new ItemStack(sellItem, chosen.sellCount());
            MerchantOffer offer = createOffer(costA, result, chosen.maxUses(), chosen.villagerXp(), chosen.priceMultiplier());
            if (offer != null) {
                offers.add(offer);
            }
        }

        if (offers.isEmpty()) {
            // Fallback offer: 1 emerald for 4 bread, 12 uses, 1 XP and a 0.05 price multiplier. It
            // is added only if the offer factory works.
            MerchantOffer fallback = createOffer(new ItemStack(Items.EMERALD, 1), new ItemStack(Items.BREAD, 4), 12, 1, 0.05F);
            if (fallback != null) {
                offers.add(fallback);
            }
        }

        // The trader's own offer list is emptied and refilled, replacing the trades it was created
        // with.
        MerchantOffers current = trader.getOffers();
        current.clear();
        current.addAll(offers);
    }

    /**
     * Weights below 1 count as 1, so every entry can still be picked. Example: weights 5, 1, 0
     * give a total of 7; picks 0–4 choose the first, 5 the second and 6 the third. An empty list
     * gives null.
     */
    private static CaravanTradeEntry chooseWeighted(List<CaravanTradeEntry> entries, RandomSource random) {
        int totalWeight = 0;
        for (CaravanTradeEntry entry : entries) {
            totalWeight += Math.max(1, entry.weight());
        }
        if (totalWeight <= 0) {
            return null;
        }

        int pick = random.nextInt(totalWeight);
        int cursor = 0;
        for (CaravanTradeEntry entry : entries) {
            cursor += Math.max(1, entry.weight());
            if (pick < cursor) {
                return entry;
            }
        }
        return entries.get(0);
    }

    /**
     * True when no tracked trader in the same dimension lies within minDistanceBetweenCaravans of
     * the spot. Traders that are not loaded are ignored by this check.
     */
    private static boolean isLocationUnique(ServerLevel level, BlockPos pos) {
        double minDistSqr = BetterCaravansConfig.minDistanceBetweenCaravans * BetterCaravansConfig.minDistanceBetweenCaravans;
        ResourceKey<Level> dim = level.dimension();
        for (Map.Entry<UUID, ResourceKey<Level>> entry : CARAVAN_LEVELS.entrySet()) {
            if (!dim.equals(entry.getValue())) {
                continue;
            }
            Entity traderEntity = level.getEntity(entry.getKey());
            if (traderEntity instanceof WanderingTrader trader) {
                if (trader.distanceToSqr(pos.getX(), pos.getY(), pos.getZ()) <= minDistSqr) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Uses the server's structure search for the village tag; any exception from it is treated as
     * no village.
     */
    private static Optional<BlockPos> findVillageTarget(ServerLevel level, BlockPos from) {
        try {
            return Optional.ofNullable(level.findNearestMapStructure(StructureTags.VILLAGE, from, BetterCaravansConfig.villageSearchRadius, false));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * Heads for the village while it is more than 8 blocks away (64 squared). After that, or with
     * no village, it keeps a wander point and replaces it when there is none, when the leader is
     * within 6 blocks of it, or when its time is up. A new point is a known stop half the time if
     * one is in range, or else a point along the drifting travel direction.
     */
    private static BlockPos resolveLeaderTarget(ServerLevel level, WanderingTrader trader, CaravanData data) {
        BlockPos targetPos = data.targetPos;
        if (targetPos != null && trader.blockPosition().distSqr(targetPos) > 64.0D) {
            return targetPos;
        }

        long now = level.getGameTime();
        boolean needNewWander = data.wanderTarget == null
                || trader.blockPosition().distSqr(data.wanderTarget) < 36.0D
                || now >= data.wanderUntilTick;
        if (needNewWander) {
            BlockPos stopTarget = nearestStop(level, trader.blockPosition(), BetterCaravansConfig.villageSearchRadius * 2.0D);
            if (stopTarget != null && level.getRandom().nextBoolean()) {
                data.wanderTarget = stopTarget;
            } else {
                data.wanderTarget = directionalGroundPosition(
                        level,
                        trader.blockPosition(),
                        data,
                        BetterCaravansConfig.caravanWanderMinDistance,
                        BetterCaravansConfig.caravanWanderMaxDistance,
                        level.getRandom());
            }
            int nextWanderSeconds = randomRange(level.getRandom(), BetterCaravansConfig.caravanWanderMinSeconds, BetterCaravansConfig.caravanWanderMaxSeconds);
            // Example: wander 20–40 seconds rolling 30 keeps this point for 600 ticks unless the
            // leader reaches it first.
            data.wanderUntilTick = now + nextWanderSeconds * 20L;
        }
        return data.wanderTarget;
    }

    /**
     * Keeps the caravan heading one general way: a first call, or one in five calls, picks a new
     * random heading, and otherwise it turns by at most ±0.175 radians (about 10 degrees). The
     * point lies minDist to maxDist along that heading at surface height.
     */
    private static BlockPos directionalGroundPosition(ServerLevel level, BlockPos around, CaravanData data, double minDist, double maxDist, RandomSource random) {
        if (data.travelDirection == null || random.nextDouble() < 0.2D) {
            data.travelDirection = random.nextDouble() * Math.PI * 2.0D;
        } else {
            data.travelDirection += (random.nextDouble() - 0.5D) * 0.35D;
        }
        double distance = Mth.lerp(random.nextDouble(), minDist, maxDist);
        int x = around.getX() + (int) Math.round(Math.cos(data.travelDirection) * distance);
        int z = around.getZ() + (int) Math.round(Math.sin(data.travelDirection) * distance);
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y, z);
    }

    /**
     * Returns the stop in this dimension closest to the position, counting only stops strictly
     * closer than maxDistance; otherwise null.
     */
    private static BlockPos nearestStop(ServerLevel level, BlockPos around, double maxDistance) {
        String dim = dimensionKey(level);
        Set<BlockPos> stops = CARAVAN_STOPS.get(dim);
        if (stops == null || stops.isEmpty()) {
            return null;
        }
        BlockPos best = null;
        double bestDist = maxDistance * maxDistance;
        for (BlockPos stop : stops) {
            double d = around.distSqr(stop);
            if (d < bestDist) {
                bestDist = d;
                best = stop;
            }
        }
        return best;
    }

    /**
     * atan2 gives the angle in the XZ plane from the spawn to the target. Example: a target 10
     * blocks east with the same Z gives 0 radians.
     */
    private static double resolveHeading(BlockPos center, BlockPos target, RandomSource random) {
        if (target == null) {
            return random.nextDouble() * Math.PI * 2.0D;
        }
        return Math.atan2(target.getZ() - center.getZ(), target.getX() - center.getX());
    }

    /**
     * Steps backDistance against the angle and takes the surface height there. Example: center
     * (100, 64, 100), angle 0 and distance 5.6 give x = floor(94.4) = 94 and z = 100, west of a
     * caravan heading east.
     */
    private static BlockPos groundPositionFromOffset(ServerLevel level, BlockPos center, double angle, double backDistance) {
        double x = center.getX() - Math.cos(angle) * backDistance;
        double z = center.getZ() - Math.sin(angle) * backDistance;
        int ix = Mth.floor(x);
        int iz = Mth.floor(z);
        int iy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ix, iz);
        return new BlockPos(ix, iy, iz);
    }

    /**
     * Gives camels in desert and badlands, llamas in snowy, frozen and mountain biomes, and mules
     * elsewhere or when biome animals are off. It uses the same substring test as
     * biomeLootProfile.
     */
    private static EntityType<? extends Mob> chooseAnimalType(ServerLevel level, BlockPos pos) {
        if (!BetterCaravansConfig.enableBiomeSpecificAnimals) {
            return EntityType.MULE;
        }

        String biomePath = level.getBiome(pos).unwrapKey().map(key -> key.identifier().getPath()).orElse("plains");
        if (biomePath.contains("desert") || biomePath.contains("badlands")) {
            return EntityType.CAMEL;
        }
        if (biomePath.contains("snow") || biomePath.contains("frozen") || biomePath.contains("mountain")) {
            return EntityType.LLAMA;
        }
        return EntityType.MULE;
    }

    /**
     * A random angle and a distance between minDist and maxDist pick the column; Y is the top
     * motion-blocking block there, ignoring leaves.
     */
    private static BlockPos randomGroundPosition(ServerLevel level, BlockPos center, double minDist, double maxDist, RandomSource random) {
        double angle = random.nextDouble() * Math.PI * 2.0D;
        double distance = Mth.lerp(random.nextDouble(), minDist, maxDist);
        int guessX = center.getX() + (int) Math.round(Math.cos(angle) * distance);
        int guessZ = center.getZ() + (int) Math.round(Math.sin(angle) * distance);
        int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, guessX, guessZ);
        return new BlockPos(guessX, topY, guessZ);
    }

    /**
     * Converts a random number of seconds into ticks and enforces at least 20 ticks. Example: a
     * range of 0–0 seconds still gives 20.
     */
    private static int randomSpawnDelayTicks(RandomSource random) {
        int delaySeconds = randomRange(random, BetterCaravansConfig.minSpawnDelaySeconds, BetterCaravansConfig.maxSpawnDelaySeconds);
        return Math.max(20, delaySeconds * 20);
    }

    /**
     * Inclusive on both ends. Example: 2 to 4 uses nextInt(3), giving 2, 3 or 4. When max is not
     * above min, min is returned, so a reversed config range gives the min value.
     */
    private static int randomRange(RandomSource random, int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt((max - min) + 1);
    }

    /**
     * Only players in the entity's own level count; an empty level gives false.
     */
    private static boolean isAnyPlayerNear(ServerLevel level, Entity entity, double radius) {
        double radiusSqr = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(entity) <= radiusSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to the trader when the caravan has no golem or the golem cannot be found or is
     * dead.
     */
    private static Entity resolveRaidTarget(ServerLevel level, WanderingTrader trader, UUID golemId) {
        if (golemId != null) {
            Entity golem = level.getEntity(golemId);
            if (golem instanceof IronGolem ironGolem && ironGolem.isAlive()) {
                return ironGolem;
            }
        }
        return trader;
    }

    /**
     * An id that does not parse or is not a registered sound gives null, and callers then play
     * nothing.
     */
    private static SoundEvent resolveSound(String id) {
        Identifier soundId = Identifier.tryParse(id);
        if (soundId == null) {
            return null;
        }
        return BuiltInRegistries.SOUND_EVENT.get(soundId).map(Holder::value).orElse(null);
    }

    /**
     * Plays the configured start sound to each player in the level within raidStartSoundRadius, at
     * the player's own position, using the configured volume and pitch.
     */
    private static void playRaidStartSound(ServerLevel level, BlockPos position) {
        if (!BetterCaravansConfig.enableRaidStartSound) {
            return;
        }
        SoundEvent soundEvent = resolveSound(BetterCaravansConfig.raidStartSound);
        if (soundEvent == null) {
            return;
        }

        double radiusSqr = BetterCaravansConfig.raidStartSoundRadius * BetterCaravansConfig.raidStartSoundRadius;
        for (ServerPlayer player : level.players()) {
            if (player.blockPosition().distSqr(position) <= radiusSqr) {
                player.level().playSound(
                        null,
                        player.blockPosition(),
                        soundEvent,
                        SoundSource.HOSTILE,
                        BetterCaravansConfig.raidStartSoundVolume,
                        BetterCaravansConfig.raidStartSoundPitch);
            }
        }
    }

    /**
     * Discards the trader and every villager, animal, golem and current raider of the caravan that
     * can be found in the trader's level, then stops tracking it. Entities that are not loaded at
     * that moment are not found and stay in the world.
     */
    private static void removeCaravan(CaravanData data, WanderingTrader trader, String reason) {
        ServerLevel level = (ServerLevel) trader.level();
        trader.discard();

        for (UUID id : data.villagerIds) {
            Entity entity = level.getEntity(id);
            if (entity != null) {
                entity.discard();
            }
        }
        for (UUID id : data.animalIds) {
            Entity entity = level.getEntity(id);
            if (entity != null) {
                entity.discard();
            }
        }
        if (data.golemId != null) {
            Entity golem = level.getEntity(data.golemId);
            if (golem != null) {
                golem.discard();
            }
        }

        if (data.raidData != null) {
            for (UUID raiderId : data.raidData.raiderIds) {
                Entity raider = level.getEntity(raiderId);
                if (raider != null) {
                    raider.discard();
                }
            }
        }

        CARAVANS.remove(trader.getUUID());
        CARAVAN_LEVELS.remove(trader.getUUID());
        BetterCaravans.LOGGER.debug("Removed caravan {} due to {}", trader.getUUID(), reason);
    }

    /**
     * Grants the stop advancement when the player stands within 10 blocks (100 squared) of any
     * stop in their dimension; it returns after the first stop found. Repeated calls are cheap
     * once the grant is cached as complete.
     */
    private static void checkStopDiscovery(ServerPlayer player) {
        if (SERVER_STOPPING) {
            return;
        }
        String dim = dimensionKey(player.level());
        Set<BlockPos> stops = CARAVAN_STOPS.get(dim);
        if (stops == null || stops.isEmpty()) {
            return;
        }
        for (BlockPos stop : stops) {
            if (player.blockPosition().distSqr(stop) <= 100.0D) {
                grantAdvancementById(player, STOP_ADVANCEMENT_ID);
                return;
            }
        }
    }

    /**
     * Builds a stop centered 2 blocks east and south of pos: a campfire with oak logs to its north
     * and south and oak fences to its east and west. Hay bales and cobwebs may follow, plus an
     * optional barrel. The center is then recorded as a stop for this dimension. Flag 2 sends the
     * changes to clients without neighbor updates.
     */
    private static void placeCaravanStop(ServerLevel level, BlockPos pos) {
        BlockPos center = pos.offset(2, 0, 2);
        level.setBlock(center, Blocks.CAMPFIRE.defaultBlockState(), 2);
        level.setBlock(center.north(), Blocks.OAK_LOG.defaultBlockState(), 2);
        level.setBlock(center.south(), Blocks.OAK_LOG.defaultBlockState(), 2);
        level.setBlock(center.east(), Blocks.OAK_FENCE.defaultBlockState(), 2);
        level.setBlock(center.west(), Blocks.OAK_FENCE.defaultBlockState(), 2);

        int haybale = randomRange(level.getRandom(), BetterCaravansConfig.stopHayBalesMin, BetterCaravansConfig.stopHayBalesMax);
        for (int i = 0; i < haybale; i++) {
            // Hay lands in a 5×5 area and cobwebs in a 7×7 area at the center's Y, only on air
            // blocks, so they never replace the campfire, logs or fences; a repeated spot just
            // places nothing.
            BlockPos p = center.offset(level.getRandom().nextInt(5) - 2, 0, level.getRandom().nextInt(5) - 2);
            if (level.getBlockState(p).isAir()) {
                level.setBlock(p, Blocks.HAY_BLOCK.defaultBlockState(), 2);
            }
        }

        int cobwebs = 1 + level.getRandom().nextInt(3);
        for (int i = 0; i < cobwebs; i++) {
            BlockPos p = center.offset(level.getRandom().nextInt(7) - 3, 0, level.getRandom().nextInt(7) - 3);
            if (level.getBlockState(p).isAir()) {
                level.setBlock(p, Blocks.COBWEB.defaultBlockState(), 2);
            }
        }

        if (BetterCaravansConfig.stopBarrelEnabled) {
            // The barrel replaces whatever is at the diagonal southeast corner, and its slots are
            // emptied before the loot goes in.
            BlockPos barrelPos = center.south().east();
            level.setBlock(barrelPos, Blocks.BARREL.defaultBlockState(), 2);
            if (level.getBlockEntity(barrelPos) instanceof Container container) {
                for (int i = 0; i < container.getContainerSize(); i++) {
                    container.setItem(i, ItemStack.EMPTY);
                }

                ItemStack wheat = new ItemStack(Items.WHEAT, randomRange(level.getRandom(), BetterCaravansConfig.stopBarrelWheatMin, BetterCaravansConfig.stopBarrelWheatMax));
                scatterIntoContainer(container, wheat, level.getRandom());
                ItemStack emeralds = new ItemStack(Items.EMERALD, randomRange(level.getRandom(), BetterCaravansConfig.stopBarrelEmeraldMin, BetterCaravansConfig.stopBarrelEmeraldMax));
                scatterIntoContainer(container, emeralds, level.getRandom());
                ItemStack webs = new ItemStack(Items.COBWEB, 1 + level.getRandom().nextInt(3));
                scatterIntoContainer(container, webs, level.getRandom());
            }
        }

        // The center, not the passed position, is stored, so discovery distance and nearestStop
        // measure from the campfire.
        CARAVAN_STOPS.computeIfAbsent(dimensionKey(level), k -> new HashSet<>()).add(center);
    }

    /**
     * Queues at most one stop per newly generated chunk. A chunk that players have already spent
     * time in (inhabited time above zero) is skipped. The chunk is marked done before the chance
     * roll, so a chunk that fails is not rolled again this run. Building happens later in
     * processPendingStops.
     */
    public static void onChunkLoaded(ServerLevel level, LevelChunk chunk, long inhabitedTime) {
        if (SERVER_STOPPING) {
            return;
        }
        if (!BetterCaravansConfig.enableCaravanStops) {
            return;
        }
        if (inhabitedTime > 0L) {
            return;
        }

        ChunkPos chunkPos = chunk.getPos();
        String dim = dimensionKey(level);
        Set<Long> done = GENERATED_STOP_CHUNKS.computeIfAbsent(dim, k -> new HashSet<>());
        long packed = chunkPos.pack();
        if (done.contains(packed)) {
            return;
        }
        done.add(packed);

        if (level.getRandom().nextDouble() > BetterCaravansConfig.structureGenerationChance) {
            return;
        }
        if (!isFarEnoughFromOtherStops(level, chunkPos)) {
            return;
        }

        // The chunk coordinate times 16 plus a random 0–15 picks a block column inside this chunk;
        // & 15 turns it back into the local column for the chunk's heightmap.
        int bx = (chunkPos.x() << 4) + level.getRandom().nextInt(16);
        int bz = (chunkPos.z() << 4) + level.getRandom().nextInt(16);
        int by = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx & 15, bz & 15);
        BlockPos stopPos = new BlockPos(bx, by, bz);

        double minPlayerDist = Math.max(0, BetterCaravansConfig.stopMinPlayerDistance);
        // A spot too near a player is dropped for good, not queued, since the chunk is already
        // marked done.
        for (ServerPlayer player : level.players()) {
            if (player.blockPosition().distSqr(stopPos) < minPlayerDist * minPlayerDist) {
                return;
            }
        }

        List<BlockPos> pending = PENDING_STOPS.computeIfAbsent(dim, k -> new ArrayList<>());
        if (!pending.contains(stopPos)) {
            pending.add(stopPos);
        }
    }

    /**
     * Compares chunk coordinates against every stop in the dimension, using a circle of
     * minStopChunkDistance chunks. Example: minimum 8, a stop in chunk (3, 3) and a candidate (8,
     * 8) give 25 + 25 = 50, below 64, so the candidate is rejected. A minimum of zero or less
     * accepts everything.
     */
    private static boolean isFarEnoughFromOtherStops(ServerLevel level, ChunkPos chunkPos) {
        int minChunkDistance = Math.max(0, BetterCaravansConfig.minStopChunkDistance);
        if (minChunkDistance <= 0) {
            return true;
        }
        Set<BlockPos> stops = CARAVAN_STOPS.get(dimensionKey(level));
        if (stops == null || stops.isEmpty()) {
            return true;
        }
        for (BlockPos stop : stops) {
            int stopChunkX = stop.getX() >> 4;
            int stopChunkZ = stop.getZ() >> 4;
            int dx = chunkPos.x() - stopChunkX;
            int dz = chunkPos.z() - stopChunkZ;
            if (dx * dx + dz * dz < minChunkDistance * minChunkDistance) {
                return false;
            }
        }
        return true;
    }

    /**
     * The dimension's id string is the key for the stop, generated-chunk and pending maps.
     */
    private static String dimensionKey(ServerLevel level) {
        return level.dimension().identifier().toString();
    }

    /**
     * Builds queued stops in every level, at most stopPlacementsPerTick per level per tick.
     * Turning stops off in config clears the whole queue.
     */
    private static void processPendingStops(MinecraftServer server) {
        if (SERVER_STOPPING) {
            return;
        }
        if (!BetterCaravansConfig.enableCaravanStops) {
            PENDING_STOPS.clear();
            return;
        }

        int minPlayerDistance = Math.max(0, BetterCaravansConfig.stopMinPlayerDistance);
        int maxPerTick = Math.max(1, BetterCaravansConfig.stopPlacementsPerTick);
        double minPlayerDistSqr = (double) minPlayerDistance * minPlayerDistance;

        for (ServerLevel level : server.getAllLevels()) {
            String dim = dimensionKey(level);
            List<BlockPos> pending = PENDING_STOPS.get(dim);
            if (pending == null || pending.isEmpty()) {
                continue;
            }

            int placedThisTick = 0;
            // The list is walked from its end, so remove(i) moves only entries already visited.
            for (int i = pending.size() - 1; i >= 0 && placedThisTick < maxPerTick; i--) {
                BlockPos pos = pending.get(i);
                ChunkPos chunkPos = ChunkPos.containing(pos);
                // A spot whose chunk is not loaded stays queued for a later tick.
                if (!level.hasChunk(chunkPos.x(), chunkPos.z())) {
                    continue;
                }

                // Checked again here because stops placed after this spot was queued may now be
                // too close; such a spot is dropped.
                if (!isFarEnoughFromOtherStops(level, chunkPos)) {
                    pending.remove(i);
                    continue;
                }

                int waterAvoidRadius = Math.max(0, BetterCaravansConfig.stopWaterAvoidRadius);
                // The whole water-check square must be loaded before it is read, so the check
                // never loads chunks itself; otherwise the spot waits.
                if (!isAreaLoaded(level, pos, waterAvoidRadius)) {
                    continue;
                }

                if (isNearWaterNoChunkLoads(level, pos, waterAvoidRadius)) {
                    pending.remove(i);
                    continue;
                }

                boolean playerTooClose = false;
                for (ServerPlayer player : level.players()) {
                    if (player.blockPosition().distSqr(pos) < minPlayerDistSqr) {
                        playerTooClose = true;
                        break;
                    }
                }
                // A player near the spot delays it rather than dropping it.
                if (playerTooClose) {
                    continue;
                }

                placeCaravanStop(level, pos);
                pending.remove(i);
                placedThisTick++;
            }

            // Empty lists are removed so later ticks skip this dimension quickly.
            if (pending.isEmpty()) {
                PENDING_STOPS.remove(dim);
            }
        }
    }

    /**
     * Checks every chunk that the square of the given radius around center touches. Example: x =
     * 30 with radius 4 spans 26 >> 4 = 1 to 34 >> 4 = 2, so chunks 1 and 2 along X are needed.
     */
    private static boolean isAreaLoaded(ServerLevel level, BlockPos center, int radius) {
        int minChunkX = (center.getX() - radius) >> 4;
        int maxChunkX = (center.getX() + radius) >> 4;
        int minChunkZ = (center.getZ() - radius) >> 4;
        int maxChunkZ = (center.getZ() + radius) >> 4;

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                if (!level.hasChunk(cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Samples the square at the spot's own Y and one block below it; water in either counts. A
     * sample in a chunk that is not loaded also returns true, so the spot is treated as wet rather
     * than loading that chunk.
     */
    private static boolean isNearWaterNoChunkLoads(ServerLevel level, BlockPos center, int radius) {
        int yLevel = center.getY();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = center.getX() + dx;
                int z = center.getZ() + dz;
                BlockPos sample = new BlockPos(x, yLevel, z);
                if (!level.hasChunkAt(sample)) {
                    return true;
                }
                if (level.getFluidState(sample).is(FluidTags.WATER) || level.getFluidState(sample.below()).is(FluidTags.WATER)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same as the ranged version, starting from slot 0, for containers such as the stop barrel
     * that have no reserved slots.
     */
    private static void scatterIntoContainer(Container container, ItemStack stack, RandomSource random) {
        scatterIntoContainerRange(container, stack, random, 0);
    }

    /**
     * Puts the whole stack into one random empty slot at or after firstInventorySlot, and never
     * merges it with a stack already there. After the first occupied draw it tries size more
     * random slots; if every draw hits an occupied slot, the stack is not placed.
     */
    private static void scatterIntoContainerRange(Container container, ItemStack stack, RandomSource random, int firstInventorySlot) {
        if (stack.isEmpty() || stack.getCount() <= 0) {
            return;
        }
        int size = container.getContainerSize();
        if (size <= 0) {
            return;
        }

        // The clamp keeps minSlot below size, so the bound passed to nextInt stays at least 1.
        // Example: size 17 and first slot 2 draw from slots 2–16.
        int minSlot = Mth.clamp(firstInventorySlot, 0, Math.max(0, size - 1));
        int targetSlot = minSlot + random.nextInt(size - minSlot);
        ItemStack existing = container.getItem(targetSlot);
        if (existing.isEmpty()) {
            container.setItem(targetSlot, stack);
            return;
        }

        for (int attempt = 0; attempt < size; attempt++) {
            int alt = minSlot + random.nextInt(size - minSlot);
            if (container.getItem(alt).isEmpty()) {
                container.setItem(alt, stack);
                return;
            }
        }
    }

    /**
     * Returns true only when this call newly completes the advancement for the player. It also
     * keeps the completion and retry caches in step: an advancement the player already has is
     * cached as complete, and a failed grant is not tried again for a minute. The reflective
     * advancement API is tried first, then a silent "advancement grant" command.
     */
    private static boolean grantAdvancementById(ServerPlayer player, String advancementId) {
        if (SERVER_STOPPING) {
            return false;
        }
        Identifier id = Identifier.tryParse(advancementId);
        MinecraftServer server = player.level().getServer();
        if (id == null || server == null) {
            return false;
        }
        // Already done: the cache is updated and false is returned, so callers such as
        // finishRaidSuccess give no bonus again.
        if (hasAdvancement(player, id)) {
            markAdvancementComplete(player, advancementId);
            return false;
        }
        // The cache said done but the player no longer has it, for example after it was revoked,
        // so the stale mark is cleared and the grant goes ahead.
        if (isAdvancementMarkedComplete(player, advancementId)) {
            clearAdvancementCompletion(player, advancementId);
        }

        long now = player.level().getGameTime();
        if (isAdvancementOnCooldown(player, advancementId, now)) {
            return false;
        }

        Boolean grantedByApi = tryGrantAdvancementReflective(player, id);
        if (grantedByApi != null) {
            // A reflective call that reports nothing new is still cached as complete if the player
            // now has it; a non-null result returns here and skips the command path.
            if (grantedByApi || hasAdvancement(player, id)) {
                markAdvancementComplete(player, advancementId);
            } else {
                markAdvancementRetry(player, advancementId, now + ADVANCEMENT_RETRY_COOLDOWN_TICKS);
            }
            return grantedByApi;
        }

        // Reached when the reflective API returned null. The player's UUID string serves as the
        // command's target.
        boolean wasAlreadyGranted = false;
        try {
            wasAlreadyGranted = hasAdvancement(player, id);
            CommandSourceStack source = server.createCommandSourceStack()
                    .withSuppressedOutput()
                    .withPermission(PermissionSet.ALL_PERMISSIONS)
                    .withEntity(player);
            String playerRef = player.getStringUUID();
            // performPrefixedCommand is looked up by reflection, and any failure lands in the
            // catch, which schedules a retry.
            server.getCommands().getClass()
                    .getMethod("performPrefixedCommand", CommandSourceStack.class, String.class)
                    .invoke(server.getCommands(), source, "advancement grant " + playerRef + " only " + id);
            boolean granted = hasAdvancement(player, id);
            if (granted || wasAlreadyGranted) {
                markAdvancementComplete(player, advancementId);
            } else {
                markAdvancementRetry(player, advancementId, now + ADVANCEMENT_RETRY_COOLDOWN_TICKS);
            }
            // Counts as newly granted only if the player lacked the advancement before the command
            // and has it after.
            return granted && !wasAlreadyGranted;
        } catch (Exception e) {
            markAdvancementRetry(player, advancementId, now + ADVANCEMENT_RETRY_COOLDOWN_TICKS);
            BetterCaravans.LOGGER.error("Failed to grant advancement {}", advancementId, e);
            return false;
        }
    }

    /**
     * Reads the cache alone and does not ask the player's real progress.
     */
    private static boolean isAdvancementMarkedComplete(ServerPlayer player, String advancementId) {
        return COMPLETED_ADVANCEMENTS.getOrDefault(player.getUUID(), Set.of()).contains(advancementId);
    }

    /**
     * Marking an advancement complete also drops any retry time for it, and removes the player's
     * retry map once it is empty.
     */
    private static void markAdvancementComplete(ServerPlayer player, String advancementId) {
        COMPLETED_ADVANCEMENTS.computeIfAbsent(player.getUUID(), k -> new HashSet<>()).add(advancementId);
        Map<String, Long> retryMap = ADVANCEMENT_RETRY_TICKS.get(player.getUUID());
        if (retryMap != null) {
            retryMap.remove(advancementId);
            if (retryMap.isEmpty()) {
                ADVANCEMENT_RETRY_TICKS.remove(player.getUUID());
            }
        }
    }

    /**
     * Drops one cached completion and the player's set once it is empty, so the map does not keep
     * empty sets.
     */
    private static void clearAdvancementCompletion(ServerPlayer player, String advancementId) {
        Set<String> completed = COMPLETED_ADVANCEMENTS.get(player.getUUID());
        if (completed != null) {
            completed.remove(advancementId);
            if (completed.isEmpty()) {
                COMPLETED_ADVANCEMENTS.remove(player.getUUID());
            }
        }
    }

    /**
     * Once the retry tick is reached the entry is deleted and the grant may go ahead; before that
     * tick the grant is blocked.
     */
    private static boolean isAdvancementOnCooldown(ServerPlayer player, String advancementId, long now) {
        Map<String, Long> retryMap = ADVANCEMENT_RETRY_TICKS.get(player.getUUID());
        if (retryMap == null) {
            return false;
        }
        Long retryAt = retryMap.get(advancementId);
        if (retryAt == null) {
            return false;
        }
        if (now >= retryAt) {
            retryMap.remove(advancementId);
            if (retryMap.isEmpty()) {
                ADVANCEMENT_RETRY_TICKS.remove(player.getUUID());
            }
            return false;
        }
        return true;
    }

    /**
     * Overwrites any earlier retry time for the same advancement.
     */
    private static void markAdvancementRetry(ServerPlayer player, String advancementId, long retryTick) {
        ADVANCEMENT_RETRY_TICKS.computeIfAbsent(player.getUUID(), k -> new HashMap<>()).put(advancementId, retryTick);
    }

    /**
     * Three outcomes: null when the manager, advancement, progress or award method cannot be
     * reached, which makes the caller fall back to the command; true when the advancement was not
     * done and every remaining criterion was awarded; false when it was already done.
     */
    private static Boolean tryGrantAdvancementReflective(ServerPlayer player, Identifier id) {
        try {
            MinecraftServer server = player.level().getServer();
            if (server == null) {
                return null;
            }
            Object manager = server.getAdvancements();

            Object advancement = null;
            try {
                // Two method names are tried for the advancement lookup, since the manager type
                // here is only known at runtime.
                advancement = manager.getClass().getMethod("getAdvancement", Identifier.class).invoke(manager, id);
            } catch (NoSuchMethodException ignored) {
                advancement = manager.getClass().getMethod("get", Identifier.class).invoke(manager, id);
            }
            if (advancement == null) {
                return null;
            }

            Object playerAdvancements = player.getAdvancements();
            Method getOrStart = null;
            for (Method method : playerAdvancements.getClass().getMethods()) {
                if (method.getName().equals("getOrStartProgress") && method.getParameterCount() == 1) {
                    getOrStart = method;
                    break;
                }
            }
            if (getOrStart == null) {
                return null;
            }

            Object progress = getOrStart.invoke(playerAdvancements, advancement);
            if (progress == null) {
                return null;
            }

            // Read before awarding, so the result reflects whether this call completed it rather
            // than its state afterwards.
            boolean notDone = !Boolean.TRUE.equals(progress.getClass().getMethod("isDone").invoke(progress));
            Iterable<?> remaining = (Iterable<?>) progress.getClass().getMethod("getRemainingCriteria").invoke(progress);
            Method award = null;
            for (Method method : playerAdvancements.getClass().getMethods()) {
                // The award method must take a type that accepts the found advancement and a
                // String criterion name; the first public match is used.
                if (method.getName().equals("award")
                        && method.getParameterCount() == 2
                        && method.getParameterTypes()[1] == String.class
                        && method.getParameterTypes()[0].isAssignableFrom(advancement.getClass())) {
                    award = method;
                    break;
                }
            }
            if (award == null) {
                return null;
            }

            for (Object criterion : remaining) {
                award.invoke(playerAdvancements, advancement, String.valueOf(criterion));
            }
            return notDone;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Uses the same reflective lookup as the grant path and reads isDone from the player's
     * progress. Any failure, missing advancement or missing progress gives false.
     */
    private static boolean hasAdvancement(ServerPlayer player, Identifier id) {
        try {
            MinecraftServer server = player.level().getServer();
            if (server == null) {
                return false;
            }
            Object manager = server.getAdvancements();
            Object advancement = null;
            try {
                advancement = manager.getClass().getMethod("getAdvancement", Identifier.class).invoke(manager, id);
            } catch (NoSuchMethodException ignored) {
                advancement = manager.getClass().getMethod("get", Identifier.class).invoke(manager, id);
            }
            if (advancement == null) {
                return false;
            }

            Object playerAdvancements = player.getAdvancements();
            Method getOrStart = null;
            for (Method method : playerAdvancements.getClass().getMethods()) {
                if (method.getName().equals("getOrStartProgress") && method.getParameterCount() == 1) {
                    getOrStart = method;
                    break;
                }
            }
            if (getOrStart == null) {
                return false;
            }
            Object progress = getOrStart.invoke(playerAdvancements, advancement);
            if (progress == null) {
                return false;
            }
            return Boolean.TRUE.equals(progress.getClass().getMethod("isDone").invoke(progress));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Sets the offer's special-price diff by reflection, where a negative value lowers the price.
     * If that call fails, costA's count is set directly to base count plus diff, at least 1;
     * example: base 20 and diff −3 give 17.
     */
    private static void applySpecialPriceDiscount(MerchantOffer offer, int specialPriceDiff) {
        try {
            MerchantOffer.class.getMethod("setSpecialPriceDiff", int.class).invoke(offer, specialPriceDiff);
            return;
        } catch (Exception ignored) {
            // Fall back to adjusting the cost stack directly.
        }

        ItemStack baseA = offer.getBaseCostA();
        int newCount = Math.max(1, baseA.getCount() + specialPriceDiff);
        offer.getCostA().setCount(newCount);
    }

    /**
     * Returns null when no constructor shape was found or construction throws; the first such
     * exception is logged once.
     */
    private static MerchantOffer createOffer(ItemStack costA, ItemStack result, int maxUses, int villagerXp, float multiplier) {
        try {
            TradeOfferFactory factory = resolveTradeOfferFactory();
            if (factory == null) {
                return null;
            }
            return factory.create(costA, result, maxUses, villagerXp, multiplier);
        } catch (Exception e) {
            if (!TRADE_OFFER_FACTORY_ERROR_LOGGED) {
                TRADE_OFFER_FACTORY_ERROR_LOGGED = true;
                BetterCaravans.LOGGER.error("Failed to create caravan trade offer", e);
            }
            return null;
        }
    }

    /**
     * Double-checked locking: the volatile flag lets later calls skip the lock, and the second
     * check inside the lock keeps two threads from both running the search.
     */
    private static TradeOfferFactory resolveTradeOfferFactory() {
        if (TRADE_OFFER_FACTORY_RESOLVED) {
            return TRADE_OFFER_FACTORY;
        }

        synchronized (CaravanManager.class) {
            if (TRADE_OFFER_FACTORY_RESOLVED) {
                return TRADE_OFFER_FACTORY;
            }
            TRADE_OFFER_FACTORY = findTradeOfferFactory();
            TRADE_OFFER_FACTORY_RESOLVED = true;
            return TRADE_OFFER_FACTORY;
        }
    }

    /**
     * Tries the known MerchantOffer constructor shapes in a fixed order: those taking an ItemCost
     * first, then those taking ItemStack costs. It returns a factory bound to the first match, or
     * null when none match.
     */
    private static TradeOfferFactory findTradeOfferFactory() {
        try {
            // An ItemCost class that cannot be found, or that lacks an (ItemLike, int)
            // constructor, skips all ItemCost shapes and goes straight to the ItemStack ones.
            Class<?> costClass = Class.forName("net.minecraft.world.item.trading.ItemCost");
            Constructor<?> costCtor = costClass.getConstructor(ItemLike.class, int.class);

            try {
                Constructor<MerchantOffer> ctor = MerchantOffer.class.getConstructor(
                        costClass,
                        Optional.class,
                        ItemStack.class,
                        int.class,
                        int.class,
                        int.class,
                        float.class
                );
                // The cost stack is turned into an ItemCost of the same item and count, with no
                // second cost. The int arguments are uses (0), max uses and villager XP, followed
                // by the price multiplier.
                return (costA, result, maxUses, villagerXp, multiplier) -> ctor.newInstance(
                        costCtor.newInstance(costA.getItem(), costA.getCount()),
                        Optional.empty(),
                        result,
                        0,
                        maxUses,
                        villagerXp,
                        multiplier
                );
            } catch (NoSuchMethodException ignored) {
                // Try another known constructor shape.
            }

            try {
                Constructor<MerchantOffer> ctor = MerchantOffer.class.getConstructor(
                        costClass,
                        Optional.class,
                        ItemStack.class,
                        int.class,
                        int.class,
                        int.class,
                        float.class,
                        int.class
                );
                // Same as the seven-argument shape with a trailing int set to 0.
                return (costA, result, maxUses, villagerXp, multiplier) -> ctor.newInstance(
                        costCtor.newInstance(costA.getItem(), costA.getCount()),
                        Optional.empty(),
                        result,
                        0,
                        maxUses,
                        villagerXp,
                        multiplier,
                        0
                );
            } catch (NoSuchMethodException ignored) {
                // Try another known constructor shape.
            }

            try {
                Constructor<MerchantOffer> ctor = MerchantOffer.class.getConstructor(
                        costClass,
                        Optional.class,
                        ItemStack.class,
                        int.class,
                        int.class,
                        float.class
                );
                // This shape takes no uses argument; it gets max uses, villager XP and the
                // multiplier.
                return (costA, result, maxUses, villagerXp, multiplier) -> ctor.newInstance(
                        costCtor.newInstance(costA.getItem(), costA.getCount()),
                        Optional.empty(),
                        result,
                        maxUses,
                        villagerXp,
                        multiplier
                );
            } catch (NoSuchMethodException ignored) {
                // Try another known constructor shape.
            }

            try {
                Constructor<MerchantOffer> ctor = MerchantOffer.class.getConstructor(
                        costClass,
                        ItemStack.class,
                        int.class,
                        int.class,
                        float.class
                );
                // This shape takes no uses count: a new offer starts unused.
                return (costA, result, maxUses, villagerXp, multiplier) -> ctor.newInstance(
                        costCtor.newInstance(costA.getItem(), costA.getCount()),
                        result,
                        maxUses,
                        villagerXp,
                        multiplier
                );
            } catch (NoSuchMethodException ignored) {
                // Continue to the ItemStack-based constructors below.
            }
        } catch (Exception ignored) {
            // Fall through to the ItemStack-based constructors.
        }

        try {
            Constructor<MerchantOffer> ctor = MerchantOffer.class.getConstructor(
                    ItemStack.class,
                    ItemStack.class,
                    ItemStack.class,
                    int.class,
                    int.class,
                    int.class,
                    float.class
            );
            // ItemStack.EMPTY fills the second cost slot, and uses start at 0.
            return (costA, result, maxUses, villagerXp, multiplier) -> ctor.newInstance(
                    costA,
                    ItemStack.EMPTY,
                    result,
                    0,
                    maxUses,
                    villagerXp,
                    multiplier
            );
        } catch (NoSuchMethodException ignored) {
            // Continue to next constructor
        }

        try {
            Constructor<MerchantOffer> ctor = MerchantOffer.class.getConstructor(
                    ItemStack.class,
                    ItemStack.class,
                    int.class,
                    int.class,
                    int.class,
                    float.class
            );
            // Last shape tried; if it is also missing the factory is null and every createOffer
            // call returns null.
            return (costA, result, maxUses, villagerXp, multiplier) -> ctor.newInstance(
                    costA,
                    result,
                    0,
                    maxUses,
                    villagerXp,
                    multiplier
            );
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * One bound constructor behind a single signature, so callers need not know which shape was
     * found; it may throw whatever reflection throws.
     */
    @FunctionalInterface
    private interface TradeOfferFactory {
        MerchantOffer create(ItemStack costA, ItemStack result, int maxUses, int villagerXp, float multiplier) throws Exception;
    }

    /**
     * With a recorded dimension only that level is searched, and a missing level gives null.
     * Otherwise every level is scanned and the dimension where the trader turns up is recorded for
     * later lookups.
     */
    private static WanderingTrader findTrader(MinecraftServer server, UUID uuid) {
        ResourceKey<Level> levelKey = CARAVAN_LEVELS.get(uuid);
        if (levelKey != null) {
            ServerLevel level = server.getLevel(levelKey);
            if (level == null) {
                return null;
            }
            Entity fromKnownLevel = level.getEntity(uuid);
            return fromKnownLevel instanceof WanderingTrader trader ? trader : null;
        }

        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity instanceof WanderingTrader trader) {
                CARAVAN_LEVELS.put(uuid, level.dimension());
                return trader;
            }
        }
        return null;
    }

    /**
     * Null, empty or malformed strings give null rather than an exception.
     */
    private static UUID parseLeaderId(String str) {
        try {
            return str == null || str.isEmpty() ? null : UUID.fromString(str);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the closest loaded tracked trader in the caller's dimension, or null. Distance is
     * not limited, so a command may act on a caravan far away.
     */
    private static WanderingTrader nearestCaravan(ServerLevel level, BlockPos pos) {
        WanderingTrader best = null;
        double bestDist = Double.MAX_VALUE;
        ResourceKey<Level> dim = level.dimension();
        for (Map.Entry<UUID, ResourceKey<Level>> entry : CARAVAN_LEVELS.entrySet()) {
            if (!dim.equals(entry.getValue())) {
                continue;
            }
            Entity entity = level.getEntity(entry.getKey());
            if (!(entity instanceof WanderingTrader trader)) {
                continue;
            }
            double dist = trader.distanceToSqr(pos.getX(), pos.getY(), pos.getZ());
            if (dist < bestDist) {
                best = trader;
                bestDist = dist;
            }
        }
        return best;
    }

    /**
     * The success message is broadcast to admins (true) whether or not the spawn worked; the
     * return value of 1 or 0 reports the outcome to the command system.
     */
    private static int spawnCommand(CommandContext<CommandSourceStack> ctx, boolean here) throws CommandSyntaxException {
        if (!commandsEnabled(ctx)) {
            return 0;
        }
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        boolean spawned = spawnCaravanNearPlayer(player.level(), player, here);
        ctx.getSource().sendSuccess(() -> spawned ? Component.translatable("command.bettercaravans.spawn_success") : Component.translatable("command.bettercaravans.spawn_failed"), true);
        return spawned ? 1 : 0;
    }

    /**
     * Reports success even when the nearest trader is no longer in CARAVANS, in which case nothing
     * is removed.
     */
    private static int despawnCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (!commandsEnabled(ctx)) {
            return 0;
        }
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        WanderingTrader trader = nearestCaravan(player.level(), player.blockPosition());
        if (trader == null) {
            ctx.getSource().sendFailure(Component.translatable("command.bettercaravans.no_caravan"));
            return 0;
        }
        CaravanData data = CARAVANS.get(trader.getUUID());
        if (data != null) {
            removeCaravan(data, trader, "command");
        }
        ctx.getSource().sendSuccess(() -> Component.translatable("command.bettercaravans.despawn_success"), true);
        return 1;
    }

    /**
     * Reloads the trade tables from the server's resources; traders that already exist keep their
     * offers, and only new caravans use the new tables.
     */
    private static int reloadTradesCommand(CommandContext<CommandSourceStack> ctx) {
        if (!commandsEnabled(ctx)) {
            return 0;
        }
        CaravanTradeManager.reload(ctx.getSource().getServer().getResourceManager());
        ctx.getSource().sendSuccess(() -> Component.translatable("command.bettercaravans.trades_reloaded"), true);
        return 1;
    }

    /**
     * Starts a new raid right away without the player-presence timer or chance roll, replacing any
     * raid the caravan already has.
     */
    private static int raidStartCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (!commandsEnabled(ctx)) {
            return 0;
        }
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        WanderingTrader trader = nearestCaravan(player.level(), player.blockPosition());
        if (trader == null) {
            ctx.getSource().sendFailure(Component.translatable("command.bettercaravans.no_caravan"));
            return 0;
        }
        CaravanData data = CARAVANS.get(trader.getUUID());
        if (data == null) {
            return 0;
        }
        startRaid(trader, data, player.level());
        ctx.getSource().sendSuccess(() -> Component.translatable("command.bettercaravans.raid_started"), true);
        return 1;
    }

    /**
     * The command user becomes a participant, every loaded raider is killed, and the kill count is
     * set to the total, so the raid is rewarded through finishRaidSuccess at once.
     */
    private static int raidKillCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (!commandsEnabled(ctx)) {
            return 0;
        }
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        WanderingTrader trader = nearestCaravan(player.level(), player.blockPosition());
        if (trader == null) {
            ctx.getSource().sendFailure(Component.translatable("command.bettercaravans.no_caravan"));
            return 0;
        }
        CaravanData data = CARAVANS.get(trader.getUUID());
        if (data == null || data.raidData == null) {
            ctx.getSource().sendFailure(Component.translatable("command.bettercaravans.no_raid"));
            return 0;
        }

        data.raidData.participants.add(player.getUUID());
        for (UUID raiderId : data.raidData.raiderIds) {
            Entity raider = player.level().getEntity(raiderId);
            if (raider instanceof Pillager pillager) {
                pillager.kill(player.level());
            }
        }
        // Set after the kills so that the death-hook increments from them cannot leave the count
        // short of the total.
        data.raidData.killedCount = data.raidData.totalRaiders;
        finishRaidSuccess(trader, data, player.level());
        ctx.getSource().sendSuccess(() -> Component.translatable("command.bettercaravans.raid_killed"), true);
        return 1;
    }

    /**
     * Builds a stop at the player's feet, skipping the chunk, water and distance checks used for
     * generated stops, then grants the stop advancement.
     */
    private static int stopPlaceCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (!commandsEnabled(ctx)) {
            return 0;
        }
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        placeCaravanStop(player.level(), player.blockPosition());
        grantAdvancementById(player, STOP_ADVANCEMENT_ID);
        ctx.getSource().sendSuccess(() -> Component.translatable("command.bettercaravans.stop_placed"), true);
        return 1;
    }

    /**
     * Searches every stop in the player's dimension with no distance limit.
     */
    private static int stopFindCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (!commandsEnabled(ctx)) {
            return 0;
        }
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Set<BlockPos> stops = CARAVAN_STOPS.getOrDefault(dimensionKey(player.level()), Set.of());
        BlockPos nearest = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos stop : stops) {
            double dist = player.blockPosition().distSqr(stop);
            if (dist < bestDist) {
                bestDist = dist;
                nearest = stop;
            }
        }

        if (nearest == null) {
            ctx.getSource().sendFailure(Component.translatable("command.bettercaravans.stop_not_found"));
            return 0;
        }
        // The square root cut to an int gives whole blocks; example: a squared distance of 50
        // reports 7.
        int blocks = (int) Math.sqrt(bestDist);
        BlockPos finalNearest = nearest;
        ctx.getSource().sendSuccess(() -> Component.translatable("command.bettercaravans.stop_found",
                finalNearest.getX(), finalNearest.getY(), finalNearest.getZ(), blocks), false);
        return 1;
    }

    /**
     * Shows the nearest caravan's position, village target or "random_wander", raid state, and
     * villager and animal counts. The counts are the UUIDs recorded at spawn, including those of
     * followers that have since died.
     */
    private static int infoCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (!commandsEnabled(ctx)) {
            return 0;
        }
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        WanderingTrader trader = nearestCaravan(player.level(), player.blockPosition());
        if (trader == null) {
            ctx.getSource().sendFailure(Component.translatable("command.bettercaravans.no_caravan"));
            return 0;
        }
        CaravanData data = CARAVANS.get(trader.getUUID());
        String targetText = data != null && data.targetPos != null
                ? data.targetPos.getX() + ", " + data.targetPos.getY() + ", " + data.targetPos.getZ()
                : "random_wander";
        String raidState = data != null && data.raidData != null && data.raidData.active ? "active" : "inactive";
        int villagers = data == null ? 0 : data.villagerIds.size();
        int animals = data == null ? 0 : data.animalIds.size();

        ctx.getSource().sendSuccess(() -> Component.translatable("command.bettercaravans.info",
                trader.blockPosition().getX(),
                trader.blockPosition().getY(),
                trader.blockPosition().getZ(),
                targetText,
                raidState,
                villagers,
                animals), false);
        return 1;
    }

    /**
     * The tree's requires check already hides commands when they are off; this check sends the
     * player an explicit failure message as well.
     */
    private static boolean commandsEnabled(CommandContext<CommandSourceStack> ctx) {
        if (BetterCaravansConfig.enableCommands) {
            return true;
        }
        ctx.getSource().sendFailure(Component.translatable("command.bettercaravans.commands_disabled"));
        return false;
    }

    /**
     * Per-caravan state kept in CARAVANS under the trader's UUID. Times are game ticks of the
     * trader's level.
     */
    private static final class CaravanData {
        private long birthTime;
        private BlockPos targetPos;
        private BlockPos wanderTarget;
        private long wanderUntilTick;
        private long pauseUntilTick;
        private long nextPauseCheckTick;
        private BlockPos lastLeaderPos;
        /**
         * A boxed Double so that null means no heading yet; directionalGroundPosition picks a
         * random one on its first call.
         */
        private Double travelDirection;
        /**
         * Number of 40-tick checks in a row that found the leader in the same block with its path
         * finished.
         */
        private int stuckChecks;
        /**
         * Ticks of continuous player presence counted toward starting a raid; reset to zero on any
         * absence and when the threshold is reached.
         */
        private int nearPlayerTicks;
        private UUID golemId;
        private final List<UUID> villagerIds = new ArrayList<>();
        private final List<UUID> animalIds = new ArrayList<>();
        /**
         * Villagers and animals in spawn order; each entry follows the one before it, and the
         * first follows the trader.
         */
        private final List<UUID> followerIds = new ArrayList<>();
        /**
         * Animals only, in spawn order; the chain that rebuildLeashChain leashes link by link.
         */
        private final List<UUID> leashChainIds = new ArrayList<>();
        /**
         * Discount percent per player earned in this caravan's raids, applied by
         * onPlayerInteractWithEntity.
         */
        private final Map<UUID, Integer> discountByPlayer = new HashMap<>();
        private RaidData raidData;
    }

    /**
     * One raid's state. totalRaiders is the rolled count, and killedCount, raised by the death
     * hook, must reach it for the raid to be rewarded.
     */
    private static final class RaidData {
        private boolean active;
        private int totalRaiders;
        private int killedCount;
        private final Set<UUID> raiderIds = new HashSet<>();
        /**
         * Players who hit one of this raid's pillagers while it was active; only they are
         * rewarded.
         */
        private final Set<UUID> participants = new HashSet<>();
    }

    /**
     * Loot theme chosen by biomeLootProfile.
     */
    private enum BiomeLootProfile {
        TEMPERATE,
        DESERT,
        COLD
    }

    /**
     * One parsed loot entry; min is at most max after parsing.
     */
    private record LootSpec(String itemId, int min, int max) {
    }

}
