/*
 * Holds the mod identifier string and one shared logger; the private constructor keeps the class
 * from being instantiated.
 */
package ru.selrorel.bettercaravans;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

public final class BetterCaravans {
    public static final String MODID = "bettercaravans";
    public static final Logger LOGGER = LogUtils.getLogger();

    private BetterCaravans() {
    }
}
