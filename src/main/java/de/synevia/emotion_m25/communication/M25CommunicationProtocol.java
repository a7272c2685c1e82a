package de.synevia.emotion_m25.communication;

/**
 * Protocol definition
 */

@SuppressWarnings("UnusedDeclaration")
public abstract class M25CommunicationProtocol {

	// Indices used to access data block

	public static final int POS_START = 0;

	public static final byte DLE = (byte) 0xEF;
	public static final byte START_BYTE = (byte) 0xEF;

	static final int POS_PROT_ID = 3;
	public static final int POS_LEN_HI = 1;
	public static final int POS_LEN_LO = 2;
	public static final int POS_SRC_ID = 4;
	public static final int POS_DEST_ID = 5;
	public static final int POS_SERVICE_ID = 6;
	public static final int POS_PARAM_ID = 7;

	public static final int POS_DATA_0 = 8; // first Byte after PARAM_ID

	public static final int POS_TEL_ID = POS_PROT_ID; // TEL_ID = Prot_ID

	static final int POS_BEGIN_IV = 3; //after efop and length

	public static final int POS_DATA_1 = 9;
	public static final int POS_DATA_2 = 10;
	public static final int POS_DATA_3 = 11;
	public static final int POS_DATA_4 = 12;
	public static final int POS_DATA_5 = 13;
	public static final int POS_DATA_6 = 14;
	public static final int POS_DATA_7 = 15;
	public static final int POS_DATA_8 = 16;
	public static final int POS_DATA_9 = 17;
	public static final int POS_DATA_10 = 18;
	public static final int POS_DATA_11 = 19;
	public static final int POS_DATA_12 = 20;
	public static final int POS_DATA_13 = 21;
	public static final int POS_DATA_14 = 22;
	public static final int POS_DATA_15 = 23;
	public static final int POS_DATA_16 = 24;


	// Indices used for description/definition
	// ID of protocols
	class ProtocolId {
		static final byte NOT_USED = 0x00;
		static final byte STANDARD = 0x01;
	}

	// length of IV of encryptions
	static final int IV_LENGTH = 16;

	// ID of source service
	public static final byte SRC_ID_M25_WHEEL_COMMON = 0x01;    // Mobile 25 Wheel - Unspecified
	public static final byte SRC_ID_M25_WHEEL_LEFT = 0x02;        // Mobile 25 Wheel - Left
	public static final byte SRC_ID_M25_WHEEL_RIGHT = 0x03;    // Mobile 25 Wheel - Right
	public static final byte SRC_ID_ECS = 0x04;                // ECS
	public static final byte SRC_ID_SMARTPHONE = 0x05;            // Smartphone
	public static final byte SRC_ID_UNISERVICE = 0x06;            // Uniservice
	public static final byte SRC_ID_PROD_TEST = 0x07;            // Production test
	public static final byte SRC_ID_DEBUG_APP = 0x0F;            // Debug APP

	// ID of destined service
	public static final byte DEST_ID_M25_WHEEL_COMMON = 0x01;    // Mobile 25 Wheel - Unspecified
	public static final byte DEST_ID_M25_WHEEL_LEFT = 0x02;        // Mobile 25 Wheel - Left
	public static final byte DEST_ID_M25_WHEEL_RIGHT = 0x03;    // Mobile 25 Wheel - Right
	public static final byte DEST_ID_ECS = 0x04;                // ECS
	public static final byte DEST_ID_SMARTPHONE = 0x05;            // Smartphone
	public static final byte DEST_ID_UNISERVICE = 0x06;            // Uniservice
	public static final byte DEST_ID_PROD_TEST = 0x07;            // Production test
	public static final byte DEST_ID_DEBUG_APP = 0x0F;            // Debug APP
	public static final byte DEST_ID_BROADCAST = 0x0F;            // Broadcast

