/*
 * Shows the top level of a cached FAQ as a numbered table of category titles, where tapping a row
 * opens FAQActivityQuestions with that category's id. The FAQ structure is kept on the NoQ
 * application object: onCreate fetches it through AsyncJsonGetTask only when none is cached, and
 * onBackgroundTaskCompleted stores the reply there before drawing, so the question and answer
 * screens read the same copy. The class also has two helpers that turn a Gson tree into bold label
 * TextViews inside a LinearLayout, and a list adapter for category titles.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppFaqCategory;
import au.com.mivonix.franchise.webservices.objects.AppFaqStructure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FAQActivity extends NoQMenu {

	private static final String TAG = "FAQActivity";

	/**
	 * Static, so every instance of this activity shares the same application reference; it is
	 * reassigned on each onCreate.
	 */
	private static NoQ noq;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        noq = (NoQ) getApplicationContext();
        setContentView(R.layout.faq);
        
        Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        // Close this screen
		        FAQActivity.this.finish();
		    }
		});

		TextView myTitle = (TextView) findViewById(R.id.viewDescription);
		myTitle.setText("FAQ");
		
		// Name of the web service call, passed in by whichever screen starts this activity.
		String webserviceCall = getIntent().getStringExtra("callId");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		try {
			// The version name is sent wrapped in literal double quotes; if the package lookup
			// fails the error is logged and the request goes out with an empty parameter list.
			params.add(new BasicNameValuePair("version", "\""+getPackageManager().getPackageInfo(getPackageName(), 0).versionName+"\""));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		// A cached FAQ is reused, so the network call happens at most once per cache lifetime;
		// otherwise the rows are drawn in the callback.
		if (noq.getFaq() == null) {
			new AsyncJsonGetTask(this).execute(webserviceCall, params, AppFaqStructure.class);
		} else {
			displayCategories();
		}
    }

    /**
     * Called by AsyncJsonGetTask with a response already deserialised as AppFaqStructure; caching
     * it first is what lets displayCategories and the follow-on screens read noq.getFaq().
     */
    public void onBackgroundTaskCompleted(int requestCode, Object response){
		AppFaqStructure faq = (AppFaqStructure) response;
		
		noq.setFaq(faq);
		
		displayCategories();
	}    
    
    public void displayCategories() {

    	// Requires noq to hold a FAQ, which both callers ensure before calling this.
    	final AppFaqCategory[] categories = noq.getFaq().getCategories();
		
		// Rows are appended to the table, not replaced, so each call adds a further full set of
		// categories.
		for (int i=0; i<categories.length;i++) {
			TableLayout tl = (TableLayout) findViewById(R.id.tableLayout1); 
			TableRow tr = (TableRow)LayoutInflater.from(getBaseContext()).inflate(R.layout.table_hr, null);
			tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
			// Copied into a final local so each row's click listener keeps its own category id.
			final int categoryId = categories[i].getId();
			
			tr.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(FAQActivity.this, FAQActivityQuestions.class);
					intent.putExtra("categoryId", categoryId);
					startActivity(intent);
				}
			});
			
			TextView tv = (TextView) tr.findViewById(R.id.faqTableRowText);
	        // Numbering is one-based: the category at index 0 is shown as "1. " followed by its
	        // title.
	        tv.setText((i+1) + ". " + categories[i].getTitle());  
	        tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
	        tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
	        // A divider row follows every category row, including the last one.
	        TableRow v = (TableRow)LayoutInflater.from(getBaseContext()).inflate(R.layout.table_hr_divider, null);
	        tl.addView(v);
		}		
	}
	    
    /**
     * Adds one bold "Title : " label per entry of the Categories array, in array order.
     */
    public void parseFAQJson(JsonObject jsonObject, LinearLayout contentView) {
        // Reads the first category's Title, so a missing or empty Categories array throws before
        // any label is added.
        JsonElement element = jsonObject.get("Categories").getAsJsonArray().get(0).getAsJsonObject().get("Title");

        for (JsonElement jo : jsonObject.get("Categories").getAsJsonArray()) {
            TextView textView = new TextView(this);

        	// set the kind of font that will be displayed  
            textView.setTypeface(null, Typeface.BOLD);

            textView.setText(jo.getAsJsonObject().get("Title").getAsString() + " : ");
            contentView.addView(textView);
        }
    }

    /*
     * 
     * Recursive method to allow for visiting each of the JSON elements and
     * extracting data
     * 
     */
    public void jsonIterate(JsonElement jsonObject, LinearLayout contentView) {
        // Each key of an object gets one bold label. Array and object values recurse into it.
        if (jsonObject.isJsonObject()) {
            // Entries are visited in the JsonObject's own key order, and every view goes into the
            // same flat layout.
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) jsonObject).entrySet()) {
                if (entry.getValue().isJsonArray() || entry.getValue().isJsonObject()) {
                    TextView textView = new TextView(this);

                	// set the kind of font that will be displayed  
                    textView.setTypeface(null, Typeface.BOLD);
                	
                    // display the key and start iterate the array or object within it
                    textView.setText(entry.getKey() + " : ");
                    contentView.addView(textView);
                    // Nested content is added straight after its key label, so {"a":{"b":1}}
                    // produces the views "a : ", "b : " and "1" one after another.
                    jsonIterate(entry.getValue(), contentView);
                } else {
                    
                	TextView textView = new TextView(this);

                    // set the kind of font that will be displayed  
                    textView.setTypeface(null, Typeface.BOLD);
                    
                    // display the key
                    textView.setText(entry.getKey() + " : ");

                    contentView.addView(textView);
                    
                    // display the value
                    textView = new TextView(this);
                    textView.setTypeface(null, Typeface.NORMAL);
                    // A JSON null value is shown as an empty text view rather than throwing from
                    // getAsString.
                    textView.setText(entry.getValue().isJsonNull() ? "" : entry.getValue().getAsString());
                    contentView.addView(textView);
                    
                }
            }
        } else if (jsonObject.isJsonArray()) {
            // recursively work through each of the array items
            for (JsonElement object : (JsonArray) jsonObject) {
                jsonIterate(object, contentView);
            }
        } else if (jsonObject.isJsonPrimitive()) {
            // a plain value within an array
            TextView textView = new TextView(this);
            textView.setText(jsonObject.getAsString());
            contentView.addView(textView);
        }
        
    }

	/*
	 * 
	 * FAQCategories Array Adapter
	 * 
	 * 
	 * One Line Array Adapter which will be used to display FAQ Categories
	 */
	class FAQCategories extends BaseAdapter {

		private final Context				context;
		/**
		 * Backing array for the adapter; position indexes it directly.
		 */
		private final AppFaqCategory[]		values;
		/**
		 * Overwritten on every getView call, so it only holds the most recently drawn category.
		 */
		private AppFaqCategory				category;

		/*
		 * Passing in the activity context and the FAQ categories
		 */
		public FAQCategories(Context context, AppFaqCategory[] categories) {
			this.context = context;
			this.values = categories;
		}

		/**
		 * Each call inflates a new row and shows the title numbered from one.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// receive the relevant data item
			category = values[position];

			// set the layout to be used
			View view = LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_1, null);

			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			tv.setText((position + 1) + ". " + category.getTitle());
			tv.setTextColor(context.getResources().getColor(R.color.settings_headings));
			tv.setTypeface(null, Typeface.BOLD);
			tv.setPadding(5, 5, 5, 5);
			tv.setSingleLine();
			// The marquee needs both the single line setting and horizontal scrolling to scroll
			// long titles.
			tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			tv.setHorizontallyScrolling(true);

			return view;
		}

		public int getCount() {
			return values.length;
		}

		public Object getItem(int position) {
			return values[position];
		}

		public long getItemId(int position) {
			// Positions double as item ids.
			return position;
		}
	}	
	
	
}
