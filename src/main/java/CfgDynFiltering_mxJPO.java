/*
 * Runs a command-driven entry point that keeps configuration filter sessions in a static map keyed
 * by session id, and sends each command to those sessions. mxMain reads the arguments as a
 * sequence of commands, each consuming its own parameters, and calls private helpers that create,
 * look up, evaluate, print or release sessions. For a given id, init must come before run or
 * print, because the strict lookup throws when the id is unknown. The run command is what a
 * filter's where expression calls for each relationship, and its boolean becomes the TRUE or FALSE
 * string returned.
 */
import com.dassault_systemes.vplm.config.cfgdyn.CfgDynConfigSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.MatrixException;

public class CfgDynFiltering_mxJPO {
	/**
	 * Logger.getLogger returns the same logger for the same name, so the log command changes the
	 * level seen by any other class that asks for CfgDynFiltering.
	 */
	private final Logger _log = Logger.getLogger("CfgDynFiltering");
  
	// support for multiple configuration session filter
	private static Map<String, CfgDynConfigSession> _mapSessions = new ConcurrentHashMap<>();
	
	public CfgDynFiltering_mxJPO(Context context, String[] args) {
		// Nothing to do
	}
  
  /*
   * Proxy
   */
  public String mxMain(Context context, String[] args) throws Exception {
    // Each command ANDs its outcome into result, and once result is false the loop stops and later
    // commands are skipped. For example, in a run followed by print S1, a false run means the
    // print never happens.
    boolean result = true;
    
    String command = null;
    try {
      if (args.length == 0) {
        // [method=DEBUG]
        result &= printAll(context);
      } else {
        // nextArg is a cursor shared by all branches: each command advances it past exactly the
        // parameters it reads, so the next loop pass starts at the following command name.
        int nextArg = 0;
        while (nextArg < args.length && result) {
          command = args[nextArg++];
          if ("init".equalsIgnoreCase(command)) {
            // init sessionId [rootpath uuid...] [binary value...]
        	String sessionId = args[nextArg++];
  	        List rootpaths = null;
            List compiledFormList = null;
            // This loop consumes every remaining argument, so init must be the last command in
            // args. A keyword switches currentArg and each later value goes to the list it names;
            // for example init S1 rootpath u1 u2 binary b gives rootpaths=[u1,u2] and
            // compiledFormList=[b].
            for (String currentArg=null; nextArg < args.length; ++nextArg) {
              if ("rootpath".equalsIgnoreCase(args[nextArg])) {
                // Repeating a keyword is rejected instead of replacing the list collected so far.
                if (null != rootpaths) throw new MatrixException("Arg rootpath already defined");

                // Sized to args.length, an upper bound on how many values can follow.
                rootpaths = new ArrayList(args.length);
                currentArg = args[nextArg];
              } else if ("binary".equalsIgnoreCase(args[nextArg])) {
                if (null != compiledFormList) throw new MatrixException("Arg binary already defined");

                compiledFormList = new ArrayList();
                currentArg = args[nextArg];
              } else {
            	// A value before any keyword has no list to go to, so it fails.
            	if (null == currentArg) {
                  throw new MatrixException("Unexpected arg: " + args[nextArg]);
            	}
        		if ("rootpath".equalsIgnoreCase(currentArg)) {
        			rootpaths.add(args[nextArg]);
        		} else if ("binary".equalsIgnoreCase(currentArg)) {
        			compiledFormList.add(args[nextArg]);
                }
              }
            }
    
            // A binary keyword with no values is an error, while a rootpath keyword with no values
            // passes an empty list and an absent keyword passes null.
            if (null != compiledFormList) {
              if (compiledFormList.isEmpty()) {
                throw new MatrixException("Unexpected binary arg without value ");
              }
            }
          
            result &= init(context, sessionId, rootpaths, compiledFormList);

            // For QA: [method=DEBUG]
            if (_log.isLoggable(Level.FINER)) print(context, sessionId);
          } else if ("run".equalsIgnoreCase(command)) {
        	// run sessionId fromId relId toId hasConfigEffectivity interfaceEffectivity
        	// hasStaticMapping hasConfigContext
        	// Called from the filter expression built by ConfigFilterFactory
        	String sessionId = args[nextArg++];
        	// run needs exactly seven values after the session id; too few raise
        	// ArrayIndexOutOfBoundsException, handled below. If run returns false, result turns
        	// false and the loop ends.
        	result &= run(context, sessionId,
        				  args[nextArg++], // fromId
        				  args[nextArg++], // relId
        				  args[nextArg++], // toId
        				  args[nextArg++], // hasConfigEffectivity
        				  args[nextArg++], // interfaceEffectivity
        				  args[nextArg++], // hasStaticMapping
        				  args[nextArg++] // hasConfigContext
        				  );
            if (_log.isLoggable(Level.FINER)) {
            	_log.finer(command + " result : " + (result ? "TRUE" : "FALSE") );
            	// [method=DEBUG]
            	print(context, sessionId);
            }
          } else if ("release".equalsIgnoreCase(command)) {
            result &= release(context, args[nextArg++]);
          } else if ("releaseAll".equalsIgnoreCase(command)) {
        	  // method=releaseAll
    	    result &= releaseAll(context);
          } else if ("print".equalsIgnoreCase(command)) {
        	  result &= print(context, args[nextArg++]);
          } else if ("printAll".equalsIgnoreCase(command)) {
        	  result &= printAll(context);
          } else if ("log".equalsIgnoreCase(command)) {
        	  result &= log(context, args[nextArg++]);
          } else {
            throw new MatrixException("Unknown command : "+ command);
          }
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      // Too few parameters for the last command show up as an index error, which is logged with
      // the command name and rethrown unchanged.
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
  
  /**
   * Strict lookup: an unknown id throws instead of returning null.
   */
  private CfgDynConfigSession getSession(Context context, String sessionId)
				  throws Exception {
	  return getSession(context, sessionId, true);
  }
  
  private CfgDynConfigSession getSession(Context context, String sessionId, boolean failOnMissing)
		  throws Exception {
	  // With failOnMissing false the caller gets null for an unknown id and must check it.
	  CfgDynConfigSession session = _mapSessions.get(sessionId);
	  if (null == session && failOnMissing) {
		  // session missing !!
          throw new MatrixException("Config Session not found sessionId="+sessionId);
	  }
	  return session;
  } 
              
  /**
   * Returns the existing session for an id if there is one, so a second init with the same id
   * re-initializes that session instead of replacing it.
   */
  private CfgDynConfigSession createSession(Context context, String sessionId)
 			  throws Exception {
 	  CfgDynConfigSession session = _mapSessions.get(sessionId);
 	  if (null == session) {
 		  session = new CfgDynConfigSession(context, sessionId);
 		  _mapSessions.put(sessionId, session);
 	  }
 	  return session;
  }
 
  /*
   * init - Call from ConfigFilterFactory
   * method=init sessionId rootPathInstancesUUID compiledFormList
   */
  private boolean init(Context context,
                       String sessionId,
                       List<String> rootPathInstancesUUID,
                       List<String> compiledFormList)
          throws Exception
  {
    if (_log.isLoggable(Level.FINER)) {
      _log.entering("CfgDynFiltering_mxJPO",
                    "init sessionId="+sessionId
                    +" - rootPathInstancesUUID="+rootPathInstancesUUID
                    +" - compiledFormList="+compiledFormList);
    }
    // The session's own init receives the lists as parsed; either may be null when its keyword was
    // not given.
    CfgDynConfigSession _session = createSession(context, sessionId);
    _session.init(context, rootPathInstancesUUID, compiledFormList);
    
    return true;
  }   
  
  /*
   * release - Call from ConfigFilterFactory
   * method=release sessionId=XXX
   */
  private boolean release(Context context, String sessionId)
          throws Exception
  {
    if (_log.isLoggable(Level.FINER)) {
      _log.entering("CfgDynFiltering_mxJPO",
          "release sessionId="+sessionId);
    }    
	  // The non-strict lookup makes release of an unknown or already released id a no-op that
	  // still returns true.
	  CfgDynConfigSession _session = getSession(context, sessionId, false);
	  if (null != _session) {
		  // Filters are released before the map entry is removed, so if releasing throws, the
		  // session stays registered.
		  _session.releaseAllCfgFilters(context);
		  _mapSessions.remove(sessionId);
	  }
      
      return true;
  }

  /*
   * releaseAll - Call from ConfigFilterFactory
   * method=releaseAll
   */
  private boolean releaseAll(Context context)
		  throws Exception
  {
	  if (_log.isLoggable(Level.FINER)) {
		  _log.entering("CfgDynFiltering_mxJPO",
					  "releaseAll");
	  }
      
	  // Every session is released first and the map is cleared only after all releases return; an
	  // exception part way leaves the map untouched.
	  for (CfgDynConfigSession _session : _mapSessions.values()) {
		  _session.releaseAllCfgFilters(context);
	  }
	  _mapSessions.clear();

	  return true;
  }
  
  /*
   * buffer - used by run when the instance has neither config
   * effectivity nor the effectivity interface
   */
  private boolean buffer(Context context,
                        String sessionId,
                        String busObjFromId, 
                        String relId, 
                        String busObjToId, 
                        String InstanceHasStaticMapping,
                        String RefToHasConfigContext
                        )
          throws Exception
  {
	  if (_log.isLoggable(Level.FINER)) {
		  _log.entering("CfgDynFiltering_mxJPO","buffer"+
				  " SessionId="+sessionId+
				  " - BusinessObjectFromId="+busObjFromId+
				  " - RelationshipId="+relId+
				  " - BusinessObjectToId="+busObjToId+
				  " - InstanceHasStaticMapping="+InstanceHasStaticMapping+
				  " - ReferenceToHasConfigContext="+RefToHasConfigContext);
	  }
	  // Buffering always reports true, so instances without either effectivity are never filtered
	  // out here.
	  CfgDynConfigSession _session = getSession(context, sessionId);
	  _session.buffer(context, busObjFromId, relId, busObjToId, InstanceHasStaticMapping, RefToHasConfigContext);
      		  
      return true;
  }
  
  /*
   * applyFilter - used by run when the instance has config effectivity
   */
  private boolean applyFilter(Context context,
                        String sessionId,
                        String busObjFromId, 
                        String relId, 
                        String busObjToId, 
                        String InstanceHasStaticMapping,
                        String RefToHasConfigContext
                        )
          throws Exception
  {
	  if (_log.isLoggable(Level.FINER)) {
		  _log.entering("CfgDynFiltering_mxJPO","applyFilter"+
				  " SessionId="+sessionId+
				  " - BusinessObjectFromId="+busObjFromId+
				  " - RelationshipId="+relId+
				  " - BusinessObjectToId="+busObjToId+
				  " - InstanceHasStaticMapping="+InstanceHasStaticMapping+
				  " - ReferenceToHasConfigContext="+RefToHasConfigContext);
	  }
	  CfgDynConfigSession _session = getSession(context, sessionId);
	  // The session's result is passed back as the filter verdict.
	  return _session.applyFilter(context, busObjFromId, relId, busObjToId, InstanceHasStaticMapping, RefToHasConfigContext);
  }
  
  /**
   * Used by run when the instance has no config effectivity but does have the effectivity
   * interface; the static mapping and config context flags are not passed on.
   */
  private boolean applyFilterER(Context context,
          String sessionId,
          String busObjFromId, 
          String relId, 
          String busObjToId)
  		throws Exception
  {
	  if (_log.isLoggable(Level.FINER)) {
		  _log.entering("CfgDynFiltering_mxJPO","applyFilterER"+
				  " SessionId="+sessionId+
				  " - BusinessObjectFromId="+busObjFromId+
				  " - RelationshipId="+relId+
				  " - BusinessObjectToId="+busObjToId);
	  }
	  CfgDynConfigSession _session = getSession(context, sessionId);
	  return _session.applyFilterER(context, busObjFromId, relId, busObjToId);
  }
  
  private boolean run(Context context,
          String sessionId,
          String busObjFromId, 
          String relId, 
          String busObjToId, 
          String InstanceHasConfigEffectivity,
          String interfaceEffectivity,
          String InstanceHasStaticMapping,
          String RefToHasConfigContext)
  		throws Exception
	{
	  if (_log.isLoggable(Level.FINER)) {
		  _log.entering("CfgDynFiltering_mxJPO","run"+
				  " SessionId="+sessionId+
				  " - BusinessObjectFromId="+busObjFromId+
				  " - RelationshipId="+relId+
				  " - BusinessObjectToId="+busObjToId+
				  " - InstanceHasConfigEffectivity="+InstanceHasConfigEffectivity+
				  " - InterfaceEffectivity="+interfaceEffectivity+
				  " - InstanceHasStaticMapping="+InstanceHasStaticMapping+
				  " - ReferenceToHasConfigContext="+RefToHasConfigContext);
	  }
	  boolean filtered; 
	  // Flags arrive as strings, and only a case-insensitive true counts. Config effectivity takes
	  // priority: with both flags true, applyFilter runs and the interface path is skipped.
	  if (InstanceHasConfigEffectivity.equalsIgnoreCase("true")) {
		  filtered = applyFilter(context, sessionId, busObjFromId, relId, busObjToId,
				  InstanceHasStaticMapping, RefToHasConfigContext);
	  } else if (interfaceEffectivity.equalsIgnoreCase("true")){
		  filtered = applyFilterER(context, sessionId, busObjFromId, relId, busObjToId);
	  } else {
		  filtered = buffer(context, sessionId, busObjFromId, relId, busObjToId,
				  InstanceHasStaticMapping, RefToHasConfigContext);
	  }
	  
      return filtered;
  }

  private boolean print(Context context, String sessionId )
		  throws Exception
  {
	  // print and the debug traces after init and run use the strict lookup, so printing an
	  // unknown id throws.
	  CfgDynConfigSession _session = getSession(context, sessionId);
	  _session.print(context);
      return true;
  }
  private boolean printAll( Context context )
          throws Exception
  {
      // Prints nothing and still returns true when no session exists.
      for (CfgDynConfigSession _session : _mapSessions.values()) {
    	  _session.print(context);
      }
      return true;
  }  
  
  private boolean log(Context context, String level) throws Exception {
	  // Matches the java.util.logging level names case-insensitively; a null or unknown name
	  // leaves the level unchanged and still returns true.
	  if (null != level) {
		  if (level.equalsIgnoreCase("OFF")) {
			  _log.setLevel(Level.OFF);
		  } else if (level.equalsIgnoreCase("SEVERE")) {
			  _log.setLevel(Level.SEVERE);
		  } else if (level.equalsIgnoreCase("WARNING")) {
			  _log.setLevel(Level.WARNING);
		  } else if (level.equalsIgnoreCase("INFO")) {
			  _log.setLevel(Level.INFO);
		  } else if (level.equalsIgnoreCase("CONFIG")) {
			  _log.setLevel(Level.CONFIG);
		  } else if (level.equalsIgnoreCase("FINE")) {
			  _log.setLevel(Level.FINE);
		  } else if (level.equalsIgnoreCase("FINER")) {
			  _log.setLevel(Level.FINER);
		  } else if (level.equalsIgnoreCase("FINEST")) {
			  _log.setLevel(Level.FINEST);
		  } else if (level.equalsIgnoreCase("ALL")) {
				_log.setLevel(Level.ALL);
		  }
	  }
	  return true;
  }
}
