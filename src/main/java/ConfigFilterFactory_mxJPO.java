/*
 * Creates and removes named relationship filters whose where clause calls the CfgDynFiltering
 * program, keeping a session of the same name in that program in step with each filter. mxMain
 * parses commands much like the CfgDynFiltering entry point and forwards init, release,
 * releaseAll, print and printAll. init queries for instance configuration objects, adds the filter
 * with a where clause built from the result, then runs the program's init with the filter name as
 * session id. release runs the program's release and then deletes the filter. Each helper opens
 * its own MQLCommand and closes it.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ConfigFilterFactory_mxJPO
{
  /**
   * Used both in the where clause and in every execute program command, so the filter and its
   * session are reached through the same program.
   */
  private final String _PRGM_NAME_CFGDYNFILTERING = "CfgDynFiltering";
  private final Logger _log = Logger.getLogger("CfgDynFiltering");

  public ConfigFilterFactory_mxJPO(Context context, String[] args) {
		// Nothing to do
  }
  
  /*
   * Proxy
   */
  public String mxMain(Context context, String[] args) throws Exception {
    // As in CfgDynFiltering, a false result stops the command loop.
    boolean result = true;
    
    String command = null;
    try {
      if (args.length == 0) {
        // [method=DEBUG]
        result &= printAll(context);
      } else {
        int nextArg = 0;
        while (nextArg < args.length && result) {
          command = args[nextArg++];
          if ("init".equalsIgnoreCase(command)) {
            // init filterName [rootpath uuid...] [binary value...]
            // a single value without keyword is taken as binary
        	  String filterName = args[nextArg++];
			  List<String> rootpaths = null;
          List<String> compiledFormList = null;
            // This loop consumes all remaining arguments, so init must be last. The keywords
            // rootpath and binary pick the list that receives the values after them.
            for (String currentArg=null; nextArg < args.length; ++nextArg) {
			  if ("rootpath".equalsIgnoreCase(args[nextArg])) {
                if (null != rootpaths) throw new MatrixException("Arg rootpath already defined");

				  rootpaths = new ArrayList<>(args.length);
                currentArg = args[nextArg];
			  } else if ("binary".equalsIgnoreCase(args[nextArg])) {
                if (null != compiledFormList) throw new MatrixException("Arg binary already defined");

				  compiledFormList = new ArrayList<>();
                currentArg = args[nextArg];
		      } else if (null != currentArg) {
            	  if ("rootpath".equalsIgnoreCase(currentArg)) {
        		  rootpaths.add(args[nextArg]);
        		  } else if ("binary".equalsIgnoreCase(currentArg)) {
        		  compiledFormList.add(args[nextArg]);
                }
			  } else {
				  // A bare value is accepted only as "init filterName value". For example,
				  // {"init","F1","X"} gives compiledFormList=[X].
				  if (3 != args.length) {
                  throw new MatrixException("Unexpected arg: " + args[nextArg]);
				  }
				  // Arrays.asList gives a fixed-size list, and nothing adds to it later because a
				  // bare value is accepted only when it is the single remaining argument.
				  compiledFormList = Arrays.asList(new String[] { args[nextArg] });
              }
            }
    
            // A binary keyword without values fails; rootpath without values reaches init as an
            // empty list and is then left out of the program call.
            if (null != compiledFormList) {
              if (compiledFormList.isEmpty()) {
                throw new MatrixException("Unexpected binary arg without value");
              }
            }

            result &= init(context, filterName, rootpaths, compiledFormList);

            // For QA: [method=DEBUG]
            if (_log.isLoggable(Level.FINER)) print(context, filterName);
            
          } else if ("release".equalsIgnoreCase(command)) {
            result &= release(context, args[nextArg++]);
          } else if ("releaseAll".equalsIgnoreCase(command)) {
          	  // method=releaseAll
    	    result &= releaseAll(context);
          } else if ("print".equalsIgnoreCase(command)) {
            result &= print(context, args[nextArg++]);
          } else if ("printAll".equalsIgnoreCase(command)) {
            result &= printAll(context);
          } else {
            throw new MatrixException("Unknown command : "+ command);
          }
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      _log.severe("Wrong number of arguments for command : "
          + command + " - "
          + e.toString().trim());
      throw e;
    }
    /*
     * Handle return / error management
     */
    return (result) ? "TRUE" : "FALSE";
  }
  
  /*
   * init - adds the filter and initializes the matching CfgDynFiltering session
   */
  private boolean init(Context context,
                       String filterName,
                       List<String> rootpaths,
                       List<String> compiledFormList)
          throws Exception
  {
	  if (_log.isLoggable(Level.FINER)) {
		  _log.entering("ConfigFilterFactory_mxJPO",
				  "init filterName=" + filterName + " - rootPathInstancesUUID=" + rootpaths + " - compiledFormList="
						  + compiledFormList);
	  }
    // One MQL session serves the query, the add filter and the program call, and it is closed in
    // the finally block whichever step throws.
    MQLCommand cmd = new MQLCommand();
    cmd.open(context);
    try {

	  // Check whether any VPMCfgInstanceConfiguration object exists
    int instanceConfigurationFound = 0;
	  Query query = new Query();
	  query.setBusinessObjectType("VPMCfgInstanceConfiguration");
    // A limit of one object is enough, since only existence matters, not the count.
    query.setObjectLimit((short)1);
    query.setVaultPattern("*");
    StringList slSelect = new StringList();
    QueryIterator qitr = query.getIterator(context, slSelect, (short)1);
    try {
      if(qitr.hasNext()) instanceConfigurationFound = 1;
    } finally {
      if(qitr != null) {
        qitr.close();
      }
	  }    

	  // Build filter
	  String where = null;
	  // The dynamic expression is used when instance configuration objects exist or compiled forms
	  // were given. Otherwise the where clause is TRUE and the filter lets every relationship
	  // through without calling the program.
	  if (0 != instanceConfigurationFound || null != compiledFormList && !compiledFormList.isEmpty()) {
		  where = new StringBuffer("escape execute[").append(_PRGM_NAME_CFGDYNFILTERING).append(" run ").append(filterName).append(" from.id id to.id ")
				  .append("attribute\\[PLMInstance.V_hasConfigEffectivity\\] ")
				  .append("interface\\[Effectivity Framework\\] ")
				  .append(0 == instanceConfigurationFound ? "false "
						  : "attribute\\[PLMInstance.V_hasConfigStaticMapping\\] ")
				  .append("to.attribute\\[PLMReference.V_hasConfigContext\\] ]==TRUE").toString();
	  } else {
		  where = "TRUE";
	  }

	  // The filter applies to relationships of any type; a failure throws before any session is
	  // created.
	  if (!cmd.executeCommand(context, "add filter $1 appliesto rel both type $2 where $3",
			  new String[]{filterName, "*",  where})) {
		  throw new MatrixException
				  ("Unable to add filter " + filterName + ": " + cmd.getError().trim());
	  }

    List initArgs = new ArrayList();
    initArgs.add(_PRGM_NAME_CFGDYNFILTERING);
    initArgs.add("init");
    initArgs.add(filterName);
	  if (null != rootpaths && !rootpaths.isEmpty()) {
      initArgs.add("rootpath");
	    initArgs.addAll(rootpaths);
    }
	  if (null != compiledFormList && !compiledFormList.isEmpty()) {
      initArgs.add("binary");
	    initArgs.addAll(compiledFormList);
    }
    // One placeholder per argument, for example initArgs [CfgDynFiltering, init, F1, binary, X]
    // gives execute program $1 $2 $3 $4 $5;.
    StringBuffer strCmd = new StringBuffer("execute program");
    for(int i = 1; i <= initArgs.size() ; ++i) {
      strCmd.append(" $");
      strCmd.append(i);
    }
    strCmd.append(";");

	  // A failed init deletes the filter again, so nothing calls the session and the name can be reused.
	  if (!cmd.executeCommand(context, strCmd.toString(), initArgs)) {
		  final String errMsg = "Execute program " + _PRGM_NAME_CFGDYNFILTERING + " init fail: " + cmd.getError().trim();
		  // The delete result is not checked, and the init error is the one thrown.
		  cmd.executeCommand(context, "delete filter $1;", new String[] { filterName });
		  throw new MatrixException(errMsg);
	  }

      return true;
    } finally {
      cmd.close(context);
    }
  }
  
  /*
   * release - releases the filter session and deletes the filter
   * method=release %1%
   */
  private boolean release(Context context, String filterName)
          throws MatrixException
  {
    if (_log.isLoggable(Level.FINER)) {
      _log.entering("ConfigFilterFactory_mxJPO",
              "release filterName="+filterName);
    }    

    // Both steps run even if the first fails; the first error is kept and thrown after the filter
    // delete has been attempted.
    MatrixException error = null;
    MQLCommand cmd = new MQLCommand();
    cmd.open(context);
    try {
	  if (!cmd.executeCommand(context, "execute program $1 $2 $3;", new String[]{_PRGM_NAME_CFGDYNFILTERING, "release", filterName})) {
          _log.severe("Unable to release filter session "+filterName);
          error = new MatrixException(cmd.getError().trim());
      }
      if (!cmd.executeCommand(context, "delete filter $1;",new String[] { filterName })) {
          _log.severe("Unable to delete filter "+filterName);
          if (null == error) error = new MatrixException(cmd.getError().trim());
      }
      if (null != error) throw error;

      return true;
    } finally {
      cmd.close(context);
    }
  }

  /*
   * releaseAll - releases all CfgDynFiltering sessions
   * method=releaseAll
   */
  private boolean releaseAll(Context context)
		  throws MatrixException
  {
	  if (_log.isLoggable(Level.FINER)) {
		  _log.entering("ConfigFilterFactory_mxJPO",
					  "releaseAll");
	  }
      
      MQLCommand cmd = new MQLCommand();
      cmd.open(context);
	  // The result is ignored and true is returned; this releases sessions only and deletes no
	  // filter.
	  cmd.executeCommand(context, "execute program $1 $2;",new String[] { _PRGM_NAME_CFGDYNFILTERING, "releaseAll" });
	  cmd.close(context);
	  
	  return true;
  }
  
  private boolean print(Context context, String filterName)
          throws Exception
  {
      MQLCommand cmd = new MQLCommand();
      cmd.open(context);
      // A false result from executeCommand is ignored, so print returns true unless the call
      // throws.
      cmd.executeCommand(context, "execute program $1 $2 $3;",new String[] { _PRGM_NAME_CFGDYNFILTERING, "print", filterName });
      cmd.close(context);
      return true;
  }

  private boolean printAll( Context context )
          throws Exception
  {
      MQLCommand cmd = new MQLCommand();
      cmd.open(context);
      cmd.executeCommand(context, "execute program $1 $2;",new String[] { _PRGM_NAME_CFGDYNFILTERING, "printAll" });
      cmd.close(context);
      return true;
  }
}
