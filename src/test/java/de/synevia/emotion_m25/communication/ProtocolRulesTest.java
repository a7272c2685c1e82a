package de.synevia.emotion_m25.communication;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.helpers.UnsignedBigInt;
import de.synevia.emotion_m25.standin.StandInWheel;
import de.synevia.emotion_m25.standin.StandInWheels;

import static de.synevia.emotion_m25.ConnectionTest.MAC_LW;
import static de.synevia.emotion_m25.ConnectionTest.MAC_RW;
import static de.synevia.emotion_m25.ConnectionTest.connectedMainScreen;
import static de.synevia.emotion_m25.ConnectionTest.retryWhenConnectingFailed;
import static de.synevia.emotion_m25.ConnectionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    /**
     * A plain request with four header bytes and one data byte 0x01, used by the framing test.
     */
    private static M25DatagramPacket request() {
        M25DatagramPacket packet = new M25DatagramPacket((byte) 0x10, (byte) 0x01, (byte) 0x01, (byte) 0x10);
        packet.appendByte((byte) 0x01);
        return packet;
    }

    @Test
    public void plainFramingWithAddressKeyDoubledEfAndCrc() {
        // key 0xDF turns the telegram id 0x10 into 0xEF, which is doubled on the wire
        byte[] wire = request().prepareForSendingWithLightKey((byte) 0xDF).getData();
        // Byte 0 and, as the doubled id, bytes 3 and 4 all carry 0xEF (0x10 + 0xDF). Byte 5 must
        // be 0x05 plus the key, which is 0xE4 once cast to a byte.
        assertEquals((byte) 0xEF, wire[0]);
        assertEquals((byte) 0xEF, wire[3]);
        assertEquals((byte) 0xEF, wire[4]);
        assertEquals((byte) (0x05 + 0xDF), wire[5]);

        // The received packet gets a copy, so wire stays as it was sent for the corrupted copy
        // below. Validity is checked on the bytes as they came, before decrypt.
        M25DatagramPacket received = new M25DatagramPacket(wire.clone());
        assertTrue(received.isPacketValid());
        received.decrypt((byte) 0xDF);
        assertEquals(0x10, received.getTelegramId());
        assertEquals(0x10, received.getParameterId());

        byte[] corrupted = wire.clone();
        corrupted[6] ^= 0x01;
        assertFalse(new M25DatagramPacket(corrupted).isPacketValid());
    }

    @Test
    public void aesFrameRoundTrip() throws Exception {
        // 16 ASCII bytes, the size of an AES-128 key.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        UnsignedBigInt iv = new UnsignedBigInt(new byte[16], 16);
        M25Wheelchair.setAesActive(true);
        try {
            M25DatagramPacket plain = new M25DatagramPacket((byte) 0x01, (byte) 0x10, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x10);
            plain.appendByte((byte) 0x01);
            AESPacket sent = new AESPacket(plain, key, iv);
            AESPacket received = new AESPacket(sent.getData());
            assertTrue(received.isPacketCompleteAndCrcValid());
            M25DatagramPacket decrypted = received.getDecryptedDatagramPacket(key);
            assertEquals(0x01, decrypted.getServiceId());
            assertEquals(0x10, decrypted.getParameterId());

            byte[] otherKey = key.clone();
            otherKey[0] ^= 1;
            M25DatagramPacket wrong = null;
            try {
                wrong = received.getDecryptedDatagramPacket(otherKey);
            } catch (Exception refused) {
            }
            // A wrong key may throw, give null or give other ids. The check fails only if both
            // original ids come back.
            assertTrue(wrong == null || wrong.getParameterId() != 0x10 || wrong.getServiceId() != 0x01);
        } finally {
            // The switch is static, so leaving it on would put later tests into AES mode.
            M25Wheelchair.setAesActive(false);
        }
    }

    @Test
    public void startUpOrderLiveValuesAndSidesByStoredAddresses() {
        // Different charges on each side, so both labels match only if each side shows its own
        // wheel's value.
        StandInWheel[] wheels = StandInWheels.install(MAC_LW, MAC_RW);
        wheels[0].soc = 35;
        wheels[1].soc = 80;
        M25MainActivity main = connectedMainScreen(wheels);
        List<String> log = wheels[0].log;
        // The first request must be at index 0, followed by the version, serial and live requests
        // in that order. A missing entry gives -1 and fails the order check. The serial entry is
        // found by its prefix.
        int start = log.indexOf("01/10 01"), version = log.indexOf("0A/21"), serial = indexOfPrefix(log, "09/10"),
                live = log.indexOf("01/D1");
        assertEquals(0, start);
        assertTrue(start < version && version < serial && serial < live);
        assertEquals(wheels[0].getSerial(), M25Wheelchair.getInstance().getLeftWheelData().getSerial());
        assertEquals(wheels[1].getSerial(), M25Wheelchair.getInstance().getRightWheelData().getSerial());
        waitFor(() -> ((TextView) main.findViewById(R.id.lblSOCLW)).getText().toString().equals("35%")
                && ((TextView) main.findViewById(R.id.lblSOCRW)).getText().toString().equals("80%"), 5000);

        // the last connected left wheel stays left when the addresses come the other way round
        M25Application app = (M25Application) RuntimeEnvironment.getApplication();
        // The link is dropped and the test waits until neither address is connected, so the
        // swapped call starts from nothing.
        M25Communication.getInstance().setDisconnectPending(true);
        waitFor(() -> !M25Application.isAtLeastOneWheelConnected(MAC_LW, MAC_RW), 10000);
        app.tryToAutoConnectM25Wheels(main, MAC_RW, MAC_LW);
        StandInWheel[] reversed = {wheels[1], wheels[0]};
        waitFor(() -> retryWhenConnectingFailed(main, reversed) && app.areBothWheelsConnected(), 30000);
        assertEquals(MAC_LW, app.getM25LW().getAddress());
    }

    @Test
    public void refusedWriteIsDroppedAndThreeTimeoutsEndTheLink() {
        StandInWheel[] wheels = StandInWheels.install(MAC_LW, MAC_RW);
        connectedMainScreen(wheels);
        M25Application app = (M25Application) RuntimeEnvironment.getApplication();

        // condition not met (0x85) for the system mode: the pending change is dropped, not repeated
        wheels[0].nack(0x01, 0x10, 0x85);
        M25Communication.getInstance().setChangeSystemModePending(M25Wheel.SYSTEM_MODE.STANDBY_MODE);
        waitFor(() -> !M25Communication.getInstance().isChangeSystemModePending(), 10000);
        assertNotEquals(2, wheels[0].systemMode);

        // the right wheel may have gone to standby, where each read waits 6 s
        wheels[1].answering = false;
        waitFor(() -> !app.areBothWheelsConnected(), 40000);
    }

    /**
     * Index of the first entry that starts with prefix, or -1 when none does, including for an
     * empty log.
     */
    private static int indexOfPrefix(List<String> log, String prefix) {
        for (int i = 0; i < log.size(); i++)
            if (log.get(i).startsWith(prefix))
                return i;
        return -1;
    }
}
