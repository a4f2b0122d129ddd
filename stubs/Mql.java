// Stand-in of the host's console: the host itself can't be had here.
// Reads one command a line from standard input and runs it through MQLCommand on one Context.
import java.io.BufferedReader;
import java.io.InputStreamReader;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class Mql {
  public static void main(String[] args) throws Exception {
    Context context = new Context();
    MQLCommand cmd = new MQLCommand();
    cmd.open(context);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; null != (line = in.readLine());) {
      if (line.isBlank()) continue;
      if (!cmd.executeCommand(context, line)) {
        System.out.println("Error: " + cmd.getError());
      } else if (!cmd.getResult().isEmpty()) {
        System.out.println(cmd.getResult());
      }
    }
  }
}
