// Stand-in for the smart toothbrush, a device that is not here. Under Robolectric it gives the
// phone Bluetooth LE and switches it on, advertises as a brush named "STB…" through Robolectric's
// Bluetooth shadows, accepts the SDK's connection, serves its battery level and revision strings,
// and sends motion samples (x, y, z in m/s²) 10 ms apart from its own thread.
package com.pelrito.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The constructor's interceptor only stores each GATT the SDK opens in connecting. The daemon
 * thread then calls accept on it, moves it to connected and clears connecting, which is the state
 * awaitConnection polls for, at most 500 checks 10 ms apart. While connected is open, each tick
 * takes the next of the readings set by move, cycling by index modulo their count. It writes every
 * axis as a little-endian short in hundredths (9.81 becomes 981) into the motion characteristic
 * and hands it to the SDK's callback.
 */
public class BrushStandIn {
    private static final String ADDRESS = "5A:7B:00:00:00:42";

    private final BluetoothDevice device;
    private final BluetoothGattService motionService = service(0xfff0);
    private final BluetoothGattService batteryService = service(0x180f);
    private final BluetoothGattService infoService = service(0x180a);
    private final BluetoothGattCharacteristic motion = characteristic(motionService, 0xfff1,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic battery = characteristic(batteryService, 0x2a19,
            BluetoothGattCharacteristic.PROPERTY_READ);
    private final BluetoothGattCharacteristic hardware = characteristic(infoService, 0x2a27,
            BluetoothGattCharacteristic.PROPERTY_READ);
    private final BluetoothGattCharacteristic firmware = characteristic(infoService, 0x2a26,
            BluetoothGattCharacteristic.PROPERTY_READ);
    private volatile BluetoothGatt connecting;
    private volatile BluetoothGatt connected;
    private volatile double[][] samples = {{0, 0, 9.81}};
    private volatile boolean running = true;

    public BrushStandIn(String name, int batteryPercent, String hardwareRevision, String firmwareRevision) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setGattConnectionInterceptor(gatt -> connecting = gatt);
        motion.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(uuid(0x2902)),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        battery.setValue(new byte[]{(byte) batteryPercent});
        hardware.setValue(hardwareRevision);
        firmware.setValue(firmwareRevision);
        // The advertisement: one "complete local name" field.
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer advertisement = ByteBuffer.allocate(nameBytes.length + 2);
        advertisement.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement.array()), -50, System.nanoTime()));
        Thread thread = new Thread(this::run, "brush stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** From now on the brush sends these readings in turn, over and over. */
    public void move(double[]... readings) {
        samples = readings;
    }

    public void stop() {
        running = false;
    }

    /** Waits up to five seconds until the brush has accepted the SDK's latest connection. */
    public void awaitConnection() throws InterruptedException {
        for (int i = 0; i < 500 && (connecting != null || connected == null || shadowOf(connected).isClosed()); i++) {
            Thread.sleep(10);
        }
    }

    private void run() {
        int next = 0;
        while (running) {
            BluetoothGatt gatt = connecting;
            if (gatt != null) {
                accept(shadowOf(gatt));
                connected = gatt;
                connecting = null;
            }
            if (connected != null && !shadowOf(connected).isClosed()) {
                double[][] readings = samples;
                double[] reading = readings[next++ % readings.length];
                ByteBuffer value = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
                for (double axis : reading) {
                    value.putShort((short) Math.round(axis * 100));
                }
                motion.setValue(value.array());
                shadowOf(connected).getGattCallback().onCharacteristicChanged(connected, motion, value.array());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Connects, lets the SDK discover the services and switch notifications on, then answers its three reads. */
    private void accept(ShadowBluetoothGatt gatt) {
        gatt.addDiscoverableService(motionService);
        gatt.addDiscoverableService(batteryService);
        gatt.addDiscoverableService(infoService);
        gatt.allowCharacteristicNotification(motion);
        gatt.notifyConnection(ADDRESS);
        gatt.readIncomingCharacteristic(battery);
        gatt.readIncomingCharacteristic(hardware);
        gatt.readIncomingCharacteristic(firmware);
    }

    private static String uuid(int shortUuid) {
        return String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid);
    }

    private static BluetoothGattService service(int shortUuid) {
        return new BluetoothGattService(UUID.fromString(uuid(shortUuid)), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, int shortUuid, int property) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString(uuid(shortUuid)), property, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(characteristic);
        return characteristic;
    }
}
