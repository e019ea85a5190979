/*
 * Checks how getFileListInDir searches a folder tree by regex, and what it returns for no folder.
 */
package com.obvator.iast.sensor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AcuSensorUtilsTest {

    @Test
    void filesMatchByTheirWholePathAtAnyDepth(@TempDir Path root) throws Exception {
        Path webInf = Files.createDirectories(root.resolve("WEB-INF"));
        Files.createFile(webInf.resolve("web.xml"));
        Files.createFile(root.resolve("web.xml"));
        Files.createDirectories(root.resolve("nested/WEB-INF"));
        Files.createFile(root.resolve("nested/WEB-INF/web.xml"));

        // The whole path must match, so root/web.xml is left out while both WEB-INF/web.xml files
        // match; Pattern.quote keeps a backslash separator literal.
        List<File> found = AcuSensorUtils.getFileListInDir(root.toString(),
                ".*" + Pattern.quote("WEB-INF" + File.separator + "web.xml"));

        assertEquals(2, found.size());
        assertTrue(found.contains(webInf.resolve("web.xml").toFile()));
    }

    @Test
    void noFolderGivesAListThatStillTakesMore() {
        // A null folder gives an empty list that still accepts additions, unlike an immutable
        // empty list.
        List<File> found = AcuSensorUtils.getFileListInDir(null, ".*");
        found.addAll(java.util.Collections.singleton(new File("x")));
        assertEquals(1, found.size());
    }
}
