// Stand-in for Minecraft's ServerFunctionLibrary.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/**
 * Loads the .mcfunction files of the datapacks in a folder,
 * <pack>/data/<namespace>/function/<path>.mcfunction, each read through readLines.
 */
public class ServerFunctionLibrary {
    private final Map<Identifier, List<String>> functions = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));

    /**
     * Functions are read as raw lines straight from the world's datapack folders here; Minecraft
     * loads them through its resource manager when datapacks reload, and keeps each one as a
     * parsed function.
     */
    public ServerFunctionLibrary(Path datapacks) {
        if (!Files.isDirectory(datapacks)) {
            return;
        }
        try (Stream<Path> files = Files.walk(datapacks)) {
            files.filter(file -> file.toString().endsWith(".mcfunction")).forEach(file -> {
                Path relative = datapacks.relativize(file);
                // <pack>/data/<namespace>/function/<path>.mcfunction
                if (relative.getNameCount() >= 5 && relative.getName(1).toString().equals("data")
                        && relative.getName(3).toString().equals("function")) {
                    String path = relative.subpath(4, relative.getNameCount()).toString().replace('\\', '/');
                    functions.put(Identifier.fromNamespaceAndPath(relative.getName(2).toString(),
                            path.substring(0, path.length() - ".mcfunction".length())), readLines(file));
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static List<String> readLines(Path file) {
        try {
            return Files.readAllLines(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Iterable<Identifier> getFunctionNames() {
        return functions.keySet();
    }

    public Optional<List<String>> getFunction(Identifier id) {
        return Optional.ofNullable(functions.get(id));
    }
}
