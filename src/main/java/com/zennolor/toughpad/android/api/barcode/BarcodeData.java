/*
 * Carries one barcode read as text across processes. writeToParcel writes the single string, and
 * CREATOR rebuilds the object by reading that string back, so the two must stay in step.
 */
package com.zennolor.toughpad.android.api.barcode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * BarcodeData holds the data of one barcode read.
 */
public class BarcodeData implements Parcelable
{
  public static final Parcelable.Creator<BarcodeData> CREATOR = new Parcelable.Creator<BarcodeData>()
  {
    public BarcodeData createFromParcel(Parcel in)
    {
      // Reads back the one string writeToParcel wrote; a null textData comes back as null.
      return new BarcodeData(in.readString());
    }

    public BarcodeData[] newArray(int size)
    {
      return new BarcodeData[size];
    }
  };

  private final String textData;

  public BarcodeData(String textData)
  {
    this.textData = textData;
  }

  /**
   * @return the barcode read, as text
   */
  public String getTextData()
  {
    return textData;
  }

  // //////////////////
  // PARCELABLE
  // //////////////////
  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(textData);
  }
}
