/*
 * Covers the mini-raid cycle around one caravan spawned at the origin. It tests how waiting near
 * the caravan brings raiders, how a finished raid rewards only the players who fought, and how the
 * discount applies to trades. The config fixes each random range to one value, three raiders and
 * 50 percent. It also sets a raid check every 20 ticks with a two-second trigger, so tick counts
 * map directly onto check intervals. Natural spawning and stop generation are off, so the only
 * traders and pillagers are the ones the tests create.
 */
package ru.selrorel.bettercaravans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RaidTest {
    /**
     * Golem chance 1.0 guarantees the caravan an iron golem, which the raiders must target first.
     */
    private static final String CONFIG = """
            [Spawning]
            spawn_chance = 0.0
            [Composition]
            golem_spawn_chance = 1.0
            [Mini_Raid]
            check_interval_ticks = 20
            raid_trigger_seconds = 2
            raid_chance = 1.0
            min_raiders = 3
            max_raiders = 3
            raiders_glow_duration_ticks = 100
            min_discount_percent = 50
            max_discount_percent = 50
            [WorldGen]
            structure_generation_chance = 0.0
            [Commands]
            enable_commands = true
            """;

    @TempDir
    Path gameDir;
    private MinecraftServer server;
    private ServerPlayer player;
    private WanderingTrader trader;

    @BeforeEach
    void spawnCaravan() throws Exception {
        server = TestHost.start(gameDir, CONFIG);
        player = TestHost.player(server);
        TestHost.command(server, "bettercaravans spawn here");
        trader = TestHost.entities(server, WanderingTrader.class).get(0);
    }

    /**
     * Current first-cost counts of each offer, in offer order, for comparison with the base costs.
     */
    private static List<Integer> costs(WanderingTrader trader) {
        return trader.getOffers().stream().map(offer -> offer.getCostA().getCount()).toList();
    }

    /**
     * Time near the caravan counts in check intervals and starts over when the player steps away.
     */
    @Test
    void aPlayerWaitingNearACaravanBringsGlowingTaggedRaidersWithAHorn() {
        // One interval near the caravan, then one at x 100, far enough to reset the time counted
        // so far.
        TestHost.tick(server, 20);
        player.setPos(100, 64, 0);
        TestHost.tick(server, 20);
        // Back at the caravan, the two-second trigger needs two full intervals: nothing after 39
        // ticks, raiders on the fortieth.
        player.setPos(0.5D, 64, 0.5D);
        TestHost.tick(server, 39);
        assertTrue(TestHost.entities(server, Pillager.class).isEmpty());
        TestHost.tick(server, 1);

        List<Pillager> raiders = TestHost.entities(server, Pillager.class);
        IronGolem golem = TestHost.entities(server, IronGolem.class).get(0);
        assertEquals(3, raiders.size());
        for (Pillager raider : raiders) {
            double distance = Math.sqrt(raider.distanceToSqr(trader));
            // Raiders appear 21 to 31 blocks from the trader.
            assertTrue(distance >= 21 && distance <= 31, "distance " + distance);
            assertEquals(trader.getStringUUID(), raider.getPersistentData().getString("bettercaravans.raid_leader").orElseThrow());
            // Glowing is given for at most the configured 100 ticks.
            assertTrue(raider.getEffect(MobEffects.GLOWING).getDuration() <= 100);
            // While the golem lives, every raider targets it rather than the trader.
            assertSame(golem, raider.getTarget());
        }
        // The first sound the player hears is the raid horn.
        assertEquals("minecraft:event.raid.horn", player.getHeardSounds().get(0).location().toString());

        // One tick after the golem dies, the raiders turn to the trader.
        golem.kill(server.overworld());
        TestHost.tick(server, 1);
        assertSame(trader, raiders.get(0).getTarget());
    }

    /**
     * Only players who hit a raider share the reward, and the advancement bonus comes once; a raid
     * whose raiders vanish ends with nothing.
     */
    @Test
    void killingTheRaidersRewardsThePlayersWhoFought() {
        TestHost.command(server, "bettercaravans raid start");
        for (Pillager raider : TestHost.entities(server, Pillager.class)) {
            player.attack(raider);
            raider.kill(server.overworld());
        }
        TestHost.tick(server, 1);
        // The first win pays 22 points, the advancement bonus included.
        assertEquals(22, player.totalExperience);
        assertTrue(TestHost.hasAdvancement(player, "bettercaravans:savior_of_caravan"));
        assertEquals("The caravan thanks you: 50% off its trades", player.getMessages().get(player.getMessages().size() - 1).getString());
        assertTrue(player.getHeardSounds().stream().anyMatch(sound -> sound.location().getPath().equals("ui.toast.challenge_complete")));

        TestHost.command(server, "bettercaravans raid start");
        List<Pillager> raiders = TestHost.entities(server, Pillager.class);
        // Only one raider is hit this time, yet the player still counts as a fighter.
        player.attack(raiders.get(0));
        raiders.forEach(raider -> raider.kill(server.overworld()));
        TestHost.tick(server, 1);
        // This raid adds 8 points where the first gave 22, so the one-time bonus is not paid
        // again.
        assertEquals(30, player.totalExperience);

        TestHost.command(server, "bettercaravans raid start");
        TestHost.entities(server, Pillager.class).forEach(raider -> {
            player.attack(raider);
            // discard removes the raiders without a death, so the raid ends with no reward even
            // though every raider was hit.
            raider.discard();
        });
        TestHost.tick(server, 1);
        assertEquals(30, player.totalExperience);
        assertTrue(TestHost.command(server, "bettercaravans info").contains("raid: inactive"));
    }

    @Test
    void theDiscountCutsTheRewardedPlayersPricesFromTheBaseCostOnly() {
        // The guest joins as an ordinary player and takes no part in the raid.
        ServerPlayer guest = new ServerPlayer(server.overworld(), "Guest", PermissionSet.forLevel(PermissionLevel.ALL));
        server.getPlayerList().placeNewPlayer(guest);
        List<Integer> base = trader.getOffers().stream().map(offer -> offer.getBaseCostA().getCount()).toList();
        TestHost.command(server, "bettercaravans raid start");
        TestHost.command(server, "bettercaravans raid kill_enemies");

        // Prices depend on who trades: the guest sees base costs.
        guest.interactOn(trader);
        assertEquals(base, costs(trader));
        player.interactOn(trader);
        // Two interactions must not discount twice, because the price is worked out from the base
        // cost each time.
        player.interactOn(trader);
        // Half the cost comes off, at least one, and the price never drops below one: base 10
        // gives 5, base 3 gives 3 - 1 = 2, base 1 stays 1.
        assertEquals(base.stream().map(cost -> Math.max(1, cost - Math.max(1, cost / 2))).toList(), costs(trader));
        // After the player's turn, the guest again sees base costs.
        guest.interactOn(trader);
        assertEquals(base, costs(trader));

        // The discount belongs to the raided caravan: a second caravan far away shows this player
        // base costs.
        player.setPos(1000, 64, 1000);
        TestHost.command(server, "bettercaravans spawn here");
        WanderingTrader other = TestHost.entities(server, WanderingTrader.class).get(1);
        player.interactOn(other);
        assertEquals(other.getOffers().stream().map(MerchantOffer::getBaseCostA).map(ItemStack::getCount).toList(), costs(other));
    }
}
