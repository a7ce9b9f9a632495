// Stand-in tag loading (data/<ns>/tags/{items,blocks,fluids}/**.json) for the mod's build and run; not the game's code.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Reads the item, block and fluid tags from the class path (every copy of a file, in class-path order; "replace"
 * drops the copies before it) and binds them to the registries, as the game's tag reload does. The stand-in has only
 * part of the vanilla content, so an entry naming something not registered is skipped with a warning (the game would
 * leave the whole tag out); a tag in a cycle is left out.
 */
public final class TagFiles {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagFiles.class);

    private TagFiles() {}

    /** Loads and binds all tags; called on each data reload, after the registries are filled. */
    public static void load() {
        bind("tags/items", BuiltInRegistries.f_257033_);
        bind("tags/blocks", BuiltInRegistries.f_256975_);
        bind("tags/fluids", BuiltInRegistries.f_257020_);
    }

    private record Entry(String id, boolean tag, boolean required) {}

    private static <T> void bind(String folder, MappedRegistry<T> registry) {
        Map<ResourceLocation, List<Entry>> declared = new LinkedHashMap<>();
        Resources.jsonAll("data", folder).forEach((id, copies) -> {
            List<Entry> entries = new ArrayList<>();
            for (JsonElement copy : copies) {
                try {
                    JsonObject object = copy.getAsJsonObject();
                    if (object.has("replace") && object.get("replace").getAsBoolean()) entries.clear();
                    for (JsonElement value : object.getAsJsonArray("values")) entries.add(entry(value));
                } catch (RuntimeException e) {
                    LOGGER.error("Couldn't read tag {} of {}: {}", id, folder, e.toString());
                }
            }
            declared.put(id, entries);
        });

        Map<ResourceLocation, List<Holder<T>>> resolved = new LinkedHashMap<>();
        for (ResourceLocation id : declared.keySet()) resolve(id, declared, registry, resolved, new HashSet<>());

        Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
        resolved.forEach((id, holders) -> {
            if (holders != null) tags.put(TagKey.m_203882_(registry.m_123023_(), id), holders);
        });
        registry.m_205770_(tags);
    }

    private static Entry entry(JsonElement value) {
        String id;
        boolean required = true;
        if (value.isJsonObject()) {
            id = value.getAsJsonObject().get("id").getAsString();
            if (value.getAsJsonObject().has("required")) required = value.getAsJsonObject().get("required").getAsBoolean();
        } else {
            id = value.getAsString();
        }
        boolean tag = id.startsWith("#");
        return new Entry(tag ? id.substring(1) : id, tag, required);
    }

    /** The tag's holders, or null when it is not declared or is in a cycle. */
    private static <T> List<Holder<T>> resolve(ResourceLocation id, Map<ResourceLocation, List<Entry>> declared,
                                               MappedRegistry<T> registry, Map<ResourceLocation, List<Holder<T>>> resolved,
                                               Set<ResourceLocation> visiting) {
        if (resolved.containsKey(id)) return resolved.get(id);
        if (!declared.containsKey(id) || !visiting.add(id)) return null;
        Set<Holder<T>> holders = new LinkedHashSet<>();
        List<String> missing = new ArrayList<>();
        for (Entry e : declared.get(id)) {
            // An id that is not a valid resource location gives null and is counted as missing
            // here. In the game, such an id fails the decoding of the whole tag file.
            ResourceLocation ref = ResourceLocation.m_135820_(e.id());
            if (e.tag()) {
                List<Holder<T>> sub = ref == null ? null : resolve(ref, declared, registry, resolved, visiting);
                if (sub != null) holders.addAll(sub);
                else if (e.required()) missing.add("#" + e.id());
            } else {
                Optional<Holder.Reference<T>> holder = ref == null ? Optional.empty()
                        : registry.m_203636_(ResourceKey.m_135785_(registry.m_123023_(), ref));
                if (holder.isPresent()) holders.add(holder.get());
                else if (e.required()) missing.add(e.id());
            }
        }
        visiting.remove(id);
        if (!missing.isEmpty()) LOGGER.warn("Tag {} of {} skips references not present: {}", id, registry, missing);
        List<Holder<T>> result = List.copyOf(holders);
        resolved.put(id, result);
        return result;
    }
}
