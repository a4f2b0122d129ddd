// Stand-in of the host's exception: the host itself can't be had here.
package matrix.util;

public class MatrixException extends Exception {
  public MatrixException(String message) {
    super(message);
  }
}
