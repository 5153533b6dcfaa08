/*
 * Shows a title-less dialog with a message and an OK button that dismisses it; the window is kept
 * awake and given a transparent background, so only the layout's own shapes show.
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

public class AlertDialog2 extends Dialog {
	private String message;
	private Button okButton;
	private TextView messageView;
	private boolean autoDismiss = true;

	public AlertDialog2(Context context, String message) {
		super(context);
		this.message = message;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.my_dialog_alert);

		// Transparent background
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		messageView = (TextView) findViewById(R.id.dialog_text_message);
		// With a null message, the text from the layout stays.
		if (message != null) messageView.setText(message);

		okButton = (Button) findViewById(R.id.button_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	public String toString() {
		return "alert";
	}
}
