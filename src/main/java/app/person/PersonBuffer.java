/*
 * Serves Person objects by position from a DataHolder, choosing the read path once, in the
 * constructor. When the holder's metadata carries the IsSafeParcelable flag set to true, rows are
 * unparcelled through a DataBufferSafeParcelable; otherwise get passes the inherited field a and
 * the index to a new d_2 on each call.
 */
package app.person;

import com.google.android.gms.common.data.AbstractDataBuffer;
import com.google.android.gms.common.data.DataBufferSafeParcelable;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.util.d0_2;
import com.google.android.gms.internal.plus.d_2;
import com.google.android.gms.internal.plus.zzr;

@Deprecated
@d0_2
public final class PersonBuffer extends AbstractDataBuffer<Person> {
    /**
     * Stays null when metadata is missing or the flag is false or absent, since getBoolean
     * defaults to false; get tests it on every call.
     */
    private final DataBufferSafeParcelable<zzr> safeParcelableBuffer;

    public PersonBuffer(DataHolder dataHolder) {
        super(dataHolder);
        // Rows hold parcelled entries only when the holder's metadata says so
        if (dataHolder.getMetadata() != null && dataHolder.getMetadata().getBoolean("com.google.android.gms.plus.IsSafeParcelable", false)) {
            this.safeParcelableBuffer = new DataBufferSafeParcelable<>(dataHolder, zzr.CREATOR);
        } else {
            this.safeParcelableBuffer = null;
        }
    }

    @Override
    @Deprecated
    public final Person get(int i) {
        DataBufferSafeParcelable<zzr> bufferRef = this.safeParcelableBuffer;
        return bufferRef != null ? bufferRef.get(i) : new d_2(this.a, i);
    }
}