	// ID of service
	public static final byte SERVICE_ID_ARBITRATION = 0x00;    // Service arbitration
	public static final byte SERVICE_ID_APP_MGMT = 0x01;        // Service management functionality
	public static final byte SERVICE_ID_ACTOR_BUZZER = 0x02;    // Service actor buzzer
	public static final byte SERVICE_ID_ACTOR_LEDS = 0x03;        // Service actor LED
	public static final byte SERVICE_ID_ACTOR_MOTOR = 0x04;    // Service actor Motor
	public static final byte SERVICE_ID_ECS_DISPLAY = 0x05;    // Service ECS display
	public static final byte SERVICE_ID_ACTOR_PUSH_RIM_SENSOR = 0x06;
	public static final byte SERVICE_ID_ACTOR_ROTOR_POS_SENSOR = 0x07;
	public static final byte SERVICE_ID_BATT_MGMT = 0x08;
	public static final byte SERVICE_ID_MEMORY_MGMT = 0x09;
	public static final byte SERVICE_ID_VERSION_MGMT = 0x0A;
	public static final byte SERVICE_ID_STATS = 0x0B;
	public static final byte SERVICE_ID_SPECIAL_MODE_MGMT = 0x0C;
	public static final byte SERVICE_ID_RTC = 0x0E;
	public static final byte SERVICE_ID_BT_INFO = 0x10;
	public static final byte SERVICE_ID_KEY_MGMT = 24;
	public static final byte SERVICE_ID_SYS_ERROR_MGMT = 0x14;
	public static final byte SERVICE_ID_DEBUG_MANAGEMENT = 125;
	public static final byte SERVICE_ID_GENERAL_ERROR_MGMT = 127;

	/**************************************************************************/
	/* parameter-identifications */

	/* Write */
	public static final byte PARAM_ID_WRITE_SYS_MODE = 0x10;
	public static final byte PARAM_ID_WRITE_RTC_TIME = 0x10;
	public static final byte PARAM_ID_WRITE_BUZZER_VOL = 0x10;
	public static final byte PARAM_ID_WRITE_LED_STATE = 0x10;
	public static final byte PARAM_ID_WRITE_DRIVE_PROFILE = 0x60;
	public static final byte PARAM_ID_WRITE_MEMORY_PREPARATION = 0x20;
	public static final byte PARAM_ID_WRITE_SW_VERSION = 0x20;
	public static final byte PARAM_ID_WRITE_AUTO_SHUTOFF_TIME = (byte) 0x80;
	public static final byte PARAM_ID_WRITE_DRIVE_MODE = 0x20;
	public static final byte PARAM_ID_WRITE_MEMORY_BLOCK = 0x24;
	public static final byte PARAM_ID_WRITE_DRIVE_PROFILE_PARAMS = 0x50;
	public static final byte PARAM_ID_WRITE_DUO_DRIVE_PARAMS = (byte) 0xF0;
	public static final byte PARAM_ID_WRITE_TEST_PERIOD_STATE = 0x20;
	public static final byte PARAM_ID_WRITE_ASSIST_LEVEL = 0x40;
	public static final byte PARAM_ID_WRITE_BUZZER_ON_OFF = 0x20;
	public static final byte PARAM_ID_WRITE_REMOTE_SPEED = 0x30;
	public static final byte PARAM_ID_WRITE_MOUNTING_SIDE = 0x70;

