// Stand-in for Fabric Loader's Knot class loader.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Defines the game's and the mods' classes itself, each passed through Mixin's transformer first;
 * everything else comes from the parent.
 */
final class KnotClassLoader extends ClassLoader {
    /** The packages of the game, its libraries that mixins target, Fabric API and the mod. */
    private static final List<String> TRANSFORMED = List.of("net.minecraft.", "com.mojang.", "net.fabricmc.fabric.", "net.caldalia.");

    private final IMixinTransformer transformer;

    KnotClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("knot", parent);
        this.transformer = transformer;
    }

    static boolean transformed(String name) {
        return TRANSFORMED.stream().anyMatch(name::startsWith);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Only classes under these prefixes get mixins here; Fabric's Knot transforms any class it
        // defines from the game or mod jars.
        if (!transformed(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = transformer.transformClassBytes(name, name, readClass(getParent(), name));
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    /** The class file as the parent holds it, untransformed. */
    static byte[] readClass(ClassLoader loader, String name) throws ClassNotFoundException {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
