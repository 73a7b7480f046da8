package com.zennolor.toughpad.android.api.smartcard;

/**
 * A smart card reader, as listed by {@link SmartCardReaderManager#getSmartCardReaders()}.
 */
public interface SmartCardReader
{
  /**
   * Connects to the card in the reader.
   * 
   * @param protocol the protocol to use
   * @return the card's ATR
   */
  byte[] connect(String protocol) throws SmartCardException, SmartCardNotPresentException;

  void disconnect(boolean reset) throws SmartCardException;

  boolean isCardPresent() throws SmartCardException;

  /**
   * @return the protocol of the connection, or <tt>null</tt> when not connected
   */
  String getProtocol();

  /**
   * Sends an APDU command to the connected card.
   * 
   * @return the card's response
   */
  byte[] transmit(byte[] command) throws SmartCardException;

  void beginExclusive() throws SmartCardException;

  void endExclusive() throws SmartCardException;

  void enable() throws SmartCardException;

  void disable() throws SmartCardException;

  String getReaderName();

  boolean isEnabled();
}
