// Stand-in for Fabric Loader: the game and config folders; the mods java, minecraft,
// fabricloader, the mod whose fabric.mod.json is on the classpath (its client entrypoints and
// mixin configs) and each jar with a fabric.mod.json in <game dir>/mods; and the TAIL injectors
// of the mixin configs, which it runs after the target's method as Mixin does in the game.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipFile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.class_310;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Builds the mod list and the client mixins once, in launchClient; unlike Fabric Loader,
 * getInstance gives null before that call.
 */
public class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<String> clientEntrypoints = new ArrayList<>();
    /** Mixin class to the classes its @Mixin targets. */
    private final Map<Class<?>, List<String>> mixins = new LinkedHashMap<>();

    private FabricLoader(Path gameDir) throws Exception {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        add("java", System.getProperty("java.specification.version"), Path.of(System.getProperty("java.home")));
        // Minecraft and the loader get fixed versions here; Fabric Loader reports the real ones.
        add("minecraft", "1.21.1", Path.of(class_310.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        add("fabricloader", "0.16.5", Path.of(FabricLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI()));

        URL modJson = FabricLoader.class.getClassLoader().getResource("fabric.mod.json");
        JsonObject mod = readJson(modJson.openStream());
        Path origin = modJson.getProtocol().equals("jar")
                ? Path.of(((JarURLConnection) modJson.openConnection()).getJarFileURL().toURI())
                : Path.of(modJson.toURI()).getParent();
        add(mod.get("id").getAsString(), mod.get("version").getAsString(), origin);
        // Each client entrypoint must be a plain class name here; the object and Class::member
        // forms that Fabric Loader accepts fail on this line.
        mod.getAsJsonObject("entrypoints").getAsJsonArray("client").forEach(e -> clientEntrypoints.add(e.getAsString()));
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            JsonObject mixinConfig = readJson(FabricLoader.class.getClassLoader().getResourceAsStream(config.getAsString()));
            for (JsonElement name : mixinConfig.getAsJsonArray("client")) {
                Class<?> mixin = Class.forName(mixinConfig.get("package").getAsString() + "." + name.getAsString());
                mixins.put(mixin, mixinTargets(mixin));
            }
        }

        Path modsDir = this.gameDir.resolve("mods");
        if (!Files.isDirectory(modsDir)) return;
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (Path jar : jars) {
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    if (zip.getEntry("fabric.mod.json") == null) continue;
                    JsonObject json = readJson(zip.getInputStream(zip.getEntry("fabric.mod.json")));
                    // Jars in mods add only metadata here; their classes, entrypoints and mixins
                    // are not loaded, unlike Fabric Loader.
                    add(json.get("id").getAsString(), json.get("version").getAsString(), jar);
                }
            }
        }
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    /** Starts the loader on a game folder and runs the client entrypoints. */
    public static FabricLoader launchClient(Path gameDir) throws Exception {
        instance = new FabricLoader(gameDir);
        for (String entrypoint : instance.clientEntrypoints) {
            ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        return instance;
    }

    private void add(String id, String version, Path origin) {
        mods.put(id, new ModContainer(new ModMetadata(id, new Version(version)), new ModOrigin(List.of(origin))));
    }

    private static JsonObject readJson(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** @Mixin is kept only in the class file, so its targets are read from there. */
    private static List<String> mixinTargets(Class<?> mixin) throws IOException {
        List<String> targets = new ArrayList<>();
        try (InputStream in = mixin.getClassLoader().getResourceAsStream(mixin.getName().replace('.', '/') + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String ignored, Object value) {
                                    if (value instanceof Type type) targets.add(type.getClassName());
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return targets;
    }

    /** Runs the TAIL injectors into the method of the target's class. */
    public void applyTailInjectors(Object target, String methodName) {
        for (Map.Entry<Class<?>, List<String>> mixin : mixins.entrySet()) {
            if (!mixin.getValue().contains(target.getClass().getName())) continue;
            for (Method method : mixin.getKey().getDeclaredMethods()) {
                Inject inject = method.getAnnotation(Inject.class);
                if (inject == null || Arrays.stream(inject.at()).noneMatch(at -> at.value().equals("TAIL"))
                        || Arrays.stream(inject.method()).noneMatch(m -> m.equals(methodName) || m.startsWith(methodName + "("))) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    // Each handler runs on a fresh instance of the mixin class, so its this is not
                    // the target as with Mixin; no injection point but TAIL ever runs.
                    method.invoke(mixin.getKey().getDeclaredConstructor().newInstance(), new CallbackInfo(methodName, false));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        Path configDir = gameDir.resolve("config");
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return configDir;
    }

    public Collection<ModContainer> getAllMods() {
        return mods.values();
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
