package com.zennolor.toughpad.android.api.magstripe;

import android.os.Parcel;
import android.os.Parcelable;

import com.zennolor.toughpad.android.api.magstripe.magtek.MagTekMagStripeData;

/**
 * MagStripeData encapsulates the data returned by the mag stripe reader.
 * <p>
 * Example:
 * 
 * <pre class="prettyprint">
 * private MagStripeListener mMagStripeListener = new MagStripeListener()
 * {
 *   {@literal @}Override
 *   public void onRead(MagStripeReader magStripeReader, MagStripeData data)
 *   {
 *      if (data.isGoodSwipe())
 *      {
 *        // It was a successful swipe! ...
 *      }
 *      else if (data.isTrackDataEncrypted())
 *      {
 *        // Yes... it was a mess, but at least there are some track data we can work with... they are
 *        // encrypted, but at least we have them....
 *      }
 *      else
 *      {
 *        // Ugh... it was a really really bad swipe, none of the data is worthy of any merit... I'm
 *        // sorry....
 *      }
 *   }
 * }
 * </pre>
 * <p>
 */
public class MagStripeData implements Parcelable
{
  // The number of tracks on a magstripe...
  private static final int NUM_TRACKS = 3;

  /**
   * Every MagStripeData crosses processes through this creator, including MagTekMagStripeData,
   * because writeToParcel always starts with a type tag that is read here.
   */
  public static final Parcelable.Creator<MagStripeData> CREATOR = new Parcelable.Creator<MagStripeData>()
  {
    public MagStripeData createFromParcel(Parcel in)
    {
      // The tag has to be read here, before either constructor runs, because readFromParcel starts
      // at the swipe flag. Any tag other than 1 gives the base class.
      final int type = in.readInt();

      // Parse it based on the type written by writeToParcel...
      if (type == 1)
        return new MagTekMagStripeData(in);
      else
        return new MagStripeData(in);
    }

    public MagStripeData[] newArray(int size)
    {
      return new MagStripeData[size];
    }
  };

  /**
   * Both track arrays map index 0 to 2 onto tracks 1 to 3. A null entry means that track has no
   * data.
   */
  private String[] trackData;
  private String[] maskedTrackData;
  private byte[] rawData;
  private boolean isGoodSwipe;
  private boolean isTrackDataEncrypted;

  protected MagStripeData(Parcel in)
  {
    readFromParcel(in);
  }

  /**
   * trackData must be non-null and hold at least three entries, or System.arraycopy throws.
   * Entries after the third are ignored. maskedTrackData may be null, which leaves all three
   * masked tracks null. rawData must be non-null before parcelling, because writeToParcel reads
   * its length.
   */
  public MagStripeData(String[] trackData, String[] maskedTrackData, byte[] rawData,
      boolean isTrackDataEncrypted, boolean isGoodSwipe)
  {
    // copy the track data for all 3 tracks (including the null elements)
    this.trackData = new String[NUM_TRACKS];
    this.maskedTrackData = new String[NUM_TRACKS];
    System.arraycopy(trackData, 0, this.trackData, 0, NUM_TRACKS);
    // The raw bytes are kept by reference and not copied, so later changes to the caller's array
    // show through getRawData.
    this.rawData = rawData;
    if (maskedTrackData != null)
      System.arraycopy(maskedTrackData, 0, this.maskedTrackData, 0, NUM_TRACKS);
    this.isTrackDataEncrypted = isTrackDataEncrypted;
    this.isGoodSwipe = isGoodSwipe;
  }

  /**
   * Gets the track data for a particular track number. The track numbers are from 1 to 3.
   * @param trackNumber the track number to get the data for (must be from 1 to 3)
   * @return the track data specified by the track number, or <tt>null</tt> if the data isn't
   *         available on that track.
   */
  public String getTrackData(int trackNumber)
  {
    // For example, track 1 reads index 0 and track 3 reads index 2, while 0 or 4 throws.
    if ((trackNumber < 1) || (trackNumber > NUM_TRACKS))
      throw new IllegalArgumentException("Track number must be from 1 to " + NUM_TRACKS);

    // The track numbers are from 1 through 3.
    return trackData[trackNumber - 1];
  }

