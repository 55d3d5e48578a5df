/*
 * Shows the stored scan history as a list that a spinner filters by result type or favorite flag,
 * and lets the user act on each entry. historyFeed holds every entry loaded from the database
 * helper, and currentHistoryFeed holds the filtered subset that HistoryAdapter reads, so any
 * change to the history must update both and then notify the adapter. Tap and long-press menus
 * either delete an entry directly or send it to GenerateActivity. When GenerateActivity returns,
 * onActivityResult reloads the history and reapplies the current filter. Launching with
 * ACTION_OPEN_LAST_RESULT opens the most recent scan at once, skipping the list.
 */
package com.tormeza.qrcreader.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.zxing.client.android.Contents;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ISBNParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ProductParsedResult;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.TextParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.tormeza.qrcreader.MyApplication;
import com.tormeza.qrcreader.R;
import com.tormeza.qrcreader.Utils;
import com.tormeza.qrcreader.models.HistoryFeed;
import com.tormeza.qrcreader.models.ScannedResult;

import java.util.Date;

/**
 * Displays history contents from db and allows user to take actions on history contents
 * Allows opening a history item, deleting from history, saving image, emailing image
 */
public class HistoryActivity extends Activity {
	/**
	 * Request code shared by all four GenerateActivity launches; onActivityResult reloads the
	 * history only for this code.
	 */
	private static final int REQUEST_FROM_GENERATE = 1234;
	private static final String TAG = "HistoryActivity";
	/**
	 * Intent action that makes onCreate fetch and open the most recent scan instead of only
	 * showing the list; it is public so launching code can set it on its intent.
	 */
	public static final String ACTION_OPEN_LAST_RESULT = "ACTION_OPEN_LAST_RESULT";

	private Resources resources;
	private Gson gson;
	/**
	 * Full history as loaded from the database, and the source for every filter pass; it stays
	 * null until late in onCreate, which the spinner listener checks before filtering.
	 */
	private HistoryFeed historyFeed = null;
	/**
	 * Filtered subset currently on screen; HistoryAdapter counts, indexes and binds only from this
	 * feed, so list positions always refer to it, never to historyFeed.
	 */
	private HistoryFeed currentHistoryFeed = null;
	private Spinner spinner;
	private ListView listView;
	private HistoryAdapter adapter;
	/**
	 * Passed to Utils.openScannedResult whenever an entry is opened.
	 */
	private SharedPreferences prefs;
	private Tracker mTracker;

