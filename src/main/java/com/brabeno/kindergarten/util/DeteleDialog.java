/*
 * A themed confirmation dialog with one message and two buttons, built through a chained builder.
 * create inflates the tip layout, puts the message in the view with id tv_title, wires both
 * buttons and sets the view as the dialog content.
 */
package com.brabeno.kindergarten.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brabeno.kindergarten.activity.R;

/**
 * 确认对话框（消息，确定/取消）
 */
public class DeteleDialog extends Dialog {

	public DeteleDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Values are read only in create, so setters may be called in any order, and an unset value
	 * stays null.
	 */
	public static class Builder {
		private Context context;
		private String message;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public DeteleDialog create() {
			final DeteleDialog dialog = new DeteleDialog(context, R.style.MyDialog);
			View view = LayoutInflater.from(context).inflate(R.layout.dialog_tip, null);
			((TextView) view.findViewById(R.id.tv_title)).setText(message);
			bind(dialog, (TextView) view.findViewById(R.id.tv_confirm), positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			bind(dialog, (TextView) view.findViewById(R.id.tv_cancel), negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(view);
			return dialog;
		}

		/**
		 * Unlike the CustomDialog builder, a null text does not hide the button; it keeps the
		 * layout's own label. Both buttons always respond to clicks. With a listener, the click
		 * goes to it with the dialog and which, and the dialog stays open unless the listener
		 * dismisses it. Without a listener, the click dismisses.
		 */
		private void bind(final DeteleDialog dialog, TextView button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			if (text != null) {
				button.setText(text);
			}
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
