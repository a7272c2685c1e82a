/*
 * Gate screen that the user passes once, by confirming they have read the manual. The description
 * text gets a tappable link to the manual URL, and the continue button only becomes enabled while
 * the checkbox is ticked. Continuing stores the acceptance flag that SplashActivity checks and
 * then opens the main activity. Pressing back asks whether to close the app.
 */
package de.synevia.emotion_m25;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.synevia.emotion_m25.helpers.YesNoDialog;

public class StartManualPDFActivity extends Activity {

    private CheckBox mCheckBox;
    private TextView mDescription;
    private Button buttonGo;
    private ImageView ivHeader;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_manual_pdf_layout);

        mCheckBox = findViewById(R.id.cbRead);
        mDescription = findViewById(R.id.tvDescription);
        buttonGo = findViewById(R.id.btnGo);

        ivHeader = findViewById(R.id.ivHeader);

        // The description string must contain a "#" with text on both sides of it in the split
        // result; otherwise descriptionTmp[1] throws. The link text is inserted where the "#" was.
        String[] descriptionTmp = getString(R.string.manual_description_read).split("#");

        SpannableString partWithLink = new SpannableString(descriptionTmp[0] + getString(R.string.manual) + descriptionTmp[1]);

        String url = getString(R.string.manual_url);

        // The span covers exactly the inserted manual text; for example, with a first part of
        // length 9 and a manual text of length 6, the link runs from index 9 to index 15.
        partWithLink.setSpan(new URLSpan(url), descriptionTmp[0].length(), descriptionTmp[0].length() + getString(R.string.manual).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mDescription.setText(partWithLink);
        // LinkMovementMethod is needed for the URLSpan to react to taps.
        mDescription.setMovementMethod(LinkMovementMethod.getInstance());

        buttonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes synchronously, so the flag is saved before this activity
                // finishes; on the next start, SplashActivity skips this screen.
                getSharedPreferences(getString(R.string.pref_key_filename), MODE_PRIVATE).edit().putBoolean(getString(R.string.pref_key_manual_read_accepted), true).commit();
                finish();
                startActivity(new Intent(StartManualPDFActivity.this, M25MainActivity.class));
            }
        });

        // Disabled until the checkbox listener below enables it, so acceptance cannot be stored
        // without the tick; unticking disables the button again.
        buttonGo.setEnabled(false);

        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonGo.setEnabled(isChecked);
            }
        });

        buttonGo.setText(R.string.letsgo);
    }

    @Override
    public void onBackPressed() {
        // Only the positive button kills the app's process; any other answer leaves the user on
        // this screen.
        YesNoDialog.show(this, getString(R.string.close_app), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        android.os.Process.killProcess(android.os.Process.myPid());
                        break;
                }
            }
        });
    }
}
