package com.zennolor.toughpad.android.api.magstripe.magtek;

import android.os.Parcel;

import com.zennolor.toughpad.android.api.magstripe.MagStripeData;

/**
 * The MagStripeData of a MagTek reader. It crosses processes through MagStripeData.CREATOR.
 */
public class MagTekMagStripeData extends MagStripeData
{
  /**
   * Used by MagStripeData.CREATOR, after it has read the type tag.
   */
  public MagTekMagStripeData(Parcel in)
  {
    super(in);
  }

  public MagTekMagStripeData(String[] trackData, String[] maskedTrackData, byte[] rawData,
      boolean isTrackDataEncrypted, boolean isGoodSwipe)
  {
    super(trackData, maskedTrackData, rawData, isTrackDataEncrypted, isGoodSwipe);
  }
}
