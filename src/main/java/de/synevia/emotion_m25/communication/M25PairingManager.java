package de.synevia.emotion_m25.communication;

/**
 * This class handles the pairing process between a motor system
 * (so both wheels aka motors) and the mainCore as a virtual unit.
 */

public class M25PairingManager {

    /**
     * The pairing progress of the wheel pair: both wheels started, first wheel confirmed, both
     * confirmed.
     */
    public enum PAIRING_STATE{
        NONE, PAIRING_STARTED, PAIRING_CONFIRMED_LW, FINISHED
    }

    private PAIRING_STATE mPairingState = PAIRING_STATE.NONE;

    private M25PairingEventListener m25PairingEventListener;

    /**
     * Set when the first confirmation comes from the right wheel, so the caller knows the wheel
     * roles must be swapped.
     */
    boolean swapNecessary = false;

    /*
    Synchronize the pairing process
     */
    boolean pairingStartedLW = false;
    boolean pairingStartedRW = false;

    public static M25PairingManager mInstance;

    private M25PairingManager(){}

    /**
     * Lazy creation without locking; two threads calling this at once can each create an instance.
     */
    public static M25PairingManager getInstance(){
        if(mInstance == null){
            mInstance = new M25PairingManager();
        }
        return mInstance;
    }

    /**
     * Every flag is reset before pairing starts, so a repeated start never sees state left over
     * from an earlier attempt.
     */
    public void startPairingProcess(M25PairingEventListener m25PairingEventListener){
        this.m25PairingEventListener = m25PairingEventListener;
        swapNecessary = false;
        pairingStartedLW = false;
        pairingStartedRW = false;
        mPairingState = PAIRING_STATE.NONE;

        M25Communication.getInstance().startPairing();
    }

    public void onPairingTimeout(M25StateMachine m25StateMachine){
        // A timeout only matters while pairing is running; once finished or idle, it is ignored
        // and the listener is not called.
        if(mPairingState == PAIRING_STATE.PAIRING_STARTED || mPairingState == PAIRING_STATE.PAIRING_CONFIRMED_LW
                || (mPairingState == PAIRING_STATE.NONE && (pairingStartedLW || pairingStartedRW))){
            mPairingState = PAIRING_STATE.NONE;
            pairingStartedLW = false;
            pairingStartedRW = false;
            m25PairingEventListener.onPairingTimeOut();
        }
    }

    public void onPairingStarted(M25StateMachine m25StateMachine){
        if(m25StateMachine.isLeftWheel()){
            pairingStartedLW = true;
        } else {
            pairingStartedRW = true;
        }

        //Update the pairing manager internal state
        if(pairingStartedLW && pairingStartedRW && mPairingState == PAIRING_STATE.NONE){
            mPairingState = PAIRING_STATE.PAIRING_STARTED;
            m25PairingEventListener.onPairingStarted();
        }
    }

    /* This callback function is called, when the M25 Motor System has confirmed the pairing.
     * The confirmation has to be done by each wheel individually.
     * This method changes the internal pairing state accordingly.
     */
    public void onPairingConfirmed(M25StateMachine m25StateMachine){
        // Locks on the singleton so two wheels confirming together cannot both see
        // PAIRING_STARTED. A NullPointerException is thrown if getInstance was never called.
        synchronized (mInstance){
            switch (mPairingState){
                case PAIRING_STARTED:{
                    // The first confirmation, from whichever wheel, counts as the left wheel; the
                    // second finishes pairing.
                    mPairingState = PAIRING_STATE.PAIRING_CONFIRMED_LW;

                    //Change state of State Machine in order to read First Cruise Values
                    m25StateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.READ_CRUISE_VALUES);

                    //Check if the pairing confirmed wheel is a RIGHT wheel
                    //Then remember that the left and the right wheel have to be swapped
                    if(!m25StateMachine.isLeftWheel()) swapNecessary = true;

                    m25PairingEventListener.onPairingLeftWheelConfirmed();
                    break;
                }
                case PAIRING_CONFIRMED_LW:{
                    mPairingState = PAIRING_STATE.FINISHED;
                    m25PairingEventListener.onPairingFinished(swapNecessary);
                    break;
                }
            }
        }



    }

    public void cancel() {
        // The listener stays registered, so it is told of the cancellation even when no pairing is
        // running.
        mPairingState = PAIRING_STATE.NONE;
        if(m25PairingEventListener != null){
            m25PairingEventListener.onPairingCancelled();
        }
    }

    public interface M25PairingEventListener{
        void onPairingStarted();
        void onPairingLeftWheelConfirmed();
        void onPairingFinished(boolean swapNecessary);
        void onPairingTimeOut();
        void onPairingCancelled();
    }
}
