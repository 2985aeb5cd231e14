/*
 * Runs caravans: a wandering trader leads villagers and pack animals, and the caravan can have
 * mini raids, trade discounts and campfire stops. The server tick drives everything. Per-player
 * countdowns may spawn a caravan. Each tracked caravan is moved, its followers are pulled along
 * and leashed in a chain, and its raid is started or settled. Stop positions queued from chunk
 * loads are placed a few per tick. Shared state sits in static maps keyed by entity UUID or by
 * dimension string; onServerStarted clears them and onServerStopping freezes work. Game APIs that
 * differ between versions (merchant offers, advancements, horse inventories) are reached through
 * reflection with fallbacks.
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.horse.AbstractChestedHorse;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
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
 * Holds only static members and state; the private constructor means no instance is ever made.
 */
public final class CaravanManager {
    /**
     * Persistent-data key written on each raid pillager. Its value is the leader trader's UUID
     * string, which onAttackByPlayer and onEntityDeath read back through parseLeaderId to find the
     * owning caravan.
     */
    private static final String TAG_RAID_LEADER = "bettercaravans.raid_leader";

    private static final String STOP_ADVANCEMENT_ID = "bettercaravans:caravan_stop_finder";
    /**
     * Retry wait after a grant that did not complete: 20 ticks per second times 60 is 1200 ticks,
     * one minute of game time, before grantAdvancementById tries that ID for that player again.
     */
    private static final long ADVANCEMENT_RETRY_COOLDOWN_TICKS = 20L * 60L;
    /**
     * Both values are squared so they compare directly with distanceToSqr: 144 is 12 blocks and
     * 100 is 10 blocks. rebuildLeashChain only leashes a link that is within 10 blocks of the one
     * ahead of it.
     */
    private static final double LEASH_SNAP_DISTANCE_SQR = 12.0 * 12.0;
    private static final double LEASH_REATTACH_DISTANCE_SQR = 10.0 * 10.0;

    /**
     * Cached MerchantOffer constructor adapter, found once by reflection. The resolved flag
     * separates "not searched yet" from "searched and found nothing" (a null factory), and the
     * error flag lets createOffer log only its first failure.
     */
    private static volatile TradeOfferFactory TRADE_OFFER_FACTORY;
    private static volatile boolean TRADE_OFFER_FACTORY_RESOLVED;
    private static volatile boolean TRADE_OFFER_FACTORY_ERROR_LOGGED;

    /**
     * Ticks left before each online player's next spawn roll. tickPlayerSpawn adds entries lazily.
     */
    private static final Map<UUID, Integer> PLAYER_SPAWN_TIMER = new HashMap<>();
    /**
     * Active caravans keyed by the leader trader's UUID. CARAVAN_LEVELS maps the same keys to the
     * trader's dimension, so lookups can go straight to one level. Both maps are added to and
     * removed from together.
     */
    private static final Map<UUID, CaravanData> CARAVANS = new HashMap<>();
    private static final Map<UUID, ResourceKey<Level>> CARAVAN_LEVELS = new HashMap<>();

    /**
     * Each map is keyed by dimensionKey's location string. CARAVAN_STOPS holds the campfire
     * positions of placed stops. GENERATED_STOP_CHUNKS holds packed chunk coordinates that were
     * already rolled, so no chunk rolls twice in one run. PENDING_STOPS holds chosen positions
     * that wait for processPendingStops.
     */
    private static final Map<String, Set<BlockPos>> CARAVAN_STOPS = new HashMap<>();
    private static final Map<String, Set<Long>> GENERATED_STOP_CHUNKS = new HashMap<>();
    private static final Map<String, List<BlockPos>> PENDING_STOPS = new HashMap<>();

    /**
     * Per-player advancement cache: the IDs seen as completed through hasAdvancement or a
     * successful grant, and for each ID the game tick before which a new grant attempt is refused.
     */
    private static final Map<UUID, Set<String>> COMPLETED_ADVANCEMENTS = new HashMap<>();
    private static final Map<UUID, Map<String, Long>> ADVANCEMENT_RETRY_TICKS = new HashMap<>();
    /**
     * Volatile so the stop request is seen by whichever thread runs the next tick. While it is
     * true, tick, spawning, chunk handling, stop placement and advancement grants all return
     * early. onServerStarted resets it.
     */
    private static volatile boolean SERVER_STOPPING;

    private CaravanManager() {
    }

