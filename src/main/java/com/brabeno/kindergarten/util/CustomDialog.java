/*
 * A themed dialog with a title, a message and up to two text buttons, assembled by a chained
 * builder. The setters only store values. create inflates the layout, fills the text views, wires
 * both buttons and sets the view as the dialog content.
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
 * 提示对话框：标题、内容、确定和取消按钮
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Nothing is read before create, so setters may be called in any order; an unset value stays
	 * null.
	 */
	public static class Builder {
		private Context context;
		private String title, message, positiveText, negativeText;
		private DialogInterface.OnClickListener positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			// Every dialog built here uses the MyDialog style.
			CustomDialog dialog = new CustomDialog(context, R.style.MyDialog);
			View view = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
			((TextView) view.findViewById(R.id.tv_title)).setText(title);
			((TextView) view.findViewById(R.id.tv_message)).setText(message);
			button(dialog, (TextView) view.findViewById(R.id.tv_confirm), positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			button(dialog, (TextView) view.findViewById(R.id.tv_cancel), negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(view);
			return dialog;
		}

		/**
		 * A button with null text is hidden. Otherwise a click with a listener passes the dialog
		 * and which to it and leaves dismissal to the listener, while a click with no listener
		 * just dismisses.
		 */
		private void button(final Dialog dialog, TextView tv, String text, final DialogInterface.OnClickListener listener, final int which) {
			if (text == null) {
				tv.setVisibility(View.GONE);
				return;
			}
			tv.setText(text);
			tv.setOnClickListener(new View.OnClickListener() {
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
