/*
 * Tests ConfigFilterFactory and CfgDynFiltering only through execute program commands sent with
 * one MQLCommand on one Context. They check the returned result, the error text of failed
 * commands, or what a command prints to standard output. Each test first runs releaseAll, so that
 * sessions and filters left by an earlier test cannot change its outcome. Connection attributes
 * are set with modify connection before a session is started and queried.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import matrix.db.Context;
import matrix.db.MQLCommand;

/** Drives both programs as the host does: execute program through MQLCommand on a Context. */
class CfgDynFilteringTest {
  /**
   * JUnit creates a new test instance for each test method, so connection attributes and business
   * objects start empty in every test.
   */
  private final Context context = new Context();
  /**
   * Reused for every command; getResult and getError read the last command sent.
   */
  private final MQLCommand cmd = new MQLCommand();

  @BeforeEach
  void releaseAll() {
    assertEquals("TRUE", mql("execute program ConfigFilterFactory releaseAll"));
  }

  private String mql(String command) {
    // On failure, the assertion message is the command's error text.
    assertTrue(cmd.executeCommand(context, command), cmd.getError());
    return cmd.getResult();
  }

  /**
   * Asserts that the command fails, with the command itself as the assertion message, and returns
   * the error for further checks.
   */
  private String fails(String command) {
    assertFalse(cmd.executeCommand(context, command), command);
    return cmd.getError();
  }

  private String out(String command) {
    PrintStream stdout = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Swapping System.out captures what the programs print while the command runs; the finally
    // block restores the stream even when the assertion inside mql fails.
    System.setOut(new PrintStream(buffer, true));
    try {
      mql(command);
    } finally {
      System.setOut(stdout);
    }
    return buffer.toString();
  }

  private String run(String session, String relId, String effectivities) {
    // The arguments are the session, from o1, the relId, to o2, the two effectivity flags, then
    // FALSE and TRUE, which print back as hasStaticMapping=FALSE and hasConfigContext=TRUE. In the
    // cases below, a first flag of TRUE checks PLMInstance.V_ConfigEffectivity, TRUE FALSE after
    // it checks Effectivity Compiled Form, and FALSE FALSE keeps the instance unchecked.
    return mql("execute program CfgDynFiltering run " + session + " o1 " + relId + " o2 " + effectivities + " FALSE TRUE");
  }

  @Test
  void initAddsTheFilterAndStartsItsSession() {
    mql("execute program ConfigFilterFactory init F1");
    // A filter with no compiled form gets the where clause TRUE.
    assertEquals("TRUE", mql("print filter F1 select where dump"));
    assertEquals("TRUE", mql("execute program ConfigFilterFactory init F2 0A"));
    // With a compiled form, the where clause calls CfgDynFiltering run on each connection, with
    // the brackets escaped. The static-mapping argument is the literal false here.
    assertEquals("escape execute[CfgDynFiltering run F2 from.id id to.id attribute\\[PLMInstance.V_hasConfigEffectivity\\] "
        + "interface\\[Effectivity Framework\\] false to.attribute\\[PLMReference.V_hasConfigContext\\] ]==TRUE",
        mql("print filter F2 select where dump"));
    assertTrue(out("execute program CfgDynFiltering print F2").contains("Config Session F2 - rootpath=null - binary=[0A]"));
    // Once a VPMCfgInstanceConfiguration object exists, a later filter's where clause reads
    // PLMInstance.V_hasConfigStaticMapping instead of that literal false.
    mql("add bus VPMCfgInstanceConfiguration c1 A");
    mql("execute program ConfigFilterFactory init F3");
    assertTrue(mql("print filter F3 select where dump").contains(
        "\\] attribute\\[PLMInstance.V_hasConfigStaticMapping\\] to.attribute"));
    mql("execute program CfgDynFiltering print F1");
  }

  @Test
  void runKeepsOrFiltersByEffectivity() {
    mql("modify connection r1 PLMInstance.V_ConfigEffectivity 03");
    mql("modify connection r2 PLMInstance.V_ConfigEffectivity 04");
    mql("modify connection r3 \"Effectivity Compiled Form\" 04");
    mql("execute program ConfigFilterFactory init F1 binary 01");
    // Effectivity 03 AND form 01 = 01, so r1 is kept.
    assertEquals("TRUE", run("F1", "r1", "TRUE FALSE"));
    // 04 AND 01 = 0. With both flags TRUE, r2 is still checked on V_ConfigEffectivity, because its
    // unset Effectivity Compiled Form alone would have kept it.
    assertEquals("FALSE", run("F1", "r2", "TRUE TRUE"));
    assertEquals("FALSE", run("F1", "r3", "FALSE TRUE"));
    // The same r2 with both flags FALSE is kept without looking at its effectivity.
    assertEquals("TRUE", run("F1", "r2", "FALSE FALSE"));
    // r9 has no attribute, so its effectivity is empty and it is kept.
    assertEquals("TRUE", run("F1", "r9", "TRUE FALSE"));
  }

