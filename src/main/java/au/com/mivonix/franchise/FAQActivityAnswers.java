/*
 * Shows one FAQ question and its answer, chosen by the category and question ids in the launching
 * intent. It does no fetch of its own: it searches the FAQ structure that FAQActivity cached on
 * the NoQ application object, first for the category, then for the question within it.
 */
package au.com.mivonix.franchise;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.objects.AppFaqCategory;
import au.com.mivonix.franchise.webservices.objects.AppFaqItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FAQActivityAnswers extends NoQMenu {

	private static final String TAG = "FAQActivity";

	private static NoQ noq;
	private int categoryId;
	private int questionId;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_answer);        
        
        noq = (NoQ) getApplicationContext();

		// Missing extras default to 0, which only matches a category or question whose id is 0.
		this.categoryId = getIntent().getIntExtra("categoryId", 0);
		this.questionId = getIntent().getIntExtra("questionId", 0);
		
        Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        // Close this screen
		        FAQActivityAnswers.this.finish();
		    }
		});
		
		

		TextView myTitle = (TextView) findViewById(R.id.title);
		myTitle.setText("FAQ");
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		try {
			params.add(new BasicNameValuePair("version", "\""+getPackageManager().getPackageInfo(getPackageName(), 0).versionName+"\""));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
			
		AppFaqCategory category = null;
		// Depends on FAQActivity having cached the FAQ; the intent carries ids only.
		AppFaqCategory[] categories = noq.getFaq().getCategories();
		
		// Linear search that keeps the first category with a matching id.
		for (int i=0; i< categories.length;i++) {
			if (categories[i].getId() == this.categoryId) {
				category = categories[i];
				break;
			}
		}
		
		AppFaqItem question = null;
		// The found category must be non-null here, so the category id has to be one of the cached
		// ones.
		for (int j=0; j< category.getItems().length;j++) {
			if (category.getItems()[j].getId() == this.questionId) {
				question = category.getItems()[j];
				break;
			}
		}
		
		TextView textViewQuestion = (TextView) findViewById(R.id.textViewQuestion);
		TextView textViewAnswer = (TextView) findViewById(R.id.textViewAnswer);
						
		// Text is set as-is from the cached item.
		textViewQuestion.setText(question.getQuestion());
		textViewAnswer.setText(question.getAnswer());
    }

}
