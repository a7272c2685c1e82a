package de.synevia.emotion_m25.parameters;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25StateMachine;
import de.synevia.emotion_m25.communication.M25StateMachine.M25CommunicationState;
import de.synevia.emotion_m25.communication.M25Wheel;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.parameters.M25DataDictionary.M25MemoryDataStructure;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Collects the bytes of one memory structure read from a wheel and moves its own state between
 * PREPARE_READ, READ_BLOCK and READ_COMPLETED; on completion it routes the data by block id and
 * communication mode.
 */
public class MemoryReadHelper {

	private M25StateMachine stateMachine = null;
	private M25MemoryDataStructure structureToRead;
	private MEMORY_READ_STATE state;

	private short[] arrayIndicesToRead = null;
	private short arrayIndex = 0;
	private int arrayIndicesPointer = 0;

	private byte[] readData;

	/*
	 *
	 * Constructor:
	 *
	 */
	public MemoryReadHelper(M25StateMachine stateMachine) {
		this.stateMachine = stateMachine;
		this.state = MEMORY_READ_STATE.PREPARE_READ;
		this.arrayIndex = 0;
		this.arrayIndicesToRead = null;
	}

	public MemoryReadHelper(M25StateMachine stateMachine,
			short[] arrayIndicesToRead) {
		this.stateMachine = stateMachine;
		this.state = MEMORY_READ_STATE.PREPARE_READ;
		this.arrayIndicesToRead = arrayIndicesToRead;
		// The first selected index is read first; an empty array throws here, so at least one
		// index must be given.
		this.arrayIndex = arrayIndicesToRead[0];
		this.arrayIndicesPointer = 0;
	}