    /**
     * Gets the masked track data for a particular track number. The track numbers are from 1 to 3.
     *
     * @param trackNumber  the track number to get the data for (must be from 1 to 3)
     * @return the masked track data specified by the track number, or <tt>null</tt> if the data isn't
     *         available on that track.
     */
  public String getMaskedTrackData(int trackNumber) {
    if ((trackNumber < 1) || (trackNumber > NUM_TRACKS)) {
      throw new IllegalArgumentException("Track number must be from 1 to " + NUM_TRACKS);
    }

    // The track numbers are from 1 through 3.
    return maskedTrackData[trackNumber - 1];
  }

  /**
   * Gets the raw data from the mag stripe reader. It is <em><strong>very</strong>, <strong>very</strong></em>
   * important to note the raw data contents are in the format of the underlying mag stripe reader, and the
   * contents may differ depending on the reader... <strong><em> For the most part it is better to
   * get the track data via {@link #getTrackData(int)} or {@link #getMaskedTrackData(int)}</em></strong>
   * @return the raw data from the mag stripe reader
   */
  public byte[] getRawData()
  {
    return rawData;
  }

  /**
   * Determines if the track data was encrypted or not.
   * @return <tt>true</tt> if the track data is encrypted, <tt>false</tt> otherwise
   */
  public boolean isTrackDataEncrypted()
  {
    return isTrackDataEncrypted;
  }

  /**
   * Determines if the data returned was considered a good swipe or not.
   * @return <tt>true</tt> if the mag stripe reader felt it was a good swipe, <tt>false</tt>
   *         otherwise
   */
  public boolean isGoodSwipe()
  {
    return isGoodSwipe;
  }

  // //////////////////
  // PARCELABLE
  // //////////////////
  @Override
  public int describeContents()
  {
    // Nothing written here is a file descriptor, so there are no content flags to report.
    return 0;
  }

  /**
   * The parcel holds, in order: the type tag (1 for MagTekMagStripeData, else 0), the good-swipe
   * flag, the encrypted flag, the raw length and bytes, the track count and strings, and the
   * masked count and strings. readFromParcel must read the same fields in the same order. Changing
   * only one side misreads every field after the change.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // write the type so when we create it we can use the correct constructor
    if (this instanceof MagTekMagStripeData)
      dest.writeInt(1);
    else
      dest.writeInt(0);

    // Booleans are written as 1 or 0. The reader treats any value other than 1 as false.
    dest.writeInt(isGoodSwipe ? 1 : 0);
    dest.writeInt(isTrackDataEncrypted ? 1 : 0);

    // write the rawData array
    dest.writeInt(rawData.length);
    // The explicit length comes before writeByteArray, which writes its own length too, so the
    // reader can size the array before it reads.
    dest.writeByteArray(rawData);

    // write the trackData array
    dest.writeInt(trackData.length);
    dest.writeStringArray(trackData);

      // write the maskedTrackData array
      dest.writeInt(maskedTrackData.length);
      dest.writeStringArray(maskedTrackData);

  }

  /**
   * This is public and overwrites every field. It expects the type tag to have been consumed
   * already.
   */
  public void readFromParcel(Parcel src)
  {
    isGoodSwipe = src.readInt() == 1 ? true : false;
    isTrackDataEncrypted = src.readInt() == 1 ? true : false;

    // read the rawData array
    int len = src.readInt();
    // The array is sized from the length just read. readByteArray and readStringArray need an
    // array of exactly the written size, or they throw.
    rawData = new byte[len];
    src.readByteArray(rawData);

    // read the trackData array
    len = src.readInt();
    trackData = new String[len];
    src.readStringArray(trackData);

      // read the maskedTrackData array
      len = src.readInt();
      maskedTrackData = new String[len];
      src.readStringArray(maskedTrackData);
  }

}
