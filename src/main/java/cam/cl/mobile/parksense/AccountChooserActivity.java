/*
 * Shows the account names passed in the launching intent as a single-choice list inside a dialog
 * that cannot be dismissed with the back key. The activity ends through one of the two buttons:
 * Okay with a checked row returns RESULT_OK and the chosen name under "accountname", while Cancel,
 * or Okay with nothing checked, returns RESULT_CANCELED. If the intent carries no "accountnames"
 * array, no dialog is built.
 */
package cam.cl.mobile.parksense;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.WazaBe.HoloEverywhere.app.AlertDialog;
import com.WazaBe.HoloEverywhere.app.Dialog;
import com.WazaBe.HoloEverywhere.sherlock.SActivity;
import com.WazaBe.HoloEverywhere.widget.ListView;

public class AccountChooserActivity extends SActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final Intent intent = this.getIntent();
		// The launching intent must carry an extras bundle, since getExtras() is dereferenced
		// directly; only the array itself is checked for null.
		CharSequence[] seqnames = intent.getExtras().getCharSequenceArray("accountnames");
		if( seqnames != null )
		{
			// Plain strings are kept in the same order the adapter shows them, so a checked row
			// position indexes straight into this array in the Okay handler.
			final String[] accountnames = new String[seqnames.length];
			for( int x = 0; x < seqnames.length; x++ )
			{
				accountnames[x] = seqnames[x].toString();
			}
			final ListView listview = new ListView(this);
			final ArrayAdapter<String> adapter 
						= new ArrayAdapter<String>(this, 
											android.R.layout.simple_list_item_checked,
											accountnames);
			listview.setAdapter(adapter);
			// Single choice mode lets getCheckedItemPosition report the one ticked row, or
			// INVALID_POSITION before any tap.
			listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			final AlertDialog.Builder builder
						= new AlertDialog.Builder(this);
			// Not cancelable, so a back press or an outside tap does nothing and the activity
			// finishes only through these buttons.
			builder.setMessage("Please select an account...")
				.setTitle("Account")
				.setCancelable(false)
				.setPositiveButton("Okay",
						new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog ,
										 int id
								) 
					{
						int pos = listview.getCheckedItemPosition();
						// With no account checked, Okay ends as Cancel does
						if (pos == ListView.INVALID_POSITION)
						{
							AccountChooserActivity.this.setResult(RESULT_CANCELED);
							finish();
							return;
						}
						Intent returnintent = new Intent();
						// pos is a row of the adapter built from accountnames, so it is in range
						// here.
						returnintent.putExtra("accountname",accountnames[pos]);
						AccountChooserActivity.this
								.setResult(RESULT_OK, returnintent);
						finish();
					}
				})
				.setNegativeButton("Cancel", 
						new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog , 
										 int id
								) 
					{
						dialog.cancel();
						AccountChooserActivity.this
								.setResult(RESULT_CANCELED);
						finish();
					}
				});
			builder.setView(listview);
			Dialog dialog = builder.create();
			dialog.show();
		}
	}
}
