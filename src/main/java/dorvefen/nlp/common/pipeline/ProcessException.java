package dorvefen.nlp.common.pipeline;

/**
 * Raised when a process of a workflow cannot be initialised or run.
 */
public class ProcessException extends Exception {
  private static final long serialVersionUID = 1L;

  public ProcessException(String message) {
    super(message);
  }

  /**
   * Throwable takes the message from cause.toString().
   */
  public ProcessException(Throwable cause) {
    super(cause);
  }
}
