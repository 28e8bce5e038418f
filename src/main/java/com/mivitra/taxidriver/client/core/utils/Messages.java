/*
 * Shows modal dialogs, a progress spinner and centered toasts for an Activity, tracking at most
 * one dialog at a time in a static field. Each show method builds a non-cancelable
 * AlertDialog.Builder through getBuilder and attaches buttons whose handlers cancel the dialog
 * and, where given, call the caller's Listener. It then passes the builder to
 * showDialogOnUiThread, which posts to the UI thread, closes the tracked dialog and stores the new
 * one, so a second dialog replaces the first. closeMessage and isShowing read the same field, and
 * the toast methods close the tracked dialog once the toast is shown.
 */
package com.mivitra.taxidriver.client.core.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.library.util.Log;

@SuppressWarnings("unused")
public class Messages
{

	/**
	 * The one dialog that showDialogOnUiThread last created; it is written only on the UI thread
	 * and cleared by closeMessage, and it keeps a reference to its Activity until then.
	 */
	private static AlertDialog currentDialog;

	/**
	 * Show message string id, the dialog will contain 1 button okay. After user clicks Ok button, listener will call
	 * @param a activity
	 * @param messId string id
	 * @param listener do something after click ok
	 */
	public static void showMessage(Activity a, int messId, final Listener listener) {
		// The listener is called only when Ok is clicked, so a null listener fails at click time
		// rather than here.
		AlertDialog.Builder builder = getBuilder(a, messId);
		builder.setPositiveButton(R.string.ok,(dialog, which) -> {
            dialog.cancel();
            listener.onClick();
        });
		// Nothing is shown if the activity is null or finishing, and in that case the listener is
		// never called.
		showDialogOnUiThread(a, builder);
	}

	/**
	 * Show message text, the dialog will contain 1 button okay. After user clicks Ok button, listener will call
	 * @param a activity
	 * @param message the message
	 * @param listener do something after click ok
	 */
	public static void showMessage(Activity a, String message, final Listener listener) {
		AlertDialog.Builder builder = getBuilder(a, message);
		builder.setPositiveButton(R.string.ok,(dialog, which) -> {
            dialog.cancel();
            listener.onClick();
        });
		showDialogOnUiThread(a, builder);
	}

	/**
	 * Display message with resource id in dialog
	 * 
	 * @param a
	 *            activity
	 * @param messageResourceId
	 *            resource id of the message (string.xml)
	 */

