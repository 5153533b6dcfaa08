/*
 * Shows a title-less dialog with a transparent window and a single button that runs a listener
 * supplied by the caller.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import net.jallanor.PCAny.R;

public class UpdateDialog extends Dialog {

	protected Context context;
	private Button okButton;
	private View.OnClickListener clickListener;
	
	public UpdateDialog(Context context) {
		super(context);
		this.context = context;   

	}

	protected void onCreate(Bundle savedInstanceState)

	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_dialog);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		okButton = (Button)findViewById(R.id.imageButton2);
		// The listener is read only here, when the dialog is first created, so setClickListener
		// must run before the first show; a null listener leaves the button without a handler.
		okButton.setOnClickListener(clickListener);

	}
	
	public void setClickListener( View.OnClickListener clickListener)
			{
			this.clickListener = clickListener;
	
			}

}
