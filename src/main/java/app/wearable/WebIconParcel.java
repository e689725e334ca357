/*
 * Immutable icon description made of a URL, a width and a height, with value equality and a
 * safe-parcel form that is read back through CREATOR.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Arrays;
import java.util.Locale;

public final class WebIconParcel extends AbstractSafeParcelable {
  public static final Parcelable.Creator<WebIconParcel> CREATOR = new WebIconParcelCreator();
  public final int height;
  public final String url;
  public final int width;

  public WebIconParcel(String url, int width, int height) {
    this.url = url;
    this.width = width;
    this.height = height;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || WebIconParcel.class != obj.getClass()) {
      return false;
    }
    WebIconParcel webIconParcel = (WebIconParcel) obj;
    // Sizes are compared first. The URL check then treats two null URLs as equal and a null
    // against a non-null URL as different.
    if (this.width != webIconParcel.width || this.height != webIconParcel.height) {
      return false;
    }
    String ownUrl = this.url;
    String otherUrl = webIconParcel.url;
    return ownUrl == otherUrl || (ownUrl != null && ownUrl.equals(otherUrl));
  }

  @Override
  public final int hashCode() {
    // Hashes the same three values that equals compares, so equal icons always hash alike. The
    // ints are boxed to fit the Object array.
    return Arrays.hashCode(new Object[]{this.url, Integer.valueOf(this.width),
        Integer.valueOf(this.height)});
  }

  @Override
  public final String toString() {
    // Locale.US keeps the digits ASCII whatever the device locale. For example, a 48 by 32 icon at
    // url u prints WebIconParcelable{48x32 - u}.
    return String.format(Locale.US, "WebIconParcelable{%dx%d - %s}", Integer.valueOf(this.width),
        Integer.valueOf(this.height), this.url);
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
    // Because the last argument is false, a null url writes no id 1 field.
    SafeParcelWriter.writeString(parcel, 1, this.url, false);
    SafeParcelWriter.writeInt(parcel, 2, this.width);
    SafeParcelWriter.writeInt(parcel, 3, this.height);
    SafeParcelWriter.finishObjectHeader(parcel, headerStart);
  }
}
