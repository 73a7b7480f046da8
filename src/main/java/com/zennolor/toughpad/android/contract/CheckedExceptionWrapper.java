package com.zennolor.toughpad.android.contract;

/**
 * The service reports a checked exception as an IllegalStateException whose message is the
 * checked exception's toString(), "&lt;class name&gt;: &lt;message&gt;", since only some
 * exceptions cross a Binder. These methods turn it back into the checked type. Neither declares
 * the checked exception it throws.
 */
public final class CheckedExceptionWrapper
{
  /**
   * Throws an exception of the given type when ex's message names exactly that type.
   * 
   * @return <tt>false</tt> when the message does not name the type; never returns otherwise
   */
  public static boolean resolveException(IllegalStateException ex, Class<? extends Exception> type)
  {
    String prefix = type.getName() + ":";
    String message = ex.getMessage();
    if (message == null || !message.startsWith(prefix))
      return false;

    throw raise(ex, type, message.substring(prefix.length()).trim());
  }

  /**
   * Always throws an exception of the given type, with the message after the type's name prefix,
   * or the whole message when there is no such prefix. The return type lets callers cast it to
   * their own return type; it never returns.
   */
  public static Object resolveExceptionAlways(IllegalStateException ex, Class<? extends Exception> type)
  {
    String prefix = type.getName() + ":";
    String message = ex.getMessage();
    if (message != null && message.startsWith(prefix))
      message = message.substring(prefix.length()).trim();

    throw raise(ex, type, message);
  }

  // Builds the exception with its (String) constructor and ex as cause, and throws it unchecked.
  // Any reflection failure throws ex itself.
  private static RuntimeException raise(IllegalStateException ex, Class<? extends Exception> type,
      String message)
  {
    Exception resolved;
    try
    {
      resolved = type.getConstructor(String.class).newInstance(message);
      resolved.initCause(ex);
    }
    catch (Exception reflectionFailure)
    {
      throw ex;
    }
    throw CheckedExceptionWrapper.<RuntimeException>sneakyThrow(resolved);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> T sneakyThrow(Throwable t) throws T
  {
    throw (T) t;
  }
}
