/*
 * A dialog that lists caller-supplied labels, optionally positions the list at one entry, and
 * hands item clicks to a caller-supplied listener. The constructors only store the arrays, index,
 * listener and window title. The list is built in onCreate, so these must be set before the dialog
 * is first shown.
 */
package com.zalsanix.milan.ui.objects;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zalsanix.milan.ui.R;

public class MilanSelectDialog extends Dialog {
	//UI
	private ListView vgItems;

	// Data
	private AdapterView.OnItemClickListener OICL;

	private String[] labels;
	private int[] values;
	private String[] strValues;



	private int _selectedIndex;


	// Preferences
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	public MilanSelectDialog(Context context) {
		super(context);
	}

	/**
	 * Stores int values alongside the labels and sets the title on the window. Any failure here is
	 * shown as a long toast instead of being thrown.
	 */
	public MilanSelectDialog(Context context, int[] Values, String[] Labels, int selectedIndex, AdapterView.OnItemClickListener listener, String MyTitle) {
		super(context);
		try {
			this.labels = Labels;
			this.values = Values;
			this._selectedIndex = selectedIndex;
			this.OICL = listener;
			this.getWindow().setTitle(MyTitle);
		}catch (Exception e){
			Toast.makeText(this.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same as the int form, but keeps string values in strValues, so each instance sets only one
	 * of values or strValues.
	 */
	public MilanSelectDialog(Context context, String[] Values, String[] Labels, int selectedIndex, AdapterView.OnItemClickListener listener, String MyTitle) {
		super(context);
		try {
			this.labels = Labels;
			this.strValues = Values;
			this._selectedIndex = selectedIndex;
			this.OICL = listener;
			this.getWindow().setTitle(MyTitle);
		}catch (Exception e){
			Toast.makeText(this.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectdialog);
		try{

			prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
			editor = prefs.edit();
			// Controls
			vgItems = (ListView) findViewById(R.id.vgItems);
			// The adapter shows labels only. A null labels array makes this throw, which the catch
			// turns into a toast, leaving the list with no adapter and no click listener.
			ArrayAdapter<Object> labelsAdapter = new ArrayAdapter <Object>(this.getContext(),android.R.layout.simple_list_item_1, labels);

			vgItems.setAdapter(labelsAdapter);
			// A negative index means no preselection. Clicks still reach the caller's listener
			// with the tapped position.
			if (_selectedIndex>-1)
				vgItems.setSelection(_selectedIndex);
			vgItems.setOnItemClickListener(OICL);

		}catch (Exception e){
			Toast.makeText(this.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}



}
