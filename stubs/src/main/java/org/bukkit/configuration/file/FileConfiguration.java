/* Stand-in (stubs/) for Bukkit's YAML configuration: the top-level keys of one file, read with SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private Map<String, Object> values = new HashMap<>();

    public FileConfiguration(File file) {
        try (InputStream in = new FileInputStream(file)) {
            Map<String, Object> read = new Yaml().load(in);
            if (read != null) {
                values = read;
            }
        } catch (IOException e) {
            // No file: every key is unset
        }
    }

    public int getInt(String path) {
        // Dotted paths are not followed into nested sections here, unlike Bukkit.
        Object value = values.get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(values.get(path));
    }

    public String getString(String path) {
        Object value = values.get(path);
        return value == null ? null : value.toString();
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        for (Object value : getList(path)) {
            // Bukkit skips entries that are maps or lists; here each is turned into text.
            list.add(String.valueOf(value));
        }
        return list;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> list = new ArrayList<>();
        for (Object value : getList(path)) {
            if (value instanceof Map) {
                list.add((Map<?, ?>) value);
            }
        }
        return list;
    }

    private List<?> getList(String path) {
        Object value = values.get(path);
        return value instanceof List ? (List<?>) value : new ArrayList<>();
    }
}
