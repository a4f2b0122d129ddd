// Stand-in of the host's business object query: the host itself can't be had here.
// The stand-in has one vault, so the vault pattern is not used.
package matrix.db;

import matrix.util.StringList;

public class Query {
  private String type;
  private short limit;

  public void setBusinessObjectType(String type) {
    this.type = type;
  }

  public void setObjectLimit(short limit) {
    this.limit = limit;
  }

  public void setVaultPattern(String pattern) {
  }

  public QueryIterator getIterator(Context context, StringList select, short pageSize) {
    return new QueryIterator(context.businessObjects.stream()
        .filter(object -> object[0].equals(type)).limit(limit).iterator());
  }
}
