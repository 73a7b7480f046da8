package com.zennolor.toughpad.android.api.smartcard;

/**
 * A SmartCardNotPresentException is thrown when no smart card is present in the reader.
 * <p>
 * Example: 
 * <pre class="prettyprint">
 * try
 * {
 *   ...
 * }
 * catch (SmartCardNotPresentException e)
 * {
 *   // handle exception
 *   Toast.makeText(MainActivity.this, "no smartcard", Toast.LENGTH_LONG).show();
 * }
 * catch (...)
 * {
 *   // handle other exceptions
 * }
 * </pre>
 * <p>
 */
public class SmartCardNotPresentException extends Exception
{
  /**
   * Constructs a new SmartCardNotPresentException with the specified detail message.
   * 
   * @param detailMessage
   *            The detail message for the exception.
   */
  public SmartCardNotPresentException(String detailMessage)
  {
    // This class extends Exception directly, not SmartCardException, so a catch for
    // SmartCardException alone will not catch it. connect can throw either one.
    super(detailMessage);
  }

  /**
   * Constructs a new SmartCardNotPresentException with the specified cause.
   * 
   * @param cause The cause of this exception.
   */
  public SmartCardNotPresentException(Throwable cause)
  {
    // As with Throwable, the message defaults to the cause's toString, or null when the cause is
    // null.
    super(cause);
  }

  /**
   * Constructs a new SmartCardNotPresentException with the specified detail message and cause.
   * 
   * @param detailMessage
   *            The detail message for the exception.
   * @param cause
   *            The cause of this exception.
   */
  public SmartCardNotPresentException(String detailMessage, Throwable cause)
  {
    super(detailMessage, cause);
  }

}
