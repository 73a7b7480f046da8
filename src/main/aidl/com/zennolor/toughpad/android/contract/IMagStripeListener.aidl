package com.zennolor.toughpad.android.contract;

import com.zennolor.toughpad.android.api.magstripe.MagStripeData;
import com.zennolor.toughpad.android.contract.IMagStripeReader;

interface IMagStripeListener
{
  void onRead(IMagStripeReader reader, in MagStripeData result);
}
