/*
 * Checks how caravan trade data is loaded and how a new trader draws from it. TestHost.start loads
 * the data pack's trades into CaravanTradeManager. reload then swaps the entries for a single
 * temporary file. The spawn command creates a trader, and its offers are turned into strings by
 * describe and compared.
 */
package ru.selrorel.bettercaravans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.trading.MerchantOffer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.selrorel.bettercaravans.trade.CaravanTradeEntry;
import ru.selrorel.bettercaravans.trade.CaravanTradeManager;

class TradesTest {
    @TempDir
    Path gameDir;

    /**
     * Flattens an offer into one comparable string, for example "1 minecraft:emerald -> 1
     * minecraft:coal x12 xp2 *0.05": cost, result, max uses, xp and price multiplier.
     */
    private static String describe(MerchantOffer offer) {
        return offer.getBaseCostA() + " -> " + offer.getResult() + " x" + offer.getMaxUses() + " xp" + offer.getXp() + " *" + offer.getPriceMultiplier();
    }

    /**
     * testpack's goods.json on the test classpath: defaults fill absent keys, numbers are clamped
     * and a malformed id drops its trade. A file that fails part way keeps the trades read before
     * the failure; with no valid trade at all, the fallback trade replaces the list.
     */
    @Test
    void serverStartLoadsTheDataPacksTradesByTheirRules() throws Exception {
        TestHost.start(gameDir, "");
        Identifier emerald = Identifier.tryParse("minecraft:emerald");
        assertEquals(List.of(
                new CaravanTradeEntry(emerald, 10, Identifier.tryParse("minecraft:wheat"), 20, 4, 5, 0.2F, 3),
                new CaravanTradeEntry(emerald, 1, Identifier.tryParse("minecraft:coal"), 1, 12, 2, 0.05F, 1),
                new CaravanTradeEntry(Identifier.tryParse("minecraft:leather"), 1, Identifier.tryParse("minecraft:cactus"), 1, 1, 0, 0.0F, 1),
                new CaravanTradeEntry(Identifier.tryParse("minecraft:unknown_thing"), 1, Identifier.tryParse("minecraft:bread"), 1, 12, 2, 0.05F, 1)
        ), CaravanTradeManager.getEntries());

        // The second trade fails on the non-numeric buy_count, so only the coal trade read before
        // it survives, filled with defaults (1 emerald, 12 uses, 2 xp, 0.05, weight 1).
        CaravanTradeManager.reload(TestHost.tradePack(gameDir, "{\"trades\": [{\"sell_item\": \"minecraft:coal\"}, {\"buy_count\": \"many\"}, {}]}"));
        assertEquals(List.of(new CaravanTradeEntry(emerald, 1, Identifier.tryParse("minecraft:coal"), 1, 12, 2, 0.05F, 1)),
                CaravanTradeManager.getEntries());

        // A malformed id leaves no valid trade, so the fallback entry becomes the whole list.
        CaravanTradeManager.reload(TestHost.tradePack(gameDir, "{\"trades\": [{\"sell_item\": \"Bad Id\"}]}"));
        assertEquals(List.of(new CaravanTradeEntry(emerald, 3, Identifier.tryParse("minecraft:bread"), 8, 12, 2, 0.05F, 1)),
                CaravanTradeManager.getEntries());
    }

    @Test
    void aNewTraderOffersTheDrawnTradesWithoutUnknownItems() throws Exception {
        // Min and max trades are both 3, so exactly three draws are made.
        MinecraftServer server = TestHost.start(gameDir, "[Trading]\nmin_trades = 3\nmax_trades = 3\n[Commands]\nenable_commands = true\n");
        TestHost.command(server, "bettercaravans spawn here");
        List<String> offers = TestHost.entities(server, WanderingTrader.class).get(0).getOffers().stream().map(TradesTest::describe).toList();
        // Trades are drawn without replacement, so no offer may repeat.
        assertEquals(offers.size(), offers.stream().distinct().count());
        for (String offer : offers) {
            assertEquals(true, List.of(
                    "10 minecraft:emerald -> 20 minecraft:wheat x4 xp5 *0.2",
                    "1 minecraft:emerald -> 1 minecraft:coal x12 xp2 *0.05",
                    "1 minecraft:leather -> 1 minecraft:cactus x1 xp0 *0.0").contains(offer), offer);
        }
        // The unknown_thing entry uses up a draw but makes no offer when picked, leaving two.
        assertEquals(true, offers.size() == 3 || offers.size() == 2, offers.toString());

        // With its only entry unresolvable, the trader gets the fixed fallback offer of 1 emerald
        // for 4 bread.
        CaravanTradeManager.reload(TestHost.tradePack(gameDir, "{\"trades\": [{\"buy_item\": \"minecraft:unknown_thing\"}]}"));
        // Moves far from the first trader, so the spacing check doesn't refuse the second spawn.
        TestHost.player(server).setPos(1000, 64, 1000);
        TestHost.command(server, "bettercaravans spawn here");
        assertEquals(List.of("1 minecraft:emerald -> 4 minecraft:bread x12 xp1 *0.05"),
                TestHost.entities(server, WanderingTrader.class).get(1).getOffers().stream().map(TradesTest::describe).toList());
    }
}
