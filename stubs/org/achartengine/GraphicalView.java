/*
 * Stand-in for achartengine's GraphicalView (the library is not served): draws a pie of the
 * series' values, a slice each in its renderer's colour, labelled with its category when the
 * renderer shows labels.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class GraphicalView extends View {
	private final CategorySeries series;
	private final DefaultRenderer renderer;

	public GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
		super(context);
		this.series = series;
		this.renderer = renderer;
	}

	/**
	 * This stub calls invalidate directly, so repaint must run on the UI thread, unlike
	 * achartengine, whose repaint posts the invalidate through a handler and so can be called from
	 * other threads.
	 */
	public void repaint() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (renderer.isApplyBackgroundColor())
			canvas.drawColor(renderer.getBackgroundColor());
		double total = 0;
		for (int i = 0; i < series.getItemCount(); i++)
			total += series.getValue(i);
		if (total <= 0 || renderer.getSeriesRendererCount() == 0)
			return;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy) * 0.7f;
		RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
		Paint slicePaint = new Paint();
		slicePaint.setAntiAlias(renderer.isAntialiasing());
		Paint labelPaint = new Paint();
		labelPaint.setAntiAlias(renderer.isAntialiasing());
		labelPaint.setColor(renderer.getLabelsColor());
		labelPaint.setTextSize(renderer.getLabelsTextSize());
		labelPaint.setTextAlign(Paint.Align.CENTER);
		float start = 0;
		for (int i = 0; i < series.getItemCount(); i++) {
			float sweep = (float) (360 * series.getValue(i) / total);
			slicePaint.setColor(renderer.getSeriesRendererAt(i % renderer.getSeriesRendererCount()).getColor());
			canvas.drawArc(oval, start, sweep, true, slicePaint);
			if (renderer.isShowLabels() && sweep > 0) {
				double middle = Math.toRadians(start + sweep / 2);
				float labelRadius = radius + renderer.getLabelsTextSize();
				canvas.drawText(series.getCategory(i), cx + (float) (labelRadius * Math.cos(middle)),
						cy + (float) (labelRadius * Math.sin(middle)), labelPaint);
			}
			start += sweep;
		}
	}
}
