/*
 * A dialog built with the caller's theme. It loads the help layout in onCreate and wires the OK
 * button to dismiss it.
 */
package com.zalsanix.milan.ui.helper;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zalsanix.milan.ui.R;

/**
 * Dialog with the help text of the app; its OK button closes it.
 */
public class MilanHelpDialog extends Dialog {

	/**
	 * theme is a style resource id, passed straight to Dialog.
	 */
	public MilanHelpDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_help_file_layout);

		findViewById(R.id.btn_help_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
