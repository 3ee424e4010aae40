/*
 * A Parcelable wrapper that carries only a characteristic's raw value bytes, so it can travel
 * inside broadcast intents. A parcel round trip writes one byte array and reads it back.
 */
package hk.ideaslab.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The value of a characteristic, as AndroidBleManager puts it under "char" into the "char read",
 * "char write" and "char change" broadcasts.
 */
public class ILBLEDeviceCharacteristic implements Parcelable {
    public byte[] value;

    public ILBLEDeviceCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Only the value is taken; the characteristic's UUID and other fields are not kept.
        this.value = characteristic.getValue();
    }

    public ILBLEDeviceCharacteristic(Parcel in) {
        // Must read the same single byte array that writeToParcel writes.
        this.value = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(value);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ILBLEDeviceCharacteristic> CREATOR = new Parcelable.Creator<ILBLEDeviceCharacteristic>() {
        @Override
        public ILBLEDeviceCharacteristic createFromParcel(Parcel in) {
            return new ILBLEDeviceCharacteristic(in);
        }

        @Override
        public ILBLEDeviceCharacteristic[] newArray(int size) {
            return new ILBLEDeviceCharacteristic[size];
        }
    };
}
