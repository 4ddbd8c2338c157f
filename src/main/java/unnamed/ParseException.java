/*
 * ParseException builds its message from an optional text, a position taken from
 * Attributes.getOffset, and the cause's text. printStackTrace prints that message and then the
 * cause's trace while holding System.err.
 */
package unnamed;

public final class ParseException extends Exception {
   private Throwable cause;

   public ParseException(String message, Attributes pos, Throwable cause) {
      super((message == null ? "" : message + " ") + (pos == null ? "" : "(position:" + pos.getOffset() + ") ") + (cause == null ? "" : "caused by: " + cause));
      this.cause = cause;
   }

   public final void printStackTrace() {
      if (this.cause == null) {
         super.printStackTrace();
      } else {
         synchronized (System.err) {
            System.err.println(super.getMessage() + "; nested exception is:");
            this.cause.printStackTrace();
         }
      }
   }
}
