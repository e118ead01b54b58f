/*
 * Turns SafeParcelable objects into byte arrays through a Parcel and back, and builds on that to
 * store them in Intents and Bundles, as Base64-style strings, or as lists. Lists come in two
 * formats: the current one marshals the whole list as one typed-list byte array, and the legacy
 * one stores a Serializable ArrayList of byte arrays, one per item. A reader must match the format
 * of its writer (putListTo* with readList*, putLegacyListTo* with readLegacyList*). Each
 * conversion obtains its own pooled Parcel and recycles it before returning.
 */
package parcel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import annotation.NonNull;
import annotation.Nullable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.u_2;
import com.google.android.gms.common.util.c_2;
import com.google.android.gms.common.util.d0_2;
import com.google.android.gms.internal.common.h_2;

import java.util.ArrayList;
import java.util.Iterator;

import sdk.KeepForSdk;

@d0_2
@KeepForSdk
public final class ParcelUtils {
    /**
     * Only static helpers are offered, so no instance is ever created.
     */
    private ParcelUtils() {
    }

    @KeepForSdk
    @NonNull
    public static <T extends SafeParcelable> T fromBytes(@NonNull byte[] data, @NonNull Parcelable.Creator<T> creator) {
        u_2.l(creator);
        Parcel obtain = Parcel.obtain();
        obtain.unmarshall(data, 0, data.length);
        // unmarshall leaves the position at the end of the data, so it is reset to 0 before
        // reading; otherwise the creator would read from the end.
        obtain.setDataPosition(0);
        T t = creator.createFromParcel(obtain);
        // The parcel goes back to the pool once the object is built, and it must not be touched
        // afterward.
        obtain.recycle();
        return t;
    }

    @KeepForSdk
    @Nullable
    public static <T extends SafeParcelable> T readFromIntent(@NonNull Intent intent, @NonNull String key, @NonNull Parcelable.Creator<T> creator) {
        // A missing extra yields null rather than an exception.
        byte[] extra = intent.getByteArrayExtra(key);
        if (extra == null) {
            return null;
        }
        return (T) fromBytes(extra, creator);
    }

