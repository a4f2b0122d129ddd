// Stand-in of the host's list of strings: the host itself can't be had here.
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
}
