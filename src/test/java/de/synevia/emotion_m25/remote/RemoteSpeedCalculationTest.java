package de.synevia.emotion_m25.remote;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Joystick position (x right, y forward, each -1000..1000) to the two wheels' speeds; the left
 * wheel turns the other way round, so its forward speed is negative.
 */
public class RemoteSpeedCalculationTest {

    private static void assertSpeeds(int left, int right, RemoteSpeedValuePair pair) {
        assertEquals("left", left, pair.getLeftWheelSpeed());
        assertEquals("right", right, pair.getRightWheelSpeed());
    }

    @Test
    public void joystickPositionsGiveWheelSpeeds() {
        // at rest, straight on, straight back
        assertSpeeds(0, 0, RemoteSpeedCalculation.calcSpeeds(0, 0, 555));
        assertSpeeds(-555, 555, RemoteSpeedCalculation.calcSpeeds(0, 1000, 555));
        assertSpeeds(555, -555, RemoteSpeedCalculation.calcSpeeds(0, -1000, 555));
        // full right turns on the spot: both wheels the same sign
        assertSpeeds(-555, -555, RemoteSpeedCalculation.calcSpeeds(1000, 0, 555));
        assertSpeeds(555, 555, RemoteSpeedCalculation.calcSpeeds(-1000, 0, 555));
        // forward right pivots around the right wheel, forward left around the left wheel
        assertSpeeds(-555, 0, RemoteSpeedCalculation.calcSpeeds(1000, 1000, 555));
        assertSpeeds(0, 555, RemoteSpeedCalculation.calcSpeeds(-1000, 1000, 555));
        // half way forward scales the speed
        assertSpeeds(-277, 277, RemoteSpeedCalculation.calcSpeeds(0, 500, 555));
    }
}
