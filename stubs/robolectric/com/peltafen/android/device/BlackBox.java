// Stands for the taxi black box: a Bluetooth LE device with one GATT service, played on
// Robolectric's Bluetooth shadows for tests. Written from the app's side of the link
// (com.peltafen.android.ble: BleConnection, BluetoothHandler, PacketParser and the messages).
package com.peltafen.android.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A black box paired with the phone, Bluetooth on. It answers start work (6700) with 7600, status
 * 1 for its own access code and 0 for another, and each ping (6701) with 7601 from its clock;
 * the test makes it send events: 7605 when the clock starts or stops a trip, 7603 when a
 * driver's card is read, 7606 when it restarts. Frames go out in notifications of 20 bytes once
 * the app has enabled them. It works on its own thread, as Android hands GATT callbacks to an app
 * on a binder thread.
 */
public final class BlackBox {
    private static final UUID SERVICE = UUID.fromString("4880c12c-fdcb-4077-8920-a450d7f9b907");
    private static final UUID CHARACTERISTIC = UUID.fromString("fec26ec4-6d71-4442-9f81-55bc21d658d6");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte[] HEADER = "$DTXG".getBytes(StandardCharsets.US_ASCII);

    private final BluetoothDevice device;
    /** The types of the frames the app wrote, in order. */
    public final List<Integer> received = new CopyOnWriteArrayList<>();
    private final String xnCode;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "black box");
        thread.setDaemon(true);
        return thread;
    });
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private volatile boolean on = true;
    private boolean notifying;
    private byte[] incoming = new byte[0];
    private int frames;
    /** The clock: 0 no trip yet, 1 a passenger on board, 2 the trip stopped. */
    private int clock;
    private short trip;
    private long start;
    private long end;
    private float[] from = {0, 0};
    private float[] to = {0, 0};
    private int metres;
    private int price;

    public BlackBox(String address, String name, String xnCode) {
        this.xnCode = xnCode;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    /** A passenger gets in here: the clock starts a trip. */
    public void clockOn(double lat, double lng) {
        radio.execute(() -> {
            clock = 1;
            trip++;
            start = System.currentTimeMillis();
            from = new float[]{(float) lat, (float) lng};
            end = metres = price = 0;
            tripEvent();
        });
    }

    /** The clock stops the trip here, after so many metres, at this fare. */
    public void clockStop(double lat, double lng, int metres, int price) {
        radio.execute(() -> {
            clock = 2;
            end = System.currentTimeMillis();
            to = new float[]{(float) lat, (float) lng};
            this.metres = metres;
            this.price = price;
            tripEvent();
        });
    }

    /** A driver's card is read. */
    public void driverInfo(String driverName, String rfId, String plate) {
        radio.execute(() -> send(7603, out -> {
            string(out, driverName);
            string(out, rfId);
            string(out, plate);
        }));
    }

    /** The box restarts; it works again after the next start work. */
    public void reset() {
        radio.execute(() -> send(7606, out -> { }));
    }

    /** The box goes out of range or off: the link drops and it answers nothing more. */
    public void powerOff() {
        radio.execute(() -> {
            on = false;
            if (gatt != null) {
                shadowOf(gatt).notifyDisconnection(device.getAddress());
            }
        });
    }

    private void connect(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(app));
        radio.execute(() -> {
            this.gatt = gatt;
            this.app = app;
            notifying = false;
            incoming = new byte[0];
            if (on) {
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    /** Between the phone's GATT and the box: what the phone writes reaches the box. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A box that is off can't be reached: Android reports a failed connection.
            boolean reached = on || newState != BluetoothProfile.STATE_CONNECTED;
            radio.execute(() -> app.onConnectionStateChange(gatt, reached ? status : 133,
                    reached ? newState : BluetoothProfile.STATE_DISCONNECTED));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            radio.execute(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            radio.execute(() -> {
                notifying = enable;
                app.onDescriptorWrite(gatt, descriptor, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] chunk = characteristic.getValue().clone();
            radio.execute(() -> {
                if (on) {
                    receive(chunk);
                }
                app.onCharacteristicWrite(gatt, characteristic, status);
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            radio.execute(() -> app.onReadRemoteRssi(gatt, rssi, status));
        }
    }

    /** Joins the chunks into frames: header, code, time, type, body length, body, checksum. */
    private void receive(byte[] chunk) {
        byte[] data = Arrays.copyOf(incoming, incoming.length + chunk.length);
        System.arraycopy(chunk, 0, data, incoming.length, chunk.length);
        while (data.length >= 21 && data.length >= 22 + ByteBuffer.wrap(data).getInt(17)) {
            int length = 22 + ByteBuffer.wrap(data).getInt(17);
            byte[] frame = Arrays.copyOf(data, length);
            data = Arrays.copyOfRange(data, length, data.length);
            if (checksum(frame, length - 1) == frame[length - 1]) {
                answer(ByteBuffer.wrap(frame).getShort(15), Arrays.copyOfRange(frame, 21, length - 1));
            }
        }
        incoming = data;
    }

    private void answer(int type, byte[] body) {
        received.add(type);
        if (type == 6700) {
            boolean known = xnCode.equals(new String(body, 1, body[0] & 0xFF, StandardCharsets.UTF_8));
            send(7600, out -> {
                out.writeByte(known ? 1 : 0);
                string(out, xnCode);
                string(out, device.getName());
                string(out, "");
                string(out, "");
                out.writeInt(1);
                out.writeBoolean(true);
                out.writeShort(trip);
            });
        } else if (type == 6701) {
            float[] at = clock == 2 ? to : from;
            send(7601, out -> {
                out.writeFloat(at[0]);
                out.writeFloat(at[1]);
                out.writeShort(0);
                // Bit 0 a passenger on the clock, bit 1 stopped, bit 11 clear: the clock is linked,
                // bit 20 a passenger.
                out.writeInt(clock == 0 ? 0 : clock | 1 | 1 << 20);
                out.writeInt(metres);
                out.writeInt(0);
                out.writeInt(price);
                out.writeInt(0);
                out.writeShort(trip);
                out.writeLong(0);
            });
        }
    }

    private void tripEvent() {
        send(7605, out -> {
            out.writeBoolean(true);
            out.writeByte(clock);
            out.write(time(start));
            out.writeFloat(from[0]);
            out.writeFloat(from[1]);
            out.write(time(end));
            out.writeFloat(to[0]);
            out.writeFloat(to[1]);
            out.writeInt(metres);
            out.writeInt(0);
            out.writeInt(price);
            out.writeByte(0);
            out.writeShort(trip);
        });
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /** Numbers go big-endian, the checksum is the low byte of the sum of the bytes before it. */
    private void send(int type, Body body) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            body.write(out);
            byte[] content = bytes.toByteArray();
            bytes.reset();
            out.write(HEADER);
            out.writeInt(++frames);
            out.write(time(System.currentTimeMillis()));
            out.writeShort(type);
            out.writeInt(content.length);
            out.write(content);
            out.write(checksum(bytes.toByteArray(), bytes.size()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] frame = bytes.toByteArray();
        for (int i = 0; i < frame.length && notifying && on; i += 20) {
            byte[] chunk = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
            // The value rides with the notification, apart from the phone's own writes.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            characteristic.setValue(chunk);
            app.onCharacteristicChanged(gatt, characteristic, chunk);
        }
    }

    private static byte checksum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i];
        }
        return (byte) sum;
    }

    /** A string: one unsigned length byte, then UTF-8. */
    private static void string(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeByte(bytes.length);
        out.write(bytes);
    }

    /** Local time in six bytes: year - 2000, month, day, hour, minute, second; none is all 0. */
    private static byte[] time(long millis) {
        if (millis == 0) {
            return new byte[6];
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return new byte[]{(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }
}
