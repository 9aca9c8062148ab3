/*
 * Builds a stats page from the fragment's arguments: total cost, total paid time and a start date.
 * It then draws an AChartEngine pie chart of used versus unused paid time into the page's chart
 * layout. The fragment must be created with an arguments Bundle, because getArguments is read
 * without a null check.
 */
package cam.cl.mobile.parksense;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.WazaBe.HoloEverywhere.sherlock.SFragment;

import java.text.DateFormat;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class StatsSectionFragment extends SFragment 
{
Context context;
private GraphicalView mChartView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View statsview = inflater.inflate(R.layout.page_simplestats, container, false);
       	TextView money = (TextView) statsview.findViewById(R.id.totalcost_textView);
    	TextView time = (TextView) statsview.findViewById(R.id.totaltime_textView);
    	TextView label = (TextView) statsview.findViewById(R.id.simplestatsLabel);
    	
    	Bundle arguments = getArguments();
    	
        int hours = arguments.getInt("total_hours", 0);
        int minutes= arguments.getInt("total_minutes", 0);
        long actual_time = arguments.getLong("actual_time", 0);
        long earliest_date = arguments.getLong("start_date", 0);
        
        String datestring;
        
        float cost = arguments.getFloat("total_cost", 0);
    
        // Cost is shown with a pound sign and two decimals, so 3.5 becomes £3.50.
        money.setText("\u00A3" + String.format("%.2f",cost));
		
        // Minutes past 59 roll into hours: hours 2 with minutes 135 shows "4hrs 15mins".
        time.setText(Integer.toString(minutes/60 + hours) + "hrs " + Integer.toString(minutes%60) + "mins");
        
        // Long.MAX_VALUE marks a missing start date, and today's date is shown in its place.
        if (earliest_date != Long.MAX_VALUE)
        {
        	Date date = new Date(earliest_date);
        	datestring = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
        } else {
        	datestring = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
        }
        label.setText("Since " + datestring);
        
        // Casting to long before multiplying keeps the product in range. For example, 600 hours is
        // 2,160,000,000 ms, which exceeds the int maximum.
        long paid_time = ((long)hours)*3600000 + ((long)minutes)*60000;
        CategorySeries series = new CategorySeries("Pie Graph");
        
        // With no paid time or no used time, a single full placeholder slice is drawn so the chart
        // is not blank.
        if (paid_time <= 0 || actual_time <= 0)
        {
        	series.add("Paid time", 100); // just to draw something   
        	series.add("Unused time", 0);
        } else {
        	series.add("Used time", actual_time);   
        	series.add("Unused time", paid_time - actual_time);
        }
        // Colours pair with slices by order: grey for the first slice (used time or the
        // placeholder) and blue for unused time.
        int[] colors = new int[] {Color.rgb(225,225,225), Color.rgb(51,181,229)};
    	DefaultRenderer renderer = new DefaultRenderer();
    	
    	for (int color : colors) {
    		SimpleSeriesRenderer r = new SimpleSeriesRenderer();
    		r.setColor(color);
    		renderer.addSeriesRenderer(r);
    	}
        LinearLayout layout = (LinearLayout) statsview.findViewById(R.id.chart);
        
        // Zoom and pan are turned off, so the chart is display-only.
        renderer.setZoomButtonsVisible(false);
        renderer.setZoomEnabled(false);
        renderer.setChartTitleTextSize(20);
        renderer.setAntialiasing(true);
        renderer.setApplyBackgroundColor(false);
        renderer.setBackgroundColor(Color.TRANSPARENT);
        renderer.setPanEnabled(false);
        renderer.setShowLabels(true);
        renderer.setShowLegend(false);
        renderer.setInScroll(true);
        renderer.setLabelsTextSize(15);
        renderer.setLabelsColor(Color.rgb(51,181,229));
        
        mChartView = ChartFactory.getPieChartView(getActivity(),series , renderer);
        mChartView.repaint();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mChartView.setLayoutParams(lp);
        
        layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        layout.addView(mChartView);
		return statsview;
	}
}
