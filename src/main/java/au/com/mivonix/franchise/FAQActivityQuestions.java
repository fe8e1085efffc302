/*
 * Lists the questions of one FAQ category as numbered table rows, reusing the faq layout that
 * FAQActivity uses. The category is found by the id in the intent within the FAQ cached on the NoQ
 * application object, and tapping a row opens FAQActivityAnswers with both the category id and the
 * question id.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.objects.AppFaqCategory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FAQActivityQuestions extends NoQMenu {

	private static final String TAG = "FAQActivity";

	private static NoQ noq;
	private int categoryId;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq);
        
        noq = (NoQ) getApplicationContext();

		// Defaults to 0 when the extra is absent.
		this.categoryId = getIntent().getIntExtra("categoryId", 0);
		
        Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        // Close this screen
		        FAQActivityQuestions.this.finish();
		    }
		});

		TextView myTitle = (TextView) findViewById(R.id.viewDescription);
		myTitle.setText("FAQ");
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		try {
			params.add(new BasicNameValuePair("version", "\""+getPackageManager().getPackageInfo(getPackageName(), 0).versionName+"\""));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		// Called from onCreate only, after the cache has been filled by FAQActivity.
		this.displayQuestions();
    }

	public void displayQuestions() {
		AppFaqCategory category = null;
		// Reads the shared cache; this screen has no network path to fill it.
		AppFaqCategory[] categories = noq.getFaq().getCategories();
		
		for (int i=0; i< categories.length;i++) {
			if (categories[i].getId() == this.categoryId) {
				category = categories[i];
				break;
			}
		}
		
		// The lookup above must find the category, otherwise this loop dereferences null.
		for (int j=0; j< category.getItems().length;j++) {
			TableLayout tl = (TableLayout) findViewById(R.id.tableLayout1); 
			TableRow tr = (TableRow)LayoutInflater.from(getBaseContext()).inflate(R.layout.table_hr, null);
			// Held in a final local so each row's listener opens its own question.
			final int questionId = category.getItems()[j].getId();
			
			tr.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(FAQActivityQuestions.this, FAQActivityAnswers.class);
					// Both ids are forwarded because the answers screen repeats the category
					// lookup before finding the question.
					intent.putExtra("categoryId", categoryId);
					intent.putExtra("questionId", questionId);
					startActivity(intent);
				}
			});
			
			TextView tv = (TextView) tr.findViewById(R.id.faqTableRowText);
	        // One-based numbering, e.g. index 2 is shown as "3. " and its question text.
	        tv.setText((j+1) + ". " + category.getItems()[j].getQuestion());
	        tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
	        // Divider added after every question row.
	        View v = LayoutInflater.from(getBaseContext()).inflate(R.layout.table_hr_divider, null);
	        tl.addView(v);
		}
	}
}
