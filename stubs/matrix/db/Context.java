// Stand-in of the host's session context: the host itself can't be had here.
// It holds the stand-in host's data in memory; MQLCommand and Query read and change it.
package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Context {
  // type, name, revision
  final List<String[]> businessObjects = new ArrayList<>();
  // connection id -> attribute name -> value
  final Map<String, Map<String, String>> connectionAttributes = new HashMap<>();
  // filter name -> where clause
  final Map<String, String> filters = new HashMap<>();
}