	/* Read & Status */
	public static final byte PARAM_ID_STATUS_SYS_MODE = 0x12;
	public static final byte PARAM_ID_READ_SYS_MODE = 0x11;
	public static final byte PARAM_ID_READ_RTC_TIME = 0x11;
	public static final byte PARAM_ID_STATUS_RTC_TIME = 0x12;
	public static final byte PARAM_ID_STATUS_BUZZER_VOL = 0x12;
	public static final byte PARAM_ID_STATUS_LED_STATE = 0x12;
	public static final byte PARAM_ID_READ_BUZZER_VOL = 0x11;
	public static final byte PARAM_ID_READ_LED_STATE = 0x11;
	public static final byte PARAM_ID_READ_DRIVE_PROFILE = 0x61;
	public static final byte PARAM_ID_STATUS_DRIVE_PROFILE = 0x62;
	public static final byte PARAM_ID_READ_SOC = 0x11;
	public static final byte PARAM_ID_STATUS_SOC = 0x12;
	public static final byte PARAM_ID_READ_SW_VERSION = 0x21;
	public static final byte PARAM_ID_STATUS_SW_VERSION = 0x22;
	public static final byte PARAM_ID_READ_AUTO_SHUTOFF_TIME = (byte) 0x81;
	public static final byte PARAM_ID_STATUS_AUTO_SHUTOFF_TIME = (byte) 0x82;
	public static final byte PARAM_ID_READ_DRIVE_MODE = 0x21;
	public static final byte PARAM_ID_STATUS_DRIVE_MODE = 0x22;
	public static final byte PARAM_ID_READ_MEMORY_BLOCK = 0x11;
	public static final byte PARAM_ID_READ_MEMORY_PREPARATION = 0x10;
	public static final byte PARAM_ID_STATUS_MOUNTING_SIDE = 0x72;
	public static final byte PARAM_ID_READ_DRIVE_PROFILE_PARAMS = 0x51;
	public static final byte PARAM_ID_STATUS_DRIVE_PROFILE_PARAMS = 0x52;
	public static final byte PARAM_ID_READ_DUO_DRIVE_PARAMS = (byte) 0xF1;
	public static final byte PARAM_ID_STATUS_DUO_DRIVE_PARAMS = (byte) 0xF2;
	public static final byte PARAM_ID_READ_ASSIST_LEVEL = 0x41;
	public static final byte PARAM_ID_STATUS_ASSIST_LEVEL = 0x42;
	public static final byte PARAM_ID_READ_DISCHARGE_STATE = 0x21;
	public static final byte PARAM_ID_STATUS_DISCHARGE = 0x22;
	public static final byte PARAM_ID_READ_TEST_PERIOD_STATE = 0x21;
	public static final byte PARAM_ID_STATUS_TEST_PERIOD_STATE = 0x22;
	public static final byte PARAM_ID_READ_CURRENT_SPEED = (byte) 0x91;
	public static final byte PARAM_ID_STATUS_CURRENT_SPEED = (byte) 0x92;
	public static final byte PARAM_ID_READ_BUZZER_ON_OFF = 0x21;
	public static final byte PARAM_ID_STATUS_BUZZER_ON_OFF = 0x22;
	public static final byte PARAM_ID_READ_MOUNTING_SIDE = 0x71;
	public static final byte PARAM_ID_READ_MEMORY_DATA = 0x12;
	public static final byte PARAM_ID_STATUS_GENERAL_ERROR = 0x12;
	public static final byte PARAM_ID_READ_GENERAL_ERROR = 0x11;

	/* sent & no ACK */
	public static final byte PARAM_ID_INTENDED_DISCONNECT = 0x10;

	/* acknowledge */
	public static final byte PARAM_ID_ACK = (byte) 0xFF;

	/* Write & ACK*/
	public static final byte PARAM_ID_SET_ACCESSORY_KEY = 0x10;

	/** Chat telegram ID definitions **************************/
	public static final byte DEFAULT_TELEGRAM_ID = (byte) 0x80;

	/* Write & Read */
	public static final byte PARAM_ID_ERASE_MEMORY = 0x30;

	public static final byte PARAM_ID_START_DISCHARGE = 0x20;
	public static final byte PARAM_ID_STOP_DISCHARGE = 0x23;
	public static final byte PARAM_ID_START_FACTORY_RESET = (byte) 0xA0;
	public static final byte PARAM_ID_READ_FACTORY_RESET_STATE = (byte) 0xA1;
	public static final byte PARAM_ID_STATUS_FACTORY_RESET = (byte) 0xA2;
	public static final byte PARAM_ID_START_PAIRING_PROCESS = (byte) 0xC0;
	public static final byte PARAM_ID_READ_PAIRING_PROCESS_STATE = (byte) 0xC1;
	public static final byte PARAM_ID_STATUS_PAIRING_PROCESS = (byte) 0xC2;
	public static final byte PARAM_ID_RESET_ERROR = 0x10;
	public static final byte PARAM_ID_TRIGGER_SW_RESET = (byte) 0xB0;

