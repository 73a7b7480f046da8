package com.zennolor.toughpad.android.api.smartcard;

/**
 * A SmartCardException is thrown when an exception occurs performing a smart card operation.
 * <p>
 * Example: 
 * <pre class="prettyprint">
 * try
 * {
 *   ...
 * }
 * catch (SmartCardException e)
 * {
 *   // handle exception
 * }
 * catch (...)
 * {
 *   // handle other exceptions
 * }
 * </pre>
 * <p>
 */
public class SmartCardException extends Exception
{
  /**
   * Constructs a new SmartCardException with the specified detail message.
   * 
   * @param detailMessage
   *            The detail message for the exception.
   */
  public SmartCardException(String detailMessage)
  {
    // This exception is checked, so every method that declares it makes callers handle it.
    // SmartCardNotPresentException does not extend this class.
    super(detailMessage);
  }

  /**
   * Constructs a new SmartCardException with the specified cause.
   * 
   * @param cause
   *            The cause of this exception.
   */
  public SmartCardException(Throwable cause)
  {
    // As with Throwable, the detail message becomes the cause's toString, or null when the cause
    // is null.
    super(cause);
  }

  /**
   * Constructs a new SmartCardException with the specified detail message and cause.
   * 
   * @param detailMessage
   *            The detail message for the exception.
   * @param cause
   *            The cause of this exception.
   */
  public SmartCardException(String detailMessage, Throwable cause)
  {
    super(detailMessage, cause);
  }

}