    /**
     * Loads the config from the game directory and the trade data from the server's resource
     * manager, then empties every static map so no caravans, stops or cache from an earlier server
     * in the same JVM carry over. tick does nothing until BetterCaravansConfig reports loaded, so
     * this has to run first.
     */
    public static void onServerStarted(MinecraftServer startedServer, Path gameDir) {
        BetterCaravansConfig.load(gameDir);
        CaravanTradeManager.reload(startedServer.getResourceManager());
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

    /**
     * Only raises the flag. Caravan entities and maps are left as they are until the next
     * onServerStarted clears the maps.
     */
    public static void onServerStopping() {
        SERVER_STOPPING = true;
    }

    /**
     * Called once per server tick, in this order: player spawn countdowns and stop discovery, then
     * pending stop placement, then each caravan. Stop discovery runs only when the player's level
     * game time is a multiple of 20, about once per second.
     */
    public static void tick(MinecraftServer minecraftServer) {
        if (!BetterCaravansConfig.isLoaded() || SERVER_STOPPING) {
            return;
        }

        for (ServerPlayer player : minecraftServer.getPlayerList().getPlayers()) {
            tickPlayerSpawn(player);
            if (player.level().getGameTime() % 20L == 0L) {
                checkStopDiscovery(player);
            }
        }

        processPendingStops(minecraftServer);

        // Caravans whose trader cannot be found or is dead are gathered and dropped from both maps
        // after the loop. Unlike removeCaravan, this does not discard the villagers, animals,
        // golem or raiders.
        List<UUID> toRemove = new ArrayList<>();
        // Iterate over a copy: tickCaravan may remove the caravan from CARAVANS.
        for (Map.Entry<UUID, CaravanData> entry : new ArrayList<>(CARAVANS.entrySet())) {
            // findTrader returns null when the trader's level is gone or the trader is not loaded
            // there, so a caravan whose leader chunk unloads is forgotten on the next tick.
            WanderingTrader trader = findTrader(minecraftServer, entry.getKey());
            if (trader == null || !trader.isAlive()) {
                toRemove.add(entry.getKey());
                continue;
            }

            tickCaravan(trader, entry.getValue());
        }

        for (UUID leaderId : toRemove) {
            CARAVANS.remove(leaderId);
            CARAVAN_LEVELS.remove(leaderId);
        }
    }

    /**
     * Registers /bettercaravans with spawn [here], despawn, trade_reload, raid start|kill_enemies,
     * stop place|find and info. The requires predicate needs permission level 2 and
     * enableCommands. Each handler checks enableCommands again through commandsEnabled, which also
     * sends a failure message.
     */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("bettercaravans")
                        .requires(source -> source.hasPermission(2) && BetterCaravansConfig.enableCommands)
                        .then(Commands.literal("spawn")
                                .executes(context -> spawnCommand(context, false))
                                .then(Commands.literal("here")
                                        .executes(context -> spawnCommand(context, true))))
                        .then(Commands.literal("despawn")
                                .executes(CaravanManager::despawnCommand))
                        .then(Commands.literal("trade_reload")
                                .executes(CaravanManager::reloadTradesCommand))
                        .then(Commands.literal("raid")
                                .then(Commands.literal("start")
                                        .executes(CaravanManager::raidStartCommand))
                                .then(Commands.literal("kill_enemies")
                                        .executes(CaravanManager::raidKillCommand)))
                        .then(Commands.literal("stop")
                                .then(Commands.literal("place")
                                        .executes(CaravanManager::stopPlaceCommand))
                                .then(Commands.literal("find")
                                        .executes(CaravanManager::stopFindCommand)))
                        .then(Commands.literal("info")
                                .executes(CaravanManager::infoCommand))
        );
    }

    /**
     * Records the player as a raid participant when they hit a pillager tagged with a leader UUID
     * whose caravan has an active raid. Only participants get XP, discounts and messages in
     * finishRaidSuccess, so a player who never lands a hit gets nothing.
     */
    public static void onAttackByPlayer(ServerPlayer player, Entity target) {
        if (!(target instanceof Pillager pillager)) {
            return;
        }

        UUID leaderId = parseLeaderId(pillager.getPersistentData().getString(TAG_RAID_LEADER));
        if (leaderId == null) {
            return;
        }

        CaravanData data = CARAVANS.get(leaderId);
        if (data == null || data.raidData == null || !data.raidData.active) {
            return;
        }

        data.raidData.participants.add(player.getUUID());
    }

    /**
     * Counts the death of a tagged pillager toward its caravan's raid, whatever killed it. Unlike
     * onAttackByPlayer it does not check the active flag. tickRaid compares this count with
     * totalRaiders once no raider is alive.
     */
    public static void onEntityDeath(Entity entity) {
        if (!(entity instanceof Pillager pillager)) {
            return;
        }

        UUID leaderId = parseLeaderId(pillager.getPersistentData().getString(TAG_RAID_LEADER));
        if (leaderId == null) {
            return;
        }

        CaravanData data = CARAVANS.get(leaderId);
        if (data == null || data.raidData == null) {
            return;
        }

        data.raidData.killedCount++;
    }

    /**
     * Runs when a player interacts with a caravan leader. It rewrites every offer's special price
     * difference for that player before trading: a cut for a player with a stored positive
     * percent, zero for anyone else.
     */
    public static void onPlayerInteractWithEntity(Player player, Entity target) {
        if (!(player instanceof ServerPlayer serverPlayer) || !(target instanceof WanderingTrader trader)) {
            return;
        }

        CaravanData data = CARAVANS.get(trader.getUUID());
        if (data == null) {
            return;
        }

        // Only players stored by finishRaidSuccess have an entry. The value is a percent, and a
        // later won raid overwrites it. The offers are shared, so any other player gets the base
        // prices back.
        Integer discount = data.discountByPlayer.get(serverPlayer.getUUID());
        // Only players stored by finishRaidSuccess have a value; zero or a missing value means
        // full price.
        boolean discounted = discount != null && discount > 0;

        for (MerchantOffer offer : trader.getOffers()) {
            ItemStack baseCost = offer.getBaseCostA();
            // The cut in items is floor(base count × percent / 100), with a minimum of 1. Example:
            // 10 emeralds at 15% gives floor(1.5) = 1; 25 emeralds at 20% gives 5. The value is
            // passed negative so the price goes down.
            int discountAmount = discounted ? Math.max(1, Mth.floor(baseCost.getCount() * (discount / 100.0))) : 0;
            applySpecialPriceDiscount(offer, -discountAmount);
        }
    }

    /**
     * Builds a whole caravan for a player. It picks a spot, checks spacing from other caravans,
     * creates the leader with trades, looks for a village target, lays out animals and villagers
     * behind the leader along one heading, leashes the chain, may add a golem, and then registers
     * the caravan. Returns false if the config is not loaded, the server is stopping, the spot is
     * too close to another caravan, or the trader entity cannot be created.
     */
    public static boolean spawnCaravanNearPlayer(ServerLevel level, ServerPlayer player, boolean atPlayerPosition) {
        if (!BetterCaravansConfig.isLoaded() || SERVER_STOPPING) {
            return false;
        }

        BlockPos center = player.blockPosition();
        BlockPos spawnPos = atPlayerPosition
                ? center
                : randomGroundPosition(level, center, BetterCaravansConfig.spawnMinDistance, BetterCaravansConfig.spawnMaxDistance, level.random);

        // Only caravans already in CARAVAN_LEVELS are checked, which is why this one is registered
        // at the end, so it counts for later spawns.
        if (!isLocationUnique(level, spawnPos)) {
            return false;
        }

        WanderingTrader trader = EntityType.WANDERING_TRADER.create(level);
        if (trader == null) {
            return false;
        }

        // The +0.5 puts the trader in the middle of the block. y is the heightmap top from
        // randomGroundPosition, or the player's own block y in the here case.
        trader.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
        assignTrades(trader, level.random);
        level.addFreshEntity(trader);

        CaravanData data = new CaravanData();
        data.birthTime = level.getGameTime();
        // Null means no village was found within villageSearchRadius, or the search threw.
        // resolveHeading then uses a random heading and resolveLeaderTarget goes straight to
        // wandering.
        data.targetPos = findVillageTarget(level, spawnPos).orElse(null);

        // A maxVillagers of zero or less turns villagers off whatever minVillagers says; otherwise
        // the count is an inclusive random pick.
        int villagerCount = BetterCaravansConfig.maxVillagers <= 0
                ? 0
                : randomRange(level.random, BetterCaravansConfig.minVillagers, BetterCaravansConfig.maxVillagers);
        double heading = resolveHeading(spawnPos, data.targetPos, level.random);
        spawnStretchedCaravan(level, spawnPos, heading, data, villagerCount);
        // Leashes are set right away so each animal is tied to the trader or to the animal ahead
        // from its first tick. Chain members are 2.8 blocks apart horizontally, or 5.6 where a
        // villager sits between them, so they normally fall inside the 10-block reattach range.
        rebuildLeashChain(level, trader, data);

        spawnGolem(level, spawnPos, data);
        CARAVANS.put(trader.getUUID(), data);
        // Records the dimension so findTrader, isLocationUnique and nearestCaravan can filter
        // caravans by level.
        CARAVAN_LEVELS.put(trader.getUUID(), level.dimension());
        return true;
    }

    /**
     * Counts down a per-player timer once per tick. A player seen for the first time starts from a
     * fresh random delay. At zero a new delay is stored before the chance roll, so a failed roll
     * still waits a full delay. Example: a 600-tick delay and a spawnChance of 0.25 gives one roll
     * every 30 seconds, with about a quarter of them spawning.
     */
    private static void tickPlayerSpawn(ServerPlayer player) {
        int remaining = PLAYER_SPAWN_TIMER.getOrDefault(player.getUUID(), randomSpawnDelayTicks(player.getRandom())) - 1;
        if (remaining > 0) {
            PLAYER_SPAWN_TIMER.put(player.getUUID(), remaining);
            return;
        }

        PLAYER_SPAWN_TIMER.put(player.getUUID(), randomSpawnDelayTicks(player.getRandom()));

        // nextDouble is in [0, 1), so a chance of 1.0 or more always passes, and 0 only passes if
        // the roll is exactly zero.
        if (player.getRandom().nextDouble() > BetterCaravansConfig.spawnChance) {
            return;
        }

        spawnCaravanNearPlayer(player.serverLevel(), player, false);
    }

    /**
     * Per-tick driver for one caravan. Expiry and player distance are checked first, and either
     * one removes the whole caravan. A periodic roll may then pause the leader; during a pause
     * only followers and raids are updated. Otherwise the leader repaths every 10 ticks and
     * switches to a new wander target when its path fails or it has stayed stuck.
     */
    private static void tickCaravan(WanderingTrader trader, CaravanData data) {
        ServerLevel level = (ServerLevel) trader.level();
        long now = level.getGameTime();

        // The lifespan is in Minecraft days of 24000 ticks; for example, 3 days ends the caravan
        // 72000 ticks after birthTime.
        if (now - data.birthTime >= BetterCaravansConfig.caravanLifespanDays * 24000L) {
            removeCaravan(data, trader, "expired");
            return;
        }

        // Only players in the trader's own level count. With none within despawnDistance, the
        // trader and every tracked member are discarded.
        if (!isAnyPlayerNear(level, trader, BetterCaravansConfig.despawnDistance)) {
            removeCaravan(data, trader, "far_from_players");
            return;
        }

        // Periodically decide whether caravan should pause its movement intent.
        if (now >= data.nextPauseCheckTick) {
            // Pause checks run at most once per caravanPauseCheckIntervalSeconds (at least 1
            // second, 20 ticks). A new pause is only rolled when none is running. Its length is a
            // random number of seconds, at least one.
            data.nextPauseCheckTick = now + Math.max(1, BetterCaravansConfig.caravanPauseCheckIntervalSeconds) * 20L;
            if (now >= data.pauseUntilTick
                    && level.random.nextDouble() <= BetterCaravansConfig.caravanPauseChance) {
                int seconds = randomRange(level.random, BetterCaravansConfig.caravanPauseMinSeconds, BetterCaravansConfig.caravanPauseMaxSeconds);
                data.pauseUntilTick = now + Math.max(1, seconds) * 20L;
            }
        }

        if (now < data.pauseUntilTick) {
            // Navigation is stopped on every paused tick so the leader stays put while followers
            // catch up and any raid goes on.
            trader.getNavigation().stop();
            updateFollowers(level, trader, data);
            tickRaid(trader, data, level);
            return;
        }

        // Keep a living wander objective so caravans don't freeze in place.
        if (now % 40L == 0L) {
            // Every 40 ticks the leader's block is compared with the last sample. On integer block
            // positions a distSqr below 0.04 means the same block. With navigation idle,
            // stuckChecks grows; five checks in a row (200 ticks, 10 seconds) force a new target
            // below.
            if (data.lastLeaderPos != null
                    && data.lastLeaderPos.distSqr(trader.blockPosition()) < 0.04
                    && trader.getNavigation().isDone()) {
                data.stuckChecks++;
            } else {
                data.stuckChecks = 0;
            }
            data.lastLeaderPos = trader.blockPosition();
        }

        // Every 10 ticks the leader is sent to its current target. moveTo returns false when no
        // path can be made.
        if (now % 10L == 0L) {
            BlockPos leaderTarget = resolveLeaderTarget(level, trader, data);
            boolean moving = trader.getNavigation().moveTo(
                    leaderTarget.getX() + 0.5,
                    leaderTarget.getY(),
                    leaderTarget.getZ() + 0.5,
                    BetterCaravansConfig.caravanMoveSpeed
            );

            // Clearing wanderUntilTick makes resolveLeaderTarget pick a fresh target on its next
            // call too. The leader is sent 32 to 56 blocks along a nudged travel direction, and
            // the stuck count restarts.
            if (!moving || data.stuckChecks >= 5) {
                data.wanderUntilTick = 0L;
                data.wanderTarget = directionalGroundPosition(
                        level,
                        trader.blockPosition(),
                        data,
                        32.0,
                        56.0,
                        level.random
                );
                trader.getNavigation().moveTo(
                        data.wanderTarget.getX() + 0.5,
                        data.wanderTarget.getY(),
                        data.wanderTarget.getZ() + 0.5,
                        BetterCaravansConfig.caravanMoveSpeed
                );
                data.stuckChecks = 0;
            }
        }

        updateFollowers(level, trader, data);

        tickRaid(trader, data, level);
    }

    /**
     * Manages one caravan's mini raid. With an active raid it keeps living raiders aimed at the
     * golem or the trader and refreshes their glow. When none is alive it settles the raid: a win
     * if the kills reached the raider count, otherwise the raid is dropped with no reward. Without
     * a raid, every checkIntervalTicks it adds up the time a player stays within
     * playerDetectionRadius. Once that reaches raidTriggerSeconds it rolls raidChance.
     */
    private static void tickRaid(WanderingTrader trader, CaravanData data, ServerLevel level) {
        if (!BetterCaravansConfig.enableMiniRaids) {
            return;
        }

        if (data.raidData != null && data.raidData.active) {
            RaidData raidData = data.raidData;
            // Raiders whose entities are not loaded in this level are not counted as alive.
            int alive = 0;
            Entity priorityTarget = resolveRaidTarget(level, trader, data.golemId);
            for (UUID raiderId : raidData.raiderIds) {
                Entity entity = level.getEntity(raiderId);
                if (entity instanceof Pillager pillager && pillager.isAlive()) {
                    alive++;
                    if (priorityTarget instanceof Mob mobTarget) {
                        pillager.setTarget(mobTarget);
                        pillager.getNavigation().moveTo(mobTarget, BetterCaravansConfig.raiderMoveSpeed);
                    }
                    if (BetterCaravansConfig.enableRaidersGlow) {
                        pillager.addEffect(new MobEffectInstance(MobEffects.GLOWING, BetterCaravansConfig.raidersGlowDurationTicks, 0, false, false));
                    }
                }
            }

            if (alive == 0) {
                // killedCount only grows through onEntityDeath, so raiders that despawned instead
                // of dying leave it short of totalRaiders and there is no reward.
                if (raidData.killedCount >= raidData.totalRaiders) {
                    finishRaidSuccess(trader, data, level);
                } else {
                    // Raiders despawned without being fully defeated.
                    data.raidData = null;
                }
            }
            return;
        }

        // Taking at least 1 keeps the modulo from dividing by zero when checkIntervalTicks is 0 or
        // negative.
        if (level.getGameTime() % Math.max(1, BetterCaravansConfig.checkIntervalTicks) != 0L) {
            return;
        }

        if (!isAnyPlayerNear(level, trader, BetterCaravansConfig.playerDetectionRadius)) {
            data.nearPlayerTicks = 0;
            return;
        }

        // Example: checkIntervalTicks 20 and raidTriggerSeconds 30 need 600 ticks of accumulated
        // time, that is 30 checks in a row with a player nearby; any check without one resets it
        // to zero.
        data.nearPlayerTicks += BetterCaravansConfig.checkIntervalTicks;
        if (data.nearPlayerTicks < BetterCaravansConfig.raidTriggerSeconds * 20) {
            return;
        }

        // Reset before the roll, so a failed roll needs another full trigger period before the
        // next try.
        data.nearPlayerTicks = 0;
        if (level.random.nextDouble() > BetterCaravansConfig.raidChance) {
            return;
        }

        startRaid(trader, data, level);
    }

    /**
     * Spawns a random number of pillagers on the ground in a ring raidSpawnRadius to
     * raidSpawnRadius + 8 blocks from the trader. Each is tagged with the leader UUID and aimed at
     * the golem or the trader, and the raid is stored on the caravan. Also called by the raid
     * start command; the new RaidData replaces any earlier one on the caravan.
     */
    private static void startRaid(WanderingTrader trader, CaravanData data, ServerLevel level) {
        RaidData raidData = new RaidData();
        raidData.active = true;
        raidData.totalRaiders = randomRange(level.random, BetterCaravansConfig.minRaiders, BetterCaravansConfig.maxRaiders);
        Entity priorityTarget = resolveRaidTarget(level, trader, data.golemId);

        for (int i = 0; i < raidData.totalRaiders; i++) {
            BlockPos spawnPos = randomGroundPosition(level, trader.blockPosition(), BetterCaravansConfig.raidSpawnRadius, BetterCaravansConfig.raidSpawnRadius + 8.0, level.random);
            Pillager pillager = EntityType.PILLAGER.create(level);
            if (pillager == null) {
                continue;
            }

            pillager.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
            // The tag ties the pillager to this caravan for the death and attack handlers. It is
            // stored as a UUID string that parseLeaderId reads back.
            pillager.getPersistentData().putString(TAG_RAID_LEADER, trader.getUUID().toString());
            if (priorityTarget instanceof Mob mobTarget) {
                pillager.setTarget(mobTarget);
                pillager.getNavigation().moveTo(mobTarget, BetterCaravansConfig.raiderMoveSpeed);
            }
            if (BetterCaravansConfig.enableRaidersGlow) {
                pillager.addEffect(new MobEffectInstance(MobEffects.GLOWING, BetterCaravansConfig.raidersGlowDurationTicks, 0, false, false));
            }

            level.addFreshEntity(pillager);
            raidData.raiderIds.add(pillager.getUUID());
        }

        data.raidData = raidData;
        playRaidStartSound(level, trader.blockPosition());
    }

    /**
     * Ends a won raid. raidData is cleared first. Then each participant online on the server gets
     * XP (plus a bonus when the raid advancement is newly granted), a rolled discount percent that
     * onPlayerInteractWithEntity uses, the win sound if within soundRadius, and a chat message.
     * Participants who are offline get nothing.
     */
    private static void finishRaidSuccess(WanderingTrader trader, CaravanData data, ServerLevel level) {
        RaidData raidData = data.raidData;
        data.raidData = null;

        SoundEvent winSound = resolveSound(BetterCaravansConfig.raidWinSound);
        for (UUID playerId : raidData.participants) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player == null) {
                continue;
            }

            int xp = BetterCaravansConfig.xpRewardForRaid;
            // grantAdvancementById returns true only when this call changed the advancement to
            // done, so the bonus XP is paid once per player.
            if (grantAdvancementById(player, BetterCaravansConfig.raidRewardAdvancementId)) {
                xp += BetterCaravansConfig.xpRewardForAdvancement;
            }
            player.giveExperiencePoints(xp);

            // Example: a range of 10 to 30 picks any whole percent from 10 to 30. It replaces any
            // earlier discount stored for this player on this caravan.
            int discount = randomRange(level.random, BetterCaravansConfig.minDiscountPercent, BetterCaravansConfig.maxDiscountPercent);
            data.discountByPlayer.put(playerId, discount);
            if (winSound != null
                    && player.distanceToSqr(trader) <= BetterCaravansConfig.soundRadius * BetterCaravansConfig.soundRadius) {
                player.playNotifySound(winSound, SoundSource.NEUTRAL, 1.0F, 1.0F);
            }
            player.sendSystemMessage(Component.translatable("message.bettercaravans.discount_awarded", discount));
        }
    }

    /**
     * Lays out followers in a line behind origin, opposite the heading. First comes an animal
     * group; then, for each villager, the villager followed by another animal group. Each slot is
     * 2.8 blocks further back. Example with 1 villager and 2 animals per group: animals at 2.8 and
     * 5.6, the villager at 8.4, animals at 11.2 and 14.0. Chests are handed out only after every
     * group exists.
     */
    private static void spawnStretchedCaravan(ServerLevel level, BlockPos origin, double heading, CaravanData data, int villagerCount) {
        double offset = 2.8;
        List<UUID> chestCandidates = new ArrayList<>();

        offset = spawnAnimalGroup(level, origin, heading, data, chestCandidates, offset);

        for (int i = 0; i < villagerCount; i++) {
            BlockPos villagerPos = groundPositionFromOffset(level, origin, heading, offset);
            Villager villager = EntityType.VILLAGER.create(level);
            if (villager != null) {
                float yaw = (float) Math.toDegrees(heading);
                villager.moveTo(villagerPos.getX() + 0.5, villagerPos.getY(), villagerPos.getZ() + 0.5, yaw, 0.0F);
                level.addFreshEntity(villager);
                data.villagerIds.add(villager.getUUID());
                data.followerIds.add(villager.getUUID());
            }
            // The offset moves on even when the villager could not be created, so spacing stays
            // regular.
            offset += 2.8;

            offset = spawnAnimalGroup(level, origin, heading, data, chestCandidates, offset);
        }

        assignAnimalChests(level, chestCandidates);
    }

    /**
     * Spawns one group of minAnimals to maxAnimals animals (none when maxAnimals is 0 or less).
     * Each animal's type comes from the biome at its own spot. Animals go into animalIds for
     * removal, followerIds for following and leashChainIds for leashing; chested-horse kinds also
     * become chest candidates. Returns the offset just past the last slot.
     */
    private static double spawnAnimalGroup(ServerLevel level, BlockPos origin, double heading, CaravanData data, List<UUID> chestCandidates, double offset) {
        int animalsToSpawn = BetterCaravansConfig.maxAnimals <= 0
                ? 0
                : randomRange(level.random, BetterCaravansConfig.minAnimals, BetterCaravansConfig.maxAnimals);

        for (int i = 0; i < animalsToSpawn; i++) {
            BlockPos animalPos = groundPositionFromOffset(level, origin, heading, offset);
            EntityType<? extends Mob> animalType = chooseAnimalType(level, animalPos);
            Mob animal = animalType.create(level);
            if (animal != null) {
                float yaw = (float) Math.toDegrees(heading);
                animal.moveTo(animalPos.getX() + 0.5, animalPos.getY(), animalPos.getZ() + 0.5, yaw, 0.0F);
                level.addFreshEntity(animal);
                data.animalIds.add(animal.getUUID());
                data.followerIds.add(animal.getUUID());
                data.leashChainIds.add(animal.getUUID());
                if (animal instanceof AbstractChestedHorse) {
                    chestCandidates.add(animal.getUUID());
                }
            }
            offset += 2.8;
        }
        return offset;
    }

    /**
     * Picks chest carriers: the candidates are shuffled, then the first N are used, where N is a
     * random value in the configured range, capped at the number of candidates. Each chosen animal
     * gets a chest, a rebuilt inventory and optional loot.
     */
    private static void assignAnimalChests(ServerLevel level, List<UUID> chestCandidates) {
        if (!BetterCaravansConfig.enableChestedAnimals || chestCandidates.isEmpty()) {
            return;
        }

        List<UUID> shuffled = new ArrayList<>(chestCandidates);
        // Fisher–Yates shuffle: each position from the end swaps with a random position at or
        // before it, so every order is equally likely.
        for (int i = shuffled.size() - 1; i > 0; i--) {
            int j = level.random.nextInt(i + 1);
            UUID temp = shuffled.get(i);
            shuffled.set(i, shuffled.get(j));
            shuffled.set(j, temp);
        }

        int amount = Math.min(shuffled.size(), randomRange(level.random, BetterCaravansConfig.minChestedAnimals, BetterCaravansConfig.maxChestedAnimals));
        for (int i = 0; i < amount; i++) {
            Entity entity = level.getEntity(shuffled.get(i));
            if (entity instanceof AbstractChestedHorse chestedHorse) {
                chestedHorse.setChest(true);
                // setChest only marks the chest; the inventory is made again to get its slots.
                recreateAnimalInventory(chestedHorse);
                // Loot goes in after the inventory is rebuilt; anything written into the old
                // inventory would be lost with it.
                fillChestedAnimalLoot(level, chestedHorse);
            }
        }
    }

    /**
     * Fills a chested animal's container if loot is on. It uses either the biome-themed lists or
     * the generic set of wheat, hay, emeralds and leather. A container that cannot be found by
     * reflection gets no loot.
     */
    private static void fillChestedAnimalLoot(ServerLevel level, AbstractChestedHorse chestedHorse) {
        if (!BetterCaravansConfig.enableChestedAnimalLoot) {
            return;
        }

        Container container = resolveAnimalContainer(chestedHorse);
        if (container == null) {
            return;
        }

        // With more than two slots, loot starts at slot 2 and leaves the first two slots alone; a
        // container of two slots or fewer is filled from slot 0.
        int startSlot = container.getContainerSize() > 2 ? 2 : 0;
        if (BetterCaravansConfig.enableBiomeChestedAnimalLoot) {
            applyBiomeThemedChestedLoot(level, chestedHorse.blockPosition(), container, startSlot);
            return;
        }

        applyGenericChestedLoot(level, container, startSlot);
    }

    private static void applyGenericChestedLoot(ServerLevel level, Container container, int startSlot) {
        // A rolled count of 0 makes an empty stack, which scatterIntoContainerRange ignores, so
        // wheat and hay can be absent too.
        scatterIntoContainerRange(container, new ItemStack(Items.WHEAT, randomRange(level.random, BetterCaravansConfig.chestedLootWheatMin, BetterCaravansConfig.chestedLootWheatMax)), level.random, startSlot);
        scatterIntoContainerRange(container, new ItemStack(Items.HAY_BLOCK, randomRange(level.random, BetterCaravansConfig.chestedLootHayMin, BetterCaravansConfig.chestedLootHayMax)), level.random, startSlot);
        int emeralds = randomRange(level.random, BetterCaravansConfig.chestedLootEmeraldMin, BetterCaravansConfig.chestedLootEmeraldMax);
        if (emeralds > 0) {
            scatterIntoContainerRange(container, new ItemStack(Items.EMERALD, emeralds), level.random, startSlot);
        }
        int leather = randomRange(level.random, BetterCaravansConfig.chestedLootLeatherMin, BetterCaravansConfig.chestedLootLeatherMax);
        if (leather > 0) {
            scatterIntoContainerRange(container, new ItemStack(Items.LEATHER, leather), level.random, startSlot);
        }
    }

    /**
     * Picks the desert, cold or temperate loot list by the biome at the animal's position.
     */
    private static void applyBiomeThemedChestedLoot(ServerLevel level, BlockPos position, Container container, int startSlot) {
        BiomeLootProfile profile = biomeLootProfile(level, position);
        if (profile == BiomeLootProfile.DESERT) {
            scatterConfigLootList(container, level.random, BetterCaravansConfig.desertChestLoot, startSlot);
        } else if (profile == BiomeLootProfile.COLD) {
            scatterConfigLootList(container, level.random, BetterCaravansConfig.coldChestLoot, startSlot);
        } else {
            scatterConfigLootList(container, level.random, BetterCaravansConfig.temperateChestLoot, startSlot);
        }
    }

    /**
     * Each list entry is one "item,min,max" string. A bad entry is skipped without stopping the
     * others.
     */
    private static void scatterConfigLootList(Container container, RandomSource random, List<String> lootEntries, int startSlot) {
        if (lootEntries == null || lootEntries.isEmpty()) {
            return;
        }

        for (String lootEntry : lootEntries) {
            scatterConfigLootEntry(container, random, lootEntry, startSlot);
        }
    }

    /**
     * Parses one entry, looks the item up in the registry, rolls a count from min to max and
     * places it as one stack. Unknown IDs resolve to air and are dropped; a count of 0 or less
     * adds nothing. Example: "minecraft:bread,2,5" adds 2 to 5 bread.
     */
    private static void scatterConfigLootEntry(Container container, RandomSource random, String entry, int startSlot) {
        LootSpec spec = parseLootSpec(entry);
        if (spec == null) {
            return;
        }

        ResourceLocation resourceLocation = ResourceLocation.tryParse(spec.itemId());
        if (resourceLocation == null) {
            return;
        }

        Item item = BuiltInRegistries.ITEM.get(resourceLocation);
        if (item == Items.AIR) {
            return;
        }

        int amount = randomRange(random, spec.min(), spec.max());
        if (amount <= 0) {
            return;
        }

        scatterIntoContainerRange(container, new ItemStack(item, amount), random, startSlot);
    }

    /**
     * Parses "id,min,max"; any fields after the third are ignored. Reversed bounds are swapped, so
     * "minecraft:apple,5,1" becomes 1 to 5. Returns null for null input, fewer than three fields,
     * a blank ID or a number that does not parse.
     */
    private static LootSpec parseLootSpec(String entry) {
        if (entry == null) {
            return null;
        }

        String[] parts = entry.split(",");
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
                int swap = min;
                min = max;
                max = swap;
            }
            return new LootSpec(itemId, min, max);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Classifies by substrings of the biome key's path, checked in order: desert or badlands
     * first, then snow, frozen or mountain, otherwise temperate. A biome without a key counts as
     * plains. chooseAnimalType uses the same tests, so a chest's loot theme matches its animal's
     * type when both are read at the same spot.
     */
    private static BiomeLootProfile biomeLootProfile(ServerLevel level, BlockPos pos) {
        String biomePath = level.getBiome(pos).unwrapKey()
                .map(key -> key.location().getPath())
                .orElse("plains");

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
    private static void recreateAnimalInventory(AbstractChestedHorse chestedHorse) {
        try {
            // Stops at the first matching method found, walking from the runtime class toward
            // Object.
            for (Class<?> cls = chestedHorse.getClass(); cls != null; cls = cls.getSuperclass()) {
                for (Method method : cls.getDeclaredMethods()) {
                    if (method.getName().equals("createInventory") && method.getParameterCount() == 0) {
                        method.setAccessible(true);
                        method.invoke(chestedHorse);
                        return;
                    }
                }
            }
        } catch (Exception ignored) {
            // The loot then goes into the slots the old inventory has.
        }
    }

    /**
     * Finds the chest inventory by calling, from the runtime class upward, each no-argument method
     * whose return type is a Container, and takes the first non-null result. Returns null if none
     * matches or any reflective call throws.
     */
    private static Container resolveAnimalContainer(AbstractChestedHorse chestedHorse) {
        try {
            // Horse chest container is no-arg and returns a Container (name varies by mappings).
            Class<?> type = chestedHorse.getClass();
            // Every no-argument method with a Container return type is invoked along the way until
            // one returns a value.
            while (type != null) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getParameterCount() != 0) {
                        continue;
                    }
                    if (!Container.class.isAssignableFrom(method.getReturnType())) {
                        continue;
                    }

                    method.setAccessible(true);
                    Object value = method.invoke(chestedHorse);
                    if (value instanceof Container container) {
                        return container;
                    }
                }
                type = type.getSuperclass();
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Walks leashChainIds in order and leashes each loaded mob to the link before it, starting
     * from the trader. A mob further than 10 blocks is left as it is but still becomes the holder
     * for the next link, so the chain keeps its order. Entries that are not loaded, or not mobs,
     * are skipped without changing the holder.
     */
    private static void rebuildLeashChain(ServerLevel level, WanderingTrader trader, CaravanData data) {
        Entity previous = trader;
        for (UUID id : data.leashChainIds) {
            Entity entity = level.getEntity(id);
            if (!(entity instanceof Mob mob) || previous == null) {
                continue;
            }

            double distanceSq = mob.distanceToSqr(previous);
            if (distanceSq > LEASH_SNAP_DISTANCE_SQR) {
                // Chain link is too far and would break anyway; wait until follower catches up.
                previous = mob;
                continue;
            }
            if (distanceSq > LEASH_REATTACH_DISTANCE_SQR) {
                // Give the follower time to catch up before forcing a new leash link.
                previous = mob;
                continue;
            }

            ensureLeashedTo(mob, previous);
            previous = mob;
        }
    }

    /**
     * Leashes are checked again on every call. Then followerIds, which holds animals and villagers
     * in spawn order, is walked so each follower paths to the one before it, starting at the
     * trader. Only followers more than 2 blocks away (squared distance 4) are moved, at a speed
     * that grows with the gap. Once the current predecessor is dead, the rest of the line is
     * skipped for this tick.
     */
    private static void updateFollowers(ServerLevel level, WanderingTrader trader, CaravanData data) {
        rebuildLeashChain(level, trader, data);

        Entity previous = trader;
        for (UUID id : data.followerIds) {
            Entity entity = level.getEntity(id);
            if (!(entity instanceof Mob mob) || previous == null || !previous.isAlive()) {
                continue;
            }

            double distanceSq = mob.distanceToSqr(previous);
            double speed = resolveFollowerSpeed(entity, distanceSq);
            if (distanceSq > 4.0) {
                mob.getNavigation().moveTo(previous, speed);
            }
            previous = mob;
        }
    }

    /**
     * Speed steps by squared gap: past 10 blocks ×2, past 6 ×1.6, past 4 ×1.25, otherwise the
     * base. Villagers use villagerMoveSpeed and others use caravanMoveSpeed. Example: a villager 7
     * blocks behind (49 > 36) moves at 1.6 × villagerMoveSpeed.
     */
    private static double resolveFollowerSpeed(Entity entity, double distanceSq) {
        double baseSpeed = entity instanceof Villager
                ? BetterCaravansConfig.villagerMoveSpeed
                : BetterCaravansConfig.caravanMoveSpeed;

        if (distanceSq > 10.0 * 10.0) {
            return baseSpeed * 2.0;
        }
        if (distanceSq > 6.0 * 6.0) {
            return baseSpeed * 1.6;
        }
        if (distanceSq > 4.0 * 4.0) {
            return baseSpeed * 1.25;
        }
        return baseSpeed;
    }

    /**
     * Leashes only when the mob is unleashed or held by a different entity (compared by identity),
     * so a correct link is not set again every tick. The true argument asks for the leash change
     * to be sent to clients.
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
     * Optional guard. It spawns 2.5 blocks off the spawn block on x and z at the spawn y, without
     * reading the heightmap again. Its UUID lets raids target it and removeCaravan discard it.
     */
    private static void spawnGolem(ServerLevel level, BlockPos spawnPos, CaravanData data) {
        if (!BetterCaravansConfig.enableGolemGuard || level.random.nextDouble() > BetterCaravansConfig.golemSpawnChance) {
            return;
        }

        IronGolem golem = EntityType.IRON_GOLEM.create(level);
        if (golem == null) {
            return;
        }

        golem.moveTo(spawnPos.getX() + 2.5, spawnPos.getY(), spawnPos.getZ() + 2.5, level.random.nextFloat() * 360.0F, 0.0F);
        level.addFreshEntity(golem);
        data.golemId = golem.getUUID();
    }

    /**
     * Builds the leader's offers from the loaded trade entries. The count is a random value from
     * minTrades to maxTrades, capped at the number of entries; entries are drawn by weight without
     * replacement. An entry whose item ID resolves to air is skipped but still uses up a draw. If
     * no offer results, one emerald-for-four-bread offer is used. When no entries are loaded at
     * all, the trader keeps the offers it already had.
     */
    private static void assignTrades(WanderingTrader trader, RandomSource random) {
        List<CaravanTradeEntry> entries = CaravanTradeManager.getEntries();
        if (entries.isEmpty()) {
            return;
        }

        int tradesCount = Math.min(entries.size(), randomRange(random, BetterCaravansConfig.minTrades, BetterCaravansConfig.maxTrades));
        MerchantOffers offers = new MerchantOffers();
        List<CaravanTradeEntry> availableEntries = new ArrayList<>(entries);

        // The list check stops early when every entry has been drawn, even if tradesCount is
        // larger.
        for (int i = 0; i < tradesCount && !availableEntries.isEmpty(); i++) {
            CaravanTradeEntry chosen = chooseWeighted(availableEntries, random);
            if (chosen == null) {
                break;
            }
            availableEntries.remove(chosen);

            Item buyItem = BuiltInRegistries.ITEM.get(chosen.buyItem());
            Item sellItem = BuiltInRegistries.ITEM.get(chosen.sellItem());
            if (buyItem == Items.AIR || sellItem == Items.AIR) {
                continue;
            }

            MerchantOffer offer = createOffer(
                    new ItemStack(buyItem, chosen.buyCount()),
                    new ItemStack(sellItem, chosen.sellCount()),
                    chosen.maxUses(),
                    chosen.villagerXp(),
                    chosen.priceMultiplier()
            );
            if (offer != null) {
                offers.add(offer);
            }
        }

        if (offers.isEmpty()) {
            MerchantOffer fallback = createOffer(new ItemStack(Items.EMERALD, 1), new ItemStack(Items.BREAD, 4), 12, 1, 0.05F);
            if (fallback != null) {
                offers.add(fallback);
            }
        }

        // The trader's own offer list is cleared and refilled in place instead of being replaced.
        MerchantOffers current = trader.getOffers();
        current.clear();
        current.addAll(offers);
    }

    /**
     * Weighted pick where each weight counts as at least 1, so zero or negative weights still have
     * a small chance. Example: weights 3, 1, 0 give running totals 3, 4, 5; a roll of 3 is below
     * 4, so the second entry is returned.
     */
    private static CaravanTradeEntry chooseWeighted(List<CaravanTradeEntry> entries, RandomSource random) {
        int totalWeight = 0;
        for (CaravanTradeEntry entry : entries) {
            totalWeight += Math.max(1, entry.weight());
        }

        // Only an empty list gives a total of zero here.
        if (totalWeight <= 0) {
            return null;
        }

        int roll = random.nextInt(totalWeight);
        int current = 0;
        for (CaravanTradeEntry entry : entries) {
            current += Math.max(1, entry.weight());
            if (roll < current) {
                return entry;
            }
        }

        return entries.get(0);
    }

    /**
     * Returns false if any registered leader in this dimension that is loaded in this level is
     * within minDistanceBetweenCaravans of pos, measured to the block's corner. Leaders that are
     * not loaded do not count.
     */
    private static boolean isLocationUnique(ServerLevel level, BlockPos pos) {
        double minDistSq = BetterCaravansConfig.minDistanceBetweenCaravans * BetterCaravansConfig.minDistanceBetweenCaravans;
        ResourceKey<Level> dim = level.dimension();
        for (Map.Entry<UUID, ResourceKey<Level>> entry : CARAVAN_LEVELS.entrySet()) {
            if (!dim.equals(entry.getValue())) {
                continue;
            }
            Entity entity = level.getEntity(entry.getKey());
            if (entity instanceof WanderingTrader trader
                    && trader.distanceToSqr(pos.getX(), pos.getY(), pos.getZ()) <= minDistSq) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the level's structure locator for the nearest village-tagged structure within
     * villageSearchRadius of origin; the false argument means already-known structures are not
     * skipped. Any exception from the search is treated as no target.
     */
    private static Optional<BlockPos> findVillageTarget(ServerLevel level, BlockPos origin) {
        try {
            return Optional.ofNullable(level.findNearestMapStructure(StructureTags.VILLAGE, origin, BetterCaravansConfig.villageSearchRadius, false));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * While a village target exists and the leader is more than 8 blocks from it, the village is
     * the target. Within 8 blocks, or with no village, the leader wanders. A new wander target is
     * picked when there is none, when the leader is within 6 blocks of the old one, or when its
     * time is up. Since the village target is kept, a caravan that reaches its village comes back
     * to it whenever wandering takes it more than 8 blocks away.
     */
    private static BlockPos resolveLeaderTarget(ServerLevel level, WanderingTrader trader, CaravanData data) {
        BlockPos village = data.targetPos;
        if (village != null && trader.blockPosition().distSqr(village) > 8.0 * 8.0) {
            return village;
        }

        long now = level.getGameTime();
        boolean refreshWander = data.wanderTarget == null
                || trader.blockPosition().distSqr(data.wanderTarget) < 6.0 * 6.0
                || now >= data.wanderUntilTick;

        if (refreshWander) {
            BlockPos nearestStop = nearestStop(level, trader.blockPosition(), BetterCaravansConfig.villageSearchRadius * 2.0);
            // Even with a stop in range, nextBoolean sends the caravan there only half the time.
            if (nearestStop != null && level.random.nextBoolean()) {
                data.wanderTarget = nearestStop;
            } else {
                data.wanderTarget = directionalGroundPosition(
                        level,
                        trader.blockPosition(),
                        data,
                        BetterCaravansConfig.caravanWanderMinDistance,
                        BetterCaravansConfig.caravanWanderMaxDistance,
                        level.random
                );
            }
            // Example: 20 to 40 seconds sets the deadline 400 to 800 ticks ahead.
            int duration = randomRange(level.random, BetterCaravansConfig.caravanWanderMinSeconds, BetterCaravansConfig.caravanWanderMaxSeconds);
            data.wanderUntilTick = now + duration * 20L;
        }

        return data.wanderTarget;
    }

    /**
     * Keeps one travel direction per caravan. On the first call, or on 20% of calls, a new random
     * angle is picked; otherwise the direction turns by up to ±0.175 radians, about 10 degrees.
     * The point lies at a random distance between the bounds along that direction, with y at the
     * heightmap top. Example: direction 0 and distance 40 gives x + 40 with the same z.
     */
    private static BlockPos directionalGroundPosition(ServerLevel level, BlockPos center, CaravanData data, double minDistance, double maxDistance, RandomSource random) {
        if (data.travelDirection == null || random.nextDouble() < 0.2) {
            data.travelDirection = random.nextDouble() * Math.PI * 2.0;
        } else {
            data.travelDirection += (random.nextDouble() - 0.5) * 0.35;
        }

        double distance = Mth.lerp(random.nextDouble(), minDistance, maxDistance);
        int x = center.getX() + (int) Math.round(Math.cos(data.travelDirection) * distance);
        int z = center.getZ() + (int) Math.round(Math.sin(data.travelDirection) * distance);
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y, z);
    }

    /**
     * Returns the nearest stop in this dimension that is strictly closer than maxDistance, or
     * null. Every stop is scanned.
     */
    private static BlockPos nearestStop(ServerLevel level, BlockPos origin, double maxDistance) {
        Set<BlockPos> stops = CARAVAN_STOPS.get(dimensionKey(level));
        if (stops == null || stops.isEmpty()) {
            return null;
        }

        double best = maxDistance * maxDistance;
        BlockPos nearest = null;
        for (BlockPos stop : stops) {
            double distance = origin.distSqr(stop);
            if (distance < best) {
                best = distance;
                nearest = stop;
            }
        }
        return nearest;
    }

    /**
     * Angle in the x–z plane from origin toward the target, atan2(dz, dx). It matches the cos for
     * x and sin for z used by groundPositionFromOffset and directionalGroundPosition.
     */
    private static double resolveHeading(BlockPos from, BlockPos target, RandomSource random) {
        if (target == null) {
            return random.nextDouble() * Math.PI * 2.0;
        }
        return Math.atan2(target.getZ() - from.getZ(), target.getX() - from.getX());
    }

    /**
     * Steps distanceBehind blocks opposite the heading and floors to block coordinates. Example:
     * heading 0 (facing +x) and 5.6 behind x = 100 gives 94.4, floored to 94; y is the heightmap
     * top there.
     */
    private static BlockPos groundPositionFromOffset(ServerLevel level, BlockPos origin, double heading, double distanceBehind) {
        double x = origin.getX() - Math.cos(heading) * distanceBehind;
        double z = origin.getZ() - Math.sin(heading) * distanceBehind;
        int xi = Mth.floor(x);
        int zi = Mth.floor(z);
        int yi = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, xi, zi);
        return new BlockPos(xi, yi, zi);
    }

    /**
     * Camels for desert or badlands, llamas for snow, frozen or mountain, and mules otherwise or
     * when biome animals are off. Mules and llamas are chested-horse kinds and can become chest
     * candidates; camels cannot.
     */
    private static EntityType<? extends Mob> chooseAnimalType(ServerLevel level, BlockPos pos) {
        if (!BetterCaravansConfig.enableBiomeSpecificAnimals) {
            return EntityType.MULE;
        }

        String biomePath = level.getBiome(pos).unwrapKey()
                .map(key -> key.location().getPath())
                .orElse("plains");

        if (biomePath.contains("desert") || biomePath.contains("badlands")) {
            return EntityType.CAMEL;
        }
        if (biomePath.contains("snow") || biomePath.contains("frozen") || biomePath.contains("mountain")) {
            return EntityType.LLAMA;
        }
        return EntityType.MULE;
    }

    /**
     * Uniform angle and a distance between the bounds, rounded to block coordinates, with y from
     * the heightmap top at that column. Example: angle 0 and distance 50 from x = 10 gives x = 60.
     */
    private static BlockPos randomGroundPosition(ServerLevel level, BlockPos center, double minDistance, double maxDistance, RandomSource random) {
        double angle = random.nextDouble() * Math.PI * 2.0;
        double distance = Mth.lerp(random.nextDouble(), minDistance, maxDistance);
        int x = center.getX() + (int) Math.round(Math.cos(angle) * distance);
        int z = center.getZ() + (int) Math.round(Math.sin(angle) * distance);
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y, z);
    }

    /**
     * Converts a random number of seconds to ticks with a floor of 20 ticks (one second). Example:
     * 300 to 600 seconds gives 6000 to 12000 ticks.
     */
    private static int randomSpawnDelayTicks(RandomSource random) {
        int seconds = randomRange(random, BetterCaravansConfig.minSpawnDelaySeconds, BetterCaravansConfig.maxSpawnDelaySeconds);
        return Math.max(20, seconds * 20);
    }

    /**
     * Inclusive range. When max is not above min, min is returned, so reversed config values
     * collapse to min. Example: 2 to 4 returns 2, 3 or 4.
     */
    private static int randomRange(RandomSource random, int min, int max) {
        if (max <= min) {
            return min;
        }

        return min + random.nextInt((max - min) + 1);
    }

    /**
     * Only players in the given level are checked. Distance is between entity positions, compared
     * squared.
     */
    private static boolean isAnyPlayerNear(ServerLevel level, Entity entity, double radius) {
        double radiusSq = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(entity) <= radiusSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Raiders chase the caravan's golem while it is loaded and alive, and the leader otherwise.
     */
    private static Entity resolveRaidTarget(ServerLevel level, WanderingTrader trader, UUID golemId) {
        if (golemId != null) {
            Entity entity = level.getEntity(golemId);
            if (entity instanceof IronGolem golem && golem.isAlive()) {
                return golem;
            }
        }
        return trader;
    }

    /**
     * Returns null for an ID that does not parse, and callers then skip the sound.
     */
    private static SoundEvent resolveSound(String soundId) {
        ResourceLocation id = ResourceLocation.tryParse(soundId);
        if (id == null) {
            return null;
        }
        return BuiltInRegistries.SOUND_EVENT.get(id);
    }

    /**
     * Plays the start sound, at the configured volume and pitch, to each player in the level
     * within raidStartSoundRadius of the trader's block. Nothing plays when the sound is turned
     * off or its ID does not parse.
     */
    private static void playRaidStartSound(ServerLevel level, BlockPos origin) {
        if (!BetterCaravansConfig.enableRaidStartSound) {
            return;
        }
        SoundEvent sound = resolveSound(BetterCaravansConfig.raidStartSound);
        if (sound == null) {
            return;
        }

        double radiusSq = BetterCaravansConfig.raidStartSoundRadius * BetterCaravansConfig.raidStartSoundRadius;
        for (ServerPlayer player : level.players()) {
            if (player.blockPosition().distSqr(origin) <= radiusSq) {
                player.playNotifySound(sound, SoundSource.HOSTILE, BetterCaravansConfig.raidStartSoundVolume, BetterCaravansConfig.raidStartSoundPitch);
            }
        }
    }

    /**
     * Discards the leader and every tracked villager, animal, golem and current raider that is
     * loaded in the leader's level, then drops the caravan from both maps. Members in unloaded
     * chunks are not reached. The reason is only written to the debug log.
     */
    private static void removeCaravan(CaravanData data, WanderingTrader trader, String reason) {
        ServerLevel level = (ServerLevel) trader.level();
        trader.discard();

        for (UUID villagerId : data.villagerIds) {
            Entity villager = level.getEntity(villagerId);
            if (villager != null) {
                villager.discard();
            }
        }

        for (UUID animalId : data.animalIds) {
            Entity animal = level.getEntity(animalId);
            if (animal != null) {
                animal.discard();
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
     * Grants the stop-finder advancement when the player is within 10 blocks (squared distance
     * 100) of any stop in their dimension. The completion cache and retry cooldown in
     * grantAdvancementById keep the once-a-second calls cheap after the first.
     */
    private static void checkStopDiscovery(ServerPlayer player) {
        if (SERVER_STOPPING) {
            return;
        }
        Set<BlockPos> stops = CARAVAN_STOPS.get(dimensionKey(player.serverLevel()));
        if (stops == null || stops.isEmpty()) {
            return;
        }

        for (BlockPos stop : stops) {
            if (player.blockPosition().distSqr(stop) <= 10.0 * 10.0) {
                grantAdvancementById(player, STOP_ADVANCEMENT_ID);
                return;
            }
        }
    }

    /**
     * Builds a small stop around a campfire at (2, 0, 2) from center: logs to its north and south,
     * fences to its east and west, random hay within ±2 and cobwebs within ±3 on the same y (only
     * into air), and an optional barrel south-east of the fire. Flag 2 sends each change to
     * clients without neighbor updates. The campfire position is what gets recorded as the stop.
     */
    private static void placeCaravanStop(ServerLevel level, BlockPos center) {
        BlockPos fire = center.offset(2, 0, 2);
        level.setBlock(fire, Blocks.CAMPFIRE.defaultBlockState(), 2);
        level.setBlock(fire.north(), Blocks.OAK_LOG.defaultBlockState(), 2);
        level.setBlock(fire.south(), Blocks.OAK_LOG.defaultBlockState(), 2);
        level.setBlock(fire.east(), Blocks.OAK_FENCE.defaultBlockState(), 2);
        level.setBlock(fire.west(), Blocks.OAK_FENCE.defaultBlockState(), 2);

        int hayCount = randomRange(level.random, BetterCaravansConfig.stopHayBalesMin, BetterCaravansConfig.stopHayBalesMax);
        for (int i = 0; i < hayCount; i++) {
            BlockPos hayPos = fire.offset(level.random.nextInt(5) - 2, 0, level.random.nextInt(5) - 2);
            if (level.getBlockState(hayPos).isAir()) {
                level.setBlock(hayPos, Blocks.HAY_BLOCK.defaultBlockState(), 2);
            }
        }

        int cobwebAround = 1 + level.random.nextInt(3);
        for (int i = 0; i < cobwebAround; i++) {
            BlockPos webPos = fire.offset(level.random.nextInt(7) - 3, 0, level.random.nextInt(7) - 3);
            if (level.getBlockState(webPos).isAir()) {
                level.setBlock(webPos, Blocks.COBWEB.defaultBlockState(), 2);
            }
        }

        if (BetterCaravansConfig.stopBarrelEnabled) {
            BlockPos barrelPos = fire.south().east();
            level.setBlock(barrelPos, Blocks.BARREL.defaultBlockState(), 2);
            if (level.getBlockEntity(barrelPos) instanceof Container container) {
                // Slots are emptied first so the barrel holds only what is scattered below.
                for (int i = 0; i < container.getContainerSize(); i++) {
                    container.setItem(i, ItemStack.EMPTY);
                }
                scatterIntoContainer(container, new ItemStack(Items.WHEAT, randomRange(level.random, BetterCaravansConfig.stopBarrelWheatMin, BetterCaravansConfig.stopBarrelWheatMax)), level.random);
                scatterIntoContainer(container, new ItemStack(Items.EMERALD, randomRange(level.random, BetterCaravansConfig.stopBarrelEmeraldMin, BetterCaravansConfig.stopBarrelEmeraldMax)), level.random);
                scatterIntoContainer(container, new ItemStack(Items.COBWEB, 1 + level.random.nextInt(3)), level.random);
            }
        }

        // Stops live only in this in-memory set, which onServerStarted clears.
        CARAVAN_STOPS.computeIfAbsent(dimensionKey(level), key -> new HashSet<>()).add(fire);
    }

    /**
     * Called for each chunk load. A chunk with zero inhabited time that has not been rolled this
     * run gets one roll against structureGenerationChance. If it also passes the spacing check and
     * no player is within stopMinPlayerDistance, a random surface spot in the chunk is queued in
     * PENDING_STOPS. No blocks are placed here; processPendingStops does that on the tick.
     */
    public static void onChunkLoaded(ServerLevel level, LevelChunk chunk, long inhabitedTime) {
        if (SERVER_STOPPING) {
            return;
        }
        if (!BetterCaravansConfig.enableCaravanStops) {
            return;
        }

        // Generate stops only for newly created chunks (players have not visited it before).
        if (inhabitedTime > 0L) {
            return;
        }

        ChunkPos chunkPos = chunk.getPos();
        String dimension = dimensionKey(level);
        Set<Long> generated = GENERATED_STOP_CHUNKS.computeIfAbsent(dimension, key -> new HashSet<>());
        long chunkKey = chunkPos.toLong();
        if (generated.contains(chunkKey)) {
            return;
        }

        // The chunk is marked before the chance roll, so a failed roll is not retried when the
        // chunk loads again.
        generated.add(chunkKey);
        if (level.random.nextDouble() > BetterCaravansConfig.structureGenerationChance) {
            return;
        }

        if (!isFarEnoughFromOtherStops(level, chunkPos)) {
            return;
        }

        // chunk x << 4 is the chunk's first block x, and adding 0 to 15 picks a column inside it.
        // x & 15 turns it back into the chunk-local column for the chunk's own heightmap.
        int x = (chunkPos.x << 4) + level.random.nextInt(16);
        int z = (chunkPos.z << 4) + level.random.nextInt(16);
        int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
        BlockPos stopPos = new BlockPos(x, y, z);

        // Skip stops that would generate right next to a player.
        double minDistance = Math.max(0, BetterCaravansConfig.stopMinPlayerDistance);
        for (ServerPlayer player : level.players()) {
            if (player.blockPosition().distSqr(stopPos) < minDistance * minDistance) {
                return;
            }
        }

        List<BlockPos> pending = PENDING_STOPS.computeIfAbsent(dimension, key -> new ArrayList<>());
        // The contains check keeps one position from being queued twice.
        if (!pending.contains(stopPos)) {
            pending.add(stopPos);
        }
    }

    /**
     * Spacing in chunk units: rejects a chunk that is closer than minStopChunkDistance chunks
     * (straight-line) to any placed stop's chunk. Example with 8: a stop 5 chunks east and 6 north
     * gives 25 + 36 = 61 < 64, so it is rejected. Only placed stops count, not pending ones.
     */
    private static boolean isFarEnoughFromOtherStops(ServerLevel level, ChunkPos chunkPos) {
        int minDistance = Math.max(0, BetterCaravansConfig.minStopChunkDistance);
        if (minDistance <= 0) {
            return true;
        }

        Set<BlockPos> stops = CARAVAN_STOPS.get(dimensionKey(level));
        if (stops == null || stops.isEmpty()) {
            return true;
        }

        for (BlockPos stop : stops) {
            int sx = stop.getX() >> 4;
            int sz = stop.getZ() >> 4;
            int dx = chunkPos.x - sx;
            int dz = chunkPos.z - sz;
            if (dx * dx + dz * dz < minDistance * minDistance) {
                return false;
            }
        }
        return true;
    }

    /**
     * Per-dimension maps are keyed by this string, for example the overworld's location ID.
     */
    private static String dimensionKey(ServerLevel level) {
        return level.dimension().location().toString();
    }

    /**
     * Places queued stops, at most stopPlacementsPerTick per level on each tick. An entry waits
     * while its chunk or the water-check area is not loaded or a player is too close. It is
     * dropped when it is too near another stop or near water. Turning stops off in config throws
     * the whole queue away.
     */
    private static void processPendingStops(MinecraftServer minecraftServer) {
        if (SERVER_STOPPING) {
            return;
        }
        if (!BetterCaravansConfig.enableCaravanStops) {
            PENDING_STOPS.clear();
            return;
        }

        int minPlayerDistance = Math.max(0, BetterCaravansConfig.stopMinPlayerDistance);
        int maxPlacements = Math.max(1, BetterCaravansConfig.stopPlacementsPerTick);
        double minPlayerDistanceSqr = (double) minPlayerDistance * minPlayerDistance;

        for (ServerLevel level : minecraftServer.getAllLevels()) {
            String dimension = dimensionKey(level);
            List<BlockPos> pending = PENDING_STOPS.get(dimension);
            if (pending == null || pending.isEmpty()) {
                continue;
            }

            int placed = 0;
            // Walking from the end lets remove(i) run without shifting entries that have not been
            // visited yet.
            for (int i = pending.size() - 1; i >= 0 && placed < maxPlacements; i--) {
                BlockPos stopPos = pending.get(i);
                ChunkPos chunkPos = new ChunkPos(stopPos);
                // An entry whose chunk is not loaded stays queued for a later tick.
                if (!level.hasChunk(chunkPos.x, chunkPos.z)) {
                    continue;
                }

                if (!isFarEnoughFromOtherStops(level, chunkPos)) {
                    pending.remove(i);
                    continue;
                }

                int waterRadius = Math.max(0, BetterCaravansConfig.stopWaterAvoidRadius);
                if (!isAreaLoaded(level, stopPos, waterRadius)) {
                    continue;
                }
                if (isNearWaterNoChunkLoads(level, stopPos, waterRadius)) {
                    pending.remove(i);
                    continue;
                }

                boolean playerNear = false;
                for (ServerPlayer player : level.players()) {
                    if (player.blockPosition().distSqr(stopPos) < minPlayerDistanceSqr) {
                        playerNear = true;
                        break;
                    }
                }

                if (playerNear) {
                    continue;
                }

                placeCaravanStop(level, stopPos);
                pending.remove(i);
                placed++;
            }

            // Empty lists are removed so later ticks skip this dimension at once.
            if (pending.isEmpty()) {
                PENDING_STOPS.remove(dimension);
            }
        }
    }

    /**
     * True only when every chunk covering the square center ± radius is loaded. The >> 4 floors
     * for negative coordinates too: x = -1 is chunk -1 and x = 16 is chunk 1.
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
     * Samples the square of side 2r + 1 at the stop's y and the block below it for water. A sample
     * in an unloaded chunk counts as near water, so the caller drops the entry instead of loading
     * chunks.
     */
    private static boolean isNearWaterNoChunkLoads(ServerLevel level, BlockPos center, int radius) {
        // Water at ground level around stop.
        int y = center.getY();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = center.getX() + dx;
                int z = center.getZ() + dz;
                BlockPos sample = new BlockPos(x, y, z);

                // Guard against implicit chunk loads.
                if (!level.hasChunkAt(sample)) {
                    return true;
                }

                if (level.getFluidState(sample).is(FluidTags.WATER)) {
                    return true;
                }
                if (level.getFluidState(sample.below()).is(FluidTags.WATER)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same as the range version, starting from slot 0.
     */
    private static void scatterIntoContainer(Container container, ItemStack stack, RandomSource random) {
        scatterIntoContainerRange(container, stack, random, 0);
    }

    /**
     * Puts the whole stack into one random empty slot at or after startSlot; stacks are never
     * merged or split. After the first try it makes up to size more random tries, and if every try
     * lands on a filled slot the stack is dropped. A stack with no items adds nothing.
     */
    private static void scatterIntoContainerRange(Container container, ItemStack stack, RandomSource random, int startSlot) {
        if (stack.isEmpty() || stack.getCount() <= 0) {
            return;
        }

        int size = container.getContainerSize();
        if (size <= 0) {
            return;
        }

        // startSlot is clamped to 0..size - 1, so a start past the end uses only the last slot.
        int minSlot = Mth.clamp(startSlot, 0, Math.max(0, size - 1));
        int slot = minSlot + random.nextInt(size - minSlot);
        ItemStack existing = container.getItem(slot);
        if (existing.isEmpty()) {
            container.setItem(slot, stack);
            return;
        }

        for (int i = 0; i < size; i++) {
            int alt = minSlot + random.nextInt(size - minSlot);
            if (container.getItem(alt).isEmpty()) {
                container.setItem(alt, stack);
                return;
            }
        }
    }

    /**
     * Returns true only when this call newly completed the advancement. If it is already done, the
     * completion is cached and false is returned. A cached completion that is no longer done is
     * cleared, and a running cooldown returns false. Otherwise the remaining criteria are awarded
     * by reflection; if that path cannot run, an advancement grant command is run with permission
     * 4 and no output. Any result that is not done sets a one-minute retry.
     */
    private static boolean grantAdvancementById(ServerPlayer player, String advancementId) {
        if (SERVER_STOPPING) {
            return false;
        }
        ResourceLocation id = ResourceLocation.tryParse(advancementId);
        MinecraftServer minecraftServer = player.getServer();
        if (id == null || minecraftServer == null) {
            return false;
        }

        // The live state is checked before the cache, so the cache never hides a completion.
        if (hasAdvancement(player, id)) {
            markAdvancementComplete(player, advancementId);
            return false;
        }

        if (isAdvancementMarkedComplete(player, advancementId)) {
            // Progress was reset externally or datapack reloaded; clear cache and retry.
            clearAdvancementCompletion(player, advancementId);
        }

        long now = player.level().getGameTime();
        if (isAdvancementOnCooldown(player, advancementId, now)) {
            return false;
        }

        // Preferred path: award remaining criteria through the progress API via reflection (no command parser).
        Boolean reflected = tryGrantAdvancementReflective(player, id);
        // Null means reflection could not run at all; TRUE or FALSE means it ran.
        if (reflected != null) {
            if (reflected || hasAdvancement(player, id)) {
                markAdvancementComplete(player, advancementId);
                // Returning true means "advancement state changed during this call".
                return reflected;
            }
            markAdvancementRetry(player, advancementId, now + ADVANCEMENT_RETRY_COOLDOWN_TICKS);
            return false;
        }

        // Fallback: command dispatcher path.
        try {
            // Read before the command, so the return value can tell a new completion from an old
            // one.
            boolean alreadyCompleted = hasAdvancement(player, id);
            CommandSourceStack commandSource = minecraftServer.createCommandSourceStack()
                    .withSuppressedOutput()
                    .withPermission(4)
                    .withEntity(player);
            // The UUID string serves as the command's target selector.
            String playerRef = player.getStringUUID();
            // The command method is looked up by name at call time. If it is missing, the
            // exception path sets the retry and logs.
            minecraftServer.getCommands().getClass()
                    .getMethod("performPrefixedCommand", CommandSourceStack.class, String.class)
                    .invoke(minecraftServer.getCommands(), commandSource, "advancement grant " + playerRef + " only " + id);
            boolean completedNow = hasAdvancement(player, id);
            if (completedNow || alreadyCompleted) {
                markAdvancementComplete(player, advancementId);
                return !alreadyCompleted;
            }
            markAdvancementRetry(player, advancementId, now + ADVANCEMENT_RETRY_COOLDOWN_TICKS);
            return false;
        } catch (Exception exception) {
            // Avoid spamming command lookup errors every tick on unsupported mappings.
            markAdvancementRetry(player, advancementId, now + ADVANCEMENT_RETRY_COOLDOWN_TICKS);
            BetterCaravans.LOGGER.error("Failed to grant advancement {}", advancementId, exception);
        }

        return false;
    }

    /**
     * A player with no cache entry reads as an empty set.
     */
    private static boolean isAdvancementMarkedComplete(ServerPlayer player, String advancementId) {
        return COMPLETED_ADVANCEMENTS.getOrDefault(player.getUUID(), Set.of()).contains(advancementId);
    }

    /**
     * Marking an ID complete also drops any pending retry for it, and removes the player's retry
     * map once it is empty.
     */
    private static void markAdvancementComplete(ServerPlayer player, String advancementId) {
        COMPLETED_ADVANCEMENTS.computeIfAbsent(player.getUUID(), uuid -> new HashSet<>()).add(advancementId);
        Map<String, Long> retries = ADVANCEMENT_RETRY_TICKS.get(player.getUUID());
        if (retries != null) {
            retries.remove(advancementId);
            if (retries.isEmpty()) {
                ADVANCEMENT_RETRY_TICKS.remove(player.getUUID());
            }
        }
    }

    /**
     * Removes the player's set once empty so the map does not keep empty entries.
     */
    private static void clearAdvancementCompletion(ServerPlayer player, String advancementId) {
        Set<String> completed = COMPLETED_ADVANCEMENTS.get(player.getUUID());
        if (completed == null) {
            return;
        }
        completed.remove(advancementId);
        if (completed.isEmpty()) {
            COMPLETED_ADVANCEMENTS.remove(player.getUUID());
        }
    }

    /**
     * True while now is before the stored retry tick. An expired entry is removed as a side effect
     * and false is returned.
     */
    private static boolean isAdvancementOnCooldown(ServerPlayer player, String advancementId, long now) {
        Map<String, Long> retries = ADVANCEMENT_RETRY_TICKS.get(player.getUUID());
        if (retries == null) {
            return false;
        }

        Long retryTick = retries.get(advancementId);
        if (retryTick == null) {
            return false;
        }

        if (now >= retryTick) {
            retries.remove(advancementId);
            if (retries.isEmpty()) {
                ADVANCEMENT_RETRY_TICKS.remove(player.getUUID());
            }
            return false;
        }

        return true;
    }

    /**
     * Overwrites any earlier retry tick for the same ID.
     */
    private static void markAdvancementRetry(ServerPlayer player, String advancementId, long retryTick) {
        ADVANCEMENT_RETRY_TICKS.computeIfAbsent(player.getUUID(), uuid -> new HashMap<>())
                .put(advancementId, retryTick);
    }

    /**
     * Returns TRUE when the advancement was not done before and its remaining criteria were then
     * awarded, and FALSE when it was already done. Returns null when the advancement, the progress
     * or a needed method cannot be found, or any call throws, and the caller then takes the
     * command path. The advancement is looked up with getAdvancement first and get as the second
     * name.
     */
    private static Boolean tryGrantAdvancementReflective(ServerPlayer player, ResourceLocation id) {
        try {
            MinecraftServer minecraftServer = player.getServer();
            if (minecraftServer == null) {
                return null;
            }

            Object manager = minecraftServer.getAdvancements();
            Object advancement = null;
            try {
                advancement = manager.getClass().getMethod("getAdvancement", ResourceLocation.class).invoke(manager, id);
            } catch (NoSuchMethodException ignored) {
                advancement = manager.getClass().getMethod("get", ResourceLocation.class).invoke(manager, id);
            }
            if (advancement == null) {
                return null;
            }

            Object playerAdvancements = player.getAdvancements();
            Method progressMethod = null;
            for (Method method : playerAdvancements.getClass().getMethods()) {
                // Takes the first public method with this name and one parameter.
                if (method.getName().equals("getOrStartProgress") && method.getParameterCount() == 1) {
                    progressMethod = method;
                    break;
                }
            }
            if (progressMethod == null) {
                return null;
            }

            Object progress = progressMethod.invoke(playerAdvancements, advancement);
            if (progress == null) {
                return null;
            }

            // Read before awarding, so it reports whether the advancement was done beforehand, not
            // whether the award calls worked.
            boolean firstTime = !Boolean.TRUE.equals(progress.getClass().getMethod("isDone").invoke(progress));
            Iterable<?> remaining = (Iterable<?>) progress.getClass().getMethod("getRemainingCriteria").invoke(progress);

            Method awardMethod = null;
            for (Method method : playerAdvancements.getClass().getMethods()) {
                // The award method must take a String criterion name second and accept the
                // advancement's runtime type first.
                if (method.getName().equals("award") && method.getParameterCount() == 2
                        && method.getParameterTypes()[1] == String.class
                        && method.getParameterTypes()[0].isAssignableFrom(advancement.getClass())) {
                    awardMethod = method;
                    break;
                }
            }
            if (awardMethod == null) {
                return null;
            }

            for (Object criterion : remaining) {
                awardMethod.invoke(playerAdvancements, advancement, String.valueOf(criterion));
            }
            return firstTime;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Uses the same reflective lookup as the grant path. A missing piece or any exception reads as
     * not done, which leads grantAdvancementById to try granting.
     */
    private static boolean hasAdvancement(ServerPlayer player, ResourceLocation id) {
        try {
            MinecraftServer minecraftServer = player.getServer();
            if (minecraftServer == null) {
                return false;
            }

            Object manager = minecraftServer.getAdvancements();
            Object advancement = null;
            try {
                advancement = manager.getClass().getMethod("getAdvancement", ResourceLocation.class).invoke(manager, id);
            } catch (NoSuchMethodException ignored) {
                advancement = manager.getClass().getMethod("get", ResourceLocation.class).invoke(manager, id);
            }
            if (advancement == null) {
                return false;
            }

            Object playerAdvancements = player.getAdvancements();
            Method progressMethod = null;
            for (Method method : playerAdvancements.getClass().getMethods()) {
                if (method.getName().equals("getOrStartProgress") && method.getParameterCount() == 1) {
                    progressMethod = method;
                    break;
                }
            }
            if (progressMethod == null) {
                return false;
            }

            Object progress = progressMethod.invoke(playerAdvancements, advancement);
            if (progress == null) {
                return false;
            }
            return Boolean.TRUE.equals(progress.getClass().getMethod("isDone").invoke(progress));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Tries the offer's special-price setter by reflection. If that fails, it writes the base
     * count plus the difference, at least 1, into the current cost stack. Example: base 10 with -3
     * gives 7, and with -12 gives 1.
     */
    private static void applySpecialPriceDiscount(MerchantOffer offer, int specialPriceDiff) {
        try {
            MerchantOffer.class.getMethod("setSpecialPriceDiff", int.class).invoke(offer, specialPriceDiff);
            return;
        } catch (Exception ignored) {
            // Some mappings do not expose a direct API; fallback to direct cost mutation.
        }

        ItemStack baseCost = offer.getBaseCostA();
        int adjusted = Math.max(1, baseCost.getCount() + specialPriceDiff);
        offer.getCostA().setCount(adjusted);
    }

    /**
     * With a cached dimension, a level that is gone, or an entity not loaded there, gives null,
     * and tick then drops the caravan. Without a cache entry it scans every level and caches the
     * one where the trader is found.
     */
    private static WanderingTrader findTrader(MinecraftServer server, UUID uuid) {
        ResourceKey<Level> dim = CARAVAN_LEVELS.get(uuid);
        if (dim != null) {
            ServerLevel level = server.getLevel(dim);
            if (level == null) {
                return null;
            }
            Entity entity = level.getEntity(uuid);
            return entity instanceof WanderingTrader trader ? trader : null;
        }
        // Fallback: scan all levels once, then cache for future lookups.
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
     * Builds an offer through the cached factory. Returns null when no constructor form fits or
     * construction throws; only the first failure is logged.
     */
    private static MerchantOffer createOffer(ItemStack buy, ItemStack sell, int maxUses, int villagerXp, float priceMultiplier) {
        try {
            TradeOfferFactory factory = resolveTradeOfferFactory();
            if (factory == null) {
                return null;
            }
            return factory.create(buy, sell, maxUses, villagerXp, priceMultiplier);
        } catch (Exception exception) {
            if (!TRADE_OFFER_FACTORY_ERROR_LOGGED) {
                TRADE_OFFER_FACTORY_ERROR_LOGGED = true;
                BetterCaravans.LOGGER.error("Failed to create caravan trade offer", exception);
            }
            return null;
        }
    }

    /**
     * Double-checked lookup: the volatile flag is read without a lock, then again under the class
     * lock, so findTradeOfferFactory runs at most once even if several threads call in. A null
     * result is cached as well, so a failed search is not repeated.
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
     * Probes MerchantOffer constructors from the ItemCost forms down to the ItemStack-only forms
     * and returns a lambda for the first that exists. Each lambda maps (buy, sell, maxUses, xp,
     * multiplier) onto that form, with 0 uses and no second cost where the form takes them. The
     * ItemCost forms rebuild the buy side from its item and count alone. Returns null if no form
     * matches.
     */
    private static TradeOfferFactory findTradeOfferFactory() {
        try {
            // If this class cannot be loaded, the outer catch skips every ItemCost form and goes
            // to the ItemStack forms.
            Class<?> itemCostClass = Class.forName("net.minecraft.world.item.trading.ItemCost");
            Constructor<?> itemCostCtor = itemCostClass.getConstructor(ItemLike.class, int.class);

            // ItemCost signature with optional second cost and explicit uses.
            try {
                Constructor<MerchantOffer> ctor = MerchantOffer.class.getConstructor(
                        itemCostClass,
                        Optional.class,
                        ItemStack.class,
                        int.class,
                        int.class,
                        int.class,
                        float.class
                );
                return (buy, sell, maxUses, villagerXp, priceMultiplier) -> ctor.newInstance(
                        itemCostCtor.newInstance(buy.getItem(), buy.getCount()),
                        Optional.empty(),
                        sell,
                        0,
                        maxUses,
                        villagerXp,
                        priceMultiplier
                );
            } catch (NoSuchMethodException ignored) {
            }

            // Same signature with an extra trailing int argument.
            try {
                Constructor<MerchantOffer> ctor = MerchantOffer.class.getConstructor(
                        itemCostClass,
                        Optional.class,
                        ItemStack.class,
                        int.class,
                        int.class,
                        int.class,
                        float.class,
                        int.class
                );
                return (buy, sell, maxUses, villagerXp, priceMultiplier) -> ctor.newInstance(
                        itemCostCtor.newInstance(buy.getItem(), buy.getCount()),
                        Optional.empty(),
                        sell,
                        0,
                        maxUses,
                        villagerXp,
                        priceMultiplier,
                        0
                );
            } catch (NoSuchMethodException ignored) {
            }

            // Signature without explicit uses argument.
            try {
                Constructor<MerchantOffer> ctor = MerchantOffer.class.getConstructor(
                        itemCostClass,
                        Optional.class,
                        ItemStack.class,
                        int.class,
                        int.class,
                        float.class
                );
                return (buy, sell, maxUses, villagerXp, priceMultiplier) -> ctor.newInstance(
                        itemCostCtor.newInstance(buy.getItem(), buy.getCount()),
                        Optional.empty(),
                        sell,
                        maxUses,
                        villagerXp,
                        priceMultiplier
                );
            } catch (NoSuchMethodException ignored) {
            }

            // Signature with ItemCost + stack result.
            try {
                Constructor<MerchantOffer> ctor = MerchantOffer.class.getConstructor(
                        itemCostClass,
                        ItemStack.class,
                        int.class,
                        int.class,
                        float.class
                );
                return (buy, sell, maxUses, villagerXp, priceMultiplier) -> ctor.newInstance(
                        itemCostCtor.newInstance(buy.getItem(), buy.getCount()),
                        sell,
                        maxUses,
                        villagerXp,
                        priceMultiplier
                );
            } catch (NoSuchMethodException ignored) {
            }
        } catch (Exception ignored) {
            // Continue with legacy signatures.
        }

        // Legacy ItemStack-based signatures.
        try {
            // The middle ItemStack.EMPTY fills the optional second cost.
            Constructor<MerchantOffer> ctor = MerchantOffer.class.getConstructor(
                    ItemStack.class,
                    ItemStack.class,
                    ItemStack.class,
                    int.class,
                    int.class,
                    int.class,
                    float.class
            );
            return (buy, sell, maxUses, villagerXp, priceMultiplier) -> ctor.newInstance(
                    buy,
                    ItemStack.EMPTY,
                    sell,
                    0,
                    maxUses,
                    villagerXp,
                    priceMultiplier
            );
        } catch (NoSuchMethodException ignored) {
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
            return (buy, sell, maxUses, villagerXp, priceMultiplier) -> ctor.newInstance(
                    buy,
                    sell,
                    0,
                    maxUses,
                    villagerXp,
                    priceMultiplier
            );
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Null, empty or malformed tag values give null, so pillagers without a caravan tag are
     * ignored by the handlers.
     */
    private static UUID parseLeaderId(String raw) {
        try {
            return raw == null || raw.isEmpty() ? null : UUID.fromString(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Nearest registered leader loaded in this level, measured squared to the block's corner.
     * There is no distance cap, so the commands act on a caravan anywhere in the dimension.
     */
    private static WanderingTrader nearestCaravan(ServerLevel level, BlockPos pos) {
        WanderingTrader nearest = null;
        double best = Double.MAX_VALUE;
        ResourceKey<Level> dim = level.dimension();
        for (Map.Entry<UUID, ResourceKey<Level>> entry : CARAVAN_LEVELS.entrySet()) {
            if (!dim.equals(entry.getValue())) {
                continue;
            }
            Entity entity = level.getEntity(entry.getKey());
            if (!(entity instanceof WanderingTrader trader)) {
                continue;
            }

            double distance = trader.distanceToSqr(pos.getX(), pos.getY(), pos.getZ());
            if (distance < best) {
                best = distance;
                nearest = trader;
            }
        }
        return nearest;
    }

    /**
     * With here, the caravan starts at the player's own block instead of a random spot in the
     * spawn ring; spacing from other caravans is still checked.
     */
    private static int spawnCommand(CommandContext<CommandSourceStack> context, boolean here) throws CommandSyntaxException {
        if (!commandsEnabled(context)) {
            return 0;
        }

        ServerPlayer player = context.getSource().getPlayerOrException();
        boolean result = spawnCaravanNearPlayer(player.serverLevel(), player, here);
        context.getSource().sendSuccess(() -> result
                ? Component.translatable("command.bettercaravans.spawn_success")
                : Component.translatable("command.bettercaravans.spawn_failed"), true);
        return result ? 1 : 0;
    }

    /**
     * Despawns the nearest caravan. Success is reported even if the trader had no data entry to
     * remove.
     */
    private static int despawnCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        if (!commandsEnabled(context)) {
            return 0;
        }

        ServerPlayer player = context.getSource().getPlayerOrException();
        WanderingTrader trader = nearestCaravan(player.serverLevel(), player.blockPosition());
        if (trader == null) {
            context.getSource().sendFailure(Component.translatable("command.bettercaravans.no_caravan"));
            return 0;
        }

        CaravanData data = CARAVANS.get(trader.getUUID());
        if (data != null) {
            removeCaravan(data, trader, "command");
        }

        context.getSource().sendSuccess(() -> Component.translatable("command.bettercaravans.despawn_success"), true);
        return 1;
    }

    /**
     * Reloads trade entries from the server's current resources. Existing caravans keep their
     * offers, since assignTrades runs only at spawn.
     */
    private static int reloadTradesCommand(CommandContext<CommandSourceStack> context) {
        if (!commandsEnabled(context)) {
            return 0;
        }
        CaravanTradeManager.reload(context.getSource().getServer().getResourceManager());
        context.getSource().sendSuccess(() -> Component.translatable("command.bettercaravans.trades_reloaded"), true);
        return 1;
    }

    /**
     * Starts a raid at the nearest caravan without the player-time or chance checks. tickRaid only
     * follows the raid while enableMiniRaids is on.
     */
    private static int raidStartCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        if (!commandsEnabled(context)) {
            return 0;
        }

        ServerPlayer player = context.getSource().getPlayerOrException();
        WanderingTrader trader = nearestCaravan(player.serverLevel(), player.blockPosition());
        if (trader == null) {
            context.getSource().sendFailure(Component.translatable("command.bettercaravans.no_caravan"));
            return 0;
        }

        CaravanData data = CARAVANS.get(trader.getUUID());
        if (data == null) {
            return 0;
        }

        startRaid(trader, data, player.serverLevel());
        context.getSource().sendSuccess(() -> Component.translatable("command.bettercaravans.raid_started"), true);
        return 1;
    }

    /**
     * Ends the nearest caravan's raid as a win. The caller becomes a participant, every loaded
     * raider is killed, the kill count is set to the total so the win condition holds, and rewards
     * are handed out at once.
     */
    private static int raidKillCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        if (!commandsEnabled(context)) {
            return 0;
        }

        ServerPlayer player = context.getSource().getPlayerOrException();
        WanderingTrader trader = nearestCaravan(player.serverLevel(), player.blockPosition());
        if (trader == null) {
            context.getSource().sendFailure(Component.translatable("command.bettercaravans.no_caravan"));
            return 0;
        }

        CaravanData data = CARAVANS.get(trader.getUUID());
        if (data == null || data.raidData == null) {
            context.getSource().sendFailure(Component.translatable("command.bettercaravans.no_raid"));
            return 0;
        }

        data.raidData.participants.add(player.getUUID());
        for (UUID raiderId : data.raidData.raiderIds) {
            Entity entity = player.serverLevel().getEntity(raiderId);
            if (entity instanceof Pillager pillager) {
                pillager.kill();
            }
        }
        // Setting the count after the kills replaces whatever their deaths added through
        // onEntityDeath.
        data.raidData.killedCount = data.raidData.totalRaiders;
        finishRaidSuccess(trader, data, player.serverLevel());

        context.getSource().sendSuccess(() -> Component.translatable("command.bettercaravans.raid_killed"), true);
        return 1;
    }

    /**
     * Places a stop at the player's block and grants the finder advancement directly, with none of
     * the generation, spacing or water checks.
     */
    private static int stopPlaceCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        if (!commandsEnabled(context)) {
            return 0;
        }

        ServerPlayer player = context.getSource().getPlayerOrException();
        placeCaravanStop(player.serverLevel(), player.blockPosition());
        grantAdvancementById(player, STOP_ADVANCEMENT_ID);
        context.getSource().sendSuccess(() -> Component.translatable("command.bettercaravans.stop_placed"), true);
        return 1;
    }

    /**
     * Finds the nearest stop in the player's dimension with no distance limit.
     */
    private static int stopFindCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        if (!commandsEnabled(context)) {
            return 0;
        }

        ServerPlayer player = context.getSource().getPlayerOrException();
        Set<BlockPos> stops = CARAVAN_STOPS.getOrDefault(dimensionKey(player.serverLevel()), Set.of());
        BlockPos nearest = null;
        double best = Double.MAX_VALUE;
        for (BlockPos stop : stops) {
            double distance = player.blockPosition().distSqr(stop);
            if (distance < best) {
                best = distance;
                nearest = stop;
            }
        }

        if (nearest == null) {
            context.getSource().sendFailure(Component.translatable("command.bettercaravans.stop_not_found"));
            return 0;
        }

        // The distance is the square root of the squared block distance, cut to whole blocks.
        int blocks = (int) Math.sqrt(best);
        BlockPos found = nearest;
        context.getSource().sendSuccess(() -> Component.translatable("command.bettercaravans.stop_found", found.getX(), found.getY(), found.getZ(), blocks), false);
        return 1;
    }

    /**
     * Reports the nearest caravan's position, its village target or "random_wander", the raid
     * state and member counts. The counts are tracked IDs and can include members that have since
     * died.
     */
    private static int infoCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        if (!commandsEnabled(context)) {
            return 0;
        }

        ServerPlayer player = context.getSource().getPlayerOrException();
        WanderingTrader trader = nearestCaravan(player.serverLevel(), player.blockPosition());
        if (trader == null) {
            context.getSource().sendFailure(Component.translatable("command.bettercaravans.no_caravan"));
            return 0;
        }

        CaravanData data = CARAVANS.get(trader.getUUID());
        String target = data == null || data.targetPos == null
                ? "random_wander"
                : data.targetPos.getX() + ", " + data.targetPos.getY() + ", " + data.targetPos.getZ();

        String raid = data == null || data.raidData == null || !data.raidData.active
                ? "inactive"
                : "active";

        int villagers = data == null ? 0 : data.villagerIds.size();
        int animals = data == null ? 0 : data.animalIds.size();

        context.getSource().sendSuccess(() -> Component.translatable("command.bettercaravans.info",
                trader.blockPosition().getX(),
                trader.blockPosition().getY(),
                trader.blockPosition().getZ(),
                target,
                raid,
                villagers,
                animals
        ), false);

        return 1;
    }

    /**
     * Second gate after the tree's requires predicate; sends a failure message when commands are
     * off.
     */
    private static boolean commandsEnabled(CommandContext<CommandSourceStack> context) {
        if (BetterCaravansConfig.enableCommands) {
            return true;
        }
        context.getSource().sendFailure(Component.translatable("command.bettercaravans.commands_disabled"));
        return false;
    }

    /**
     * Adapter over whichever MerchantOffer constructor was found. It may throw reflection
     * exceptions, which createOffer catches.
     */
    @FunctionalInterface
    private interface TradeOfferFactory {
        MerchantOffer create(ItemStack buy, ItemStack sell, int maxUses, int villagerXp, float priceMultiplier) throws Exception;
    }

    /**
     * totalRaiders is the rolled count, even if some pillagers could not be created. killedCount
     * grows through onEntityDeath. participants holds players who hit a raider, plus whoever used
     * the kill command.
     */
    private static final class RaidData {
        private boolean active;
        private int totalRaiders;
        private int killedCount;
        private final Set<UUID> raiderIds = new HashSet<>();
        private final Set<UUID> participants = new HashSet<>();
    }

    /**
     * Times are level game ticks. villagerIds and animalIds list members for removal and info.
     * followerIds is the mixed follow order, and leashChainIds holds only the animals, in the same
     * order. travelDirection is in radians and stays null until the first directional pick.
     * discountByPlayer maps player UUIDs to won percents.
     */
    private static final class CaravanData {
        private long birthTime;
        private BlockPos targetPos;
        private BlockPos wanderTarget;
        private long wanderUntilTick;
        private long pauseUntilTick;
        private long nextPauseCheckTick;
        private BlockPos lastLeaderPos;
        private Double travelDirection;
        private int stuckChecks;
        private int nearPlayerTicks;
        private UUID golemId;

        private final List<UUID> villagerIds = new ArrayList<>();
        private final List<UUID> animalIds = new ArrayList<>();
        private final List<UUID> followerIds = new ArrayList<>();
        private final List<UUID> leashChainIds = new ArrayList<>();
        private final Map<UUID, Integer> discountByPlayer = new HashMap<>();

        private RaidData raidData;
    }

    /**
     * Loot theme chosen by biomeLootProfile; TEMPERATE is the default for any biome that matches
     * neither other test.
     */
    private enum BiomeLootProfile {
        TEMPERATE,
        DESERT,
        COLD
    }

    /**
     * After parseLootSpec, min is never greater than max.
     */
    private record LootSpec(String itemId, int min, int max) {
    }
}
