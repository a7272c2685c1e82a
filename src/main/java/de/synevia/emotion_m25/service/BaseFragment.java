package de.synevia.emotion_m25.service;

import android.app.Activity;
import android.util.DisplayMetrics;

import androidx.fragment.app.Fragment;

/**
 * Basisklasse aller Fragmente innerhalb der Anwendung.
 *
 * Basisklasse aller Fragmente, um die Android Action Bar effizienter
 * zu verwalten, z.B. mittels == null Überprüfung die NullPointerExceptions
 * zu vermeiden, wenn die Übergabe an die Methode {@link #setActionBarTitle(String)}
 * vor der Anzeige des Fragments passiert.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Stays null when the host activity does not implement OnTitleChangedListener, so every call
     * below checks it first.
     */
    private OnTitleChangedListener mOnTitleChangedListener;

    /**
    * Interface to handle title changes.
    */
    public interface OnTitleChangedListener {
        /**
         * Called if the GUI fragment changed the action bar title.
         *
         * @param title The action bar title.
         */
        void onTitleChanged(String title);

        /**
         * Called if the GUI fragment changed the action bar list navigation
         * item.
         *
         * @param position The list navigation item position.
         */
        void onListNavigationItemChanged(int position);

        /**
         * Called if the GUI fragment changed the action bar list navigation
         * item.
         *
         * @param title The list navigation item title.
         */
        void onListNavigationItemChanged(String title);
    }

    /**
    * Merkt sich die Aktivitaet als OnTitleChangedListener, sofern sie
    * das Interface implementiert.
    *
    * @param activity Basisaktivitaet
    */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that is not an OnTitleChangedListener is tolerated; the cast failure is only
            // printed and title changes are ignored.
            mOnTitleChangedListener = (OnTitleChangedListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
    * Setze den jeweiligen App-Titel.
    *
    * Setze den jeweiligen App-Titel, sofern ein OnTitleChangedListener
    * implementiert wird.
    *
    */
    protected void setDefaultActionBarTitle() {
        // Null makes BaseActivity fall back to the title from its launching intent.
        setActionBarTitle(null);
    }

    /**
    * Setze den jeweiligen App-Titel.
    *
    * Setze den jeweiligen App-Titel, sofern ein OnTitleChangedListener
    * implementiert wird.
    *
    * @param title
    */
    protected void setActionBarTitle(String title) {
        if (mOnTitleChangedListener != null) {
            mOnTitleChangedListener.onTitleChanged(title);
        }
    }

    /**
    * Setzt den jeweiligen Navigationseintrag in die ActionBar.
    *
    * @param index Index des Arrays
    */
    protected void setActionBarListNavigationItem(int index) {
        if (mOnTitleChangedListener != null) {
            mOnTitleChangedListener.onListNavigationItemChanged(index);
        }
    }

    /**
    * Setzt den jeweiligen Navigationseintrag in die ActionBar.
    *
    * @param orderer
    */
    protected void setActionBarListNavigationItem(String orderer) {
        if (mOnTitleChangedListener != null) {
            // orderer must not be null; it is upper-cased to match the upper-case titles shown by
            // BaseActivity.
            mOnTitleChangedListener.onListNavigationItemChanged(orderer.toUpperCase());
        }
    }

    public DisplayMetrics getDisplayMetrics() {
        // Returns null-dereference if called while the fragment is detached, since getActivity()
        // is then null.
        return getActivity().getResources().getDisplayMetrics();
    }

}