  @Test
  void compiledFormsRules() {
    mql("modify connection r2 PLMInstance.V_ConfigEffectivity 04");
    mql("modify connection r4 PLMInstance.V_ConfigEffectivity xyz");
    mql("execute program ConfigFilterFactory init F1 rootpath u1");
    // rootpath without binary gives no forms, so even effectivity 04 is kept.
    assertEquals("TRUE", run("F1", "r2", "TRUE FALSE"));
    mql("execute program ConfigFilterFactory init F2 binary 01 14");
    // Form 14 AND effectivity 04 = 04, so r2 is kept although 01 shares no bit with it.
    assertEquals("TRUE", run("F2", "r2", "TRUE FALSE"));
    // A non-hexadecimal effectivity fails the run, and the error names the value.
    assertTrue(fails("execute program CfgDynFiltering run F2 o1 r4 o2 TRUE FALSE FALSE TRUE").contains("xyz"));
    assertTrue(fails("execute program ConfigFilterFactory init F3 binary 0G").contains("0G"));
  }

  @Test
  void releaseDropsSessionAndFilter() {
    mql("execute program ConfigFilterFactory init F1 binary 01");
    assertEquals("TRUE", mql("execute program ConfigFilterFactory release F1"));
    // After release, the session is gone, the filter is deleted, and a second release fails.
    assertEquals("Config Session not found sessionId=F1", fails("execute program CfgDynFiltering run F1 o1 r1 o2 TRUE FALSE FALSE TRUE"));
    fails("print filter F1 select where dump");
    fails("execute program ConfigFilterFactory release F1");
  }

  @Test
  void releaseAllDropsEverySession() {
    mql("execute program ConfigFilterFactory init F1 binary 01");
    mql("execute program CfgDynFiltering init S2");
    mql("execute program ConfigFilterFactory releaseAll");
    // A session started directly through CfgDynFiltering init is dropped by the factory's
    // releaseAll as well.
    assertEquals("", out("execute program CfgDynFiltering printAll"));
    fails("execute program CfgDynFiltering print S2");
  }

  @Test
  void printShowsTheSessions() {
    mql("modify connection r2 PLMInstance.V_ConfigEffectivity 04");
    mql("execute program ConfigFilterFactory init F1 rootpath u1 u2 binary 01");
    mql("execute program CfgDynFiltering init S2");
    run("F1", "r2", "TRUE FALSE");
    String f1 = "Config Session F1 - rootpath=[u1, u2] - binary=[01]\n"
        + "  relId=r2 - from=o1 - to=o2 - hasStaticMapping=FALSE - hasConfigContext=TRUE : filtered\n";
    assertEquals(f1, out("execute program ConfigFilterFactory print F1"));
    String all = out("execute program CfgDynFiltering printAll");
    assertTrue(all.contains(f1) && all.contains("Config Session S2"), all);
    // ConfigFilterFactory with no command prints the same as printAll.
    assertEquals(all, out("execute program ConfigFilterFactory"));
    assertEquals("Config Session not found sessionId=F9", fails("execute program CfgDynFiltering print F9"));
  }

  @Test
  void logFinerMakesInitPrintItsSession() {
    Logger log = Logger.getLogger("CfgDynFiltering");
    try {
      assertEquals("", out("execute program CfgDynFiltering init S1 binary 01"));
      mql("execute program CfgDynFiltering log FINER");
      assertTrue(out("execute program CfgDynFiltering init S1 binary 01").contains("Config Session S1"));
    } finally {
      // A null level makes the logger inherit its parent's level again, so FINER does not carry
      // into other tests.
      log.setLevel(null);
    }
  }

  @Test
  void initAgainReinitialisesTheSession() {
    mql("modify connection r2 PLMInstance.V_ConfigEffectivity 04");
    mql("execute program CfgDynFiltering init S1 rootpath u1 binary 01");
    assertEquals("FALSE", run("S1", "r2", "TRUE FALSE"));
    mql("execute program CfgDynFiltering init S1 binary 04");
    // Re-initialising without rootpath resets it to null, and the earlier record of r2 is cleared.
    assertEquals("Config Session S1 - rootpath=null - binary=[04]\n", out("execute program CfgDynFiltering print S1"));
    // Effectivity 04 AND form 04 = 04, so r2 is now kept.
    assertEquals("TRUE", run("S1", "r2", "TRUE FALSE"));
  }

  @Test
  void errorPaths() {
    assertEquals("Arg rootpath already defined", fails("execute program ConfigFilterFactory init F1 rootpath a rootpath b"));
    assertEquals("Arg binary already defined", fails("execute program CfgDynFiltering init S1 binary 01 binary 02"));
    assertEquals("Unexpected binary arg without value", fails("execute program ConfigFilterFactory init F1 binary"));
    // The two programs differ by a trailing space in this message.
    assertEquals("Unexpected binary arg without value ", fails("execute program CfgDynFiltering init S1 binary"));
    assertEquals("Unexpected arg: X", fails("execute program ConfigFilterFactory init F1 X Y"));
    assertEquals("Unexpected arg: X", fails("execute program CfgDynFiltering init S1 X"));
    assertEquals("Unknown command : frob", fails("execute program CfgDynFiltering frob"));
    assertEquals("Unknown command : frob", fails("execute program ConfigFilterFactory frob"));
    mql("execute program CfgDynFiltering init S1");
    // A run with only seven arguments after the command name fails.
    fails("execute program CfgDynFiltering run S1 o1 r1 o2 TRUE FALSE FALSE");
    mql("execute program ConfigFilterFactory init F1");
    // init of a filter that already exists fails, because the filter cannot be added again.
    assertTrue(fails("execute program ConfigFilterFactory init F1").startsWith("Unable to add filter F1"));
  }
}
