// Stand-in of the host's command language: the host itself can't be had here.
// It understands only the commands that the programs and the README use, on the data of a Context.
package matrix.db;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

public class MQLCommand {
  private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
  private String result = "";
  private String error = "";

  // The stand-in keeps nothing open between commands, so open and close have nothing to do.
  public void open(Context context) {
  }

  public void close(Context context) {
  }

  public String getResult() {
    return result;
  }

  public String getError() {
    return error;
  }

  public boolean executeCommand(Context context, String command) {
    return executeCommand(context, command, new String[0]);
  }

  public boolean executeCommand(Context context, String command, List args) {
    return executeCommand(context, command, (String[]) args.toArray(new String[0]));
  }

  /** Each $N word stands for args[N-1]; true on success, else false with the reason in getError(). */
  public boolean executeCommand(Context context, String command, String[] args) {
    result = "";
    error = "";
    try {
      List<String> words = new ArrayList<>();
      Matcher m = WORD.matcher(command.trim().replaceAll(";$", ""));
      while (m.find()) {
        String word = null != m.group(1) ? m.group(1) : m.group(2);
        words.add(word.matches("\\$\\d+") ? args[Integer.parseInt(word.substring(1)) - 1] : word);
      }
      result = run(context, words.toArray(new String[0]));
      return true;
    } catch (Throwable e) {
      if (e instanceof InvocationTargetException) e = e.getCause();
      error = null != e.getMessage() ? e.getMessage() : e.toString();
      return false;
    }
  }

  private static boolean is(String[] w, String form) {
    String[] f = form.split(" ");
    if (w.length != f.length) return false;
    for (int i = 0; i < f.length; i++) {
      if (!"*".equals(f[i]) && !f[i].equalsIgnoreCase(w[i])) return false;
    }
    return true;
  }

  private String run(Context context, String[] w) throws Exception {
    if (w.length > 2 && is(Arrays.copyOf(w, 2), "execute program")) {
      Class<?> program;
      try {
        program = Class.forName(w[2] + "_mxJPO");
      } catch (ClassNotFoundException e) {
        throw new MatrixException("No program " + w[2]);
      }
      String[] args = Arrays.copyOfRange(w, 3, w.length);
      Object instance = program.getConstructor(Context.class, String[].class).newInstance(context, args);
      return (String) program.getMethod("mxMain", Context.class, String[].class).invoke(instance, context, args);
    } else if (is(w, "add filter * appliesto rel both type * where *")) {
      if (context.filters.containsKey(w[2])) throw new MatrixException("Filter " + w[2] + " already exists");
      context.filters.put(w[2], w[9]);
    } else if (is(w, "delete filter *")) {
      if (null == context.filters.remove(w[2])) throw new MatrixException("No filter " + w[2]);
    } else if (is(w, "print filter * select where dump")) {
      if (!context.filters.containsKey(w[2])) throw new MatrixException("No filter " + w[2]);
      return context.filters.get(w[2]);
    } else if (is(w, "add bus * * *")) {
      context.businessObjects.add(new String[] { w[2], w[3], w[4] });
    } else if (is(w, "modify connection * * *")) {
      context.connectionAttributes.computeIfAbsent(w[2], id -> new HashMap<>()).put(w[3], w[4]);
    } else if (is(w, "print connection * select * dump") && w[4].matches("attribute\\[.*\\]")) {
      String attribute = w[4].substring("attribute[".length(), w[4].length() - 1);
      return context.connectionAttributes.getOrDefault(w[2], new HashMap<>()).getOrDefault(attribute, "");
    } else {
      throw new MatrixException("Unknown command: " + String.join(" ", w));
    }
    return "";
  }
}