	public static void showMessage(Activity a, int messageResourceId) {
		// Unlike the String form, this wraps the work in a try, so a bad resource id or inflation
		// failure is printed instead of reaching the caller.
		try {
			AlertDialog.Builder builder = getBuilder(a, messageResourceId);
			builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel());
			showDialogOnUiThread(a, builder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Display message in dialog
	 *
	 * @param a
	 *            activity
	 * @param mess
	 *            The message
	 */

	public static void showMessage(Activity a, String mess) {
		AlertDialog.Builder builder = getBuilder(a, mess);
		builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel());
		showDialogOnUiThread(a, builder);
	}

	/**
	 * Yes cancels the dialog and then runs the listener; No only cancels it, so the caller hears
	 * nothing on refusal.
	 */
	public static void showMessageConfirm(Activity a, int messageResourceId, final Listener listener) {
		AlertDialog.Builder builder = getBuilder(a, messageResourceId);
		builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            dialog.cancel();
            listener.onClick();
        }).setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel());
		showDialogOnUiThread(a, builder);
	}

	/**
	 * The caller supplies the whole content view. A View can have only one parent, so reusing the
	 * same view for a second dialog fails once the first one has shown it.
	 */
	public static void showMessageConfirm(Activity a, View view, final Listener listener) {
		AlertDialog.Builder builder = getBuilder(a)
				.setCancelable(false)
				.setView(view)
				.setPositiveButton(R.string.yes, (dialog, which) -> {
		            dialog.cancel();
                    listener.onClick();
        });
		builder.setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel());
		showDialogOnUiThread(a, builder);
	}

	public static void showMessageConfirm(Activity a, int messageResourceId, final Listener yesListener, final Listener noListener) {
		AlertDialog.Builder builder = getBuilder(a, messageResourceId);
		builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.cancel();
                    yesListener.onClick();
        }).setNegativeButton(R.string.no, (dialog, which) -> {
            // Here the no-listener runs before the dialog is cancelled, the reverse of the yes
            // branch, so it sees the dialog still open.
            noListener.onClick();
            dialog.cancel();
        });
		showDialogOnUiThread(a, builder);
	}

	/**
	 * The button labels are string resource ids, in the order no text then yes text, the opposite
	 * of the button roles' usual reading order.
	 */
	public static void showMessageConfirm(Activity a, int messageResourceId, int noText, int yesText, final Listener yesLister) {
		AlertDialog.Builder builder = getBuilder(a, messageResourceId);
		builder.setPositiveButton(yesText, (dialog, which) -> {
            dialog.cancel();
            yesLister.onClick();
        }).setNegativeButton(noText, (dialog, which) -> dialog.cancel());
		showDialogOnUiThread(a, builder);
	}



	/**
	 * Note the argument order: noListener comes before yesListener, matching the noText then
	 * yesText label order.
	 */
	public static void showMessageConfirm(Activity a, int messageResourceId, int noText, int yesText, final Listener noListener, final Listener yesListener) {
		AlertDialog.Builder builder = getBuilder(a, messageResourceId);
		builder.setPositiveButton(yesText, (dialog, which) -> {
            dialog.cancel();
            yesListener.onClick();
        }).setNegativeButton(noText, (dialog, which) -> {
            dialog.cancel();
            noListener.onClick();
        });
		showDialogOnUiThread(a, builder);
	}

	public static void showMessageConfirm(Activity a, View view, int noText, int yesText, final Listener yesLister) {
		AlertDialog.Builder builder = getBuilder(a)
				.setView(view)
				.setPositiveButton(yesText, (dialog, which) -> {
		            dialog.cancel();
                    yesLister.onClick();
        });
		builder.setNegativeButton(noText, (dialog, which) -> dialog.cancel());
		showDialogOnUiThread(a, builder);
	}

	/**
	 * The title string is put in the same content TextView as a message would be; there is no
	 * separate title area.
	 */
	public static void showMessageTitleConfirm(Activity a, String title, int noText, int yesText, final Listener yesLister) {
		AlertDialog.Builder builder = getBuilder(a, title);
		builder.setPositiveButton(yesText, (dialog, which) -> {
            dialog.cancel();
            yesLister.onClick();
        }).setNegativeButton(noText, (dialog, which) -> dialog.cancel());
		showDialogOnUiThread(a, builder);
	}
	public static void showMessageConfirm(Activity a, String mess, int noText, int yesText, final Listener yesLister) {
		AlertDialog.Builder builder = getBuilder(a, mess);
		builder.setPositiveButton(yesText, (dialog, which) -> {
            dialog.cancel();
            yesLister.onClick();
        }).setNegativeButton(noText, (dialog, which) -> dialog.cancel());
		showDialogOnUiThread(a, builder);
	}


	/**
	 * Shows the progress_bar layout as a non-cancelable dialog, so it stays until closeMessage or
	 * another dialog replaces it.
	 */
	public static void showProgress(Activity a) {
		try
		{
			LayoutInflater inflater = a.getLayoutInflater();
			View view = inflater.inflate(R.layout.progress_bar, null, false);
			AlertDialog.Builder builder = getBuilder(a);
			builder.setView(view);
			showDialogOnUiThread(a, builder);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fills the layout's tvMess text; without a try, an inflation error or a missing tvMess view
	 * reaches the caller.
	 */
	public static void showProgress(Activity a, int messageId) {
			LayoutInflater inflater = a.getLayoutInflater();
			View view = inflater.inflate(R.layout.progress_bar, null, false);
			((TextView)view.findViewById(R.id.tvMess)).setText(messageId);
			AlertDialog.Builder builder = getBuilder(a);
			builder.setView(view);
			showDialogOnUiThread(a, builder);
	}
	

	/**
	 * The choice is forced: Cancel shuts the app down, while Setting opens the location settings
	 * screen and leaves the app running.
	 */
	public static void showGPSRequire(final Activity a) {
		AlertDialog.Builder builder = getBuilder(a, R.string.gps_not_enable);
		builder.setNegativeButton(R.string.cancel,(dialog, which) -> {
            // The service is stopped and the activity finished before the process exits, so both
            // are torn down even if the exit is cut short.
            a.stopService(new Intent(a, QUPService.class));
            a.finish();
            // Pending finalizers run before System.exit(0) ends the whole process, including other
            // activities.
            System.runFinalization();
            System.exit(0);
        }).setPositiveButton(R.string.setting,(dialog, which) -> {
            dialog.cancel();
            Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // NEW_TASK opens the settings screen in its own task.
            gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(gpsOptionsIntent);
        });
		showDialogOnUiThread(a, builder);
	}
	/**
	 * Show alert with alert builder
	 * 
	 * @param a
	 *            activity
	 * @param builder
	 *            a builder
	 */
	private static void showDialogOnUiThread(final Activity a, final AlertDialog.Builder builder) {
		try {
			// A finishing activity cannot host a new window, so the dialog is dropped in that case
			// rather than shown.
			if ((a != null)&&(!a.isFinishing()))
			{
				a.runOnUiThread(() -> {
					// The old dialog is closed before currentDialog is reassigned; without this it
					// would stay on screen with no reference left to close it.
					closeMessage();
					currentDialog = builder.create();
					currentDialog.show();
				});
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Does nothing when the tracked dialog is null or already hidden; a hidden dialog keeps its
	 * reference until the next show replaces it.
	 */
	public static void closeMessage() {
		try {
			if ((currentDialog != null) && (currentDialog.isShowing())) {
				currentDialog.cancel();
				currentDialog = null;
			}
		} catch (IllegalArgumentException iae) {
			// IllegalArgumentException is thrown when the dialog's window is no longer attached,
			// for example after its activity was destroyed; it is logged and the reference is
			// kept.
			Log.e("Message", "close dialog not in activity !!!: " + iae.getMessage());
		}
	}

	/**
	 * Reports only the dialog tracked here, not dialogs shown by other code.
	 */
	public static boolean isShowing() {
		return (currentDialog != null) && (currentDialog.isShowing());
	}
	
	public static AlertDialog.Builder getBuilder(final Activity a) {
		// Non-cancelable means back presses and outside touches do not dismiss the dialog, so
		// every dialog must offer a button or be closed in code.
		return new AlertDialog.Builder(a, R.style.AppCompat_AlertDialog).setCancelable(false);
	}

	public static  AlertDialog.Builder getBuilder(final Activity a, String message) {
		AlertDialog.Builder builder = getBuilder(a);
		// Both message forms inflate dialog_custom and write the text into tv_content_mess, so the
		// message is part of the content view and not the dialog's own message.
		View view = a.getLayoutInflater().inflate(R.layout.dialog_custom, null);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content_mess);
		tvContent.setText(message);
		builder.setView(view);
		return builder;
	}

	public static AlertDialog.Builder getBuilder(final Activity a, int messageResourceId) {
		AlertDialog.Builder builder = getBuilder(a);
		View view = a.getLayoutInflater().inflate(R.layout.dialog_custom, null);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content_mess);
		tvContent.setText(messageResourceId);
		builder.setView(view);
		return builder;
	}

	/**
	 * Callback with no arguments, run after a dialog button closes the dialog.
	 */
	public interface Listener
	{
		void onClick();
	}

	/**
	 * The toast uses the transient_notification layout centered on screen; LENGTH_LONG or
	 * LENGTH_SHORT is chosen by longDuration.
	 */
	public static void showToast(final Activity a, final int messId, final boolean longDuration) {
		if ((a != null)&&(!a.isFinishing()))
		{
			try
			{
				a.runOnUiThread(() -> {
					Toast toast = new Toast(a);
					View toastLayout = a.getLayoutInflater().inflate(R.layout.transient_notification, null, false);
					toast.setView(toastLayout);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setDuration(longDuration ? Toast.LENGTH_LONG: Toast.LENGTH_SHORT);
					toast.setText(messId);
					toast.show();
					// Showing a toast also closes the tracked dialog, so a toast replaces a
					// progress dialog, for example.
					closeMessage();
		        });
			}
			catch(Exception e) {}
		}
	}

	/**
	 * Same as the resource-id form, but it takes the text directly.
	 */
	public static void showToast(final Activity a, final String message, final boolean longDuration) {
		if ((a != null)&&(!a.isFinishing()))
		{
			try
			{
				a.runOnUiThread(() -> {
					Toast toast = new Toast(a);
					View toastLayout = a.getLayoutInflater().inflate(R.layout.transient_notification, null, false);
					toast.setView(toastLayout);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setDuration(longDuration ? Toast.LENGTH_LONG: Toast.LENGTH_SHORT);
					toast.setText(message);
					toast.show();
					closeMessage();
		        });
			}
			catch(Exception e) {}
		}
	}

}
