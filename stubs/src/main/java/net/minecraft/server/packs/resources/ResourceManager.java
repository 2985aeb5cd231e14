// Stand-in for Minecraft's ResourceManager: the server's data packs are the data/ folders on the classpath.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/**
 * Unlike Minecraft, where ResourceManager is an interface whose listResources reads the loaded
 * packs, this stub is a plain class that scans data folders on the classpath; listClasspath has no
 * Minecraft counterpart, and an anonymous subclass can override listResources to supply its own
 * files.
 */
public class ResourceManager {
    /**
     * Every data/<namespace>/<folder>/... file, named <namespace>:<folder>/..., that the filter
     * takes; a name that isn't a valid identifier is left out.
     */
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (Map.Entry<String, URL> file : listClasspath("data").entrySet()) {
            String[] parts = file.getKey().split("/", 3);
            if (parts.length < 3 || !parts[2].startsWith(folder + "/")) {
                continue;
            }
            Identifier id = Identifier.fromNamespaceAndPath(parts[1], parts[2]);
            if (id != null && filter.test(id)) {
                found.put(id, new Resource(file.getValue()));
            }
        }
        return found;
    }

    /**
     * The files under a top folder in every classpath directory and jar, by their path from the
     * classpath root.
     */
    public static Map<String, URL> listClasspath(String root) {
        Map<String, URL> files = new TreeMap<>();
        try {
            for (URL url : Collections.list(ResourceManager.class.getClassLoader().getResources(root))) {
                Path top = "jar".equals(url.getProtocol()) ? jarFileSystem(url).getPath("/" + root) : Path.of(url.toURI());
                Path base = top.getParent();
                try (Stream<Path> walk = Files.walk(top)) {
                    for (Path path : walk.filter(Files::isRegularFile).toList()) {
                        files.putIfAbsent(base.relativize(path).toString().replace('\\', '/'), path.toUri().toURL());
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return files;
    }

    private static FileSystem jarFileSystem(URL url) throws IOException, URISyntaxException {
        try {
            return FileSystems.newFileSystem(url.toURI(), Map.of());
        } catch (FileSystemAlreadyExistsException exception) {
            return FileSystems.getFileSystem(url.toURI());
        }
    }
}