	public static final byte PARAM_ID_READ_HW_VERSION = 0x41;
	public static final byte PARAM_ID_STATUS_HW_VERSION = 0x42;
	public static final byte PARAM_ID_READ_CRUISE_VALUES = (byte) 0xD1;

	/* Read & ACK */
	public static final byte PARAM_ID_READ_BMS_STATE = 0x71;
	/* Status*/
	public static final byte PARAM_ID_STATUS_BMS_STATE = 0x72;

	/* Read & ACK */
	public static final byte PARAM_ID_READ_BT_MAC = 0x11;

	public static final byte PARAM_ID_CRUISE_VALUES = (byte) 0xD2;
	public static final byte ERR_CHARGER_REMOTEMODE = 0x3E;            /* Charging and remote mode is activated */
	public static final byte ERR_REMOTEMODE_PUSHRIMSENS = 0x3F;        /* Push rim sensor is activated and remote mode is activated */

	/**************** Mapping ****************************************************/

	//////////////// PARAM_ID_WRITE_SYS_MODE & PARAM_ID_STATUS_SYS_MODE /////////////
	public static final byte SYS_MODE_OFF = (byte) 0x00;
	public static final byte SYS_MODE_ON = (byte) 0x01;
	public static final byte SYS_MODE_STANDBY = (byte) 0x02;
	public static final byte SYS_MODE_FLIGHT = (byte) 0x03;

	//////////////// PARAM_ID_WRITE_BUZZER_VOL & PARAM_ID_STATUS_BUZZER_VOL /////////////
	public static final byte BUZZER_VOL_MIN = (byte) 0x00; // Buzzer Lautstärke
	public static final byte BUZZER_VOL_MAX = (byte) 0x01; // Buzzer Lautstärke

	//////////////// PARAM_ID_WRITE_LED_STATE  & PARAM_ID_STATUS_LED_STATE ////////////////////
	public static final byte LED_SETTINGS_DEFAULT = (byte) 0x03;   // on during normal operation, on during charging
	public static final byte LED_SETTINGS_BIT_ON_CHARGING = (byte) 0x01; // flag: during charging LED is switched on if this bit is set, otherwise off
	public static final byte LED_SETTINGS_BIT_ON_NORMAL = (byte) 0x02; // flag: during normal operation (without charging) LED is switched on if this bit is set, otherwise off
	public static final byte LED_SETTINGS_BIT_OFF_CHARGING = (byte) 0xFE; // flag: during charging LED is switched off if this bit is cleared, otherwise on
	public static final byte LED_SETTINGS_BIT_OFF_NORMAL = (byte) 0xFD; // flag: during normal operation (without charging) LED is switched off if this bit is cleared, otherwise on

	//////////////// PARAM_ID_WRITE_ASSIST_LEVEL & PARAM_ID_STATUS_ASSIST_LEVEL ////////////////////
	public static final byte ASSIST_LEVEL_1 = (byte) 0x00; // Assist level 1
	public static final byte ASSIST_LEVEL_2 = (byte) 0x01; // Assist level 2
	public static final byte ASSIST_LEVEL_3 = (byte) 0x02; // Assist level 3

	//////////////// PARAM_ID_WRITE_BUZZER_ON_OFF & PARAM_ID_STATUS_BUZZER_ON_OFF ////////////////////
	public static final byte BUZZER_OFF = (byte) 0x00; // Buzzer OFF
	public static final byte BUZZER_ON = (byte) 0x01; // Buzzer ON

