/*
 * Stand-in for HoloEverywhere's AlertDialog (the library is not served): a dialog that shows its
 * title, message, view and up to three buttons; a button calls its listener, then closes the
 * dialog.
 */
package com.WazaBe.HoloEverywhere.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertDialog extends Dialog {

	protected AlertDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private View view;
		private boolean cancelable = true;
		// Indexed by -which - 1: positive, negative, neutral.
		private final CharSequence[] buttonTexts = new CharSequence[3];
		private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(DialogInterface.BUTTON_NEUTRAL, text, listener);
		}

		private Builder setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
			buttonTexts[-which - 1] = text;
			buttonListeners[-which - 1] = listener;
			return this;
		}

		public AlertDialog create() {
			final AlertDialog dialog = new AlertDialog(context);
			// Message, view and buttons are laid out in code as one column over a plain row of
			// buttons, padded in raw pixels, whereas the platform's alert dialog inflates its own
			// alert layout.
			LinearLayout content = new LinearLayout(context);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setPadding(24, 24, 24, 24);
			if (title != null)
				dialog.setTitle(title);
			if (message != null) {
				TextView messageView = new TextView(context);
				messageView.setText(message);
				content.addView(messageView);
			}
			if (view != null)
				content.addView(view);
			LinearLayout buttons = new LinearLayout(context);
			for (int i = 0; i < buttonTexts.length; i++) {
				if (buttonTexts[i] == null)
					continue;
				final int which = -i - 1;
				final DialogInterface.OnClickListener listener = buttonListeners[i];
				Button button = new Button(context);
				button.setText(buttonTexts[i]);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (listener != null)
							listener.onClick(dialog, which);
						dialog.dismiss();
					}
				});
				buttons.addView(button);
			}
			content.addView(buttons);
			dialog.setContentView(content);
			dialog.setCancelable(cancelable);
			return dialog;
		}

		public AlertDialog show() {
			AlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
