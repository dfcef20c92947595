package org.mitre.ovalutils.splitter.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs OvalSplitter.main in a JVM of its own, as the start command does, because its run state
 * is static and -h and bad options end the JVM.
 */
public class OvalSplitterTest {

    private static final String DOC = new File("src/test/resources/definitions.xml").getAbsolutePath();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File log;

    /**
     * Runs the splitter in workDir with args and returns its exit status
     */
    private int run(File workDir, String... args) throws Exception {
        // Surefire's class path ends with an empty entry, which would put workDir, and the
        // log4j.xml there, on the class path as the start command does not.
        String classPath = System.getProperty("java.class.path").replaceAll(File.pathSeparator + "+$", "");
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", classPath, OvalSplitter.class.getName()));
        cmd.addAll(Arrays.asList(args));
        log = tmp.newFile();
        return new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true)
            .redirectOutput(log).start().waitFor();
    }

    /**
     * Runs the splitter in the project root, where oval_splitter.properties is
     */
    private int run(String... args) throws Exception {
        return run(new File("."), args);
    }

    /**
     * Reads a file the splitter wrote
     */
    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Lists the file names in dir, sorted
     */
    private String[] names(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void itemModeWritesTheItemWithThatId() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, run("-m", "item", "-f", DOC, "-id", "oval:org.test:tst:1", "-o", out.getPath()));
        // The shipped settings name the log config, which prints the info lines to the console.
        assertTrue(read(log), read(log).contains(
            "INFO  org.mitre.ovalutils.splitter.main - Extracting by item id: oval:org.test:tst:1"));
        assertArrayEquals(new String[] {"oval.org.test.tst.1.xml"}, names(out));
        String item = read(new File(out, "oval.org.test.tst.1.xml"));
        assertTrue(item, item.contains("<ind:family_test"));
        assertTrue(item, item.contains("xmlns:ind=\"http://oval.mitre.org/XMLSchema/oval-definitions-5#independent\""));
        assertTrue(item, item.contains("<ind:object object_ref=\"oval:org.test:obj:1\"/>"));
        assertTrue(item, !item.contains("tst:2"));

        assertEquals(0, run("-m", "item", "-f", DOC, "-id", "oval:org.test:def:2", "-o", out.getPath()));
        assertArrayEquals(new String[] {"oval.org.test.def.2.xml", "oval.org.test.tst.1.xml"}, names(out));
    }

    @Test
    public void splitModeWritesEveryItemOfTheLevelOnly() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, run("-m", "split", "-f", DOC, "-l", "tests", "-o", out.getPath()));
        assertArrayEquals(new String[] {"oval.org.test.tst.1.xml", "oval.org.test.tst.2.xml"}, names(out));
        assertTrue(read(new File(out, "oval.org.test.tst.2.xml")).contains("id=\"oval:org.test:tst:2\""));
    }

    @Test
    public void withoutOutputOptionItemsGoToTheSettingsDirectoryUnderTheWorkingDirectory() throws Exception {
        File work = tmp.newFolder("work");
        Files.write(new File(work, "oval_splitter.properties").toPath(), Arrays.asList(
            "log.config.file=" + new File("log4j.xml").getAbsolutePath(),
            "oval.xsl.file=" + new File("xsl/extract.item.by.id.xsl").getAbsolutePath()));
        assertEquals(0, run(work, "-m", "item", "-f", DOC, "-id", "oval:org.test:def:1"));
        assertEquals(0, run(work, "-m", "split", "-f", DOC, "-l", "objects"));
        assertArrayEquals(new String[] {"oval.org.test.def.1.xml", "oval.org.test.obj.1.xml",
            "oval.org.test.obj.2.xml"}, names(new File(work, "output")));
    }

    @Test
    public void helpExitsZeroAndBadOptionsExitOneWithUsage() throws Exception {
        assertEquals(0, run("-h"));
        assertTrue(read(log).contains("Usage:"));
        String[][] bad = {
            {"-m", "item", "-f", DOC, "-id", ""},
            {"-m", "item", "-id", "oval:org.test:tst:1"},
            {"-m", "join", "-f", DOC, "-id", "oval:org.test:tst:1"},
            {"-m", "split", "-f", DOC, "-l", "criteria"},
            {"-m", "item", "-f", DOC, "-id", "oval:org.test:tst:1", "-x", "1"},
        };
        for (String[] args : bad) {
            assertEquals(Arrays.toString(args), 1, run(args));
            assertTrue(read(log).contains("Usage:"));
        }
    }
}
