/*
 * Filters the instances of one configuration session by effectivity bits. init parses the
 * hexadecimal compiled forms into BigIntegers after clearing any earlier state. applyFilter and
 * applyFilterER then read one effectivity attribute of the connection through MQL and keep the
 * instance when it shares a bit with any form; buffer keeps it without a query. All three record
 * their verdict per relId through seen, and print lists those records.
 */
package com.dassault_systemes.vplm.config.cfgdyn;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * The configuration session of one filter. A compiled form is written in hexadecimal, each bit
 * standing for one configuration; an instance is kept when its effectivity shares a bit with one
 * of the session's compiled forms.
 */
public class CfgDynConfigSession {
  private final String _sessionId;
  private List<String> _rootPath;
  /**
   * The strings as passed to init, used only by print; _compiledForms holds their parsed values.
   */
  private List<String> _compiledFormList;
  private final List<BigInteger> _compiledForms = new ArrayList<>();
  // relId -> what was seen of that instance
  private final Map<String, String> _instances = new LinkedHashMap<>();

  /**
   * Until init adds forms, _compiledForms is empty, so isKept keeps every instance.
   */
  public CfgDynConfigSession(Context context, String sessionId) {
    _sessionId = sessionId;
  }

  public void init(Context context, List<String> rootPathInstancesUUID, List<String> compiledFormList)
      throws Exception {
    // Every form is parsed before anything is cleared, so a bad one such as 0G throws and leaves
    // the previous state of the session untouched.
    List<BigInteger> compiledForms = new ArrayList<>();
    if (null != compiledFormList) {
      for (String compiledForm : compiledFormList) compiledForms.add(hex(compiledForm));
    }
    // Clearing first makes a repeated init replace the forms and records instead of adding to
    // them: init with 01 and then with 04 leaves only 04.
    releaseAllCfgFilters(context);
    _rootPath = rootPathInstancesUUID;
    _compiledFormList = compiledFormList;
    _compiledForms.addAll(compiledForms);
  }

  /* An instance with config effectivity */
  public boolean applyFilter(Context context, String fromId, String relId, String toId,
      String hasStaticMapping, String hasConfigContext) throws Exception {
    return seen(relId, fromId, toId, " - hasStaticMapping=" + hasStaticMapping + " - hasConfigContext="
        + hasConfigContext, isKept(context, relId, "PLMInstance.V_ConfigEffectivity"));
  }

  /* An instance that carries the effectivity interface */
  public boolean applyFilterER(Context context, String fromId, String relId, String toId) throws Exception {
    return seen(relId, fromId, toId, "", isKept(context, relId, "Effectivity Compiled Form"));
  }

  /* An instance with neither: it is kept */
  public boolean buffer(Context context, String fromId, String relId, String toId,
      String hasStaticMapping, String hasConfigContext) {
    return seen(relId, fromId, toId, " - hasStaticMapping=" + hasStaticMapping + " - hasConfigContext="
        + hasConfigContext, true);
  }

  public void print(Context context) {
    System.out.println("Config Session " + _sessionId + " - rootpath=" + _rootPath + " - binary=" + _compiledFormList);
    for (String instance : _instances.values()) System.out.println("  " + instance);
  }

  public void releaseAllCfgFilters(Context context) {
    _rootPath = null;
    _compiledFormList = null;
    _compiledForms.clear();
    _instances.clear();
  }

  private boolean isKept(Context context, String relId, String attribute) throws Exception {
    // With no forms nothing is filtered, and no MQL query is sent.
    if (_compiledForms.isEmpty()) return true;
    MQLCommand cmd = new MQLCommand();
    cmd.open(context);
    String effectivity;
    try {
      if (!cmd.executeCommand(context, "print connection $1 select $2 dump",
          new String[] { relId, "attribute[" + attribute + "]" })) {
        throw new MatrixException(cmd.getError().trim());
      }
      effectivity = cmd.getResult().trim();
    } finally {
      // The command is closed whether the query succeeds or throws.
      cmd.close(context);
    }
    // An empty effectivity is never parsed, and the instance is kept.
    if (effectivity.isEmpty()) return true;
    BigInteger bits = hex(effectivity);
    for (BigInteger compiledForm : _compiledForms) {
      // A nonzero AND means a shared configuration bit. With forms 01 and 14, effectivity 04 gives
      // 14 AND 04 = 04, so the instance is kept. With form 01 alone, 01 AND 04 = 0, and the loop
      // ends in false.
      if (0 != compiledForm.and(bits).signum()) return true;
    }
    return false;
  }

  /**
   * Putting the same relId again replaces its text but keeps its first position in the
   * LinkedHashMap.
   */
  private boolean seen(String relId, String fromId, String toId, String flags, boolean kept) {
    _instances.put(relId, "relId=" + relId + " - from=" + fromId + " - to=" + toId + flags
        + " : " + (kept ? "kept" : "filtered"));
    return kept;
  }

  private static BigInteger hex(String compiledForm) throws MatrixException {
    try {
      // Radix 16 accepts upper or lower case digits; a NumberFormatException becomes a
      // MatrixException that names the string, such as xyz.
      return new BigInteger(compiledForm, 16);
    } catch (NumberFormatException e) {
      throw new MatrixException("Not a hexadecimal compiled form: " + compiledForm);
    }
  }
}
