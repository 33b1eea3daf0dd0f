// Stand-in for Fabric Loader's Knot launcher.
package net.fabricmc.loader.impl.launch.knot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.game.GameSession;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Boots Mixin and MixinExtras, applies every mixin config the mods list in fabric.mod.json,
 * loads the game and the mods through a class loader that runs Mixin's transformer, calls the main
 * and client entrypoints, and starts the game. As a program it is the README's start: each line on
 * standard input is what the player types, and everything the player's screen shows is printed.
 */
public final class Knot {
    private static final String GAME = "net.minecraft.client.main.Main";

    private static ClassLoader gameLoader;

    private Knot() {
    }

    public static void main(String[] args) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try (GameSession game = launch(Path.of(""), System.out::println)) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                System.out.println("> " + line);
                game.type(line);
            }
        }
    }

    /** Starts a game in gameDir whose screen lines go to screen; the loader boots on the first launch. */
    public static synchronized GameSession launch(Path gameDir, Consumer<String> screen) {
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        try {
            if (gameLoader == null) {
                gameLoader = boot();
            }
            return (GameSession) Class.forName(GAME, true, gameLoader)
                    .getConstructor(Path.class, Consumer.class).newInstance(gameDir, screen);
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("the game could not start", e);
        }
    }

    private static ClassLoader boot() throws ReflectiveOperationException, IOException {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        MixinServiceKnot service = (MixinServiceKnot) MixinService.getService();
        IMixinTransformer transformer = service.createTransformer();
        // MixinExtras adds its injectors to the transformer that now exists.
        MixinExtrasBootstrap.init();
        List<JsonObject> mods = mods();
        for (JsonObject mod : mods) {
            for (JsonElement config : mod.getAsJsonArray("mixins")) {
                // The environment of an object entry is ignored here, so every config is applied;
                // Fabric Loader skips configs meant for the other side.
                Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
            }
        }
        // Mixin moves to its DEFAULT phase only when told to; Fabric Loader tells it the same way.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        ClassLoader loader = new KnotClassLoader(Knot.class.getClassLoader(), transformer);
        MixinServiceKnot.setGameLoader(loader);
        for (JsonObject mod : mods) {
            for (String name : entrypoints(mod, "main")) {
                ((ModInitializer) instantiate(loader, name)).onInitialize();
            }
        }
        for (JsonObject mod : mods) {
            for (String name : entrypoints(mod, "client")) {
                ((ClientModInitializer) instantiate(loader, name)).onInitializeClient();
            }
        }
        return loader;
    }

    /** The fabric.mod.json of every mod on the class path. */
    private static List<JsonObject> mods() throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(Knot.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        return mods;
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        List<String> names = new ArrayList<>();
        if (mod.has("entrypoints") && mod.getAsJsonObject("entrypoints").has(kind)) {
            // Only plain class-name strings work here; Fabric Loader also accepts entry objects
            // with an adapter and value.
            mod.getAsJsonObject("entrypoints").getAsJsonArray(kind).forEach(name -> names.add(name.getAsString()));
        }
        return names;
    }

    private static Object instantiate(ClassLoader loader, String name) throws ReflectiveOperationException {
        try {
            return Class.forName(name, true, loader).getConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("entrypoint " + name + " failed", e.getCause());
        }
    }
}
