// Stand-in of the host's query result: the host itself can't be had here.
package matrix.db;

import java.util.Iterator;

public class QueryIterator {
  private final Iterator<String[]> objects;

  QueryIterator(Iterator<String[]> objects) {
    this.objects = objects;
  }

  public boolean hasNext() {
    return objects.hasNext();
  }

  public void close() {
  }
}
