/*
 * STAND-IN for the 57 mm BLE label printer (a device, not rebuilt here). It sits on Robolectric's
 * Bluetooth shadows: it advertises itself to LE scans, accepts GATT connections, offers one
 * service with a write and a notify characteristic, keeps every byte written to it and answers
 * the ESC/POS status request DLE EOT 1 with one status byte. Compiled with the tests only.
 */
package nl.calrenor.mbp32;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Imitates the printer on Robolectric's Bluetooth shadows. The constructor registers the device,
 * its scan result and a connection interceptor. When the app connects, accept builds the GATT
 * service and wraps the app's callback, so each characteristic write is recorded in received and
 * writeSizes before being passed on. A write equal to DLE EOT 1 is answered with a STATUS_OK
 * notification.
 */
public final class PrinterStandIn {
    public static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Status byte sent for DLE EOT 1: online, no error. */
    public static final byte STATUS_OK = 0x12;

    public final BluetoothDevice device;
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** The size of every write, in order. */
    public final List<Integer> writeSizes = new ArrayList<>();
    private final BluetoothAdapter adapter;
    private final ScanResult advertisement;
    private BluetoothGatt gatt;

    public PrinterStandIn(String address, String name, boolean bonded) {
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        advertisement = new ScanResult(device, null, -50, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement);
    }

    /** Sends its advertisement again to every running scan. */
    public void advertise() {
        for (ScanCallback c : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }
    }

    /** The printer is switched off or walks out of range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    public byte[] bytes() {
        return received.toByteArray();
    }

    private void accept(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        // Only the four callbacks overridden here reach the app. Any other GATT callback, such as
        // a characteristic read, falls to the empty defaults of BluetoothGattCallback, whereas
        // Android would deliver it to the app's callback.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
            @SuppressWarnings("deprecation")
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                received.write(value, 0, value.length);
                writeSizes.add(value.length);
                app.onCharacteristicWrite(g, c, status);
                if (Arrays.equals(value, new byte[]{0x10, 0x04, 0x01})) app.onCharacteristicChanged(g, notify, new byte[]{STATUS_OK});
            }
        });
        shadow.notifyConnection(device.getAddress());
    }
}
