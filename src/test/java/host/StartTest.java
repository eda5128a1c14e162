/*
 * Starts each entry class in a JVM of its own, with the test's class path and bb.home set to a
 * temporary directory. run returns the exit code, standard output and standard error. The tests
 * check three things: the HostExample folder listing, the Content System enabling tool's licence
 * message and exit code, and the parser application on Office files built with POI and on a
 * missing file.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The three starts, each run as its README command runs it: in a process of its own. */
@Timeout(value = 3, unit = TimeUnit.MINUTES)
class StartTest
{
  @TempDir
  Path home;

  /**
   * Returns the exit code, standard output and standard error, in that order.
   */
  private String[] run(String mainClass, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<>(Arrays.asList(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Dbb.home=" + home, "-cp", System.getProperty("java.class.path"), mainClass));
    cmd.addAll(Arrays.asList(args));
    // Standard error goes to a file, so only standard output has to be drained. Reading it to the
    // end before waitFor keeps the child from blocking on a full pipe.
    Process p = new ProcessBuilder(cmd).redirectError(home.resolve("err.txt").toFile()).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int code = p.waitFor();
    // Read only after the process exits, once the file is complete.
    String err = new String(java.nio.file.Files.readAllBytes(home.resolve("err.txt")), StandardCharsets.UTF_8);
    return new String[] { String.valueOf(code), out, err };
  }

  @Test
  void exampleBootsAndPrintsTheStoresTopLevel() throws Exception
  {
    String[] r = run("host.HostExample");
    assertEquals("0", r[0], r[2]);
    // Output lines must match exactly, so the two-space indent checks that eReserves is listed
    // under /library.
    for (String folder : new String[] { "/users", "/courses", "/orgs", "/institution", "/library", "  /library/eReserves" })
    {
      assertTrue(r[1].lines().anyMatch(folder::equals), folder + " missing in:\n" + r[1]);
    }
  }

  @Test
  void enableToolRunsBehindTheLicenceAndExitsWithItsCode() throws Exception
  {
    // The tool is expected to exit with 0 even though the licence is off; both messages appear on
    // standard error.
    String[] r = run("blackboard.cms.testing.EnableCSTool");
    assertEquals("0", r[0], r[2]);
    assertTrue(r[2].contains("Attempting to enable the Content System."), r[2]);
    assertTrue(r[2].contains("license not enabled"), r[2]);
  }

  @Test
  void parserApplicationPrintsTheTextOfOfficeDocuments() throws Exception
  {
    File docx = home.resolve("letter.docx").toFile();
    try (XWPFDocument d = new XWPFDocument(); FileOutputStream o = new FileOutputStream(docx))
    {
      d.createParagraph().createRun().setText("Dear reader of the letter");
      d.write(o);
    }
    File pptx = home.resolve("talk.pptx").toFile();
    try (XMLSlideShow s = new XMLSlideShow(); FileOutputStream o = new FileOutputStream(pptx))
    {
      s.createSlide().createTextBox().setText("Second slide words");
      s.write(o);
    }
    String app = "blackboard.cms.fulltext.MicrosoftContentParserApplication";
    // With arguments, HostExample is expected to run the named application with the remaining
    // arguments; "-N" gives the file's name.
    String[] r = run("host.HostExample", app, "-F", docx.getPath(), "-N", "letter.docx");
    assertEquals("0", r[0], r[2]);
    assertTrue(r[1].contains("Dear reader of the letter"), r[1]);
    r = run("host.HostExample", app, "-F", pptx.getPath());
    assertEquals("0", r[0], r[2]);
    assertTrue(r[1].contains("Second slide words"), r[1]);

    // A missing file must give a non-zero exit and a message on standard error.
    r = run("host.HostExample", app, "-F", home.resolve("missing.docx").toString());
    assertNotEquals("0", r[0]);
    assertTrue(r[2].contains("valid file"), r[2]);
  }
}
