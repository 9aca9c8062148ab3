/*
 * Map overlay that groups items into clusters on screen: each draw bins the visible items into a
 * 10x10 grid over the view. A cell with two or more items gets one multi-car icon at its first
 * item, and a cell with one item gets a car icon. The draw pass rebuilds clusteredList and
 * singleList, and onSingleTapUp hit-tests taps against those lists, so taps match what the last
 * draw placed. Single markers are tested before clusters, and a hit shows a Toast with the item
 * text.
 */
package cam.cl.mobile.parksense;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class ClustererOverlay extends Overlay
{
	/**
	 * Held by reference, so changes the caller makes to this list appear at the next draw.
	 */
	List<OverlayItem> mItemList;

	/**
	 * Used only for their bounds in hit tests; the icons on screen are decoded separately in
	 * drawGroup and drawSingle.
	 */
	private Drawable singleMarker;
	private Drawable clusterMarker;

	/**
	 * Rebuilt on each draw; the index handed to ActiveItem.run is a position in these lists.
	 */
	List<List<OverlayItem>> clusteredList;
	List<OverlayItem> singleList;
	
	Context context;
	
	public ClustererOverlay(Context mycontext, final List<OverlayItem> pList )
	{
		super(mycontext);
		this.context = mycontext;

		this.mItemList = pList;
		
		// Top-centre bounds put the hit rectangle below the item point, horizontally centred,
		// which matches where drawSingle and drawGroup place the bitmap.
		singleMarker = context.getResources().getDrawable(R.drawable.ic_car);
		singleMarker = boundToHotspot(singleMarker, OverlayItem.HotspotPlace.TOP_CENTER);
		clusterMarker = context.getResources().getDrawable(R.drawable.ic_carmultiple);
		clusterMarker = boundToHotspot(clusterMarker, OverlayItem.HotspotPlace.TOP_CENTER);

		clusteredList = new ArrayList<List<OverlayItem>>();
		singleList = new ArrayList<OverlayItem>();

	}

	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow)
	{
		final int densityX = 10;
		final int densityY = 10;

		// Indexed as grid[binX][binY], with each cell a list of the items falling in that tenth of
		// the view's width and height.
		final List<List<List<OverlayItem>>> grid = new ArrayList<List<List<OverlayItem>>>(densityX);
		for (int i = 0; i < densityX; i++)
		{
			final ArrayList<List<OverlayItem>> column = new ArrayList<List<OverlayItem>>(densityY);
			for (int j = 0; j < densityY; j++)
			{
				column.add(new ArrayList<OverlayItem>());
			}
			grid.add(column);
		} 
		for (final OverlayItem m : this.mItemList)
		{
			// Null when the item projects outside the view.
			final Point p = ClustererOverlay.pointFromGeoPoint(m.getPoint(), mapView);

			// isWithin rejects the edges 0 and width/height, so the bin stays in 0..9: for width
			// 480, x 250 gives 10*0.5208, floor 5, and x 479 gives floor 9.979, which is 9.
			if ((p != null) && ClustererOverlay.isWithin(p, mapView))
			{
				final double fractionX = (double) p.x / (double) mapView.getWidth();
				final int binX = (int) Math.floor(densityX * fractionX);
				final double fractionY = (double) p.y / (double) mapView.getHeight();
				final int binY = (int) Math.floor(densityY * fractionY);
				grid.get(binX).get(binY).add(m);

			}
		}
		
		// Cleared only after binning, then refilled in grid order (column i, then row j), which
		// fixes the indices the tap handlers use.
		clusteredList.clear();
		singleList.clear();

		for (int i = 0; i < densityX; i++)
		{
			for (int j = 0; j < densityY; j++)
			{
				List<OverlayItem> markerList = grid.get(i).get(j);
				// Empty cells also take the else branch, where drawSingle loops over nothing and
				// no entry is added.
				if (markerList.size() > 1)
				{
					drawGroup( canvas, mapView, markerList );
					clusteredList.add( markerList );
				}
				else
				{
					drawSingle( canvas, mapView, markerList );
					if( !(markerList.isEmpty()) )
					{
						singleList.add(markerList.get(0));
					}

				} 
			}
		}
	}

	private void drawGroup( Canvas canvas, MapView mapView, List<OverlayItem> markerList )
	{
		// The cluster icon sits at the first item binned into the cell, not at a centre of the
		// cell's items.
		GeoPoint point = markerList.get(0).getPoint();
		
		Point ptScreenCoord = new Point();

		mapView.getProjection().toPixels(point, ptScreenCoord);

		final Paint innerPaint = new Paint();
		innerPaint.setTextAlign(Paint.Align.CENTER);
		innerPaint.setTextSize(30);
		innerPaint.setAntiAlias(true);
		innerPaint.setARGB(150,0,0,0);

		// The bitmap is decoded from resources on every call, so once per cluster per frame.
		final Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_carmultiple);
		// Its top centre is at the point, where the marker's hit bounds are
		canvas.drawBitmap(icon, ptScreenCoord.x - icon.getWidth() / 2, ptScreenCoord.y, innerPaint);

	}
	private void drawSingle(Canvas canvas, MapView mapView,
			List<OverlayItem> markerList)
	{
			// At most one item reaches here, since cells with more than one go to drawGroup.
			for( OverlayItem item : markerList )
			{
				
				GeoPoint point = item.getPoint();
				
				Point ptScreenCoord = new Point();

				mapView.getProjection().toPixels(point, ptScreenCoord);

				final Paint innerPaint = new Paint();
				innerPaint.setTextAlign(Paint.Align.CENTER);
				innerPaint.setTextSize(30);
				innerPaint.setAntiAlias(true);
				innerPaint.setARGB(150,0,0,0);

				final Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_car);
				// Its top centre is at the point, where the marker's hit bounds are
				canvas.drawBitmap(icon, ptScreenCoord.x - icon.getWidth() / 2, ptScreenCoord.y, innerPaint);
			}
	}

	@Override  
	public boolean onSingleTapUp( final MotionEvent event, final MapView mapView ) 
	{  
		// Single markers get the first chance at a tap, clusters come next, and the base Overlay
		// handles the tap only if neither returns true.
		boolean result = activateSelectedSingleItems(event, mapView, new ItemizedIconOverlay.ActiveItem() 
		{

			@Override
			public boolean run(final int index)
			{
				// index is the item's position in singleList as of the last draw.
				return onSingleTapUpOneItem( index , singleList.get(index));
			}
		});
		
		if(!result)
		{
			result = activateSelectedClusterItems(event, mapView, new ItemizedIconOverlay.ActiveItem() 
			{
				@Override
				public boolean run(final int index) 
				{
					return onSingleTapUpMultipleItem( index, clusteredList.get(index));
				}
			});
			if(result)
			{
				return result;
			}
		}
		else
		{
			return result;
		}
		return super.onSingleTapUp(event, mapView);  
	}  

	protected boolean onSingleTapUpOneItem(final int index, OverlayItem item)
	{
		// Title and description are shown on two lines.
		Toast.makeText(context, item.getTitle()+"\n"+item.mDescription ,Toast.LENGTH_LONG).show();
		return true;
	}
	protected boolean onSingleTapUpMultipleItem(final int index, List<OverlayItem> list)
	{
		// Builds the count line and then every description followed by a space: descriptions "a",
		// "b", "c" give "3 parking sessions\na b c ".
		String charges = "";
		for( OverlayItem m : list )
		{
			charges += m.mDescription+" ";
		}
		Toast.makeText( context
						, list.size()+" parking sessions"+"\n"+charges
						, Toast.LENGTH_LONG
					).show();
		return true;
	}

	/**
	 * hitX and hitY are the tap's offsets from the item's point, and the marker bounds are already
	 * placed around that point: a 60x75 top-centre marker has bounds (-30,0,30,75), so a tap 10
	 * right and 30 down counts as a hit.
	 */
	protected boolean hitTest(final OverlayItem item, final Drawable marker, final int hitX, final int hitY)
	{
		return marker.getBounds().contains(hitX, hitY);
	}
	/**
	 * Walks singleList in order and stops at the first hit item whose task returns true.
	 */
	private boolean activateSelectedSingleItems(
			final MotionEvent event, 
			final MapView mapView, 
			final ItemizedIconOverlay.ActiveItem task
		) 
	{
		final MapView.Projection pj = mapView.getProjection();
		final int eventX = (int) event.getX();
		final int eventY = (int) event.getY();
		// The tap and each item are both converted through the same projection, so their
		// difference is the tap's offset from the item.
		pj.fromMapPixels(eventX, eventY , this.mTouchScreenPoint);

		for (int i = 0; i < singleList.size(); i++) 
		{
			final OverlayItem item = singleList.get(i);
			pj.toPixels(item.getPoint(), mItemPoint);

			if (hitTest(item, singleMarker, this.mTouchScreenPoint.x - mItemPoint.x, this.mTouchScreenPoint.y - mItemPoint.y))
			{
				if(task.run(i))
				{
					return true;
				}
			}
		}
		return false;
	}

	private boolean activateSelectedClusterItems(
			final MotionEvent event, 
			final MapView mapView, 
			final ItemizedIconOverlay.ActiveItem task
		) 
	{
		final MapView.Projection pj = mapView.getProjection();
		final int eventX = (int) event.getX();
		final int eventY = (int) event.getY();
		pj.fromMapPixels(eventX, eventY , this.mTouchScreenPoint);

		for (int i = 0; i < clusteredList.size(); i++) 
		{
			// A cluster is tested at its first item, where drawGroup drew it.
			final OverlayItem item = clusteredList.get(i).get(0);
			pj.toPixels(item.getPoint(), mItemPoint);

			if (hitTest(item, clusterMarker, 
					this.mTouchScreenPoint.x - mItemPoint.x, 
					this.mTouchScreenPoint.y - mItemPoint.y))
			{
				if(task.run(i))
				{
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Scratch point reused by both activate methods.
	 */
	private final Point mTouchScreenPoint = new Point();
	/**
	 * Scales the intrinsic size by the overlay's mScale and offsets the box so the chosen hotspot
	 * sits at (0,0); a null hotspot means BOTTOM_CENTER. Example: 40x50 at scale 1.5 gives 60x75,
	 * and TOP_CENTER gives bounds (-30,0,30,75).
	 */
	protected synchronized Drawable boundToHotspot(final Drawable marker, final OverlayItem.HotspotPlace hotspot)
	{
		final int markerWidth  = (int) (marker.getIntrinsicWidth()  * mScale);
		final int markerHeight = (int) (marker.getIntrinsicHeight() * mScale);

		final Rect rect = mRect;		
		rect.set(0, 0, markerWidth, markerHeight);

		final OverlayItem.HotspotPlace _hotspot = hotspot == null ? OverlayItem.HotspotPlace.BOTTOM_CENTER : hotspot;

		switch (_hotspot)
		{
			case CENTER : 
				rect.offset(-markerWidth / 2, -markerHeight / 2); 
				break;
			case BOTTOM_CENTER : 
				rect.offset(-markerWidth / 2, -markerHeight); 
				break;
			case TOP_CENTER : 
				rect.offset(-markerWidth / 2, 0); 
				break;
			case RIGHT_CENTER : 
				rect.offset(-markerWidth, -markerHeight / 2); 
				break;
			case LEFT_CENTER : 
				rect.offset(0, -markerHeight / 2); 
				break;
			case UPPER_RIGHT_CORNER : 
				rect.offset(-markerWidth, 0); 
				break;
			case LOWER_RIGHT_CORNER : 
				rect.offset(-markerWidth, -markerHeight); 
				break;
			case UPPER_LEFT_CORNER : 
				rect.offset(0, 0); 
				break;
			case LOWER_LEFT_CORNER : 
				rect.offset(0, -markerHeight); 
				break;
			default :
				break;
		}
		marker.setBounds(rect);

		return marker;
	}
	/**
	 * Scratch rectangle shared by calls to the synchronized boundToHotspot.
	 */
	private final Rect mRect = new Rect();
	/***
	 * Conditions (multiple condition should be satisfied):
	 * x > 0
	 * x < width
	 * y > 0
	 * y < height
	 */
	private static boolean isWithin(final Point p, final MapView vw) 
	{
		// All four comparisons are strict, so points on the view's edge count as outside; the &
		// operators evaluate every comparison.
		return (
				(
				p.x > 0 & 
				p.x < vw.getWidth()
				) & p.y > 0 & 
				p.y < vw.getHeight()
			);
	}
	/***
	 * Convert GeoPoint into screen point
	 * 
	 * @param gp
	 * @param vw
	 * @return The point value of GP in screen. NULL if the point is out
	 */
	private static Point pointFromGeoPoint(final GeoPoint gp, final MapView vw)
	{
		// Subtracting the pixel position of the view's top-left corner makes the point relative to
		// the view. The point is returned only when it lies within 0..width by 0..height, edges
		// included, and otherwise null.
		final Point rtnPoint = new Point();
		final MapView.Projection projection = vw.getProjection();
		projection.toPixels(gp, rtnPoint);
		// Adjust our offset
		final GeoPoint geoPointTopLeft = (GeoPoint) projection.fromPixels(0, 0);
		final Point topLeftPoint = new Point();
		projection.toPixels(geoPointTopLeft, topLeftPoint);
		rtnPoint.x -= topLeftPoint.x;
		rtnPoint.y -= topLeftPoint.y;
		if (
				(
				rtnPoint.x > vw.getWidth()) || 
				rtnPoint.y > vw.getHeight() || 
				rtnPoint.x < 0 || rtnPoint.y < 0
			)
		{
			return null;
		}
		return rtnPoint;
	}	 
	/**
	 * Scratch point holding each item's projected position during hit tests.
	 */
	private Point mItemPoint = new Point();
}