    @Deprecated
    @Nullable
    public static <T extends SafeParcelable> ArrayList<T> readLegacyListFromBundle(@NonNull Bundle bundle, @NonNull String key, @NonNull Parcelable.Creator<T> creator) {
        // In the legacy format each element is a byte array made by toBytes, and each one is
        // decoded on its own; a key written by putListToBundle holds a plain byte array and fails
        // this cast.
        ArrayList arrayList = (ArrayList) bundle.getSerializable(key);
        if (arrayList == null) {
            return null;
        }
        // Sized to the input, since exactly one object is produced per stored byte array.
        ArrayList arrayList2 = new ArrayList(arrayList.size());
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            arrayList2.add((Object) fromBytes((byte[]) arrayList.get(i), creator));
        }
        return arrayList2;
    }

    @KeepForSdk
    @Nullable
    public static <T extends SafeParcelable> ArrayList<T> readListFromBundleBytes(@NonNull Bundle bundle, @NonNull String key, @NonNull Parcelable.Creator<T> creator) {
        // Returns null when the key is absent, because fromBytesList maps null bytes to null.
        return fromBytesList(bundle.getByteArray(key), creator);
    }

    @Deprecated
    @KeepForSdk
    @Nullable
    public static <T extends SafeParcelable> ArrayList<T> readLegacyListFromIntent(@NonNull Intent intent, @NonNull String key, @NonNull Parcelable.Creator<T> creator) {
        ArrayList arrayList = (ArrayList) intent.getSerializableExtra(key);
        if (arrayList == null) {
            return null;
        }
        ArrayList arrayList2 = new ArrayList(arrayList.size());
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            arrayList2.add((Object) fromBytes((byte[]) arrayList.get(i), creator));
        }
        return arrayList2;
    }

    @KeepForSdk
    @Nullable
    public static <T extends SafeParcelable> ArrayList<T> readListFromIntent(@NonNull Intent intent, @NonNull String key, @NonNull Parcelable.Creator<T> creator) {
        return fromBytesList(intent.getByteArrayExtra(key), creator);
    }

    @Deprecated
    public static <T extends SafeParcelable> void putLegacyListToBundle(@NonNull Iterable<T> list, @NonNull Bundle bundle, @NonNull String key) {
        // Each item is marshaled into its own byte array, unlike putListToBundle, which writes the
        // whole list into one array.
        ArrayList arrayList = new ArrayList();
        Iterator<T> it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(toBytes(it.next()));
        }
        bundle.putSerializable(key, arrayList);
    }

    public static <T extends SafeParcelable> void putListToBundle(@NonNull Iterable<T> list, @NonNull Bundle bundle, @NonNull String key) {
        bundle.putByteArray(key, listToBytes(list));
    }

    @Deprecated
    @KeepForSdk
    public static <T extends SafeParcelable> void putLegacyListToIntent(@NonNull Iterable<T> list, @NonNull Intent intent, @NonNull String key) {
        ArrayList arrayList = new ArrayList();
        Iterator<T> it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(toBytes(it.next()));
        }
        // ArrayList is Serializable, so the Serializable overload of putExtra is used, which
        // readLegacyListFromIntent undoes with getSerializableExtra.
        intent.putExtra(key, arrayList);
    }

    @KeepForSdk
    public static <T extends SafeParcelable> void putListToIntent(@NonNull Iterable<T> list, @NonNull Intent intent, @NonNull String key) {
        // Stores the same single byte array that readListFromIntent passes to fromBytesList.
        intent.putExtra(key, listToBytes(list));
    }

    @KeepForSdk
    @NonNull
    public static <T extends SafeParcelable> byte[] toBytes(@NonNull T value) {
        Parcel obtain = Parcel.obtain();
        // Flags 0 means the plain write, not PARCELABLE_WRITE_RETURN_VALUE.
        value.writeToParcel(obtain, 0);
        // The bytes are copied out of the parcel before it is recycled on the next line.
        byte[] marshall = obtain.marshall();
        obtain.recycle();
        return marshall;
    }

    @KeepForSdk
    public static <T extends SafeParcelable> void putToIntent(@NonNull T value, @NonNull Intent intent, @NonNull String key) {
        intent.putExtra(key, toBytes(value));
    }

    @KeepForSdk
    @NonNull
    public static <T extends SafeParcelable> T fromBase64String(@NonNull String encodedBytes, @NonNull Parcelable.Creator<T> creator) {
        // Passes the result of c_2.b on the string to fromBytes, and toBase64String is the writing
        // side, applying c_2.e to the output of toBytes.
        return fromBytes(c_2.b(encodedBytes), creator);
    }

    @KeepForSdk
    @NonNull
    public static <T extends SafeParcelable> String toBase64String(@NonNull T value) {
        return c_2.e(toBytes(value));
    }

    @Nullable
    public static <T extends SafeParcelable> ArrayList<T> fromBytesList(@Nullable byte[] data, @NonNull Parcelable.Creator<T> creator) {
        // Null bytes give a null list, not an empty one, so a missing key and an empty list can be
        // told apart.
        if (data == null) {
            return null;
        }
        int length = data.length;
        Parcel obtain = Parcel.obtain();
        obtain.unmarshall(data, 0, length);
        obtain.setDataPosition(0);
        try {
            ArrayList<T> arrayList = new ArrayList();
            // readTypedList expects the count-then-items layout that writeTypedList produces in
            // listToBytes.
            obtain.readTypedList(arrayList, creator);
            return arrayList;
        } finally {
            obtain.recycle();
        }
    }

    private static byte[] listToBytes(Iterable iterable) {
        Parcel obtain = Parcel.obtain();
        try {
            // The iterable goes through h_2.t before writeTypedList, which writes the item count
            // and then each item.
            obtain.writeTypedList(h_2.t(iterable));
            return obtain.marshall();
        } finally {
            obtain.recycle();
        }
    }
}
