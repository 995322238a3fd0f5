/*
 * Pre-renders an island tile once into an off-screen RGB_565 bitmap: the scaled island picture, a
 * cities badge, a resource icon picked by code 1 to 4, and the city count as text. draw() then
 * copies that cached bitmap and, while the island is selected, lays a scaled arrow over it.
 * changeSize must run before draw, because draw reads mBitmap, mWidth and mHeight; the constructor
 * makes that call. setCoord and getCoord only store and return a pair of numbers.
 */
package ru.bratenex.ikaeasy.views.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import ru.bratenex.ikaeasy.R;

public class Island {
	private Paint foreground;
	private Bitmap mBitmap;
	private Context context;
	/**
	 * Read only by draw, to decide whether the arrow is painted.
	 */
	private Boolean isSelected = false;
	private int res_image;
	private int resource = 0;
	private int cities = 0;
	private int mWidth;
	private int mHeight;
	private int _X;
	private int _Y;
	
	public Island(Context c, int resid, int widht, int height, int resource, int cities, Paint foreground) {
		this.context = c;
		this.res_image = resid;
		this.resource = resource;
		this.cities = cities;
		this.foreground = foreground;
		
		// Builds mBitmap right away, so a new Island can be drawn at once.
		changeSize(widht, height);
	}
	
	/**
	 * Создает из одной из заданных картинок острова, кучу городов и ресурс в нужном состоянии.
	 * 
	 * @param widht Ширина для картинки
	 * @param height Высота для картинки
	 */
	public void changeSize(int widht, int height) {
		mHeight = height;
		mWidth = widht;
		
		mBitmap = Bitmap.createBitmap(widht, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(mBitmap);
		
		Bitmap mIsland = BitmapFactory.decodeResource(context.getResources(), res_image);
		mIsland = Bitmap.createScaledBitmap(mIsland, widht, height, true);
		
		canvas.drawBitmap(mIsland, 0, 0, null); 
		
		// Stays 0 when resource is not 1 to 4.
		int img = 0;
		
	    	// Нарисуем тип ресурса
		if (resource == 1) {
			img = R.drawable.icon_wine;
	        } else if (resource == 2) {
	        	img = R.drawable.icon_marble;
	        } else if (resource == 3) {
	        	img = R.drawable.icon_crystal;
	        } else if (resource == 4) {
	        	img = R.drawable.icon_sulfur;
		}
		
		// Badge sits 22 px left of centre, so a width of 120 puts it at x = 38.
		int x = (widht / 2) - 22;
		// 86/120 of the height in integer math: a height of 120 gives 86, and 60 gives 43.
		int y = (height*86) / 120;
		
		// Кол-во городов и городок
		Bitmap mCity  = BitmapFactory.decodeResource(context.getResources(), R.drawable.worldmap_cities);
		canvas.drawBitmap(mCity, x, y, null);
		
		// Иконка ресурса
		Bitmap mSource = BitmapFactory.decodeResource(context.getResources(), img);
		canvas.drawBitmap(mSource, x + 3, y + 2, null);
		
		// Кол-во городов
		canvas.drawText(""+cities, x + 30, y + 13, foreground);
	}

	public void setSelected(Boolean s) {
		this.isSelected = s;
	}
	
	public void draw(Canvas canvas, int left, int top) {
		canvas.drawBitmap(mBitmap, left, top, null);
		if (isSelected) {
			// The arrow is scaled to 38/120 of the width and 59/120 of the height, giving 38 by 59
			// px for a 120 by 120 tile.
			int x = (mWidth*38)/120;
			int y = (mHeight*59)/120;
			
			Bitmap mArrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.pfeil);
			mArrow = Bitmap.createScaledBitmap(mArrow, x, y, true);
			
			// Centres the arrow over the tile at its top edge: for a width of 120, 60 - 19 puts it
			// at left + 41.
			canvas.drawBitmap(mArrow, (mWidth /  2) - (x/2) + left , top , null);
		}
	}
	
	public void setCoord(int x, int y) {
		this._X = x; this._Y = y;
	}
	
	public int[] getCoord() {
		return new int[] { this._X, this._Y};
	}
	
}