	//////////////// PARAM_ID_WRITE_DRIVE_MODE & PARAM_ID_STATUS_DRIVE_MODE ////////////////////
	public static final byte DRIVE_MODE_BIT_AUTO_HOLD = (byte) 0x01; // flag: auto hold functionality is active
	public static final byte DRIVE_MODE_BIT_CRUISE_MODE = (byte) 0x02; // flag: cruise mode functionality is active
	public static final byte DRIVE_MODE_BIT_REMOTE = (byte) 0x04; // flag: Remote functionality is active

	public static final byte DRIVE_MODE_BIT_AUTO_HOLD_OFF = (byte) 0xFE; // flag: auto hold functionality is not active
	public static final byte DRIVE_MODE_BIT_CRUISE_MODE_OFF = (byte) 0xFD; // flag: cruise mode functionality is not active
	public static final byte DRIVE_MODE_BIT_REMOTE_OFF = (byte) 0xFB; // flag: Remote mode functionality is not active

	public static final byte DRIVE_MODE_DEFAULT = (byte) 0x00;    // No special mode is active

	public static final byte DRIVE_MODE_MAX_VALUE = DRIVE_MODE_BIT_AUTO_HOLD | DRIVE_MODE_BIT_CRUISE_MODE | DRIVE_MODE_BIT_REMOTE;

	//////////////// PARAM_ID_WRITE_MOUNTING_SIDE & PARAM_ID_STATUS_MOUNTING_SIDE ////////////////////
	public static enum MountingSide {
		UNKNOWN,
		RIGHT,
		LEFT;
	}

	//////////////// PARAM_ID_WRITE_TEST_PERIOD_STATE & PARAM_ID_STATUS_TEST_PERIOD_STATE ////////////////////
	public static enum TestPeriodState {
		NOT_STARTED,
		ACTIVE,
		ELAPSED,
		ERROR;
	}

	//////////////// PARAM_ID_READ_CRUISE_VALUES ////////////////////
	// Default values for Cruise telegram
	public static final short CRUISE_PACKET_LENGTH = 22;
	public static final int DEFAULT_AUTO_SHUTOFF_TIME = 3600;

	//////////////// PAIRING PROCESS ////////////////////
	public static final byte PAIRING_NOT_STARTED = (byte) 0x00;
	public static final byte PAIRING_IN_PROGRESS = (byte) 0x01;
	public static final byte PAIRING_CONFIRMED = (byte) 0x02;
	public static final byte PAIRING_TIMEOUT = (byte) 0x03;

	//////////////// FACTORY RESET ////////////////////
	public static final byte FACTORY_RESET_NOT_STARTED = (byte) 0x00;
	public static final byte FACTORY_RESET_IN_PROGRESS = (byte) 0x01;
	public static final byte FACTORY_RESET_FINISHED = (byte) 0x02;
	public static final byte FACTORY_RESET_ERROR = (byte) 0x03;

	//////////////// RESET ERROR ////////////////////
	public static final byte RESET_ERR_REMOTEMODE_PUSHRIMSENS = (byte) 0x01;


	/**************** ACK / NACK Codes *************************************************/
	public static final byte ACK = (byte) 0x00;
	public static final byte ACK_LONG = (byte) 0x01;        // ACK with changed number of params

	public static final byte NACK_GENERAL = (byte) 0x80;        // general error / unspecified error
	public static final byte NACK_SID = (byte) 0x81;        // invalid service id
	public static final byte NACK_PID = (byte) 0x82;        // invalid parameter id
	public static final byte NACK_COND = (byte) 0x83;        // invalid conditions for this cmd (i.e. invalid run-state)
	public static final byte NACK_CHKSUM = (byte) 0x84;

	public static final byte NACK_LENGTH = (byte) 0x85;
	public static final byte NACK_SEC_ACC = (byte) 0x86;

	public static final byte NACK_CMD_NOT_EXEC = (byte) 0x87;
	public static final byte NACK_CMD_INTERNAL_ERROR = (byte) 0x88;

}
