/*
 * Rebuilds a zzc from a Parcel by walking its tagged fields up to the end position returned by i0.
 * Field 1 goes into id and field 2 into scope, and any other header is passed to h0. The result is
 * then constructed from whatever values were read.
 */
package appset;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.appset.zzc;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AppSetIdInfoCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.i0(parcel);
        String id = null;
        int scope = 0;
        // Fields may arrive in any order. A repeated field overwrites the earlier value, and an
        // absent field leaves id null or scope 0.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.X(parcel);
            int fieldId = SafeParcelReader.O(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    SafeParcelReader.h0(parcel, header);
                } else {
                    scope = SafeParcelReader.Z(parcel, header);
                }
            } else {
                id = SafeParcelReader.G(parcel, header);
            }
        }
        SafeParcelReader.N(parcel, end);
        return new zzc(id, scope);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        // The array is created as zzc[] even though the method returns Object[], so a caller can
        // cast it back to zzc[].
        return new zzc[size];
    }
}