    /**
     * Builds the views, wires the spinner and list listeners, then loads the history. The adapter
     * is created only after both feeds are assigned, because its getCount reads
     * currentHistoryFeed. The intent action is checked last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Pro status picks the layout; both layouts must contain the spinner and listView ids
		// looked up below, or the casts and setAdapter calls fail.
		if ( Utils.isAppPro(this) ) {
			setContentView(R.layout.history_pro);
		} else {
			setContentView(R.layout.history);
		}
	    setTitle(R.string.title_history);

		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();

		this.resources = this.getResources();
		// Mode 0 is Context.MODE_PRIVATE; these preferences are handed to Utils.openScannedResult
		// when entries are opened.
		this.prefs = getSharedPreferences("PREFS_NAME", 0);
		this.gson = new Gson();
		this.spinner = (Spinner) this.findViewById(R.id.spinner);
		this.spinner.setAdapter(new SpinnerFilterAdapter());
		// Rebuilds currentHistoryFeed from historyFeed each time a filter is chosen;
		// onActivityResult also calls this listener directly to refilter after a reload.
		this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The listener is registered before historyFeed is loaded, so a call made before
				// then does nothing.
				if (historyFeed != null) {
					// The filter is matched by comparing the shown label with string resources, so
					// the spinner entries array and these strings must match exactly; a label
					// matching no branch leaves the list empty.
					String filterItem = spinner.getSelectedItem().toString();
					// Starts from an empty feed; each branch below adds matching entries in
					// historyFeed order.
					currentHistoryFeed = new HistoryFeed();

					if (filterItem.equals(resources.getString(R.string.history_spinner_all))) {
						currentHistoryFeed = new HistoryFeed(historyFeed);
					} else if (filterItem.equals(resources.getString(R.string.history_spinner_website))) {
						for (ScannedResult sr : historyFeed.getItems()) {
							// The website filter accepts two types. For example, an entry of type
							// WIFI appears under it together with URI entries, while TEL entries
							// do not.
							if (sr.getType().toString().equals(ParsedResultType.URI.toString()) || sr.getType().toString().equals(ParsedResultType.WIFI.toString())) {
								currentHistoryFeed.add(sr);
							}
						}
					} else if (filterItem.equals(resources.getString(R.string.history_spinner_phone_number))) {
						for (ScannedResult sr : historyFeed.getItems()) {
							if (sr.getType().toString().equals(ParsedResultType.TEL.toString())) {
								currentHistoryFeed.add(sr);
							}
						}
					} else if (filterItem.equals(resources.getString(R.string.history_spinner_sms))) {
						for (ScannedResult sr : historyFeed.getItems()) {
							if (sr.getType().toString().equals(ParsedResultType.SMS.toString())) {
								currentHistoryFeed.add(sr);
							}
						}
					} else if (filterItem.equals(resources.getString(R.string.history_spinner_email))) {
						for (ScannedResult sr : historyFeed.getItems()) {
							if (sr.getType().toString().equals(ParsedResultType.EMAIL_ADDRESS.toString())) {
								currentHistoryFeed.add(sr);
							}
						}
					} else if (filterItem.equals(resources.getString(R.string.history_spinner_geo))) {
						for (ScannedResult sr : historyFeed.getItems()) {
							if (sr.getType().toString().equals(ParsedResultType.GEO.toString())) {
								currentHistoryFeed.add(sr);
							}
						}
					} else if (filterItem.equals(resources.getString(R.string.history_spinner_text))) {
						for (ScannedResult sr : historyFeed.getItems()) {
							if (sr.getType().toString().equals(ParsedResultType.TEXT.toString())) {
								currentHistoryFeed.add(sr);
							}
						}
					} else if (filterItem.equals(resources.getString(R.string.history_spinner_contacts))) {
						for (ScannedResult sr : historyFeed.getItems()) {
							if (sr.getType().toString().equals(ParsedResultType.ADDRESSBOOK.toString())) {
								currentHistoryFeed.add(sr);
							}
						}
					}  else if (filterItem.equals(resources.getString(R.string.history_spinner_favorite))) {
						// Unlike the other branches, the favorites filter tests the flag rather
						// than the type, so an entry can appear both here and under its type
						// filter.
						for (ScannedResult sr : historyFeed.getItems()) {
							if (sr.isFavorite()) {
								currentHistoryFeed.add(sr);
							}
						}
					}


					// Without this notify, the list would keep showing the previous subset even
					// though currentHistoryFeed has changed.
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		this.listView = (ListView) this.findViewById(R.id.listView);
		// Long press offers only delete and cancel. Choosing cancel (index 1) matches no case, so
		// the dialog simply closes. Returning true consumes the press, so the tap menu does not
		// open as well.
		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the filtered list, so this is the entry the user actually
				// sees at that row.
				final ScannedResult scannedResult = (ScannedResult) adapter.getItem(position);

				new AlertDialog.Builder(view.getContext()).setItems(
						new CharSequence[] { "delete", "cancel" }, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case 0:
										doDelete(scannedResult);
										break;
								}
							}
						}).create().show();

				return true;
			}
		});

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				final ScannedResult scannedResult = (ScannedResult) adapter.getItem(position);
				// Pro status is read at tap time and decides both the labels and how indexes map
				// to actions. In the basic menu {"open", "delete"}, delete is index 1, which is
				// why case 1 checks isPro before choosing between generate and delete.
				final boolean isPro = Utils.isAppPro(HistoryActivity.this);
				CharSequence[] items;

				if(isPro){
					items = new CharSequence[]{
					  "open", "generate QR", "delete", "save", "email", "share", "copy text"};
				}else{
					items = new CharSequence[]{"open", "delete"};
				}

				new AlertDialog.Builder(view.getContext()).setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								// ActivityNotFoundException means no installed app accepts the
								// intent built for this entry; the user gets a toast instead of a
								// crash.
								try {
									Utils.openScannedResult(((ScannedResult)adapter.getItem(position)), prefs, HistoryActivity.this, false);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(HistoryActivity.this, "The code failed to open.", Toast.LENGTH_LONG).show();
								}
								break;

							case 1:
								if(isPro){
									doGenerate(scannedResult);
								}else{
									doDelete(scannedResult);
								}
								break;

							case 2:
								doDelete(scannedResult);
								break;

							case 3:
								doSave(scannedResult);
								break;

							case 4:
								doEmail(scannedResult);
								break;

							case 5:
								doShare(scannedResult);
								break;

							case 6:
								copyContent(scannedResult);
								break;

							default:
								break;
						}
					}
				}).create().show();
			}
		});

		// Reloads the full history from the database every time the activity is created. The
		// filtered feed then starts out holding every entry, matching the spinner's first label.
		this.historyFeed = Utils.dbHelper(this).getHistoryFeed(false, 0);
		this.currentHistoryFeed = new HistoryFeed(historyFeed);
		this.adapter = new HistoryAdapter();
		this.listView.setAdapter(adapter);

        Intent intent = getIntent();
        String action = intent.getAction();
        if(action!=null){
            // The action is compared by content, so any other or missing action just shows the
            // list.
            if(action.equals(ACTION_OPEN_LAST_RESULT)){
                // User hit the widget & the contents need to be opened (browsed/call/etc)
				ScannedResult scannedResult = Utils.dbHelper(this).getLastScannedResult(this);
				// A null last result means the history is empty; an alert is shown and the list
				// stays open.
				if(scannedResult!=null){
					Utils.openScannedResult(scannedResult, prefs, this, false);
					// Finish this activity so the user can't back into it if they press back from the viewer
					// Unless its a text type, then the history activity needs to open again upon back
					String type = scannedResult.getType().toString();
					if (!type.equals(ParsedResultType.TEXT.toString())) {
						finish();
					}

				} else {
					Utils.showAlert(this, "History", "There are no QR codes in history to open.  The last scanned/created code will appear in the widget.");
				}
            }
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Copy text/content to clipboard
	 * @param scannedResult
	 */
	private void copyContent(ScannedResult scannedResult){
		// Copies the raw scanned content, not the shortened label the list shows, and then records
		// a screen view named "History" on the analytics tracker.
		ClipboardManager clipboardManager=(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboardManager.setText(scannedResult.getRawContent());
		Toast.makeText(HistoryActivity.this, "Copied to clipboard.", Toast.LENGTH_LONG).show();
		mTracker.setScreenName("History");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Displays the raw content in a alert view
	 * @param scannedResult
	 */
	private void showRawContent(ScannedResult scannedResult) {
		StringBuilder sb = new StringBuilder();
		sb.append("Format: ").append(scannedResult.getFormat()).append("\n");
		sb.append("\n");
		sb.append("Type: ").append(scannedResult.getType().getName()).append("\n");
		sb.append("\n");
		sb.append("Raw Content: ").append(scannedResult.getRawContent());

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("Raw Content")
				.setMessage(sb.toString())
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog ad = builder.create();
		ad.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every result code, including a cancel. It reloads from the database and
		// compares item counts. Only a changed count, for example 10 entries becoming 11 after a
		// save, replaces historyFeed and refilters through the spinner listener with the current
		// position and a null view. Equal counts leave the list as it is.
		if (requestCode == REQUEST_FROM_GENERATE) {
			HistoryFeed temp = Utils.dbHelper(HistoryActivity.this).getHistoryFeed(false, 0);
			if (temp.getItems().size() != this.historyFeed.getItems().size()) {
				this.historyFeed = new HistoryFeed(temp);
				spinner.getOnItemSelectedListener().onItemSelected(spinner, null, spinner.getSelectedItemPosition(), 0);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Deletes from the database first. The in-memory feeds change only if that succeeds, and the
	 * visible list is touched only if the entry was found in the full feed. Widgets are refreshed
	 * so they reflect the deletion.
	 */
	private void doDelete(ScannedResult scannedResult) {
		if (Utils.dbHelper(HistoryActivity.this).deleteScannedResult(scannedResult)) {
			if (this.historyFeed.remove(scannedResult)) {
				this.currentHistoryFeed.remove(scannedResult);
				adapter.notifyDataSetChanged();
				Utils.updateWidgets(this);
			}
		} else {
			Toast.makeText(this, "Failed to delete item", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each of the four GenerateActivity launches sends the same extras and differs only in its
	 * action. The content type is always TEXT, whatever the entry's scanned type. They share
	 * REQUEST_FROM_GENERATE so onActivityResult can pick up any entry added meanwhile.
	 */
	private void doSave(ScannedResult scannedResult) {
		startActivityForResult(
				new Intent(HistoryActivity.this, GenerateActivity.class)
						.setAction(GenerateActivity.ACTION_GENERATE_CODE_AND_SAVE)
						.putExtra(GenerateActivity.EXTRA_SCANNED_RESULT, scannedResult)
						.putExtra(GenerateActivity.EXTRA_ENCODE_CONTENT_TYPE, Contents.Type.TEXT),
				REQUEST_FROM_GENERATE);
	}

	private void doEmail(ScannedResult scannedResult) {
		startActivityForResult(
				new Intent(HistoryActivity.this, GenerateActivity.class)
						.setAction(GenerateActivity.ACTION_GENERATE_CODE_AND_EMAIL)
						.putExtra(GenerateActivity.EXTRA_SCANNED_RESULT, scannedResult)
						.putExtra(GenerateActivity.EXTRA_ENCODE_CONTENT_TYPE, Contents.Type.TEXT),
				REQUEST_FROM_GENERATE);
	}

	private void doShare(ScannedResult scannedResult) {
		startActivityForResult(
				new Intent(HistoryActivity.this, GenerateActivity.class)
						.setAction(GenerateActivity.ACTION_GENERATE_CODE_AND_SHARE)
						.putExtra(GenerateActivity.EXTRA_SCANNED_RESULT, scannedResult)
						.putExtra(GenerateActivity.EXTRA_ENCODE_CONTENT_TYPE, Contents.Type.TEXT),
				REQUEST_FROM_GENERATE);
	}

	private void doGenerate(ScannedResult scannedResult){
		startActivityForResult(
				new Intent(HistoryActivity.this, GenerateActivity.class)
						.setAction(GenerateActivity.ACTION_GENERATE_CODE)
						.putExtra(GenerateActivity.EXTRA_SCANNED_RESULT, scannedResult)
						.putExtra(GenerateActivity.EXTRA_ENCODE_CONTENT_TYPE, Contents.Type.TEXT),
				REQUEST_FROM_GENERATE);
	}

	/**
	 * Takes its entry from the tag HistoryAdapter.getView puts on the star image. It toggles the
	 * flag in memory, drops the entry from the visible list at once when it is unfavorited under
	 * the favorites filter, and then saves the change to the database. Favoriting under another
	 * filter changes only the star.
	 */
	public void favoriteClicked(View v) {
		ScannedResult scannedResult = (ScannedResult) v.getTag();
		scannedResult.setFavorite(!scannedResult.isFavorite());

		if(!scannedResult.isFavorite()) {
			String filterItem = spinner.getSelectedItem().toString();
			if (filterItem.equals(resources.getString(R.string.history_spinner_favorite))) {
				this.currentHistoryFeed.remove(scannedResult);
			}
		}

		Utils.dbHelper(HistoryActivity.this).updateScannedResult(scannedResult);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Caches a spinner row's text and icon views in the row's tag, so recycled rows skip
	 * findViewById.
	 */
	private static class SpinnerViewHolder {
		TextView text;
		ImageView icon;
	}

	/**
	 * Supplies the filter labels from the history_spinner_entries array, reading the array again
	 * on every call. Item ids are simply positions.
	 */
	private class SpinnerFilterAdapter extends BaseAdapter implements SpinnerAdapter {
		@Override
		public int getCount() {
			return HistoryActivity.this.resources.getStringArray(R.array.history_spinner_entries).length;
		}

		@Override
		public Object getItem(int position) {
			return HistoryActivity.this.resources.getStringArray(R.array.history_spinner_entries)[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A single holder shared across calls and reassigned on every bind; it is only meaningful
		 * within the call that set it.
		 */
		private SpinnerViewHolder holder;

		/**
		 * Binds the open drop-down rows; getView does the same for the closed spinner but inflates
		 * a different layout. The icon is chosen by matching the label against the same strings
		 * the filter listener uses.
		 */
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.history_spinner_dropdown_item, null);

				holder = new SpinnerViewHolder();
				holder.text = (TextView) v.findViewById(R.id.text);
				holder.icon = (ImageView) v.findViewById(R.id.icon);
				v.setTag(holder);
			} else {
				holder = (SpinnerViewHolder) v.getTag();
			}

			String filterItem = (String) getItem(position);
			holder.text.setText(filterItem);

			// A label that matches none of these strings sets no icon, so a recycled row would
			// keep the icon of whatever it showed before.
			if (filterItem.equals(resources.getString(R.string.history_spinner_all))) {
				holder.icon.setImageResource(R.drawable.all);
			} else if (filterItem.equals(resources.getString(R.string.history_spinner_website))) {
				holder.icon.setImageResource(R.drawable.website);
			} else if (filterItem.equals(resources.getString(R.string.history_spinner_phone_number))) {
				holder.icon.setImageResource(R.drawable.phone);
			} else if (filterItem.equals(resources.getString(R.string.history_spinner_sms))) {
				holder.icon.setImageResource(R.drawable.sms);
			} else if (filterItem.equals(resources.getString(R.string.history_spinner_email))) {
				holder.icon.setImageResource(R.drawable.email);
			} else if (filterItem.equals(resources.getString(R.string.history_spinner_geo))) {
				holder.icon.setImageResource(R.drawable.locations);
			} else if (filterItem.equals(resources.getString(R.string.history_spinner_text))) {
				holder.icon.setImageResource(R.drawable.text);
			} else if (filterItem.equals(resources.getString(R.string.history_spinner_contacts))) {
				holder.icon.setImageResource(R.drawable.contacts);
			}else if (filterItem.equals(resources.getString(R.string.history_spinner_favorite))) {
				holder.icon.setImageResource(R.drawable.favorites);
			}

			return v;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.history_spinner_item, null);

				holder = new SpinnerViewHolder();
				holder.text = (TextView) v.findViewById(R.id.text);
				holder.icon = (ImageView) v.findViewById(R.id.icon);
				v.setTag(holder);
			} else {
				holder = (SpinnerViewHolder) v.getTag();
			}

			String filterItem = (String) getItem(position);
			holder.text.setText(filterItem);

			if (filterItem.equals(resources.getString(R.string.history_spinner_all))) {
				holder.icon.setImageResource(R.drawable.all);
			} else if (filterItem.equals(resources.getString(R.string.history_spinner_website))) {
				holder.icon.setImageResource(R.drawable.website);
			} else if (filterItem.equals(resources.getString(R.string.history_spinner_phone_number))) {
				holder.icon.setImageResource(R.drawable.phone);
			} else if (filterItem.equals(resources.getString(R.string.history_spinner_sms))) {
				holder.icon.setImageResource(R.drawable.sms);
			} else if (filterItem.equals(resources.getString(R.string.history_spinner_email))) {
				holder.icon.setImageResource(R.drawable.email);
			} else if (filterItem.equals(resources.getString(R.string.history_spinner_geo))) {
				holder.icon.setImageResource(R.drawable.locations);
			} else if (filterItem.equals(resources.getString(R.string.history_spinner_text))) {
				holder.icon.setImageResource(R.drawable.text);
			} else if (filterItem.equals(resources.getString(R.string.history_spinner_contacts))) {
				holder.icon.setImageResource(R.drawable.contacts);
			}else if (filterItem.equals(resources.getString(R.string.history_spinner_favorite))) {
				holder.icon.setImageResource(R.drawable.favorites);
			}

			return v;
		}
	}

	/**
	 * Cached child views of one history row, stored in the row's tag.
	 */
	private static class ViewHolder {
		TextView text;
		ImageView icon;
		TextView date;
		ImageView favorite;
	}

	/**
	 * Exposes currentHistoryFeed to the list. Positions passed to getItem come from the list view
	 * and are assumed to be within the current filtered size.
	 */
	private class HistoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return HistoryActivity.this.currentHistoryFeed.getItems().size();
		}

		@Override
		public Object getItem(int position) {
			return HistoryActivity.this.currentHistoryFeed.getItems().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids come from the entry's hashCode, so two entries with equal hashes get the
			// same id.
			return HistoryActivity.this.currentHistoryFeed.getItems().get(position).hashCode();
		}

		/**
		 * Shared holder, reassigned on each getView call, in the same way as the spinner adapter.
		 */
		private ViewHolder holder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.history_item, null);

				holder = new ViewHolder();
				holder.text = (TextView) v.findViewById(R.id.text);
				holder.date = (TextView) v.findViewById(R.id.date);
				holder.icon = (ImageView) v.findViewById(R.id.icon);
				holder.favorite = (ImageView) v.findViewById(R.id.favorite);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			ScannedResult scannedResult = (ScannedResult) getItem(position);
			String scannedResultType = scannedResult.getType().toString();
			Log.i(TAG, scannedResult.toString());

			// The timestamp is taken as milliseconds since the epoch and formatted with the
			// pattern from the history_item_date_format resource.
			holder.date.setText(DateFormat.format(HistoryActivity.this.resources.getString(R.string.history_item_date_format), new Date(scannedResult.getTimestamp())));
			holder.icon.setImageResource(Utils.getIconResource(scannedResult));
			// This tag is how favoriteClicked knows which entry's star was tapped; it must be
			// reset on every bind because rows are recycled.
			holder.favorite.setTag(scannedResult);
			// The star image always mirrors the current flag, so favoriteClicked only needs to
			// notify the adapter after toggling.
			holder.favorite.setImageResource(scannedResult.isFavorite() ? R.drawable.icon_favorites_on : R.drawable.icon_favorites_off);

			// The stored JSON is read back with Gson into the ZXing result class matching the
			// type, and one field becomes the row label. For names ["First", "Last"], the loop
			// builds "First Last " and trim removes the trailing space.
			if (scannedResultType.equals(ParsedResultType.ADDRESSBOOK.toString())) {
				AddressBookParsedResult apr = gson.fromJson(scannedResult.getJson(), AddressBookParsedResult.class);
				String name = "";
				for (String s : apr.getNames()) {
					name = name + s + " ";
				}
				holder.text.setText(name.trim());
			} else if (scannedResultType.equals(ParsedResultType.CALENDAR.toString())) {
				CalendarParsedResult cpr = gson.fromJson(scannedResult.getJson(), CalendarParsedResult.class);
				holder.text.setText(cpr.getDescription());
			} else if (scannedResultType.equals(ParsedResultType.EMAIL_ADDRESS.toString())) {
				EmailAddressParsedResult epr = gson.fromJson(scannedResult.getJson(), EmailAddressParsedResult.class);
				holder.text.setText(epr.getEmailAddress());
			} else if (scannedResultType.equals(ParsedResultType.GEO.toString())) {
				GeoParsedResult gpr = gson.fromJson(scannedResult.getJson(), GeoParsedResult.class);
				// Latitude and longitude are joined as text. For example, values 1.5 and 2.5 show
				// as "Lat: 1.5, Lon: 2.5".
				holder.text.setText("Lat: " + gpr.getLatitude() + ", Lon: " + gpr.getLongitude());
			} else if (scannedResultType.equals(ParsedResultType.ISBN.toString())) {
				ISBNParsedResult isbnpr = gson.fromJson(scannedResult.getJson(), ISBNParsedResult.class);
				holder.text.setText(isbnpr.getISBN());
			} else if (scannedResultType.equals(ParsedResultType.PRODUCT.toString())) {
				ProductParsedResult ppr = gson.fromJson(scannedResult.getJson(), ProductParsedResult.class);
				holder.text.setText(ppr.getProductID());
			} else if (scannedResultType.equals(ParsedResultType.SMS.toString())) {
				// Several recipient numbers are joined with spaces in the same way as contact
				// names; the trim also turns an empty number list into an empty label.
				SMSParsedResult spr = gson.fromJson(scannedResult.getJson(), SMSParsedResult.class);
				String numbers = "";
				for (String s : spr.getNumbers()) {
					numbers = numbers + s + " ";
				}
				holder.text.setText(numbers.trim());
			} else if (scannedResultType.equals(ParsedResultType.TEL.toString())) {
				TelParsedResult tpr = gson.fromJson(scannedResult.getJson(), TelParsedResult.class);
				holder.text.setText(tpr.getNumber());
			} else if (scannedResultType.equals(ParsedResultType.TEXT.toString())) {
				TextParsedResult tpr = gson.fromJson(scannedResult.getJson(), TextParsedResult.class);
				holder.text.setText(tpr.getText());
			} else if (scannedResultType.equals(ParsedResultType.URI.toString())) {
				URIParsedResult upr = gson.fromJson(scannedResult.getJson(), URIParsedResult.class);
				holder.text.setText(upr.getURI());
			} else if (scannedResultType.equals(ParsedResultType.WIFI.toString())) {
				WifiParsedResult wpr = gson.fromJson(scannedResult.getJson(), WifiParsedResult.class);
				holder.text.setText(wpr.getSsid());
			} else {
				// Any type without a branch above shows the generic default label instead of its
				// content.
				holder.text.setText(HistoryActivity.this.resources.getString(R.string.history_item_default_text));
			}

			return v;
		}
	}
}
