/*
 * Lets the user pick an order time across the store's next three operating days, starting from the
 * time passed in as recommendedTime. getStoreWorkingDays fills the day labels. In the parallel
 * times array it stores each day's 15-minute slots within ordering hours. When the day wheel's
 * selection changes, the time wheel gets that day's slots. Accept turns the chosen day label and
 * slot text back into a date and returns it in milliseconds under recommendedTime with RESULT_OK.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.objects.AppOpeningDay;
import au.com.mivonix.franchise.webservices.objects.AppOperationTime;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelDatePicker extends NoQMenu 
{
	
	/*****************************************************************************
	 * Constants
	 *****************************************************************************/
	private static final int ROUNDING_MINUTES = 15;
	/**
	 * Number of operating days offered; it sizes both days and times.
	 */
	private static final int SUGGESTED_DAYS = 3;
	
	/*****************************************************************************
	 * Members
	 *****************************************************************************/
	private NoQ noq;
	
	/**
	 * times[i] holds the slot labels for days[i].
	 */
	private String [][] times;
	private String [] days;
	/**
	 * True while the day wheel is being dragged, so the slots are rebuilt once when scrolling
	 * stops rather than on every change.
	 */
	private boolean scrolling = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_wheel_date_picker);
        
        Button myBackButton = (Button) findViewById(R.id.back);
        myBackButton.setOnClickListener(
				new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						finish();
					}
		});
		
		TextView pageTitle = (TextView)findViewById(R.id.viewDescription);
		pageTitle.setText("Select Time");
		
		noq = (NoQ) getApplication();
		days = getStoreWorkingDays(); // This also resolves into the actual store working days and times
		// Null when the store is not known: the app restarts and this screen closes.
		if (days == null)
			return;
		
		final WheelView dayWheel = (WheelView) findViewById(R.id.wheelview_day);
		dayWheel.setVisibleItems(3);
		dayWheel.setViewAdapter(new DayWheelAdapter(this));
		
		final WheelView timeWheel = (WheelView) findViewById(R.id.wheelview_time);
		timeWheel.setVisibleItems(10);
		
		dayWheel.addChangingListener(
				new OnWheelChangedListener() 
				{
					public void onChanged(WheelView wheel, int oldValue, int newValue) 
					{
						
						if (!scrolling)
						{
							updateTimes(timeWheel, newValue);
						}
					}
		});
		
		dayWheel.addScrollingListener(
				new OnWheelScrollListener() 
				{
					public void onScrollingStarted(WheelView wheel) 
					{
						scrolling = true;
					}
		
					public void onScrollingFinished(WheelView wheel) 
					{
						scrolling = false;
						updateTimes(timeWheel, dayWheel.getCurrentItem());
					}
		});
		
		dayWheel.setCurrentItem(0);
		
		updateTimes(timeWheel, dayWheel.getCurrentItem());
		
		Button acceptButton = (Button) findViewById(R.id.button_accept_times);
		acceptButton.setOnClickListener(
				new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						String day = days[dayWheel.getCurrentItem()];
						// The time wheel's index points into the slot array of the day currently
						// selected.
						String time = times[dayWheel.getCurrentItem()][timeWheel.getCurrentItem()];

						SimpleDateFormat dateFormatter = new SimpleDateFormat(" h:mm a");
						
						Date timeDate = null;
						try 
						{
							 // Parses to a time on an epoch date; only the time of day is kept
							 // further down.
							 timeDate = dateFormatter.parse(time);
						} 
						catch (ParseException e) 
						{
							Log.e("NoQMenu", e.getMessage(), e);
						}
						
						Date dayDate = null;
						
						// Labels are compared literally, so they must match
						// formattedRecommendedDate's "Today " and "Tomorrow ", trailing space
						// included.
						if(day.equals("Today "))
							dayDate = new Date();
						else if (day.equals("Tomorrow "))
						{
							dayDate = new Date();
							Calendar c = Calendar.getInstance();
							c.setTime(dayDate); 
							c.add(Calendar.DAY_OF_YEAR, 1);
							dayDate = c.getTime();
						}
						else
						{
							dateFormatter = new SimpleDateFormat("E ',' dd-MMM ");
							
							try 
							{
								// A weekday-and-date label has no year; the current year is set
								// below.
								dayDate = dateFormatter.parse(day);
							} 
							catch (ParseException e) 
							{
								Log.e("NoQMenu", e.getMessage(), e);
							}
						}
						
						if(timeDate != null && dayDate != null)
						{
							Calendar dayCal = Calendar.getInstance();
							dayCal.setTime(dayDate);

							int currentYear = Calendar.getInstance().get(Calendar.YEAR);
							dayCal.set(Calendar.YEAR, currentYear);
							
							Calendar timeCal = Calendar.getInstance();
							timeCal.setTime(timeDate);
							timeCal.set(Calendar.YEAR, currentYear);
							timeCal.set(Calendar.DAY_OF_YEAR, dayCal.get(Calendar.DAY_OF_YEAR));
							
							// A date already past this year is moved into the next year; for
							// example, a 2 January label chosen on 30 December first lands in this
							// January and is pushed forward.
							if(timeCal.before(Calendar.getInstance()))
								timeCal.add(Calendar.YEAR, 1);

							Log.d("NoQMenu", "Setting date : " + timeCal.getTime());
							
							// The launching intent is reused as the result, keeping its extras and
							// replacing recommendedTime.
							Intent intent = getIntent().putExtra("recommendedTime", timeCal.getTime().getTime());
							setResult(RESULT_OK, intent);
							finish();
						}
						else
						{
							Toast.makeText(WheelDatePicker.this, "Couldn't retrieve time correctly", Toast.LENGTH_LONG).show();
							// On failure the screen stays open so another slot can be tried.
							setResult(RESULT_CANCELED);
						}
					}
		});	
	}
	private void updateTimes(WheelView timeWheel, int newValue) 
	{
        // A fresh adapter is made for each day, and the selection goes back to the first, earliest
        // slot.
        ArrayWheelAdapter<String> adapter =new ArrayWheelAdapter<String>(this, times[newValue]);
        adapter.setTextSize(18);
        timeWheel.setViewAdapter(adapter);
        timeWheel.setCurrentItem(0);
    }
	private String [] getStoreWorkingDays()
	{
	
		int storeId = getIntent().getIntExtra("storeId", 0);
		
		// The first day's slots start no earlier than this moment.
		Date recommendedDate = new Date(getIntent().getLongExtra("recommendedTime", -1L));
		Calendar recTime =  Calendar.getInstance();
		recTime.setTime(recommendedDate);
		
		final AppStore currentStore = noq.getStoreById(storeId);
		
		// Without a store the app is restarted, and null tells onCreate to stop setting up.
		if(currentStore == null)
		{
			restartApp();
			finish();
			return null;
		}
			
	
		AppOpeningDay operatingTime;
		String [] days = new String[SUGGESTED_DAYS];
		
		times = new String[SUGGESTED_DAYS][];
	
		for (int i=0; i<SUGGESTED_DAYS; i++)
		{
			// Skips days without operating times, so each entry takes the next operating day.
			while(true)
			{
	
				operatingTime = Util.getOperatingTimesForDay(currentStore, recTime);
				if (operatingTime != null)
				{
					days[i] = formattedRecommendedDate(recTime);
					times[i] = getStoreWorkingTimes(operatingTime, recTime);
					
					// Later days start just after midnight, so their slots begin at the ordering
					// start time.
					recTime.add(Calendar.DAY_OF_MONTH, 1);
					recTime.set(Calendar.HOUR_OF_DAY, 0);
					recTime.set(Calendar.MINUTE, 0);
					recTime.set(Calendar.SECOND, 1);
					break;
				}
					
				recTime.add(Calendar.DAY_OF_MONTH, 1);
				recTime.set(Calendar.HOUR_OF_DAY, 0);
				recTime.set(Calendar.MINUTE, 0);
				recTime.set(Calendar.SECOND, 1);
				
			}
			
			
		}
		
		return days;
	}
	
	private String[] getStoreWorkingTimes(AppOpeningDay openingTime, Calendar recTime)
	{

		
		AppOperationTime orderingHours = openingTime.getOrder();
		
		Calendar storeOpeningTime = Calendar.getInstance();
		storeOpeningTime.set(Calendar.HOUR_OF_DAY, orderingHours.getStart()/100);
		storeOpeningTime.set(Calendar.MINUTE, orderingHours.getStart()%100 );
		storeOpeningTime.set(Calendar.SECOND, 0);
		// The year and the day of the year are copied from recTime.
		storeOpeningTime.set(Calendar.YEAR, recTime.get(Calendar.YEAR));
		storeOpeningTime.set(Calendar.DAY_OF_YEAR, recTime.get(Calendar.DAY_OF_YEAR));
		
		// On the first day, a recommended time later than the ordering start replaces the start.
		if(storeOpeningTime.before(recTime))
			storeOpeningTime = (Calendar) recTime.clone();

		// Rounding adds 30 minus the remainder, so 10:20 becomes 10:45 rather than the nearer
		// 10:30; an exact quarter hour such as 10:15 stays as it is.
		int remMins = storeOpeningTime.get(Calendar.MINUTE) % ROUNDING_MINUTES;
		
		if(remMins != 0)
			storeOpeningTime.add(Calendar.MINUTE, (ROUNDING_MINUTES * 2)-remMins);
			
		
		Calendar storeClosingTime = Calendar.getInstance();
		storeClosingTime.set(Calendar.HOUR_OF_DAY, orderingHours.getEnd()/100);
		storeClosingTime.set(Calendar.MINUTE, orderingHours.getEnd()%100 );
		storeClosingTime.set(Calendar.SECOND, 0);
		storeClosingTime.set(Calendar.YEAR, recTime.get(Calendar.YEAR));
		storeClosingTime.set(Calendar.DAY_OF_YEAR, recTime.get(Calendar.DAY_OF_YEAR));
		
		// Overnight hours: an end before the start moves closing to the next day.
		if(storeClosingTime.before(storeOpeningTime))
			storeClosingTime.add(Calendar.DAY_OF_YEAR, 1);
		
		List<String> slots = new ArrayList<String>();
		
		SimpleDateFormat dateFormatter = new SimpleDateFormat(" h:mm a");
				
		// Slots run every 15 minutes from opening up to, but not including, closing; 9:00 to 10:00
		// gives 9:00, 9:15, 9:30 and 9:45.
		while(storeOpeningTime.before(storeClosingTime))
		{
			slots.add(dateFormatter.format(storeOpeningTime.getTime()));
			storeOpeningTime.add(Calendar.MINUTE, ROUNDING_MINUTES);
		}
		
		String [] slotsArr = slots.toArray(new String[0]);
		return slotsArr;
	}
	
	/**
	 * Builds the same day label as in VerifyOrderActivity but without the time part; the accept
	 * handler matches these exact strings.
	 */
	private String formattedRecommendedDate(Calendar cal)
	{
		
		String todStr = "";
		Calendar now = Calendar.getInstance();
		// A day of the next year counts on from this year's last day, so 1 January follows 31 December.
		int day = cal.get(Calendar.DAY_OF_YEAR)
				+ (cal.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * now.getActualMaximum(Calendar.DAY_OF_YEAR);
		
		int today = now.get(Calendar.DAY_OF_YEAR);

		if(day == today)
			todStr = "Today ";
		else if(day == today +1)
			todStr = "Tomorrow ";
		else
		{
			SimpleDateFormat dateFormatter = new SimpleDateFormat("E ',' dd-MMM ");
			todStr = dateFormatter.format(cal.getTime());
		}
		
		return todStr;
	}

	/**
	 * Shows the day labels in the day wheel's item layout, one row for each entry in days.
	 */
	private class DayWheelAdapter extends AbstractWheelTextAdapter 
	{

        protected DayWheelAdapter(Context context) 
        {
            super(context, R.layout.layout_wheel_day_picker, AbstractWheelTextAdapter.NO_RESOURCE);
            setItemTextResource(R.id.textview_day);
        }
        
        public View getItem(int index, View cachedView, ViewGroup parent) 
        {
            View view = super.getItem(index, cachedView, parent);
           
            return view;
        }

        public int getItemsCount() 
        {
            return days.length;
        }
        
        protected CharSequence getItemText(int index) 
        {
            return days[index];
        }
        
    }
}
