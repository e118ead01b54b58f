/*
 * Rebuilds a zza from a Parcel by walking its tagged fields up to the end position returned by i0.
 * Field 1 goes into first and field 2 into second, both read with G, and any other header is
 * passed to h0.
 */
package appset;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.appset.zza;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringPairCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.i0(parcel);
        String first = null;
        String second = null;
        // Field order is free and a repeated field overwrites the earlier value; a string whose
        // field never appears stays null in the zza.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.X(parcel);
            int fieldId = SafeParcelReader.O(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    SafeParcelReader.h0(parcel, header);
                } else {
                    second = SafeParcelReader.G(parcel, header);
                }
            } else {
                first = SafeParcelReader.G(parcel, header);
            }
        }
        SafeParcelReader.N(parcel, end);
        return new zza(first, second);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        // The array is created as zza[] so that callers can cast the Object[] result back to
        // zza[].
        return new zza[size];
    }
}
