/*
 * Asks a yes-or-no question in a title-less dialog: OK sets confirmed and dismisses, while Cancel
 * only dismisses. Callers read isConfirmed once the dialog has closed, for example from a dismiss
 * listener. onStart clears the flag each time the dialog is shown.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import net.jallanor.PCAny.R;

public class ConfirmDialog extends Dialog {
	private String message;
	private Button okButton;
	private Button cancelButton;
	private TextView messageView;
	private boolean confirmed = false;

	/**
	 * Without a message, the layout's own text stays.
	 */
	public ConfirmDialog(Context context) {
		super(context);
	}

	public ConfirmDialog(Context context, String message) {
		super(context);
		this.message = message;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.my_dialog);

		// Transparent background
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		messageView = (TextView) findViewById(R.id.dialog_text_message);
		if (message != null) messageView.setText(message);

		okButton = (Button) findViewById(R.id.button_ok);
		cancelButton = (Button) findViewById(R.id.button_cancel);
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before dismiss so that a dismiss listener already sees true.
				confirmed = true;
				dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	protected void onStart() {
		super.onStart();
		// Reset on every showing so that a dialog object reused after an earlier OK starts
		// unconfirmed; closing by Cancel or the back key leaves it false.
		confirmed = false;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public String toString() {
		return "jallanor";
	}


}
