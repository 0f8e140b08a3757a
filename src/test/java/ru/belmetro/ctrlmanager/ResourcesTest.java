/*
 * Scans the app's Java sources for string, colour, drawable, integer and layout references and
 * checks that each one resolves to a resource of the app's own package with the same type and
 * name.
 */
package ru.belmetro.ctrlmanager;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

public class ResourcesTest extends AppTest {

    /** Each string, colour, drawable, integer and layout the code names resolves to the project's own resource of that name. */
    @Test
    public void everyResourceTheCodeUsesIsTheProjectsOwn() throws Exception {
        Set<String> used = new TreeSet<String>();
        // The lookbehind skips android.R references, so R.string.ok counts but android.R.string.ok
        // does not.
        Pattern ref = Pattern.compile("(?<!android\\.)R\\.(string|color|drawable|integer|layout)\\.([A-Za-z0-9_]+)");
        try (Stream<java.nio.file.Path> files = Files.walk(new File("src/main/java").toPath())) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) files.filter(f -> f.toString().endsWith(".java")
                    && !f.endsWith("R.java"))::iterator) {
                Matcher m = ref.matcher(new String(Files.readAllBytes(p), "UTF-8"));
                while (m.find()) used.add(m.group(1) + "/" + m.group(2));
            }
        }
        Resources res = app.getResources();
        for (String name : used) {
            String[] parts = name.split("/");
            Class<?> type = Class.forName("ru.belmetro.ctrlmanager.R$" + parts[0]);
            // Reads the static id field of R$type, for example R$string.app_name.
            int id = type.getField(parts[1]).getInt(null);
            assertEquals(name, res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
            // A match on name alone could come from a library, so the package is checked too.
            assertEquals(name, "ru.belmetro.ctrlmanager", res.getResourcePackageName(id));
        }
    }
}
