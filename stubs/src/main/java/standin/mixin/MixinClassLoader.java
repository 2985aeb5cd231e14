// Stand-in host: the class loader a mod loader runs the client through, applying the mods' mixin configs to Minecraft's classes.
package standin.mixin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class MixinClassLoader extends ClassLoader {
    private static IMixinTransformer transformer;

    private MixinClassLoader(ClassLoader parent) {
        super(parent);
    }

    /**
     * A loader for the client side, with every mixin config that a META-INF/neoforge.mods.toml on
     * the classpath lists under [[mixins]]. Mixin is set up once per JVM.
     */
    public static synchronized ClassLoader client() throws ReflectiveOperationException {
        if (transformer == null) {
            MixinBootstrap.init();
            for (String config : mixinConfigs()) {
                Mixins.addConfiguration(config);
            }
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            // Configs only apply from the default phase on, and Mixin keeps the phase change to itself.
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            transformer = StandInMixinService.createTransformer();
        }
        return new MixinClassLoader(MixinClassLoader.class.getClassLoader());
    }

    private static List<String> mixinConfigs() {
        try {
            List<String> configs = new ArrayList<>();
            for (URL url : Collections.list(MixinClassLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    List<Config> mixins = new TomlParser().parse(reader).getOrElse("mixins", List.of());
                    for (Config mixin : mixins) {
                        configs.add(mixin.get("config"));
                    }
                }
            }
            return configs;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Minecraft's classes are defined here, transformed; everything else, the mixin interfaces
     * included, comes from the parent so that both sides see one class.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith("net.minecraft.")) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) {
                        throw new ClassNotFoundException(name);
                    }
                    byte[] bytes = transformer.transformClassBytes(name, name, in.readAllBytes());
                    loaded = defineClass(name, bytes, 0, bytes.length);
                } catch (IOException exception) {
                    throw new ClassNotFoundException(name, exception);
                }
            }
            return loaded;
        }
    }
}
