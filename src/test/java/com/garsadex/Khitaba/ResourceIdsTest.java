/*
 * Checks by reflection that the app's R and the library R classes agree on resource ids, and that
 * the example program rejects a styleable array. entries and types read an R's nested classes into
 * sorted collections and turn int[] into List, so equality compares contents. The first three
 * tests use them on the app's own ids, the library copies and the styleable indexes. The last test
 * needs target/classes built and the project root as its working directory.
 */
package com.garsadex.Khitaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;
import org.junit.Test;

public class ResourceIdsTest {

    private static final List<Class<?>> LIBRARY_R = List.of(
            androidx.core.R.class,
            androidx.coordinatorlayout.R.class,
            com.google.android.gms.ads.R.class,
            com.google.android.gms.ads.impl.R.class);

    /** One nested class of an R, name to id (an Integer, or a List for a styleable array). */
    private static Map<String, Object> entries(Class<?> r, String type) throws Exception {
        Map<String, Object> entries = new TreeMap<>();
        for (Field field : Class.forName(r.getName() + "$" + type).getDeclaredFields()) {
            Object value = field.get(null);
            entries.put(field.getName(),
                    value instanceof int[] ? Arrays.stream((int[]) value).boxed().toList() : value);
        }
        return entries;
    }

    private static Set<String> types(Class<?> r) {
        Set<String> types = new TreeSet<>();
        // Simple names such as layout or styleable; a TreeSet makes set equality independent of
        // declaration order.
        for (Class<?> nested : r.getDeclaredClasses()) {
            types.add(nested.getSimpleName());
        }
        return types;
    }

    @Test
    public void appIdsKeepToOneBlockPerTypeAndNeverRepeat() throws Exception {
        // Shared by all types, it maps a block, id >>> 16 (the package and type bytes), to the
        // first type seen in it; for example 0x7f0b0003 is in block 0x7f0b.
        Map<Integer, String> typeOfBlock = new HashMap<>();
        for (String type : types(R.class)) {
            // Styleable holds indexes and arrays, not ids, and its Lists would break the Integer
            // cast.
            if (type.equals("styleable")) {
                continue;
            }
            Set<Integer> ids = new HashSet<>();
            for (Map.Entry<String, Object> entry : entries(R.class, type).entrySet()) {
                int id = (Integer) entry.getValue();
                String name = type + "." + entry.getKey();
                assertEquals(name + " is not in the app's package", 0x7f, id >>> 24);
                assertEquals(name + " stands in another type's block",
                        type, typeOfBlock.computeIfAbsent(id >>> 16, block -> type));
                assertTrue(name + " repeats an id", ids.add(id));
            }
            assertEquals(type + " spreads over blocks", 1, ids.stream().map(id -> id >>> 16).distinct().count());
        }
    }

    @Test
    public void libraryTablesHandOutTheAppsIds() throws Exception {
        for (Class<?> library : LIBRARY_R) {
            assertEquals(library.getName(), types(R.class), types(library));
            for (String type : types(R.class)) {
                Map<String, Object> app = entries(R.class, type);
                Map<String, Object> copy = entries(library, type);
                assertEquals(library.getName() + "." + type + " names", app.keySet(), copy.keySet());
                for (String name : app.keySet()) {
                    assertEquals(library.getName() + "." + type + "." + name, app.get(name), copy.get(name));
                }
            }
        }
    }

    @Test
    public void styleableIndexesPickTheirAttributes() throws Exception {
        for (Class<?> r : Stream.concat(Stream.of(R.class), LIBRARY_R.stream()).toList()) {
            Map<String, Object> styleable = entries(r, "styleable");
            Map<String, Object> attr = entries(r, "attr");
            Map<String, Set<Integer>> picked = new HashMap<>();
            for (Map.Entry<String, Object> entry : styleable.entrySet()) {
                String name = r.getName() + ".styleable." + entry.getKey();
                // Arrays are only reached through their index fields here and in the coverage pass
                // below.
                if (entry.getValue() instanceof List) {
                    continue;
                }
                String array = null;
                // The longest array name followed by "_" wins: for index A_B_c with arrays A and
                // A_B, A_B is chosen.
                for (String candidate : styleable.keySet()) {
                    if (styleable.get(candidate) instanceof List && entry.getKey().startsWith(candidate + "_")
                            && (array == null || candidate.length() > array.length())) {
                        array = candidate;
                    }
                }
                assertNotNull(name + " has no array", array);
                List<?> ids = (List<?>) styleable.get(array);
                int index = (Integer) entry.getValue();
                assertTrue(name + " is out of its array", index >= 0 && index < ids.size());
                assertTrue(name + " picks a slot already picked",
                        picked.computeIfAbsent(array, a -> new HashSet<>()).add(index));
                // Drops the array name and its underscore, so A_B_c leaves c.
                String attribute = entry.getKey().substring(array.length() + 1);
                int id = (Integer) ids.get(index);
                if (attribute.startsWith("android_")) {
                    // Framework attributes lie outside the app's attr table, so only their package
                    // byte 0x01 is checked.
                    assertEquals(name + " picks no framework attribute", 0x01, id >>> 24);
                } else {
                    // A missing attr entry yields null and fails.
                    assertEquals(name + " picks another attribute", attr.get(attribute), id);
                }
            }
            // Picks are in range and distinct, so equal counts mean every slot is named.
            for (Map.Entry<String, Object> entry : styleable.entrySet()) {
                if (entry.getValue() instanceof List) {
                    assertEquals(r.getName() + ".styleable." + entry.getKey() + " has unnamed slots",
                            ((List<?>) entry.getValue()).size(), picked.getOrDefault(entry.getKey(), Set.of()).size());
                }
            }
        }
    }

    @Test
    public void exampleTurnsAwayAStyleableArray() throws Exception {
        Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", "examples/ResourceIds.java", "styleable", "AdsAttrs")
                .redirectErrorStream(true).start();
        // Reading to the end of the stream before waitFor keeps the child from blocking on a full
        // pipe.
        String output = new String(run.getInputStream().readAllBytes()).strip();
        // AdsAttrs is an int[], so getInt throws in the first table and the example exits 1 after
        // one line.
        assertEquals(1, run.waitFor());
        assertEquals("com.garsadex.Khitaba.R has no styleable AdsAttrs id", output);
    }
}
