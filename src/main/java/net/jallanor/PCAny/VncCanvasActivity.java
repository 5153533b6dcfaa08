/*
 * Hosts a remote desktop session on Android. A VncCanvas draws the remote screen, and this
 * activity turns touch, trackball and key input into pointer and key messages for it. It runs an
 * on-screen keyboard whose key codes become key events under a modifier bit set, and a settings
 * popup that sends resolution, color, monitor and option changes. Every touch, trackball and key
 * event goes to whichever AbstractInputHandler sits in inputHandler; the three switchable handlers
 * are built lazily, cached by menu id, and the mouse button swaps between two of them. As the file
 * transfer listener it shows a progress overlay and dialogs and passes the user's answers back to
 * the observer taken from the application object. onCreate must finish its setup before other
 * callbacks touch its fields; without a KmsProto instance that setup is skipped and onResume shows
 * a disconnect alert whose dismissal goes to onDismiss.
 */
package net.jallanor.PCAny;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.antlersoft.android.bc.BCFactory;

import java.util.ArrayList;
import java.util.Stack;

import net.jallanor.PCAny.fileTransfer.FileData;
import net.jallanor.PCAny.fileTransfer.FileTransferActivity;
import net.jallanor.PCAny.fileTransfer.PCFileData;
import net.jallanor.PCAny.jallanor.EditTextBox;
import net.jallanor.PCAny.jallanor.JallanorWakeLock;
import net.jallanor.PCAny.jallanor.Jallanor_defineKeyEvent;
import net.jallanor.PCAny.jallanor.configurationBean;

import unnamed.AlertDialog2;
import unnamed.ConfirmDialog;
import unnamed.CustomKeyboardView;
import unnamed.FileTransferListener;
import unnamed.FileTransferListener2;
import unnamed.FileTransferManager;

