/*
 * Types entered text into the remote session as RFB key events and keeps an in-memory history with
 * previous and next navigation. historyIndex points into history; a value equal to history.size()
 * means a blank new entry. takeEntry records the current text. Send writes each character as a
 * press and release, then resets to the blank slot and dismisses.
 */
package net.jallanor.PCAny;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

public class EnterTextDialog extends Dialog {

	private EditText textField;
	private ArrayList<String> history;
	private ImageButton nextButton;
	private ImageButton previousButton;
	/**
	 * Ranges from 0 to history.size() inclusive.
	 */
	private int historyIndex;
	private VncCanvasActivity vncActivity;

	public EnterTextDialog(Context context) {
		super(context);
		this.setOwnerActivity((Activity) context);
		vncActivity = (VncCanvasActivity)context;
		history = new ArrayList<String>();
		historyIndex = 0;
	}
	
	/**
	 * Returns "" for empty text, which is never recorded. Appends when forced, when at the blank
	 * slot, or when the text differs from the entry shown, so a forced send can add duplicates.
	 */
	private String takeEntry(boolean forceTake) {
		String val = "";
		Editable valEd = textField.getText(); 
		if (valEd.length() != 0) {
			val = valEd.toString();
			if (forceTake || historyIndex >= history.size() ||
				!val.equals(history.get(historyIndex)))
				history.add(val);
		}
		return val;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entertext);
		setTitle(R.string.enter_text_title);
		textField = (EditText) findViewById(R.id.textEnterText);
		nextButton = (ImageButton) findViewById(R.id.buttonNextEntry);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int l = history.size();
				if (historyIndex < l) {
					takeEntry(false);
					historyIndex = historyIndex + 1;
					// With [a,b] at index 1 edited to "y", takeEntry makes [a,b,y] and index 2
					// equals l, so it skips to 3, the blank slot, rather than reshowing the edit.
					if (history.size()>l && historyIndex == l)
						historyIndex = historyIndex + 1;
					if (historyIndex < history.size())
						textField.setText(history.get(historyIndex));
					else
						textField.setText("");
				}
				updateNavButtons();
			} });
		previousButton = (ImageButton)findViewById(R.id.buttonPreviousEntry);
		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (historyIndex > 0) {
					takeEntry(false);
					// Edits are appended at the end, so the lower index stays valid.
					historyIndex = historyIndex - 1;
					textField.setText(history.get(historyIndex));
				}
				updateNavButtons();
			} });
		Button sendButton = (Button) findViewById(R.id.buttonSendText);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RfbProto rfb = vncActivity.vncCanvas.rfb;
				String val = takeEntry(true); 
				int l = val.length();
				for (int c = 0; c<l; ++c) {
					// The char code is sent as the keysym. Control characters are dropped, except
					// newline, which becomes the Enter key's keysym.
					int keysym = val.charAt(c);
					if (Character.isISOControl(keysym)) {
						if (keysym=='\n') {
							// Handle return directly
							keysym = MetaKeyBean.keysByKeyCode.get(KeyEvent.KEYCODE_ENTER).keySym;
						} else
							continue;
					}
					try {
						// Modifier state 0 sends each character as a press then a release.
						rfb.writeKeyEvent(keysym, 0, true);
						rfb.writeKeyEvent(keysym, 0, false);
					} catch (IOException e) {
						// A failed write stops the sending; the dialog stays open with the text.
						Toast.makeText(getContext(), R.string.error_disconnect, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				textField.setText("");
				// After sending, navigation restarts at the blank slot.
				historyIndex = history.size();
				updateNavButtons();
				dismiss();
			} });
		updateNavButtons();
	}

	private void updateNavButtons() {
		// Enabled states match the bounds the click handlers check.
		previousButton.setEnabled(historyIndex > 0);
		nextButton.setEnabled(historyIndex < history.size());
	}

	@Override
	protected void onStart() {
		super.onStart();
		textField.requestFocus();
	}

}