	// ///////////////////////////////////////////////////////////
	//
	// get / set:
	//
	// ///////////////////////////////////////////////////////////
	/**
	 * @return the state
	 */
	public MEMORY_READ_STATE getState() {
		return this.state;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public void setState(MEMORY_READ_STATE state) {
		this.state = state;
	}

	/**
	 * appendBytes
	 *
	 *
	 * @param data
	 */
	public void appendBytes(byte[] data) {
		if (this.readData == null) {
			this.readData = new byte[0];
		}

		// The lock is on the array being replaced, so two callers can each hold a different lock;
		// it does not serialize appends.
		synchronized (this.readData) {
			byte[] newData = new byte[this.readData.length + data.length];
			System.arraycopy(this.readData, 0, newData, 0, this.readData.length);
			System.arraycopy(data, 0, newData, this.readData.length,
					data.length);

			this.readData = newData;
		}

		// handle pointer
		if (this.structureToRead.isArray()) {
			// The data bytes in this msg do all belong to the same array index,
			// if not bytes were dropped during transmission
			if (this.readData.length >= this.structureToRead.getElementsize()) {
				// Completion is checked against one element size on the accumulated buffer, so
				// once the first element has arrived every later message advances the index at
				// once.
				if (this.arrayIndicesToRead == null) {
					// read the whole array from the lower to the upper indices
					if (this.arrayIndex < (this.structureToRead.getElements() - 1)) {
						// still more array elements to read
						this.arrayIndex++;
						this.state = MEMORY_READ_STATE.PREPARE_READ;
					} else {
						// we have completed reading the whole array
						this.state = MEMORY_READ_STATE.READ_COMPLETED;
						// readData is never cleared, so the completed buffer holds every element
						// appended since this helper was created, in arrival order.
						onMemoryReadCompleted(this.readData,
								this.structureToRead);
					}
				} else {
					// read only the selected indices of the array
					if (this.arrayIndicesPointer < (this.arrayIndicesToRead.length - 1)) {
						// still more array elements to read
						this.arrayIndicesPointer++;
						this.arrayIndex = this.arrayIndicesToRead[this.arrayIndicesPointer];
						this.state = MEMORY_READ_STATE.PREPARE_READ;
					} else {
						// we have completed reading the whole array
						this.state = MEMORY_READ_STATE.READ_COMPLETED;
						onMemoryReadCompleted(this.readData,
								this.structureToRead);
					}
				}
			} else {
				// we're still gathering data for the current array index
				this.state = MEMORY_READ_STATE.READ_BLOCK;
			}
		} else {
			// no memory array

			// the structure may arrive in several parts
			if (this.readData.length >= this.structureToRead.getSize()) {
				// we're done reading the structure
				this.state = MEMORY_READ_STATE.READ_COMPLETED;
				onMemoryReadCompleted(this.readData, this.structureToRead);
			} else {
				// we're still gathering data for the structure
				this.state = MEMORY_READ_STATE.READ_BLOCK;
			}
		}

		// Error-memory block progress is reported for every message, whether or not the structure
		// is complete yet.
		if (structureToRead.getBlockId() == 139) {
			M25ErrorMemoryReadHelper.getInstance()
					.didReadBlockOfErrorMemory(data.length,
							this.stateMachine.isLeftWheel());
		}

	}

	public short getOffset() {
		return this.arrayIndex;
	}

	public M25MemoryDataStructure getStructureToRead() {
		return this.structureToRead;
	}

	public void setStructureToRead(M25MemoryDataStructure structure) {
		this.structureToRead = structure;
	}

	public void onMemoryReadCompleted(byte[] data,
			M25MemoryDataStructure structure) {
		switch (this.stateMachine.getCommunicationMode()) {

		case INIT:
			if (structure != null) {
				switch (structure.getBlockId()) {
				case 6:
					String serial = "";
					try {
						serial = new String(data, "UTF-8");
						// A result shorter than 12 characters throws
						// StringIndexOutOfBoundsException, which this catch does not handle.
						serial = serial.substring(0, 12);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					if (stateMachine.isLeftWheel()) {
						M25Application
								.getApplication()
								.getAppPrefs()
								.saveStringPreference(
										M25Application
												.getApplication()
												.getString(
														R.string.pref_key_serial_lw),
										serial);
						M25Wheelchair.getInstance().getLeftWheelData()
								.setSerial(serial);
					} else {
						M25Application
								.getApplication()
								.getAppPrefs()
								.saveStringPreference(
										M25Application
												.getApplication()
												.getString(
														R.string.pref_key_serial_rw),
										serial);
						M25Wheelchair.getInstance().getRightWheelData()
								.setSerial(serial);
					}

					this.stateMachine
							.setCommunicationState(M25CommunicationState.READ_LAST_ERROR);
					break;
				case 145: {
					byte duoByteValue = 0;
					// Any length other than exactly one byte leaves the flag at 0, so the wheel is
					// treated as not a duo drive.
					if (data.length == 1) {
						duoByteValue = data[0];
					}
					// A byte is signed, so values 0x80 to 0xFF are negative and also count as not
					// a duo drive.
					boolean isDuo = duoByteValue > 0 ? true : false;
					M25Wheel wheel = M25Wheelchair.getInstance()
							.getLeftWheelData();
					if (!this.stateMachine.isLeftWheel()) {
						wheel = M25Wheelchair.getInstance().getRightWheelData();
					}
					wheel.setIsDuoDrive(isDuo);
					this.stateMachine
							.setCommunicationState(M25CommunicationState.READ_RTC_DATA);
				}
					break;
				default:
					// nothing to do here
				}
				// This break applies on success; a null structure restarts INIT and leaves the
				// switch from the else branch.
				break;
			} else {
				// the read failed, start over
				this.stateMachine
						.setCommunicationState(M25CommunicationState.INIT);
				break;
			}

		default:
			if (structure != null) {
				switch (structure.getBlockId()) {
				case 80:
					String demoDateString = null;
					try {
						demoDateString = new String(data, "UTF-8");
						// Six characters in yyMMdd form, for example "230415" gives 15 April 2023
						// under the default two-digit year pivot.
						demoDateString = demoDateString.substring(0, 6);
					} catch (UnsupportedEncodingException e) {
					}

					Date demoDate = null;
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
					try {
						// A string that does not parse leaves demoDate null, and null is still
						// stored on the wheel.
						demoDate = dateFormat.parse(demoDateString);
					} catch (ParseException e) {
					}

					if (this.stateMachine.isLeftWheel()) {
						M25Wheelchair.getInstance().getLeftWheelData()
								.setDemoDate(demoDate);
					} else {
						M25Wheelchair.getInstance().getRightWheelData()
								.setDemoDate(demoDate);
					}
					break;

				case 77:
					M25ErrorMemoryReadHelper.getInstance().errorPointerRead(
							data, this.stateMachine.isLeftWheel());
					break;

				case 139:
					M25ErrorMemoryReadHelper.getInstance().readingCompleted(
							data, this.stateMachine.isLeftWheel());
					break;

				default:
					// we do nothing as no other data are requested
				}

				// Every non-null completion outside INIT returns the state machine to IDLE,
				// including unhandled block ids.
				this.stateMachine.setCommunicationState(M25CommunicationState.IDLE);
			} else {
				// the read failed, return to idle
				this.stateMachine.setCommunicationState(M25CommunicationState.IDLE);
			}
		}
	}

	// ///////////////////////////////////////////////////////////
	//
	// Enum to type state machine:
	//
	// ///////////////////////////////////////////////////////////
	public enum MEMORY_READ_STATE {
		PREPARE_READ, READ_BLOCK, READ_COMPLETED
	}
}