public class VncCanvasActivity extends Activity implements
		DialogInterface.OnDismissListener, FileTransferListener2 {
	static final String TAG = "VncCanvasActivity";

	/**
	 * Scale at which the remote screen fits the device, written by getScreenSpec and again when a
	 * resolution is picked in the popup. Being static, the last value written is seen everywhere
	 * it is read.
	 */
	public static float fitScale = 1.0f;

	private boolean maxFlag = false;

	private float density;

	boolean initialFlag = true;
	/**
	 * True while the trackpad handler with the on-screen left and right buttons is active. The
	 * mouse button flips it, and the trackpad handler reads it to choose between button clicks and
	 * direct taps.
	 */
	public boolean FLAG_IsMouseToggle = true;

	public AbstractInputHandler inputHandler;

	/**
	 * Null when KmsProto.getInstance() returned null in onCreate, which also sets kmsUnavailable.
	 */
	public KmsProto kms;

	/**
	 * Passed to vncCanvas.initializeVncCanvas; running it calls setModes.
	 */
	public Runnable modeRunnable;

	private MenuItem[] menuItems;

	private Context context;

	/**
	 * True while configPopup is attached to canvasFrame. While it is, taps and the back key close
	 * the popup or step back in it instead of reaching the remote screen.
	 */
	private boolean configPopupShown = false;

	/**
	 * Set in onCreate when no KmsProto instance exists; onResume then shows the disconnect alert
	 * instead of sending options.
	 */
	private boolean kmsUnavailable = false;

	private Jallanor_defineKeyEvent keyEventDefine = new Jallanor_defineKeyEvent();

	private ShowConfigPopup configPopup;

	private configurationBean configuration;

	private ImageButton fitScaleButton;
	private ImageButton refreshButton;
	private ImageButton monitorButton;
	private ImageButton keyboardButton;
	private ImageButton mouseButton;
	private ImageButton optionButton;
	private ImageButton fileButton;
	private ImageButton closeButton;
	private ImageButton menuOnButton;
	private ImageButton menuOffButton;

	private FrameLayout mouseLayout;
	private LinearLayout mouseButtonLayout;

	private ImageView leftMouseButtonView;
	private ImageView rightMouseButtonView;

	/**
	 * Fires on each change to the hidden edit text bound to the custom keyboard. It ignores the
	 * text itself and reads the last key's primary code from jallanorKeyboard, so each key press
	 * becomes one or more key messages or a local action.
	 */
	public TextWatcher textWatcherInput = new TextWatcher() {

		public void afterTextChanged(Editable s) {
			Log.d(TAG, "lsc, systemKey : " + systemKeyState);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,	int count) {
	
			// Each branch below matches one fixed code from the keyboard; a code that matches none
			// is sent to the remote side as a character.
			int primaryCode = jallanorKeyboard.getPrimaryCode();
			char ch = (char) primaryCode;
			Log.d(TAG, "lsc, ch : " + ch + " ,(int)ch : " + (int)ch);
			
			// This code only asks the canvas to send a language change message and sends no key.
			if (ch == '\uc360') {
				vncCanvas.changeLanguageMsg();
			} else {
				// This code hides the keyboard, shows the main menu again and sets the canvas
				// keyboard height back to 0. The test stands apart from the chain below, so this
				// code also reaches the final else and is sent as a key too.
				if (ch == '\uc361') {
					jallanorKeyboard.hideKeyboard();
					Log.d(TAG, "buttonKeyboard " + jallanorKeyboard.isVisible());

					keyLayout.setVisibility(View.INVISIBLE);
					mainMenuLayout.setVisibility(View.VISIBLE);
					vncCanvas.setKeyboardHeight(0);
				}

				// Modifier keys toggle. Turning one on ORs its bit into systemKeyState (4 with
				// ctrl, 2 with alt, 1 with shift). Turning one off clears its bit.
				if (ch == '\uc350') {
					// Toggling turns the bit on when the flag is off and clears it when the flag
					// is on, so pressing ctrl twice leaves systemKeyState as it started.
					if (!ctrlKeyOn) {
						systemKeyState = systemKeyState | Jallanor_defineKeyEvent.CTRL_MASK;

						ctrlKeyOn = true;
					} else {
						systemKeyState &= ~Jallanor_defineKeyEvent.CTRL_MASK;
						ctrlKeyOn = false;
					}

				} else if (ch == '\uc351') {
					if (!altKeyOn) {
						systemKeyState = systemKeyState | Jallanor_defineKeyEvent.ALT_MASK;

						altKeyOn = true;
					} else {
						systemKeyState &= ~Jallanor_defineKeyEvent.ALT_MASK;
						altKeyOn = false;
					}

				} else if (ch == '\uc352') {
					// Escape
					vncCanvas.sendKey(Jallanor_defineKeyEvent.VK_ESCAPE, Jallanor_defineKeyEvent.CTRL_MASK, true);
					vncCanvas.sendKey(Jallanor_defineKeyEvent.VK_ESCAPE, Jallanor_defineKeyEvent.CTRL_MASK, false);
				} else if (ch == '\uc353') {
					if (!shiftKeyOn) {
						systemKeyState = systemKeyState | Jallanor_defineKeyEvent.SHIFT_MASK;

						shiftKeyOn = true;
					} else {
						systemKeyState &= ~Jallanor_defineKeyEvent.SHIFT_MASK;
						shiftKeyOn = false;
					}
				} else if (ch == '\uc356') {
					// This branch and the four after it each send a press and a release of one key
					// code under a fixed mask, not the current systemKeyState, and then clear
					// systemKeyState to 0.
					vncCanvas.sendKey(99, Jallanor_defineKeyEvent.CTRL_MASK, true);
					vncCanvas.sendKey(99, Jallanor_defineKeyEvent.CTRL_MASK, false);
					systemKeyState = 0;
				} else if (ch == '\uc357') {
					vncCanvas.sendKey(120, Jallanor_defineKeyEvent.CTRL_MASK, true);
					vncCanvas.sendKey(120, Jallanor_defineKeyEvent.CTRL_MASK, false);
					systemKeyState = 0;
				} else if (ch == '\uc358') {
					// F4
					vncCanvas.sendKey(Jallanor_defineKeyEvent.VK_F4, Jallanor_defineKeyEvent.ALT_MASK, true);
					vncCanvas.sendKey(Jallanor_defineKeyEvent.VK_F4, Jallanor_defineKeyEvent.ALT_MASK, false);
					systemKeyState = 0;
				} else if (ch == '\uc359') {
					vncCanvas.sendKey(118, Jallanor_defineKeyEvent.CTRL_MASK, true);
					vncCanvas.sendKey(118, Jallanor_defineKeyEvent.CTRL_MASK, false);
					systemKeyState = 0;
				} else if (ch == '\uc35a') {
					vncCanvas.sendKey(122, Jallanor_defineKeyEvent.CTRL_MASK, true);
					vncCanvas.sendKey(122, Jallanor_defineKeyEvent.CTRL_MASK, false);
					systemKeyState = 0;
				} else if (ch == '\uc35e') {
					// Alt and ctrl are added to whatever modifiers are already on, so with shift
					// on the mask becomes 1 | 2 | 4 = 7. The delete key goes out with that mask
					// and all modifier bits are cleared afterwards.
					systemKeyState |= Jallanor_defineKeyEvent.ALT_MASK;
					systemKeyState |= Jallanor_defineKeyEvent.CTRL_MASK;

					// Delete
					vncCanvas.sendKey(Jallanor_defineKeyEvent.VK_DELETE, systemKeyState, true);
					vncCanvas.sendKey(Jallanor_defineKeyEvent.VK_DELETE, systemKeyState, false);

					systemKeyState = 0;
				} else if (ch == '\uc35f') {
					// Saves the current remote picture through the canvas's bitmap data; the toast
					// is shown only when that call returns true. Modifier bits are cleared either
					// way.
					if (vncCanvas.bitmapData.PictureSaveToBitmapFile()) {
						String message = getResources().getString(
								R.string.capture_message);
						showToastMessage(message);
					}
					systemKeyState = 0;
				}

				else {
					// Any other code is sent as a character, press then release, with the
					// modifiers currently toggled on. systemKeyState is left as it is, so the
					// modifiers stay on for the next key too.
					vncCanvas.sendKey(ch, systemKeyState, true);
					vncCanvas.sendKey(ch, systemKeyState, false);
				}
			}
		}
	};

	/**
	 * Handler in which touch drags pan the view through touchPan and D-pad presses pan by feeding
	 * synthetic move events to the same path. Trackball events are refused and other keys take the
	 * default key path.
	 */
	public class PanMode implements AbstractInputHandler {
		public boolean onKeyDown(int keyCode, KeyEvent evt) {
			Log.d(TAG, "PanMode onKeyDown keyCode " + keyCode);
			boolean result = true;
			// Each D-pad press builds a move event 100 pixels from the last touch point and runs
			// it through touchPan, which pans by start minus current. DPAD_UP places the point at
			// touchStartY + 100, so dy = touchStartY - (touchStartY + 100) = -100, and touchStartY
			// then moves to that point.
			float dx = 100, dy = 100;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				onTouchEvent(MotionEvent.obtain(MotionEvent.ACTION_UP,
						System.currentTimeMillis(), MotionEvent.ACTION_MOVE,
						touchStartX, touchStartY + dy, 0));
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				onTouchEvent(MotionEvent.obtain(MotionEvent.ACTION_UP,
						System.currentTimeMillis(), MotionEvent.ACTION_MOVE,
						touchStartX, touchStartY - dy, 0));
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				onTouchEvent(MotionEvent.obtain(MotionEvent.ACTION_UP,
						System.currentTimeMillis(), MotionEvent.ACTION_MOVE,
						touchStartX + dx, touchStartY, 0));
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				onTouchEvent(MotionEvent.obtain(MotionEvent.ACTION_UP,
						System.currentTimeMillis(), MotionEvent.ACTION_MOVE,
						touchStartX - dx, touchStartY, 0));
				break;
			// The center press is consumed here and acted on in onKeyUp.
			case KeyEvent.KEYCODE_DPAD_CENTER:
				break;
			default:
				result = defaultKeyDownHandler(keyCode, evt);
			}
			return result;
		}

		public boolean onKeyUp(int keyCode, KeyEvent evt) {
			// Arrow releases are consumed with no action because the pan already happened on the
			// press.
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				inputHandler = getInputHandlerById(R.id.itemInputMouse);
				connection.setInputMode(inputHandler.getName());
				updateMenuChecks();
				showPanningState();
				break;
			default:
				return defaultKeyUpHandler(keyCode, evt);
			}
			return true;
		}

		public boolean onTouchEvent(MotionEvent evt) {
			Log.d(TAG, "lsc, onTouchEvent5");
			return touchPan(evt);
		}

		public CharSequence getHandlerDescription() {
			return getResources().getText(R.string.input_mode_panning);
		}

		public boolean onTrackballEvent(MotionEvent evt) {
			Log.d(TAG, "lsc, onTrackballEvent");
			return false;
		}

		public String getName() {
			return "PAN_MODE";
		}
	}
	/**
	 * Input mode: touch drag pans the screen, trackball moves the mouse.
	 */
	public class TouchPanTrackballMouse implements AbstractInputHandler {

		/**
		 * Key events go to a DPadMouseKeyHandler built with this activity and the canvas's
		 * handler; the handler must exist before this constructor runs.
		 */
		private DPadMouseKeyHandler keyHandler;

		public TouchPanTrackballMouse() {
			keyHandler = new DPadMouseKeyHandler(VncCanvasActivity.this, vncCanvas.handler);
		}

		public boolean onKeyDown(int keyCode, KeyEvent evt) {
			Log.i(TAG, "onKeyDown5 keyCode" + keyCode);
			return keyHandler.onKeyDown(keyCode, evt);
		}

		public boolean onKeyUp(int keyCode, KeyEvent evt) {
			return keyHandler.onKeyUp(keyCode, evt);
		}

		public boolean onTouchEvent(MotionEvent evt) {
			return touchPan(evt);
		}

		public boolean onTrackballEvent(MotionEvent evt) {
			return handleTrackballEvent(evt);
		}

		public CharSequence getHandlerDescription() {
			return getResources().getText(R.string.input_mode_touchpad_pan_trackball_mouse);
		}

		public String getName() {
			return "TOUCH_PAN_TRACKBALL_MOUSE";
		}

	}

	/**
	 * Gesture-based handler for direct touch. A one-finger scroll pans the view, a confirmed tap
	 * clicks at the touched point, a long press sends a press and release there, and a double tap
	 * either double-clicks or, once it moves, drags.
	 */
	public class ZoomInputHandler extends AbstractGestureInputHandler {
		private boolean dragging;

		/**
		 * Set once a double-tap gesture has seen five move events; it decides whether the final
		 * release ends a drag or completes a double click.
		 */
		private boolean doubleTapMoved = false;

		/**
		 * Move events counted inside the current double tap; reset only when the double tap's
		 * release arrives.
		 */
		private int moveCount = 0;

		private DPadMouseKeyHandler keyHandler;

		ZoomInputHandler() {
			super(VncCanvasActivity.this);
		
			keyHandler = new DPadMouseKeyHandler(VncCanvasActivity.this,
					vncCanvas.handler);
		}

		public CharSequence getHandlerDescription() {
			return getResources().getString(
					R.string.input_mode_touch_pan_zoom_mouse);
		}

		public String getName() {
			return TOUCH_ZOOM_MODE;
		}

		public boolean onKeyDown(int keyCode, KeyEvent evt) {
			Log.i(TAG, "onKeyDown2 keyCode" + keyCode);
			return keyHandler.onKeyDown(keyCode, evt);
		}

		public boolean onKeyUp(int keyCode, KeyEvent evt) {
			return keyHandler.onKeyUp(keyCode, evt);
		}

		public boolean onTrackballEvent(MotionEvent evt) {
			return VncCanvasActivity.this.handleTrackballEvent(evt);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch stops any inertial pan still run by the panner.
			panner.stop();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Flings are consumed and cause no pan or pointer event.
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Log.d(TAG, "lsc, onLongPress " + e.getAction());
			// The touch point is turned into remote-screen coordinates first, then a press with
			// the long-press argument pattern is sent, followed by a release at the same point.
			vncCanvas.changeTouchCoordinatesToFullFrame(e);
			vncCanvas.processPointerEvent(e, false, true);
			e.setAction(MotionEvent.ACTION_UP);
			vncCanvas.processPointerEvent(e, false, false);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			Log.d(TAG, "lsc, onScroll touch");

			// While a pinch is being scaled the scroll is not used for panning.
			if(inScaling) return false;
			
			// GestureDetector distances are the previous point minus the current one, so a finger
			// moving right gives a negative distanceX. The int casts drop fractions, so moves
			// under one pixel per event pan nothing.
			return vncCanvas.pan((int) distanceX, (int) distanceY);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.d(TAG, "lsc, onSingleTapConfirmed touch " + e.getX() + ", "
					+ e.getY());
			boolean result = false;
			// With the settings popup open, a tap only closes the popup, or steps back to the main
			// settings list when a sub-list is showing, and sends nothing to the remote screen.
			if (configPopupShown) {
				if (configPopup.getIsConfig()) {
					configPopup.switcherBack();
				} else {
					configPopup.saveConfig();
					canvasFrame.removeView(configPopup);
					configPopupShown = false;
					optionButton.setImageResource(R.drawable.main_icon_03);
				}
			} else {
				// Otherwise the tap becomes a press and a release at the touched point, both
				// carrying the current modifier bits.
				vncCanvas.changeTouchCoordinatesToFullFrame(e);
				vncCanvas.processPointerEvent(e, systemKeyState, true, false);
				e.setAction(MotionEvent.ACTION_UP);
				result = vncCanvas
						.processPointerEvent(e, systemKeyState, false, false);
			}
			return result;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			vncCanvas.changeTouchCoordinatesToFullFrame(e);
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Log.d(TAG, "onDoubleTapEvent ACTION_DOWN");
				// Long press is turned off for the whole double-tap gesture so holding after the
				// second tap does not also fire onLongPress; it is turned back on at the release.
				gestures.setIsLongpressEnabled(false);
				break;
			case MotionEvent.ACTION_UP:
				Log.d(TAG, "onDoubleTapEvent ACTION_UP");
				gestures.setIsLongpressEnabled(true);

				// Fewer than five moves means a double click: two press and release pairs at the
				// release point, each carrying the modifier bits.
				if (doubleTapMoved == false) {
					dragging = false;
					vncCanvas.processPointerEvent(e, systemKeyState, true,
							false);
					e.setAction(MotionEvent.ACTION_UP);
					vncCanvas.processPointerEvent(e, systemKeyState, false,
							false);

					e.setAction(MotionEvent.ACTION_DOWN);
					vncCanvas.processPointerEvent(e, systemKeyState, true,
							false);

					e.setAction(MotionEvent.ACTION_UP);
					vncCanvas.processPointerEvent(e, systemKeyState, false,
							false);

					moveCount = 0;
				}

				else {
					// The moves already sent the pointer with the button down, so after a drag
					// only the release is sent.
					vncCanvas.processPointerEvent(e, systemKeyState, false,
							false);
					doubleTapMoved = false;
					moveCount = 0;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				Log.d(TAG, "onDoubleTapEvent ACTION_MOVE");
				// The fifth move marks the gesture as a drag, but every move, the first four
				// included, is sent to the canvas with the button down.
				moveCount++;
				if (moveCount == 5) {
					doubleTapMoved = true;
					dragging = true;
				}
				vncCanvas.processPointerEvent(e, true);
				break;
			}

			// The superclass result is returned, so the gesture detector's own handling still sees
			// the double-tap event.
			return super.onDoubleTapEvent(e);
		}

	}

	/**
	 * Handler with touch switched off: touch events return false, D-pad keys go to a
	 * DPadMouseKeyHandler and trackball movement moves the remote mouse.
	 */
	public class FitToScreenMode implements AbstractInputHandler {

		private DPadMouseKeyHandler keyHandler;

		public FitToScreenMode() {
			keyHandler = new DPadMouseKeyHandler(VncCanvasActivity.this, vncCanvas.handler);
		}

		public boolean onKeyDown(int keyCode, KeyEvent evt) {
			Log.i(TAG, "onKeyDown6 keyCode" + keyCode);
			return keyHandler.onKeyDown(keyCode, evt);
		}

		public boolean onKeyUp(int keyCode, KeyEvent evt) {
			return keyHandler.onKeyUp(keyCode, evt);
		}

		public boolean onTouchEvent(MotionEvent evt) {
			return false;
		}

		public boolean onTrackballEvent(MotionEvent evt) {
			return handleTrackballEvent(evt);
		}

		public CharSequence getHandlerDescription() {
			return getResources().getText(R.string.input_mode_fit_to_screen);
		}

		public String getName() {
			return FIT_SCREEN_NAME;
		}

	}

	/**
	 * Input mode: dragging moves the mouse like a trackpad, tap clicks,
	 * long press right-clicks, trackball moves the mouse.
	 */
	public class TrackpadInputHandler extends AbstractGestureInputHandler {
		/**
		 * Set when a touch begins inside the on-screen left button area; cleared by the next
		 * confirmed tap.
		 */
		boolean leftButtonDown = false;

		/**
		 * Set when a touch begins inside the on-screen right button area; the next confirmed tap
		 * sends the right-button form of the press and clears both flags.
		 */
		boolean rightButtonDown = false;
		
		/**
		 * Set once a double tap has seen five move events, so its release sends no double click.
		 */
		private boolean doubleTapMoved = false;


		private int moveCount = 0;

		private DPadMouseKeyHandler keyHandler;

		TrackpadInputHandler() {
			super(VncCanvasActivity.this);
			keyHandler = new DPadMouseKeyHandler(VncCanvasActivity.this,	vncCanvas.handler);

		}

		public CharSequence getHandlerDescription() {
			return getResources().getString(R.string.input_mode_touchpad);
		}

		public String getName() {
			return TOUCHPAD_MODE;
		}

		public boolean onKeyDown(int keyCode, KeyEvent evt) {
			Log.i(TAG, "onKeyDown3 keyCode" + keyCode);
			return this.keyHandler.onKeyDown(keyCode, evt);
		}

		public boolean onKeyUp(int keyCode, KeyEvent evt) {
			return this.keyHandler.onKeyUp(keyCode, evt);
		}

		public boolean onTrackballEvent(MotionEvent evt) {
			return handleTrackballEvent(evt);
		}
		/**
		 * Deltas with magnitude in [1, 30) pass through unchanged. Any other magnitude up to 90
		 * becomes velocity² / 30, so 60 becomes 120 and 0.5 becomes about 0.008; above 90 it is
		 * tripled. The sign of the input is kept, and a zero input comes back as zero.
		 */
		@Override
		public float fineCtrlScale(float velocity) {
			float sign = velocity > 0.0f ? 1 : -1;
			velocity = Math.abs(velocity);
			Log.i(TAG, "delta " + velocity);
			if (!(velocity >= 1 && velocity < 30)) {
				if (velocity <= 90) {
					velocity *= (velocity / 30);
				} else
					velocity *= 3.0;
			}
			return sign * velocity;
		}
	
		@Override
		public void onLongPress(MotionEvent e) {
			Log.d(TAG, "lsc, onLongPress");
			// Long press acts at the remote mouse position, not under the finger, then sends the
			// release in the two-argument form.
			centerPointerOnMouse(e);
			vncCanvas.processPointerEvent(e, systemKeyState, false, true);
			
			e.setAction(MotionEvent.ACTION_UP);
			vncCanvas.processPointerEvent(e, false, false);
		}

		private void centerPointerOnMouse(MotionEvent evt) {
			// Moves the event to the canvas's current mouse coordinates, so presses land where the
			// remote pointer already is rather than where the finger is.
			evt.setLocation(vncCanvas.mouseX, vncCanvas.mouseY);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			panner.stop();			
			return true;
		}


		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			Log.d(TAG, "lsc, onScroll event1X, event1Y,event2X, event2Y, distanceX, distanceY : "
					+ e1.getX()
					+ " "
					+ e1.getY()
					+ " "
					+ e2.getX()
					+ " "
					+ e2.getY()
					+ " "
					+ distanceX
					+ " "
					+ distanceY);
			boolean result = false;

			// Scrolls that begin inside either on-screen button area move nothing and return
			// false.
			if (CollisionArea(e1.getX(), e1.getY(), buttonLeftArea)
					|| CollisionArea(e1.getX(), e1.getY(), buttonRightArea)) {
				// scrolling that starts on a mouse button is ignored
			}

			else {
				// With more than one pointer the scroll is left to the pinch handling and returns
				// false whether or not a scale is in progress.
				if (BCFactory.getInstance().getBCMotionEvent()
						.getPointerCount(e2) > 1)
					{
						if(inScaling)
						result = false;
				}

				else {
					// Finger movement is divided by the canvas scale to get remote pixels and
					// added to the current mouse position. At scale 2, dragging 10 screen pixels
					// to the right gives distanceX = -10, pointerX = 5, so the mouse moves 5
					// remote pixels right.
					float pointerX = -distanceX / vncCanvas.getScale();
					float pointerY = -distanceY / vncCanvas.getScale();

					e2.setLocation(pointerX + vncCanvas.mouseX, pointerY
							+ vncCanvas.mouseY);

					vncCanvas.processPointerEvent(e2, systemKeyState, false,
							false);

					result = super.onScroll(e1, e2, distanceX, distanceY);
				}
			}

			return result;
		}



		@Override
		public boolean onTouchEvent(MotionEvent e) {
			int action = e.getAction();
			Log.d(TAG, "lsc, onTouchEvent2's action : " + action);
			// The button areas are checked only while the on-screen buttons are in use.
			// buttonLeftArea and buttonRightArea are set by a runnable posted in onResume, so they
			// must exist before the first touch reaches this test.
			if (FLAG_IsMouseToggle == true) {
				// A first or second finger landing on a button lights its image, blocks long press
				// so holding the button cannot turn into a long-press click, and raises the
				// matching flag. The left area is tested first, so a point on the edge the two
				// areas share counts as left.
				if (CollisionArea(e.getX(), e.getY(), buttonLeftArea)
						&& (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN)) {
					leftMouseButtonView
							.setImageResource(R.drawable.main_mouse_button_left_on);
					gestures.setIsLongpressEnabled(false);
					leftButtonDown = true;
					setFlagLeftButton(true);
				} else if (CollisionArea(e.getX(), e.getY(), buttonRightArea)
						&& (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN)) {
					rightMouseButtonView
							.setImageResource(R.drawable.main_mouse_button_right_on);
					gestures.setIsLongpressEnabled(false);
					rightButtonDown = true;
					setFlagRightButton(true);
				}

				// Any finger lift resets both button images and flags, whichever button was
				// pressed.
				if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_POINTER_UP == action) {
					leftMouseButtonView
							.setImageResource(R.drawable.main_mouse_button_left);
					setFlagLeftButton(false);
					rightMouseButtonView
							.setImageResource(R.drawable.main_mouse_button_right);
					setFlagRightButton(false);
				}

			}
			// The event still reaches the superclass gesture handling, so taps and scrolls are
			// detected there even when they start on a button.
			return super.onTouchEvent(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.d(TAG, "lsc, onSingleTapConfirmed");
			boolean result = false;
			// More than one pointer in the tap marks it as multi-touch for the direct-touch branch
			// below.
			int count = BCFactory.getInstance().getBCMotionEvent()
					.getPointerCount(e);
			
			boolean multiTouch = false;
			multiTouch = count > 1;
			
			centerPointerOnMouse(e);
			// With the settings popup open, the tap closes it or steps back in it and sends
			// nothing.
			if (configPopupShown) {
				if (configPopup.getIsConfig()) {
					configPopup.switcherBack();
				} else {
					configPopup.saveConfig();
					canvasFrame.removeView(configPopup);
					configPopupShown = false;
					optionButton.setImageResource(R.drawable.main_icon_03);
				}
			} else if (FLAG_IsMouseToggle == false) {
				
				// With the on-screen buttons hidden, the tap is a press and release at the mouse
				// position, passing the multi-touch or camera-button state as the last argument.
				vncCanvas.processPointerEvent(e, true,	multiTouch || vncCanvas.cameraButtonDown);
				e.setAction(MotionEvent.ACTION_UP);
				
				result = vncCanvas.processPointerEvent(e, false, multiTouch || vncCanvas.cameraButtonDown);			
			} else
			{

				// With the buttons showing, the press takes the right-button argument form when
				// the right area was touched; both flags are cleared before the release is sent.
				if (rightButtonDown)
				{
					vncCanvas.processPointerEvent(e, systemKeyState, false, true);
				}
				
				else {
					vncCanvas.processPointerEvent(e, systemKeyState, true, false);
				}
				leftButtonDown = false;
				rightButtonDown = false;
				e.setAction(MotionEvent.ACTION_UP);
				result = vncCanvas.processPointerEvent(e, systemKeyState, false, false);
			}

			return result;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// On the second tap's down, the left button flag is raised, long press is turned
				// off, and the scale detector is told a double tap is in progress with moveFirst
				// set.
				setFlagLeftButton(true);
				gestures.setIsLongpressEnabled(false);
				scaleGestures.setIsDoubletap(true);
				scaleGestures.setMoveFirst(true);
				break;

			case MotionEvent.ACTION_MOVE:
				moveCount++;
				if (moveCount == 5) {
					doubleTapMoved =true;
				}

				break;

			case MotionEvent.ACTION_UP:
				setFlagLeftButton(false);
				gestures.setIsLongpressEnabled(true);

				// Fewer than five moves: the event is put at the mouse position and a double click
				// is sent as two press and release pairs. After a drag nothing is sent and only
				// the counters reset.
				if (doubleTapMoved == false) {
					centerPointerOnMouse(e);
					e.setAction(MotionEvent.ACTION_DOWN);
					vncCanvas.processPointerEvent(e, systemKeyState, true, false);
					e.setAction(MotionEvent.ACTION_UP);
					vncCanvas.processPointerEvent(e, systemKeyState, false, false);
					e.setAction(MotionEvent.ACTION_DOWN);
					vncCanvas.processPointerEvent(e, systemKeyState, true, false);
					e.setAction(MotionEvent.ACTION_UP);
					vncCanvas.processPointerEvent(e, systemKeyState, false, false);
					moveCount = 0;
				}

				else {
					doubleTapMoved = false;
					moveCount = 0;
				}
				break;
			}

			// Always returns false, so the double-tap event is never reported as consumed.
			return false;
		}
	}

	/**
	 * Direct-pointer handler: touch events go to the canvas in full-frame coordinates with the
	 * button down, and trackball events are refused. Other keys take the default key path.
	 */
	public class MouseMode implements AbstractInputHandler {

		public MouseMode() {

		}

		public boolean onKeyDown(int keyCode, KeyEvent evt) {
			boolean result = true;
			Log.d(TAG, "MouseMode onKeyDown7 keyCode " + keyCode);
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				break;
			default:
				result = defaultKeyDownHandler(keyCode, evt);
			}
			return result;
		}

		public boolean onKeyUp(int keyCode, KeyEvent evt) {
			boolean result = true;
			Log.d(TAG, "lsc, onKeyUp");
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				inputHandler = getInputHandlerById(R.id.itemInputPan);
				connection.setInputMode(inputHandler.getName());
				updateMenuChecks();
				break;
			default:
				result = defaultKeyUpHandler(keyCode, evt);
			}
			return result;
		}

		public boolean onTouchEvent(MotionEvent evt) {
			Log.d(TAG, "lsc, onTouchEvent3");
			vncCanvas.changeTouchCoordinatesToFullFrame(evt);
			// When the canvas does not take the event it falls back to Activity.onTouchEvent.
			return vncCanvas.processPointerEvent(evt, true) ? true : VncCanvasActivity.super
					.onTouchEvent(evt);
		}

		public CharSequence getHandlerDescription() {
			return getResources().getText(R.string.input_mode_mouse);
		}

		public boolean onTrackballEvent(MotionEvent evt) {
			return false;
		}

		public String getName() {
			return "MOUSE";
		}
	}

	public class DPadPanTouchMouseMode implements AbstractInputHandler {
		/**
		 * True while an arrow key is held, so key repeats do not start a second panner run;
		 * cleared on key up.
		 */
		private boolean panning;

		public DPadPanTouchMouseMode() {
			super();
		}

		public boolean onKeyDown(int keyCode, KeyEvent evt) {
			Log.d(TAG, "DPadPanTouchMouseMode onKeyDown keyCode " + keyCode);
			boolean result = true;
			int dx = 0, dy = 0;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				dx = -1;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				dx = 1;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				dy = -1;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				dy = 1;
				break;
			default:
				// Other keys take the default key path; dx and dy stay zero so no pan starts.
				result = defaultKeyDownHandler(keyCode, evt);
				dx = 0;
				dy = 0;
			}

			// Only the first press of a held arrow starts the panner. Each update adds 2 ×
			// elapsedMS / 50 in the key's direction, truncated to int, and stops adding on an axis
			// once its speed reaches 500: 100 ms adds 4, while under 25 ms adds 0 after the cast.
			// A one-pixel pan is also made at once.
			if ((dx != 0 || dy != 0) && !panning) {
				panning = true;
				final int moveX = dx;
				final int moveY = dy;
				panner.start(dx, dy, new Panner.VelocityUpdater() {
					public boolean updateVelocity(PointF v, long elapsedMS) {
						double pps = 2.0 * elapsedMS
								/ 50.0;
						if (Math.abs(v.x) < 500)
							v.x += (int) (moveX * pps);
						if (Math.abs(v.y) < 500)
							v.y += (int) (moveY * pps);
						return true;
					}
				});
				vncCanvas.pan(dx, dy);
			}
			return result;
		}

		public boolean onKeyUp(int keyCode, KeyEvent evt) {
			Log.d(TAG, "lsc, onKeyUp" + keyCode + ", " + evt);
			boolean result = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Releasing any arrow stops the panner and clears panning, even when a different
				// arrow is still held.
				panner.stop();
				panning = false;
				break;
			default:
				result = defaultKeyUpHandler(keyCode, evt);
				break;
			}
			return result;
		}

		public boolean onTouchEvent(MotionEvent evt) {
			Log.d(TAG, "lsc, onTouchEvent4");
			vncCanvas.changeTouchCoordinatesToFullFrame(evt);
			return vncCanvas.processPointerEvent(evt, true) ? true : VncCanvasActivity.super
					.onTouchEvent(evt);
		}

		public CharSequence getHandlerDescription() {
			return getResources().getText(
					R.string.input_mode_dpad_pan_touchpad_mouse);
		}

		public boolean onTrackballEvent(MotionEvent evt) {
			return false;
		}

		public String getName() {
			return "DPAD_PAN_TOUCH_MOUSE";
		}
	}

	/**
	 * Loading dialog shown by the file button; dismissed in onPause or by the polling thread when
	 * the channel never became ready.
	 */
	ProgressDialog progressDialog;

	/**
	 * Both edges count as inside: for Rect(100, 900, 220, 980), x = 220 hits. The event's own
	 * coordinates are compared directly with the rectangle.
	 */
	public boolean CollisionArea(float offsetX, float offsetY, Rect area) {

		if (offsetX < area.left || offsetX > area.right)
			return false;

		if (offsetY < area.top || offsetY > area.bottom)
			return false;

		return true;
	}

	/**
	 * Builds a Rect from a corner and a size: (100, 900, 120, 80) gives left 100, top 900, right
	 * 220, bottom 980.
	 */
	public Rect getButtonArea(int left, int top, int width, int height) {
		Rect area = new Rect();

		area.set(left, top, left + width, top + height);

		return area;
	}

	/**
	 * Copies the three option flags into the configurationBean singleton and sends them to the
	 * remote side. The changed flag is raised only around sendOptionChangeMsg, and repaints are
	 * off while it runs. A refresh is requested only when the background option is on; with no
	 * singleton nothing happens.
	 */
	protected void setOptionPreference() {
		configurationBean instance = configurationBean.getInstance();

		if (instance != null) {
			vncCanvas.disableRepaints();

			instance.setShareBackground(shareBackground);
			instance.setLockRemotePC(lockRemotePC);
			instance.setOptimize(optimize);

			instance.setChanged(true);

			if (shareBackground == true)
				vncCanvas.setIsRefresh(shareBackground);
			vncCanvas.sendOptionChangeMsg(instance);
			instance.setChanged(false);

			vncCanvas.enableRepaints();
			
		}
	}


	/**
	 * Receives soft-input results on the hidden edit text's handler; both result codes are
	 * accepted and nothing further is done.
	 */
	public class SoftInputResultReceiver extends ResultReceiver {

		public SoftInputResultReceiver() {
			super(hiddenEditText.getHandler());
		}

		protected void onReceiveResult(int resultCode, Bundle resultData) {

			super.onReceiveResult(resultCode, resultData);
			switch (resultCode) {
			case InputMethodManager.RESULT_SHOWN:
				break;
			case InputMethodManager.RESULT_HIDDEN:
				break;
			}
		}
	}



	/**
	 * Looks up the toolbar and mouse button views and attaches their click handlers. It uses
	 * findViewById, so it must run after setContentView, and the handlers read fields that
	 * onCreate sets before calling it.
	 */
	public void mainButtonSetting() {
		fitScaleButton = ((ImageButton) findViewById(R.id.button_fitscale));
		refreshButton = ((ImageButton) findViewById(R.id.button_refresh));
		monitorButton = ((ImageButton) findViewById(R.id.button_monitor));
		keyboardButton = ((ImageButton) findViewById(R.id.button_keyboard));
		mouseButton = ((ImageButton) findViewById(R.id.button_mouse));
		optionButton = ((ImageButton) findViewById(R.id.button_option));
		closeButton = ((ImageButton) findViewById(R.id.button_close));
		fileButton = ((ImageButton) findViewById(R.id.button_file));
		menuOffButton = ((ImageButton) findViewById(R.id.button_menuoff));
		menuOnButton = ((ImageButton) findViewById(R.id.button_menuon));

		leftMouseButtonView = ((ImageView) findViewById(R.id.buttonleft));
		rightMouseButtonView = ((ImageView) findViewById(R.id.buttonright));
		keyLayout = ((RelativeLayout) findViewById(R.id.keylayout));

		fitScaleButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// setModes re-reads the input mode and scale mode stored in connection and applies
				// them again.
				setModes();

			}
		});

		refreshButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Marks the next frame as a refresh and asks the canvas for a frame update.
				vncCanvas.setIsRefresh(true);
				vncCanvas.requestFrameUpdate();
			}
		});

		monitorButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Toggles between monitors 0 and 1 only and swaps the icon to match, then stores
				// the choice in the canvas configuration and sends both the monitor change and the
				// resolution info message for it.
				if (selectedMonitor == 0) {
					selectedMonitor = 1;
					monitorButton
							.setImageResource(R.drawable.main_button_monitor2);
				} else {
					selectedMonitor = 0;
					monitorButton
							.setImageResource(R.drawable.main_button_monitor);
				}

				vncCanvas.configure.setSelectMonotor(selectedMonitor);
				vncCanvas.sendMonitorChangeMsg(selectedMonitor);
				vncCanvas.sendResolutionInfoMsg(selectedMonitor);
			}
		});

		keyboardButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "buttonKeyboard " + jallanorKeyboard.isVisible() + " "
						+ jallanorKeyboard.getHeight() + " "
						+ keyLayout.getHeight());
				
				// The remote input language is requested each time the keyboard is opened.
				vncCanvas.requestLanguageInfoMsg();
				
				jallanorKeyboard.showKeyboard(v);
				
				keyLayout.bringToFront();
				keyLayout.setVisibility(View.VISIBLE);
				mainMenuLayout.setVisibility(View.INVISIBLE);

				// measure(0, 0) passes UNSPECIFIED specs, so the layout reports its natural height
				// even before it has been laid out; that height is handed to the canvas as the
				// keyboard height.
				keyLayout.measure(0, 0);
				int width = keyLayout.getMeasuredWidth();
				int height = keyLayout.getMeasuredHeight();
				Log.d(TAG, "buttonKeyboard's width, height " + width + " "
						+ height);

				vncCanvas.setKeyboardHeight(height);

			}
		});

		mouseButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				try {
					// A true flag means the trackpad with on-screen buttons is active: switch to
					// the zoom handler and hide the mouse layouts. Otherwise switch back to the
					// trackpad handler and show them. The chosen mode name is stored in connection
					// and announced in a toast, and any exception is only logged.
					if (FLAG_IsMouseToggle == true) {
						AbstractInputHandler inputMode = getInputHandlerById(R.id.itemInputTouchPanZoomMouse);

						if (inputMode != null) {
							inputHandler = inputMode;
							connection.setInputMode(inputMode.getName());
							if (inputMode.getName().equals(TOUCHPAD_MODE))
								connection.setFollowMouse(true);
							showPanningState();
						}

						mouseLayout.setVisibility(View.INVISIBLE);
						mouseButtonLayout.setVisibility(View.INVISIBLE);
						
						mouseButton.setImageResource(R.drawable.main_button_input_touchpad);
						FLAG_IsMouseToggle = false;
					} else
					
					{
						AbstractInputHandler inputMode = getInputHandlerById(R.id.itemInputTouchpad);

						if (inputMode != null) {
							inputHandler = inputMode;
							connection.setInputMode(inputMode.getName());
							if (inputMode.getName().equals(TOUCHPAD_MODE))
								connection.setFollowMouse(true);
							showPanningState();
						}

						mouseLayout.setVisibility(View.VISIBLE);
						mouseButtonLayout.setVisibility(View.VISIBLE);
						
						mouseButton
								.setImageResource(R.drawable.main_button_input_direct);
					
						FLAG_IsMouseToggle = true;
					}
				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
				}

			}
		});

		optionButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				try {
					if (!configPopupShown) {
						optionButton.setImageResource(R.drawable.main_icon_03_on);

						// The popup fills the frame minus its margins: a third of the root width
						// on the left, the main menu's width on the right and 150 px top and
						// bottom. With a root width of 1200 the left margin is 400.
						FrameLayout.LayoutParams layoutParam = 
								new FrameLayout.LayoutParams(
										FrameLayout.LayoutParams.MATCH_PARENT,
										FrameLayout.LayoutParams.MATCH_PARENT);

						int rootWidth = v.getRootView().getWidth();
						int rootHeight = v.getRootView().getHeight();
						
						layoutParam.leftMargin = rootWidth / 3;
						layoutParam.bottomMargin = 150;
						layoutParam.rightMargin = mainMenuLayout.getWidth();
						layoutParam.topMargin = 150;
						layoutParam.gravity = Gravity.TOP;

						configPopup.setLayoutParams(layoutParam);

						canvasFrame.addView(configPopup);
						configPopup.show();
						configPopupShown = true;
					} else {
						// A second press plays the fade-out through saveConfig and detaches the
						// popup from the frame.
						configPopup.saveConfig();
						canvasFrame.removeView(configPopup);

						configPopupShown = false;
						optionButton.setImageResource(R.drawable.main_icon_03);
					}
				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
				}

			}
		});

		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {

				// Closing asks for confirmation; the dialog's dismissal goes to onDismiss, which
				// ends the session only when confirmed.
				showJallanorDialog(disconnectMessage);

			}
		});

		fileButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// File transfer needs RfbProto.getFileFlag(), and fileTransferActive allows only
				// one transfer at a time.
				if (RfbProto.getFileFlag()) {
					if (fileTransferActive) {
						Toast.makeText(
								getApplicationContext(),
								getResources().getText(
										R.string.toast_alreadyTransfer), Toast.LENGTH_SHORT)
								.show();
						return;
					}

					progressDialog = ProgressDialog.show(
							VncCanvasActivity.this, "", getResources()
									.getString(R.string.progress_fileLoading),
							true);
					new Thread(new Runnable() {

						public void run() {
							if (vncCanvas.fileTransfer == null) {
								// Asks the canvas to open the command socket when no transfer
								// channel exists yet; the loop below waits for fileTransfer to
								// appear and connect.
								vncCanvas.requestCreateCommandSocket();
							}
							// Polls once a second on a background thread for up to 30 seconds. An
							// interrupted sleep is ignored and the loop goes on. The loading
							// dialog is dismissed in onPause when FileTransferActivity comes up,
							// or here with a toast when the channel never became ready.
							int tries = 0;
							while ((vncCanvas.fileTransfer == null
									|| !vncCanvas.fileTransfer.connected) && tries++ < 30) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
							}
							if (vncCanvas.fileTransfer == null || !vncCanvas.fileTransfer.connected) {
								runOnUiThread(new Runnable() {
									public void run() {
										progressDialog.dismiss();
										Toast.makeText(getApplicationContext(), R.string.dialog_fileTransfer_error_prepare,
												Toast.LENGTH_SHORT).show();
									}
								});
								return;
							}
							Intent intent = new Intent(VncCanvasActivity.this,
									FileTransferActivity.class);
							// CLEAR_TOP with SINGLE_TOP reuses a FileTransferActivity already in
							// the task instead of stacking another copy.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP
									| Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);

						}
					}).start();
				} else {
					Toast.makeText(
							getApplicationContext(),
							getResources()
									.getString(R.string.toast_version_file),
							Toast.LENGTH_LONG).show();
				}

			}
		});
		
		menuOffButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				// Hiding the menu shows the small button that brings it back, and that button
				// hides itself again.
				mainMenuLayout.setVisibility(View.INVISIBLE);
				menuOnButton.setVisibility(View.VISIBLE);
			}
		});
		
		menuOnButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				mainMenuLayout.setVisibility(View.VISIBLE);
				menuOnButton.setVisibility(View.INVISIBLE);
			}
		});

	}

	/**
	 * Uses the application context saved in onCreate.
	 */
	public void showToastMessage(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Clears the stored PC directory state, then, when file transfer is supported, calls
	 * onDisconnected on the observer if one is set. When none is set it only fetches one from the
	 * application and notifies nothing. The activity finishes either way.
	 */
	private void exitActivity() {
		fileTransferApp.setCurrentPCDir(null);
		fileTransferApp.backDir = null;
		if (RfbProto.getFileFlag() == true) {
			if (fileTransferObserver == null) {
				fileTransferObserver = fileTransferApp.getFileTransferObserver();
			} else {
				fileTransferObserver.onDisconnected();
			}
		}

		finish();
	}

	public void onDismiss(DialogInterface dialog) {
		// Dialogs are told apart by their toString() text. A "jallanor" dialog is cast to
		// ConfirmDialog, so any other dialog type with that text would throw. A dialog that is not
		// confirmed still exits when kms was unavailable at startup.
		if (dialog.toString().equals("jallanor")) {
			new ConfirmDialog(this);
			// A confirmed dialog releases the file transfer manager and closes the connection
			// before the activity exits.
			if (((ConfirmDialog) dialog).isConfirmed()) {
				if (vncCanvas != null) {
					FileTransferManager.release();
					vncCanvas.closeConnection();
				}
				exitActivity();

			} else {
				if (kmsUnavailable) {
					exitActivity();
				}
			}
		} else if (dialog.toString().equals("alert")) {
			// An alert dismissal always closes the connection, when there is one, and exits.
			if (vncCanvas != null) {
				FileTransferManager.release();
				vncCanvas.closeConnection();
			}
			exitActivity();
		}
	}

	public VncCanvas vncCanvas;

	/**
	 * The most recent confirmation dialog; each showJallanorDialog call replaces it.
	 */
	private ConfirmDialog jallanorDialog;

	private RelativeLayout canvasFrame;
	private LinearLayout mainMenuLayout;
	private RelativeLayout keyLayout;

	private ConnectionBean connection;


	// if we're in dpad pan mode, the coordinates touch has panned to
	float touchStartX;
	float touchStartY;

	/**
	 * Whether the trackball is held down; onTrackballEvent sets it and handleTrackballEvent sends
	 * it as the button state.
	 */
	boolean trackballPressed;

	// panner for key-inertia pan
	Panner panner;

	CustomKeyboardView jallanorKeyboard;

	public ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;

	private InputMethodManager inputMethodManager;

	private EditTextBox hiddenEditText;

	private int deviceWidth;
	private int deviceHeight;

	private View progressView;

	/**
	 * Parallel to inputModeIds: slot i holds the handler for inputModeIds[i] once created, so each
	 * mode keeps one instance and its gesture state across switches.
	 */
	private AbstractInputHandler[] inputHandlerCache;

	private FrameLayout progressLayout;

	/**
	 * Size of one on-screen mouse button, measured in onResume; both button areas use it.
	 */
	int buttonWidth, buttonHeight;

	/**
	 * Toggle state of the on-screen ctrl, alt and shift keys; the text watcher flips each together
	 * with its bit in systemKeyState.
	 */
	boolean ctrlKeyOn = false;
	boolean altKeyOn = false;
	boolean shiftKeyOn = false;
	boolean fnKeyOn = false;
	boolean extraKeyOn = false;

	/**
	 * Bit set for modifiers: 4 with ctrl, 2 with alt, 1 with shift. Key events read it.
	 */
	int systemKeyState = 0x00;

	/**
	 * Window-space rectangles of the on-screen left and right mouse buttons, null until the
	 * runnable posted in onResume runs.
	 */
	Rect buttonLeftArea, buttonRightArea;

	/**
	 * Registered in onCreate and unregistered in onDestroy when the activity is finishing.
	 */
	private BroadcastReceiver networkReceiver;

	/**
	 * Limits the network-change dialog to once per activity instance.
	 */
	private boolean networkChangeShown;

	private AlertDialog.Builder fileTransferDialogBuilder;

	private AlertDialog.Builder alertDialogBuilder;

	private FileTransferListener fileTransferObserver;

	/**
	 * True from the start of a transfer or an existing-file question until hideProgressView or a
	 * cancel answer; while true, the file button refuses to start another transfer.
	 */
	private boolean fileTransferActive = false;

	private ArrayList<FileData> fileDataList;

	/**
	 * Value of the "request" extra from the last file intent: 0 starts a send, 17 a receive.
	 */
	private int requestType;

	private ArrayList<PCFileData> pcFileDataList;

	private Resources resources;

	private FileTransferApplication fileTransferApp;

	private String disconnectMessage;

	/**
	 * Set by onFileCnt when the last file's count arrives; onProgress then hides the overlay at
	 * 100%.
	 */
	private boolean transferFinished;

	// Settings values
	private boolean shareBackground;
	private boolean lockRemotePC;
	private boolean optimize;

	/**
	 * Resolution last shown or picked in the popup; reset to the framebuffer size whenever the
	 * popup opens a list or steps back.
	 */
	private int resolutionWidth;
	private int resolutionHeight;
	private String resolutionLabel;

	private String colorModelName;
	private int selectedResolutionIndex;

	private int selectedColorIndex;

	/**
	 * Zero-based monitor index, shown to the user as index + 1.
	 */
	private int selectedMonitor;

	private int totalMonitors;

	// transferType 16 : send , 17 : receive
	private int transferType;
	private ProgressBar fileProgressBar;
	private TextView fileNameText;
	private TextView percentageText;
	private TextView progressText;

	private ImageView progressImage;
	private LayoutInflater layoutInflater;

	private Button transferCancelButton;

	private TextView progressTitleText;

	private String transferTitle;

	/**
	 * Writes the "current" int from a message's data into progressText as a percentage; it is
	 * bound to the thread that creates the activity.
	 */
	final Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			int progress = msg.getData().getInt("current");

			progressText.setText(progress + "%");
		}
	};

	public static final String TOUCH_ZOOM_MODE = "TOUCH_ZOOM_MODE";
	public static final String FIT_SCREEN_NAME = "FIT_SCREEN";
	public static final String TOUCHPAD_MODE = "TOUCHPAD_MODE";

	/**
	 * The three ids getInputHandlerById can build a handler for. The order is the search order of
	 * getInputHandlerByName, and onCreate starts on the touchpad id.
	 */
	private static final int[] inputModeIds = { R.id.itemInputFitToScreen,
			R.id.itemInputTouchpad, R.id.itemInputTouchPanZoomMouse };

	/**
	 * Looks up the handler for the input mode name stored in connection, with the zoom handler for
	 * unknown names, applies the scaling chosen by the stored scale mode, and only then installs
	 * the handler.
	 */
	public void setModes() {
		AbstractInputHandler handler = getInputHandlerByName(connection
				.getInputMode());
		AbstractScaling.getByScaleType(connection.getScaleMode())
				.setScaleTypeForActivity(this);
		inputHandler = handler;
	}

	public ConnectionBean getConnection() {
		return connection;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialogs shown through the activity's dialog mechanism that implement ConnectionSettable
		// get the current connection each time they are prepared.
		if (dialog instanceof ConnectionSettable)
			((ConnectionSettable) dialog).setConnection(connection);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		Log.d(TAG, "onConfigurationChanged");

	}

	/**
	 * Enables each menu item the current scaling allows and checks the one whose handler is
	 * active. Does nothing while menuItems or vncCanvas.scaling is null.
	 */
	void updateMenuChecks() {
		if (menuItems != null && vncCanvas.scaling != null) {
			for (MenuItem item : menuItems) {
				item.setEnabled(vncCanvas.scaling.isValidInputMode(item
						.getItemId()));
				if (getInputHandlerById(item.getItemId()) == inputHandler)
					item.setChecked(true);
			}
		}
	}

	/**
	 * Finds id's slot in inputModeIds and builds that handler on first use; an id outside the list
	 * returns null. The handler constructors read vncCanvas.handler, so the first call for an id
	 * must come after vncCanvas is set.
	 */
	public AbstractInputHandler getInputHandlerById(int id) {
		if (inputHandlerCache == null) {
			inputHandlerCache = new AbstractInputHandler[inputModeIds.length];
		}
		AbstractInputHandler result = null;
		for (int index = 0; index < inputModeIds.length; index++) {
			if (inputModeIds[index] == id) {
				if (inputHandlerCache[index] == null) {
					switch (id) {
					case R.id.itemInputTouchPanZoomMouse:
						inputHandlerCache[index] = new ZoomInputHandler();
						break;
					case R.id.itemInputTouchpad:
						inputHandlerCache[index] = new TrackpadInputHandler();
						break;
					case R.id.itemInputFitToScreen:
						inputHandlerCache[index] = new FitToScreenMode();
						break;
					}
				}
				result = inputHandlerCache[index];
				break;
			}
		}

		return result;
	}

	/**
	 * Walks inputModeIds in order, creating each handler as it goes, until one's getName() equals
	 * name. "FIT_SCREEN" matches the first slot; an unknown name or null ends with the zoom
	 * handler.
	 */
	public AbstractInputHandler getInputHandlerByName(String name) {
		AbstractInputHandler result = null;
		for (int id : inputModeIds) {
			result = getInputHandlerById(id);
			if (result.getName().equals(name)) {
				break;
			}
			result = null;
		}
		if (result == null)
			result = getInputHandlerById(R.id.itemInputTouchPanZoomMouse);
		return result;
	}

	/**
	 * Compares by identity with the cached handlers; any other handler, null included, maps to the
	 * zoom id.
	 */
	public int getModeIdFromHandler(AbstractInputHandler handler) {
		for (int id : inputModeIds) {
			if (handler == getInputHandlerById(id))
				return id;
		}
		return R.id.itemInputTouchPanZoomMouse;
	}

	/**
	 * Back is handled in order: hide the keyboard if it is visible, then close or step back in the
	 * settings popup. Only when neither was open does back ask to disconnect. Back is always
	 * reported consumed, and every other key goes to the active input handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		Log.i(TAG, "onKeyDown1 keyCode" + keyCode);
		boolean result = true;
		boolean hasDisconnect = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			boolean isFocused = true;
			if (jallanorKeyboard.isVisible()) {
				jallanorKeyboard.hideKeyboard();
				keyLayout.setVisibility(View.INVISIBLE);
				mainMenuLayout.setVisibility(View.VISIBLE);
				vncCanvas.setKeyboardHeight(0);
				
				isFocused = false;
			}

			if (configPopupShown) {
				if (configPopup.getIsConfig()) {
					configPopup.switcherBack();
				} else {
					configPopup.saveConfig();
					canvasFrame.removeView(configPopup);
					configPopupShown = false;
					optionButton.setImageResource(R.drawable.main_icon_03);
				}
			} else {
				if (isFocused)
					hasDisconnect = true;
			}

			if (hasDisconnect) {
				showJallanorDialog(disconnectMessage);
			}

			break;
		default:
			result = inputHandler.onKeyDown(keyCode, evt);
		}

		return result;

	}

	/**
	 * With optimize on, the ratios are taken against a fixed 1024 × 768 frame, otherwise against
	 * the remote framebuffer, which must already be known. The smaller ratio wins: a 1920 × 1080
	 * display with optimize gives 1.875 and 1.40625, so fitScale = 1.40625. deviceWidth and
	 * deviceHeight are later replaced in onResume by canvasFrame's size.
	 */
	public void getScreenSpec() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		density = metrics.density;

		deviceWidth = metrics.widthPixels;
		deviceHeight = metrics.heightPixels;
		float heightScale;
		float widthScale;
		if (configuration.IsOptimize()) {
			widthScale = deviceWidth / 1024.0f;
			heightScale = deviceHeight / 768.0f;
		} else {
			widthScale = deviceWidth / (float) vncCanvas.rfb.framebufferWidth;
			heightScale = deviceHeight
					/ (float) vncCanvas.rfb.framebufferHeight;
		}

		fitScale = (widthScale > heightScale ? heightScale : widthScale);
		
		Log.i(TAG, "deviceDip" + density + " Pixels " + metrics.widthPixels
				+ " height " + metrics.heightPixels + " fitScale " + fitScale);

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent evt) {

		// Menu key release keeps the platform behaviour; every other release, back included, goes
		// to the input handler.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return super.onKeyUp(keyCode, evt);
		}

	
		return inputHandler.onKeyUp(keyCode, evt);
	}

	public void showPanningState() {
		Toast.makeText(this, inputHandler.getHandlerDescription(),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onTrackballEvent(MotionEvent evt) {
		// The pressed state is tracked before the event is handed on, so the handler sees the
		// current button state.
		switch (evt.getAction()) {
		case MotionEvent.ACTION_DOWN:
			trackballPressed = true;
			break;
		case MotionEvent.ACTION_UP:
			trackballPressed = false;
			break;
		default:
			break;
		}

		return inputHandler.onTrackballEvent(evt);
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		return inputHandler.onTouchEvent(evt);
	}

	/**
	 * The canvas gets the first chance at a key; only keys it declines reach Activity.onKeyDown.
	 */
	public boolean defaultKeyDownHandler(int keyCode, KeyEvent evt) {
		if (vncCanvas.processLocalKeyEvent(keyCode, evt)) {

			return true;
		}
		return VncCanvasActivity.super.onKeyDown(keyCode, evt);
	}

	public boolean defaultKeyUpHandler(int keyCode, KeyEvent evt) {
		if (vncCanvas.processLocalKeyEvent(keyCode, evt))
			return true;
		return VncCanvasActivity.super.onKeyUp(keyCode, evt);
	}

	/**
	 * Pans by the finger's movement since the last event: DOWN records the start, MOVE pans and
	 * moves the start to the current point, UP pans the rest. Always returns true.
	 */
	public boolean touchPan(MotionEvent evt) {
		Log.d(TAG, "lsc, touchPan");

		switch (evt.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStartX = evt.getX();
			touchStartY = evt.getY();
			break;
		case MotionEvent.ACTION_UP:
			panWithEvent(evt);
			break;
		case MotionEvent.ACTION_MOVE:
			panWithEvent(evt);
			touchStartX = evt.getX();
			touchStartY = evt.getY();
			break;
		}

		return true;
	}

	/**
	 * dx and dy are start minus current, so a finger moved from x = 300 to x = 280 gives dx = 20.
	 */
	private boolean panWithEvent(MotionEvent evt) {
		int dx;
		int dy;
		Log.d(TAG, "lsc, pan ");
		float x = evt.getX();
		float y = evt.getY();
		dx = (int) (touchStartX - x);
		dy = (int) (touchStartY - y);
		Log.d(TAG, "lsc, pan : " + vncCanvas.pan(dx, dy));
		return vncCanvas.pan(dx, dy);
	}

	/**
	 * Accelerates a trackball movement delta.
	 */
	static private int accelerate(double change) {
		// 6.01 times the magnitude is raised to the power 2.5 and truncated, with the sign kept:
		// 0.5 gives 3.005^2.5 ≈ 15.65, so 15, while 0.1 gives about 0.28, so 0 and no movement.
		int direction = (change < 0.0) ? -1 : 1;
		return direction * (int) Math.pow(Math.abs(change) * 6.01, 2.5);
	}

	/**
	 * Moves the event so its location becomes the remote mouse position plus the accelerated
	 * delta, then sends it with the trackball's pressed state; if the canvas declines it,
	 * Activity.onTouchEvent gets it. A delta of 0.5 in x with mouseX 400 puts the event at x =
	 * 415.
	 */
	boolean handleTrackballEvent(MotionEvent evt) {
		int dx = accelerate(evt.getX());
		int dy = accelerate(evt.getY());
		evt.offsetLocation(dx + vncCanvas.mouseX - evt.getX(), dy
				+ vncCanvas.mouseY - evt.getY());
		return vncCanvas.processPointerEvent(evt, trackballPressed) ? true : super
				.onTouchEvent(evt);
	}

	/**
	 * Settings panel placed over the canvas by the option button. A ViewSwitcher holds two
	 * containers, one for the main list and one for a resolution, color or monitor sub-list.
	 * Opening a sub-list pushes a new ListView onto viewStack, and showNextView moves it into the
	 * other container, slides it in and sets switching. switcherBack slides back and clears
	 * switching, and getIsConfig reports switching, so callers step back when it is true and close
	 * the popup when it is false.
	 */
	public class ShowConfigPopup extends LinearLayout implements
			CompoundButton.OnCheckedChangeListener {
		private LinearLayout popupContainer;
		private ViewSwitcher popupSwitcher;
		private Context popupContext;
		private boolean switching;
		final private String logTag = "ShowConfigPopup";

		private Stack viewStack;
		private View configView;

		private TextView resolutionText;
		private TextView colorText;
		private TextView monitorText;

		private RelativeLayout resolutionRow;
		private RelativeLayout colorRow;
		private RelativeLayout monitorRow;

		private RelativeLayout refreshRow;
		private RelativeLayout fitScaleRow;
		private RelativeLayout optimizeRow;

		private RelativeLayout keyboardKoreanRow;
		private RelativeLayout keyboardEnglishRow;

		private CheckBox desktopCheck;
		private CheckBox pcLockCheck;
		private CheckBox optimizeCheck;

		private Animation slideInRight;
		private Animation slideOutLeft;
		private Animation slideInLeft;
		private Animation slideOutRight;

		private View pendingView;

		private final int popupId;

		/**
		 * Lists the canvas's resolution data as "W X H" strings and checks the entry equal to the
		 * current framebuffer size; with no match nothing is checked.
		 */
		public void changeResolution() {
			resolutionWidth = vncCanvas.rfb.framebufferWidth;
			resolutionHeight = vncCanvas.rfb.framebufferHeight;
			ArrayList<String> strings = new ArrayList<String>();
			int checkedItem = -1;
			for (int count = 0; count < vncCanvas.arrayResolutionData.size(); count++) {
				String resolution = vncCanvas.arrayResolutionData.get(count)
						.getWidth()
						+ " X "
						+ vncCanvas.arrayResolutionData.get(count).getHeight();

				strings.add(resolution);

				if (resolution.equals(resolutionWidth + " X " + resolutionHeight)) {
					checkedItem = count;
				}
			}

			ListView listView = new ListView(popupContext);
			listView.setCacheColorHint(R.color.black);
			listView.setAdapter(new ArrayAdapter<String>(popupContext,
					R.layout.jallanor_list_item, android.R.id.text1, strings));
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setItemsCanFocus(false);
			if (checkedItem >= 0) {
				listView.setItemChecked(checkedItem, true);
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView parent, View view,
						int position, long id) {
					// A pick sends the new resolution for the stored monitor and recomputes
					// fitScale from the device size: 1280 × 800 against 1920 × 1080 gives
					// min(0.667, 0.741) = 0.667. The popup stays on the list until the user steps
					// back.
					selectedResolutionIndex = position;

					resolutionWidth = vncCanvas.arrayResolutionData
							.get(position).getWidth();
					resolutionHeight = vncCanvas.arrayResolutionData
							.get(position).getHeight();

					selectedMonitor = vncCanvas.configure.getSelectMonotor();

					vncCanvas.sendChangeDiplayResolutionMsg(selectedMonitor,
							resolutionWidth, resolutionHeight);

					fitScale = Math.min((float) deviceWidth / resolutionWidth, (float) deviceHeight
							/ resolutionHeight);

					resolutionText.setText(resolutionWidth + " X "
							+ resolutionHeight);

				}
			});
			viewStack.push(listView);
			showNextView();
		}
		
		/**
		 * Offers every COLORMODEL value by its toString() name and checks the one the canvas is
		 * using.
		 */
		public void setColorModel() {		
			int checkedItem = -1;
			final String[] colorName = new String[COLORMODEL.values().length];
			for (int i = 0; i < colorName.length; i++) {
				COLORMODEL cm = COLORMODEL.values()[i];
				colorName[i] = cm.toString();
				if (vncCanvas.isColorModel(cm))
					checkedItem = i;
			}

			ListView listView = new ListView(popupContext);
			listView.setCacheColorHint(R.color.black);
			listView.setAdapter(new ArrayAdapter<String>(popupContext,
					R.layout.jallanor_list_item, android.R.id.text1, colorName));
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			listView.setItemsCanFocus(false);

			listView.setItemChecked(checkedItem, true);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView parent, View view,	int position, long id) {
					// Repaints are off while the color model changes; afterwards a refresh with
					// zlib encoding is requested so the screen is redrawn in the new format. The
					// choice is also stored in connection by its nameString().
					vncCanvas.disableRepaints();
					
					selectedColorIndex = position;
					colorModelName = colorName[position];
					colorText.setText(colorModelName);

					COLORMODEL cm = COLORMODEL.values()[position];
					if (cm.bpp() == 1)
						Log.d(logTag, "lsc, bpp() is 1");
					vncCanvas.setColorModel(cm);
					connection.setColorModel(cm.nameString());
					
					vncCanvas.enableRepaints();					

					vncCanvas.setIsRefresh(true);
					vncCanvas.setPreferredEncoding(RfbProto.EncodingZlib);
					vncCanvas.requestFrameUpdate();
				}
			});
			viewStack.push(listView);
			showNextView();

		}
		
		/**
		 * Monitors are numbered from 1 for display, the first with the primary suffix. A pick
		 * stores the index in the canvas configuration and sends the monitor change and resolution
		 * info messages.
		 */
		public void setMonitor() {
			ArrayList<String> strings = new ArrayList<String>();
			totalMonitors = vncCanvas.configure.getTotalMonotor();
			for (int count = 0; count < totalMonitors; count++) {

				if (count == 0) {
					strings.add((count + 1)
							+ getResources().getString(
									R.string.menu_monitor_number_primary));
				} else {
					strings.add((count + 1)
							+ getResources().getString(
									R.string.menu_monitor_number));
				}
			}

			ListView listView = new ListView(popupContext);
			listView.setCacheColorHint(R.color.black);
			listView.setAdapter(new ArrayAdapter<String>(popupContext,
					R.layout.jallanor_list_item, android.R.id.text1, strings));
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setItemsCanFocus(false);

			listView.setItemChecked(selectedMonitor, true);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView parent, View view,
						int position, long id) {
					selectedMonitor = position;
					vncCanvas.configure.setSelectMonotor(selectedMonitor);

					vncCanvas.sendMonitorChangeMsg(selectedMonitor);
					vncCanvas.sendResolutionInfoMsg(selectedMonitor);

					monitorText.setText((selectedMonitor + 1)
							+ getResources().getString(
									R.string.menu_monitor_number));
				}
			});
			viewStack.push(listView);
			showNextView();
		}

		/**
		 * Inflates the popup frame and puts the config scroll view into the switcher's current
		 * container as configView. Each check box writes the activity's matching field and calls
		 * setOptionPreference at once. It reads density and vncCanvas.rfb, so it must be built
		 * after getScreenSpec and the canvas setup.
		 */
		public ShowConfigPopup(Context context) {
			super(context);
			viewStack = new Stack();
			popupId = 1010;
			popupContext = context;

			this.setBackgroundDrawable(null);

			final LayoutInflater inflater = (LayoutInflater) popupContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int popupWidth = (int) (400 / density);
			View v = inflater.inflate(R.layout.popup, null, false);
			addView(v, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			popupSwitcher = (ViewSwitcher) v
					.findViewById(R.id.popup_switcher);
			popupContainer = (LinearLayout) popupSwitcher
					.getCurrentView();

			ScrollView configScroll = (ScrollView) inflater.inflate(R.layout.config,
					null, false);
			popupContainer.addView(configScroll, new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			configView = configScroll;

			Activity activity = (Activity) popupContext;
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			resolutionText = (TextView) findViewById(R.id.resolution_text);
			colorText = (TextView) findViewById(R.id.color_text);

			resolutionRow = (RelativeLayout) findViewById(R.id.config_resolution);
			colorRow = (RelativeLayout) findViewById(R.id.config_color);
			monitorRow = (RelativeLayout) findViewById(R.id.config_monitor);
			refreshRow = (RelativeLayout) findViewById(R.id.config_refresh);
			fitScaleRow = (RelativeLayout) findViewById(R.id.config_fit_scale);
			optimizeRow = (RelativeLayout) findViewById(R.id.config_optimize);
			keyboardKoreanRow = (RelativeLayout) findViewById(R.id.config_keyboard_to_korean);
			keyboardEnglishRow = (RelativeLayout) findViewById(R.id.config_keyboard_to_english);

			desktopCheck = (CheckBox) findViewById(R.id.check_desktop);
			pcLockCheck = (CheckBox) findViewById(R.id.check_pc_lock);
			optimizeCheck = (CheckBox) findViewById(R.id.check_optimize);

			resolutionRow.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					changeResolution();
				}
			});

			colorRow.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					setColorModel();
				}
			});

			monitorRow.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					setMonitor();
				}
			});

			// setChecked runs before the listener is attached, so setting the initial state sends
			// nothing.
			desktopCheck.setChecked(shareBackground);
			desktopCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					shareBackground = isChecked;
					setOptionPreference();
				}
			});

			pcLockCheck.setChecked(lockRemotePC);
			pcLockCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView,
												boolean isChecked) {
					lockRemotePC = isChecked;
					setOptionPreference();
				}
			});

			optimizeCheck.setChecked(optimize);
			optimizeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					optimize = isChecked;
					setOptionPreference();
				}
			});

			refreshRow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					vncCanvas.setIsRefresh(true);
					vncCanvas.requestFrameUpdate();
				}
			});

			fitScaleRow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					setModes();
				}
			});

			keyboardKoreanRow.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					jallanorKeyboard.selectKeyboard(0);
				}
			});

			keyboardEnglishRow.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					jallanorKeyboard.selectKeyboard(1);
				}
			});

			// When checkSupportVersion() is false, the monitor, resolution and color rows are
			// hidden.
			if (!(vncCanvas.rfb.checkSupportVersion())) {
				monitorRow.setVisibility(View.GONE);
				resolutionRow.setVisibility(View.GONE);
				colorRow.setVisibility(View.GONE);
			}

			slideInRight = AnimationUtils.loadAnimation(popupContext,
					R.anim.slide_fadein_right);
			slideOutLeft = AnimationUtils.loadAnimation(popupContext,
					R.anim.slide_fadeout_left);
			slideInLeft = AnimationUtils.loadAnimation(popupContext,
					R.anim.slide_fadein_left);
			slideOutRight = AnimationUtils.loadAnimation(popupContext,
					R.anim.slide_fadeout_right);

			switching = false;
		}

		/**
		 * Refreshes the labels and check boxes from the canvas and the activity's fields each time
		 * the popup opens, then fades the popup in.
		 */
		public final void show() {
			switching = false;

			resolutionLabel = vncCanvas.rfb.framebufferWidth + " X "
					+ vncCanvas.rfb.framebufferHeight;

			resolutionText.setText(resolutionLabel);

						
			selectedResolutionIndex = 1;
			colorText = (TextView) findViewById(R.id.color_text);

			colorModelName = vncCanvas.getColorModel().toString();

			colorText.setText(colorModelName);

			monitorText = (TextView) findViewById(R.id.monitor_ctn_text);

			selectedMonitor = vncCanvas.configure.getSelectMonotor();

			monitorText.setText((selectedMonitor + 1)
					+ getResources()
							.getString(R.string.menu_monitor_number));

			desktopCheck.setChecked(shareBackground);
			pcLockCheck.setChecked(lockRemotePC);
			optimizeCheck.setChecked(optimize);

			viewStack.clear();
			LinearLayout nextContainer;
			LinearLayout currentContainer = (LinearLayout)popupSwitcher.getCurrentView();
			nextContainer = (LinearLayout)popupSwitcher.getNextView();

			// If a sub-list was left in the current container, both containers are emptied and
			// configView is put back, so the popup always opens on the main list.
			if (currentContainer.getChildAt(0) != configView) {
				currentContainer.removeAllViews();
				nextContainer.removeAllViews();
				currentContainer.addView(configView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				viewStack.push(configView);
			}
			
			((ImageView)findViewById(R.id.popup_arrow_down)).setVisibility(View.VISIBLE);
			
			View popupRoot = findViewById(R.id.popup_root);
			MarginLayoutParams params = (MarginLayoutParams)popupRoot.getLayoutParams();
			if (params == null)
				params = new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT);
			params.setMargins(0, 0, 0, (int)(13 / density));
			popupRoot.setLayoutParams(params);
			startAnimation(AnimationUtils.loadAnimation(popupContext, R.anim.fadein));
		}
		
		/**
		 * Pops the pending list and places it in the switcher's next container unless it is
		 * already there, then slides it in from the right.
		 */
		private void showNextView() {
			if (!viewStack.empty()) {
				switching = true;
				
				pendingView = (View)viewStack.pop();

				LinearLayout nextContainer = (LinearLayout)popupSwitcher.getNextView();
				if (pendingView != nextContainer.getChildAt(0)) {
					nextContainer.removeAllViews();
					nextContainer.addView(pendingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				}
			}
			
			popupSwitcher.setInAnimation(slideInRight);
			popupSwitcher.setOutAnimation(slideOutLeft);
			popupSwitcher.showNext();			
		}

		/**
		 * Slides back to the main list and resets the resolution label to the framebuffer size
		 * rather than the last picked value.
		 */
		public void switcherBack() {
			viewStack.clear();
			popupSwitcher.setInAnimation(slideInLeft);
			popupSwitcher.setOutAnimation(slideOutRight);
			popupSwitcher.showPrevious();
			switching = false;
			
			resolutionWidth = vncCanvas.rfb.framebufferWidth;
			resolutionHeight = vncCanvas.rfb.framebufferHeight;			
			resolutionLabel = resolutionWidth + " X " + resolutionHeight;
			

			resolutionText.setText(resolutionLabel);
		}

		/**
		 * Only clears switching and plays the fade-out; every setting was already sent when it was
		 * changed.
		 */
		public final void saveConfig() {
			switching = false;
			startAnimation(AnimationUtils.loadAnimation(popupContext, R.anim.fadeout));
		}

		public boolean getIsConfig() {
			return switching;
		}

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		}
	}

	/**
	 * Creates a new ConfirmDialog for each call and routes its dismissal to onDismiss, which exits
	 * when it was confirmed.
	 */
	public void showJallanorDialog(String message) {
		jallanorDialog = new ConfirmDialog(this, message);
		jallanorDialog.setOnDismissListener(this);

		if (!jallanorDialog.isShowing())
			jallanorDialog.show();

	}

	public void setBroadCastReceiver() {
		networkReceiver = new BroadcastReceiver() {

			// On each connectivity change, shows the network-change confirmation once when the
			// active network reports isFailover(); a null active network is ignored.
			public void onReceive(Context context, Intent intent) {

				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo activeNetInfo = connectivityManager
						.getActiveNetworkInfo();

				if (activeNetInfo != null) {
					if (activeNetInfo.isFailover() && !networkChangeShown) {
						String message = VncCanvasActivity.this
								.getResources().getString(
										R.string.network_change);
						showJallanorDialog(message);
						networkChangeShown = true;

					}
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(networkReceiver, intentFilter);
	}

	/**
	 * Builds and shows a non-cancelable dialog: 1000 is the cancelled notice with an OK that does
	 * nothing, 3000 asks to confirm a cancel. Any other number shows a dialog with the title only.
	 */
	private void showTransferDialog(int messageNum) {
		fileTransferDialogBuilder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT);
		fileTransferDialogBuilder.setTitle(R.string.app_name);
		switch (messageNum) {
		case 1000:

			fileTransferDialogBuilder.setMessage(getResources().getString(
					R.string.dialog_fileTransfer_cancel));

			fileTransferDialogBuilder.setPositiveButton(
					R.string.dialog_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			break;
		// asks to confirm cancelling the transfer
		case 3000:
			// The overlay is removed while the question is shown; hideProgressView also clears
			// fileTransferActive.
			hideProgressView();
			fileTransferDialogBuilder.setMessage(getResources().getString(
					R.string.dialog_fileTrnasfer_request_cancel));
			// Confirming sends onResumeRequest and then shows the cancelled notice (1000). Declining
			// brings the progress view back, turns cancel on again and also sends onResumeRequest with
			// the same transfer type.
			fileTransferDialogBuilder.setPositiveButton(
					R.string.dialog_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							fileTransferObserver.onResumeRequest(transferType);
							hideProgressView();
							fileTransferObserver.onTransferCancelled();
							showTransferDialog(1000);
						}
					});
			fileTransferDialogBuilder.setNegativeButton(
					R.string.dialog_cancel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {					
							showProgressView();
							transferCancelButton.setClickable(true);
							fileTransferObserver.onResumeRequest(transferType);
						}
					});
			break;

		}
		fileTransferDialogBuilder.setCancelable(false);
		fileTransferDialogBuilder.create().show();
	}

	@Override
	public void onShowDialog(int messageNum, String fileName) {
		alertDialogBuilder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
		alertDialogBuilder.setTitle(R.string.app_name);
		switch (messageNum) {
		case 1:
			hideProgressView();
			alertDialogBuilder.setMessage(fileName + getResources().getString(R.string.dialog_fileTransfer_error));

			alertDialogBuilder.setPositiveButton(
					R.string.dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int which) {
							fileTransferObserver.onDialogAnswer(1); // goes on with the next file
						}
					});
			break;

		case 2000:
			alertDialogBuilder.setMessage(getResources().getString(R.string.dialog_fileTransfer_error_send));

			alertDialogBuilder.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			break;

		case 2001:
			alertDialogBuilder.setMessage(getResources().getString(
					R.string.dialog_fileTransfer_error_receive));

			alertDialogBuilder.setPositiveButton(
					R.string.dialog_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			break;
		case 2002:
			alertDialogBuilder.setMessage(getResources().getString(
					R.string.dialog_fileTransfer_error_prepare));

			alertDialogBuilder.setPositiveButton(
					R.string.dialog_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			break;
		case 2003:
			alertDialogBuilder.setMessage(getResources().getString(
					R.string.dialog_fileTransfer_error_memory));

			alertDialogBuilder.setPositiveButton(
					R.string.dialog_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			break;
		case 2004:
			alertDialogBuilder.setMessage(getResources().getString(R.string.dialog_fileTransfer_error_list));
			alertDialogBuilder.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			break;
		case 2005:
			alertDialogBuilder.setMessage(getResources().getString(
					R.string.dialog_fileTransfer_error_newFolder));
			alertDialogBuilder.setPositiveButton(
					R.string.dialog_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			break;
		case 2007:
			alertDialogBuilder.setMessage(getResources().getString(
					R.string.dialog_fileTransfer_error_remove));
			alertDialogBuilder.setPositiveButton(
					R.string.dialog_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			break;
		case 2006:
			alertDialogBuilder.setMessage(getResources().getString(
					R.string.dialog_fileTransfer_error_rename));
			alertDialogBuilder.setPositiveButton(
					R.string.dialog_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			break;

		case 18:

			hideProgressView();
			// The transfer stays marked active while the question is open. Overwrite answers 20,
			// continue 19 and cancel 21, each with the check box's state; all three bring the
			// overlay back, and cancel also clears fileTransferActive.
			fileTransferActive = true;

			View view = LayoutInflater.from(this).inflate(R.layout.row_dialog_check, null);
			final CheckBox checkView = (CheckBox) view
					.findViewById(R.id.check_dialog);

			alertDialogBuilder.setMessage(fileName
					+ getResources().getString(
							R.string.dialog_fileTransfer_exist));

			alertDialogBuilder.setView(view);
			alertDialogBuilder.setPositiveButton(
					R.string.dialog_fileTransfer_overwite,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							
							Log.i(TAG,"File Transfer selected send type : overwrite");
													
							boolean isCheck = checkView.isChecked();
							fileTransferObserver.onExistingFileChoice(20,isCheck);
							showProgressView();
						}
					});

			alertDialogBuilder.setNeutralButton(
					R.string.dialog_fileTransfer_continue,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							Log.i(TAG,"File Transfer selected send type : continue");
								
							boolean isCheck = checkView.isChecked();

							showProgressView();

							fileTransferObserver.onExistingFileChoice(19,isCheck);
						}
					});
			alertDialogBuilder.setNegativeButton(
					R.string.dialog_cancel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							Log.i(TAG,"File Transfer selected send type : cancel");
							
							
							boolean isCheck = checkView.isChecked();

							fileTransferActive = false;

							showProgressView();

							fileTransferObserver.onExistingFileChoice(21,isCheck);
						}
					});

			break;

		case 1001:
			alertDialogBuilder.setMessage(getResources().getString(
					R.string.dialog_fileTransfer_success_send));

			alertDialogBuilder.setPositiveButton(
					R.string.dialog_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			break;

		case 1002:
			alertDialogBuilder
					.setMessage(getResources()
							.getString(R.string.dialog_fileTransfer_success_receive));

			alertDialogBuilder.setPositiveButton(
					R.string.dialog_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			break;

		}
		alertDialogBuilder.setCancelable(false);

		final AlertDialog.Builder builder = alertDialogBuilder;
		runOnUiThread(new Runnable() {
			
			public void run() {
				builder.create().show();				
			}
		});

	}

	@Override
	public void onProgress(final int progress) {
		Log.i(TAG, "progress : " + progress + "%");
		runOnUiThread( new Runnable() {			
			public synchronized void run() {
				progressText.setText(progress + "%");
				percentageText.setText(progress + "%");
				fileProgressBar.setProgress(progress);
			}
		});
		
		if (progress >= 100 && transferFinished) {
			transferFinished = false;
			hideProgressView();			
		}

	}

	@Override
	public void onFileCnt(final String fileName,	final int filecnt, final int totcnt) {

		runOnUiThread(new Runnable() {
			public synchronized void run() {
				fileNameText.setText(fileName + " (" + filecnt + "/" + totcnt+ ")");
			}
		});
		
		if (filecnt == totcnt)
			transferFinished = true;
	}

	@Override
	public void onLoadProgressView() {
		runOnUiThread( new Runnable() {
			public synchronized void run() {
				transferCancelButton.setClickable(true);
			
				progressTitleText.setText(transferTitle);

				if (transferType == 16) {
					progressImage.setBackgroundResource(R.drawable.file_up);
				} else if (transferType == 17) {
					progressImage.setBackgroundResource(R.drawable.file_down);
				}
			}
		});
	}

	@Override
	public void onRemoveProgressView() {
		hideProgressView();
	}
	
	public void onFailFileTransfer() {
		hideProgressView();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	
		// Each new intent is checked for a file request.
		handleFileIntent(intent);
		
	
	}

	/**
	 * A missing "request" extra reads as 100000000, which matches no case, so nothing happens.
	 * Request 0 sends with transferType 16 and request 17 receives with transferType 17. The
	 * "fileList" extra must be present, since its size is read, and the observer is fetched before
	 * the overlay is shown and the request passed on.
	 */
	private void handleFileIntent(Intent intent) {
		Log.i(TAG, "enter send file intent");
		requestType = intent.getIntExtra("request", 100000000);
		switch (requestType) {
		case 0:
		
			transferType = 16;
			transferTitle = getResources().getString(R.string.dialog_fileTransfer_send);
			fileTransferActive = true;
			fileTransferObserver = fileTransferApp.getFileTransferObserver();

			fileDataList = intent.getParcelableArrayListExtra("fileList");
					
			for (int count = 0; count < fileDataList.size(); count++) {				
				Log.i(TAG, "send file : "+ fileDataList.get(count).getName());
			}
			showProgressView();

			fileTransferObserver.onSendFiles(requestType, fileDataList);

			break;

		case 17:
		
			transferType = 17;
			transferTitle = getResources().getString(R.string.dialog_fileTransfer_receive);

			fileTransferActive = true;

			fileTransferObserver = fileTransferApp.getFileTransferObserver();
			
			
			pcFileDataList = intent.getParcelableArrayListExtra("fileList");				
			for (int count = 0; count < pcFileDataList.size(); count++) {
				Log.i(TAG, "receive file : "+ pcFileDataList.get(count).getName());
			}		
			showProgressView();
			
			fileTransferObserver.onReceiveFiles(requestType, pcFileDataList,0);
			
			break;
		}
		
	}

	/**
	 * Builds the overlay once and adds it as its own non-focusable window, so it takes no key
	 * input; while progressView is set, further calls do nothing. The cancel button stays
	 * unclickable until onLoadProgressView enables it, and pressing it pauses the transfer and
	 * asks through dialog 3000.
	 */
	private void showProgressView() {
		if (progressView == null) {
			Log.i(TAG, "loadProgressView()");
			layoutInflater = LayoutInflater.from(this);
			progressView = layoutInflater.inflate( R.layout.dialog_progress_bar, null);
			progressTitleText = (TextView) progressView
					.findViewById(R.id.tv_progressTitle);
			fileProgressBar = (ProgressBar) progressView.findViewById(R.id.ProgressBar_file);
			fileNameText = (TextView) progressView.findViewById(R.id.tv_fileName);
			percentageText = (TextView) progressView.findViewById(R.id.tv_percentage);
			transferCancelButton = (Button) progressView
					.findViewById(R.id.button_transfer_cancel);
			transferCancelButton.setOnClickListener(new OnClickListener() {
		
				public void onClick(View v) {
					Log.i(TAG, "cancel button click!");	

					fileTransferObserver.onPauseRequest(transferType);
				
					showTransferDialog(3000);
				}
			});


			transferCancelButton.setClickable(false);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
			progressView.setLayoutParams(params);

			WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,	WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION,	WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			windowManager.addView(progressView, windowParams);
			progressLayout.setVisibility(View.VISIBLE);
		}

	}

	private void hideProgressView() {
		// Removes the overlay window and clears fileTransferActive; without an overlay nothing
		// happens, so a second call does nothing. The window removal runs on the calling thread,
		// and the layout change is posted to the UI thread.
		if (progressView != null) {
			fileTransferActive = false;
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(progressView);
			progressView = null;
			runOnUiThread(new Runnable() {
				
				public void run() {
					progressLayout.setVisibility(View.INVISIBLE);					
				}
			});
			
		}
	}

	
	/**
	 * Runs r on a new thread and blocks the caller until it ends. An interrupt only prints the
	 * stack trace, and the caller then goes on without waiting further.
	 */
	private void runAndWait(Runnable r) {  
		Thread t = new Thread(r);
		try {
			t.start();
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// The connection, canvas, network receiver and CPU wake lock are torn down only when the
		// activity is finishing and setup ran.
		if (isFinishing() && vncCanvas != null) {
			vncCanvas.closeConnection();
			vncCanvas.onDestroy();
			unregisterReceiver(networkReceiver);
			JallanorWakeLock.releaseCpuLock();
		}

		super.onDestroy();
	}

	@Override
	protected void onStop() {
	
		if (vncCanvas != null) {
			// Repaints stay off while the activity is hidden; onRestart turns them back on.
			vncCanvas.disableRepaints();
		}
		super.onStop();
	}

	
	@Override
	protected void onPause() {
		
		// Dismisses the file-loading dialog when FileTransferActivity covers this one.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	
		super.onPause();
	}

	@Override
	protected void onRestart() {
		vncCanvas.enableRepaints();
		super.onRestart();
	}

	
	@Override
	protected void onResume() {
		// Each resume turns the lock and background options off in the configuration, keeps its
		// optimize value, and sends the options once with the changed flag raised and repaints
		// off.
		if (!kmsUnavailable) {

	
			configuration.setLockRemotePC(false);
			configuration.setShareBackground(false);
			optimize = configuration.IsOptimize();
			Log.w(TAG, "onResume " + optimize);

			configuration.setChanged(true);			
			vncCanvas.disableRepaints();
			vncCanvas.sendOptionChangeMsg(configuration);
			configuration.setChanged(false);
			vncCanvas.enableRepaints();
			
		
			// Posted so it runs after layout; the canvas frame's size replaces the display size
			// from getScreenSpec.
			canvasFrame.post(new Runnable() {
				public void run() {
					deviceWidth = canvasFrame.getWidth();
					deviceHeight = canvasFrame.getHeight();

					Log.d(TAG, "deviceScreen : " + deviceWidth + " "
							+ deviceHeight);
				}
			});

		
			// Also posted until layout gives the left button its size and position. The right
			// button is taken to be the same size directly to its right: a left button at (100,
			// 900) sized 120 × 80 gives left area (100, 900, 220, 980) and right area (220, 900,
			// 340, 980).
			leftMouseButtonView.post(new Runnable() {
				public void run() {
					buttonWidth = leftMouseButtonView.getWidth();
					buttonHeight = leftMouseButtonView.getHeight();

					int location[] = new int[2];
					leftMouseButtonView.getLocationInWindow(location);

					Log.d(TAG, "buttonMouseLeft : " + buttonWidth + " "
							+ buttonHeight + " " + location[0] + " "
							+ location[1]);

					buttonLeftArea = getButtonArea(location[0], location[1],
							buttonWidth, buttonHeight);
					buttonRightArea = getButtonArea(location[0] + buttonWidth,
							location[1], buttonWidth, buttonHeight);

				}
			});	
		}	else {
			// Without a session, an alert is shown instead and its dismissal goes to onDismiss.
			String message = getResources().getString(R.string.error_disconnect);
			AlertDialog2 alert = new AlertDialog2(this, message);
			alert.setOnDismissListener(this);
			alert.show();
		}

		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		Log.d(TAG, "onWindowFocusChanged");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate");

		// turn off the window's title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Remove notification bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		// permitAll turns off StrictMode's thread checks, so network or disk work done on the main
		// thread, such as the blocking runAndWait below, is not flagged.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		fileTransferApp = (FileTransferApplication) getApplication();
		fileTransferApp.setVncActivityObserver(this);
		kms = KmsProto.getInstance();

	
		// Without a KmsProto instance all remaining setup is skipped and the fields it sets stay
		// null; onResume then reports the disconnect.
		if (kms == null) {
			Log.i(TAG,"onCreate kms == null");
			kmsUnavailable = true;
		} else {

			disconnectMessage = getResources().getString(
					R.string.message_disconnect);
			context = getApplicationContext();
			JallanorWakeLock.acquireFullWakeLock(context);		

		
			connection = new ConnectionBean();				

		
			setContentView(R.layout.canvas_02);

			configuration = configurationBean.getInstance();
		

			setBroadCastReceiver();
			resources = getResources();
			canvasFrame = (RelativeLayout) findViewById(R.id.canvas_frame);

			vncCanvas = (VncCanvas) findViewById(R.id.vnc_canvas);
			
			mainMenuLayout = (LinearLayout) findViewById(R.id.layout_main_menu);

			inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			hiddenEditText = (EditTextBox) findViewById(R.id.hiddenEnterText);

			jallanorKeyboard = new CustomKeyboardView(this, R.id.keyboardview, R.xml.kbdkorean);
			jallanorKeyboard.bindEditText(R.id.hiddenEnterText);

			mouseLayout = (FrameLayout) findViewById(R.id.mouse_layout);
			mouseButtonLayout = (LinearLayout) findViewById(R.id.mousebutton_layout);

			modeRunnable = new Runnable() {
				public void run() {
					setModes();
				}
			};

			// The canvas is initialized before getScreenSpec, which may read its framebuffer size,
			// and before the input handlers, whose constructors read vncCanvas.handler.
			vncCanvas.initializeVncCanvas(connection, modeRunnable);
			// Blocks the UI thread until the language info request call returns.
			runAndWait(new Runnable() {
					public void run() {						
						vncCanvas.requestLanguageInfoMsg();						
					}
			});
				
			getScreenSpec();
			// Built after getScreenSpec because the popup reads density.
			configPopup = new ShowConfigPopup(this);

			hiddenEditText.addTextChangedListener(textWatcherInput);

			panner = new Panner(this, vncCanvas.handler);

			// Starts in trackpad mode, matching FLAG_IsMouseToggle = true.
			inputHandler = getInputHandlerById(R.id.itemInputTouchpad);

			int buttonHeight = (int) (40 * density);
			int buttonWidth = (int) (60 * density);

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
			LinearLayout.LayoutParams mouseParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, buttonHeight);			

			mainButtonSetting();
			getIntent();
			
			progressImage = (ImageView) findViewById(R.id.im_progress);
			progressText = (TextView) findViewById(R.id.tv_progress);
			progressLayout = (FrameLayout) findViewById(R.id.screen_progress);
			// Tapping the progress area shows or hides the transfer overlay window while one
			// exists.
			progressLayout.setOnClickListener( new OnClickListener() {						
				public void onClick(View v) {
					Log.i(TAG, "screen progress layout click");
					
					if (progressView != null) {
						if (progressView.getVisibility() == View.VISIBLE) {
							Log.i(TAG, "screen progress layout click -> invisible");
							progressView.setVisibility(View.INVISIBLE);
						}
						else  {
							Log.i(TAG, "screen progress layout click -> visible");
							progressView.setVisibility(View.VISIBLE);
						}
					}						
				}
			});
			
			// The progress area stays hidden until showProgressView makes it visible.
			progressLayout.setVisibility(View.INVISIBLE);
				
		} // end else
	}
}
