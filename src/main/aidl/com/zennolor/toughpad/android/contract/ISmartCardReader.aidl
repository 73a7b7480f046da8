package com.zennolor.toughpad.android.contract;

// A checked error comes back as an IllegalStateException, see CheckedExceptionWrapper.
interface ISmartCardReader
{
  byte[] connect(String protocol);
  void disconnect(boolean reset);
  boolean isCardPresent();
  String getProtocol();
  byte[] transmit(in byte[] command);
  void beginExclusive();
  void endExclusive();
  void enable();
  void disable();
  String getReaderName();
  boolean isEnabled();
}
