/*
 * Runs a memory write to one wheel in blocks. The caller sets a structure and its payload, fetches
 * blocks of at most 256 bytes, and reports each acknowledgement, which moves the helper from
 * PREPARE_WRITE through WRITE_BLOCK to WRITE_COMPLETED. The write index is shared by
 * getBlockToWrite and onAcknowledge and marks where the next block starts. When a write completes,
 * the block id of the structure picks the state machine's next communication state, which chains
 * firmware sector writes and then finishes or aborts the update.
 */
package de.synevia.emotion_m25.parameters;

import de.synevia.emotion_m25.communication.M25StateMachine;
import de.synevia.emotion_m25.communication.M25StateMachine.M25CommunicationMode;
import de.synevia.emotion_m25.communication.M25StateMachine.M25CommunicationState;
import de.synevia.emotion_m25.firmwareupdate.M25FirmwareUpdateHelper;
import de.synevia.emotion_m25.parameters.M25DataDictionary.M25MemoryDataStructure;

import java.util.Arrays;

public class MemoryWriteHelper {

	private M25StateMachine stateMachine = null;
	private M25MemoryDataStructure structureToWrite;
	private MEMORY_WRITE_STATE state;

	/**
	 * Payload set by setStructureToWrite; it must be non-null before getBlockToWrite or a
	 * WRITE_BLOCK acknowledgement, since both read its length.
	 */
	private byte[] dataToWrite;
	/**
	 * Start offset of the next block; it advances in steps of 256 and is reset to 0 by a new
	 * structure or by the first acknowledgement.
	 */
	private int writeDataIdx = 0;

	/*
	 *
	 * Constructor:
	 *
	 */
	public MemoryWriteHelper(M25StateMachine stateMachine) {
		this.stateMachine = stateMachine;
		this.state = MEMORY_WRITE_STATE.PREPARE_WRITE;
		this.writeDataIdx = 0;
	}

	// ///////////////////////////////////////////////////////////
	//
	// get / set:
	//
	// ///////////////////////////////////////////////////////////
	public void setState(MEMORY_WRITE_STATE state) {
		this.state = state;
	}

	public MEMORY_WRITE_STATE getState() {
		return this.state;
	}

	public M25MemoryDataStructure getStructureToWrite() {
		return this.structureToWrite;
	}

	/**
	 * The first acknowledgement only opens the write, and each later one accounts for the block
	 * just sent.
	 */
	public void onAcknowledge() {
		switch (getState()) {
		case PREPARE_WRITE:
			// we can begin writing the data
			this.state = MEMORY_WRITE_STATE.WRITE_BLOCK;
			this.writeDataIdx = 0;
			break;
		case WRITE_BLOCK:
			// A payload of 256 bytes or fewer completes on its first block acknowledgement. A
			// 600-byte payload sends blocks at 0, 256 and 512, and it completes once the index
			// reaches 768.
			if (this.dataToWrite.length > 256) {
				// next round
				this.writeDataIdx = this.writeDataIdx + 256;
			} else {
				// we're done writing the data
				this.state = MEMORY_WRITE_STATE.WRITE_COMPLETED;
				onMemoryWriteCompleted(this.structureToWrite);
			}
			if (this.writeDataIdx >= this.dataToWrite.length) {
				// we're done writing the data
				this.state = MEMORY_WRITE_STATE.WRITE_COMPLETED;
				onMemoryWriteCompleted(this.structureToWrite);
			}
			break;
		case WRITE_COMPLETED:
			onMemoryWriteCompleted(this.structureToWrite);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns a full 256 bytes while more data lies beyond them, otherwise the tail; for 600 bytes
	 * at index 512 that is bytes 512 to 599. Returns null once the index is at or past the end.
	 */
	public byte[] getBlockToWrite() {
		if (this.dataToWrite.length - (this.writeDataIdx + 256) > 0) {
			return Arrays.copyOfRange(this.dataToWrite, this.writeDataIdx,
					this.writeDataIdx + 256);
		} else if (this.dataToWrite.length - this.writeDataIdx > 0) {
			return Arrays.copyOfRange(this.dataToWrite, this.writeDataIdx,
					this.dataToWrite.length);
		}

		return null;
	}

	public void setStructureToWrite(M25MemoryDataStructure structure,
			byte[] dataToWrite) {
		this.structureToWrite = structure;
		this.dataToWrite = dataToWrite;
		this.writeDataIdx = 0;
	}

	/**
	 * Block ids 132 to 137 each lead to the next firmware sector write, from G down to B, and 138
	 * leads to setting the update flag.
	 */
	public void onMemoryWriteCompleted(M25MemoryDataStructure structure) {
		if (structure != null) {
			// what is the data structure we just transmitted?
			switch (structure.getBlockId()) {
			case 80:
				this.stateMachine.setCommunicationState(M25CommunicationState.READ_APP_INFO);
				break;

			case 132:
				// now write sector g
				this.stateMachine.setCommunicationState(M25CommunicationState.WRITE_FW_SECTOR_G);
				break;

			case 133:
				// now write sector f
				this.stateMachine.setCommunicationState(M25CommunicationState.WRITE_FW_SECTOR_F);
				break;

			case 134:
				// now write sector e
				this.stateMachine.setCommunicationState(M25CommunicationState.WRITE_FW_SECTOR_E);
				break;

			case 135:
				// now write sector d
				this.stateMachine.setCommunicationState(M25CommunicationState.WRITE_FW_SECTOR_D);
				break;

			case 136:
				// now write sector c
				this.stateMachine.setCommunicationState(M25CommunicationState.WRITE_FW_SECTOR_C);
				break;

			case 137:
				// now write sector b
				this.stateMachine.setCommunicationState(M25CommunicationState.WRITE_FW_SECTOR_B);
				break;

			case 138:
				// now set the update allowed flag
				this.stateMachine.setCommunicationState(M25CommunicationState.SET_UPDATE_ALLOWED_FLAG);
				break;

			case 48:
				// Clearing the flag before erasing means the next completion of block 48 reports
				// success instead of starting over.
				if(this.stateMachine.isStartFirmwareUpdatePending()) {
					// we reset the variable
					this.stateMachine.setStartFirmwareUpdatePending(false);
					this.stateMachine.setCommunicationState(M25CommunicationState.ERASE_FW_SECTOR_H);
					
					M25FirmwareUpdateHelper.getInstance().resetProgressCounters();
				} else {
					// we're done with the firmware update procedure
					M25FirmwareUpdateHelper.getInstance().onFWTransmissionSucceded(this.stateMachine.isLeftWheel());
				}
				break;

			// Any other block id, like a null structure below, ends in IDLE state and STANDARD
			// mode and reports a failed transmission.
			default:
		 // if we have just written an unknown structure
		 this.stateMachine.setCommunicationState(M25CommunicationState.IDLE);
		 this.stateMachine.setCommunicationMode(M25CommunicationMode.STANDARD);
		 M25FirmwareUpdateHelper.getInstance().onFWTransmissionFailed(this.stateMachine.isLeftWheel());

			}

		} else {
			this.stateMachine.setCommunicationState(M25CommunicationState.IDLE);
			this.stateMachine
					.setCommunicationMode(M25CommunicationMode.STANDARD);
			M25FirmwareUpdateHelper.getInstance().onFWTransmissionFailed(this.stateMachine.isLeftWheel());
		}
	}

	// ///////////////////////////////////////////////////////////
	//
	// Enum to type state machine:
	//
	// ///////////////////////////////////////////////////////////
	public enum MEMORY_WRITE_STATE {
		PREPARE_WRITE, WRITE_BLOCK, WRITE_COMPLETED
	}
}
