/*
 * Places one Island on screen and handles dragging and hit testing for it. A drag begins with
 * move_started or move_restarted, which record an offset. Each later move_changed adds the pointer
 * coordinates to that offset, moves the tile, and reports whether it still lies within the screen
 * widened by pos_min_X and pos_min_Y on every side. setBitmapSize derives those margins from the
 * tile size and the island counts. When the island is null, draw does nothing and checkClick
 * returns false.
 */
package ru.bratenex.ikaeasy.views.objects;

import android.graphics.Canvas;

public class IslandMiniMap {
	private int _X;
	private int _Y;
	
	private int mWidth;
	private int mHeight;
	
	private int posX;
	private int posY;
	
	private int Island_OnScreen_W = 3;
	private int Island_OnScreen_H = 3;
	private int Island_OnScreen_Max = 3;
	
	private int move_x;
	private int move_y;
	
	private Island island = null;
	
	private int pos_min_X;
	private int pos_min_Y;
	
	private int screenWidth;
	private int screenHeight;
	
	public IslandMiniMap(int screenWidth, int screenHeight, Island island, int widht, int height, int Island_OnScreen_W, int Island_OnScreen_H, int Island_OnScreen_Max) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		
		this.updateIsland(island);
		// Position starts at 0,0 until setPosition or an edge setter runs.
		this.setBitmapSize(widht, height, Island_OnScreen_W, Island_OnScreen_H, Island_OnScreen_Max);
	}
	
	public Boolean checkClick(int X, int Y) {
		if (island == null) {
			return false;
		}
		
		// Bounds are inclusive: a tile at posX 10 that is 100 wide accepts X from 10 through 110.
		if ( X >= this.posX && X <= (this.posX + this.mWidth) && Y >= this.posY && Y <= (this.posY + this.mHeight)) {
			return true;
		}
				
		return false;
	}
	
	public void draw(Canvas canvas) {
		if (island != null) {
			island.draw(canvas, posX, posY);
		}
	}

	public void setCoord(int x, int y) {
		this._X = x; this._Y = y;
	}
	
	public int[] getCoord() {
		return new int[] { this._X, this._Y};
	}
	
	public void setBitmapSize(int widht, int height, int Island_OnScreen_W, int Island_OnScreen_H, int Island_OnScreen_Max) {
		mHeight = height;
		mWidth = widht;
		
		this.Island_OnScreen_W = Island_OnScreen_W;
		this.Island_OnScreen_H = Island_OnScreen_H;
		this.Island_OnScreen_Max = Island_OnScreen_Max;
		
		// Margin is half the width of the islands beyond those shown, plus 10: width 100, max 5
		// and W 3 give (500 - 300) / 2 + 10 = 110.
		this.pos_min_X = (mWidth * Island_OnScreen_Max - mWidth * Island_OnScreen_W) / 2 + 10;
		this.pos_min_Y = (mHeight * Island_OnScreen_Max - mHeight * Island_OnScreen_H) / 2 + 10;
	}
	
	public void updateIsland(Island i) {
		this.island = i;
	}
	
	public Island getIsland() {
		return this.island;
	}
	
	public void move_started() {
		// Saves the start position so move_changed treats x and y as a delta from the drag start.
		move_x = posX;
		move_y = posY;
	}
	
	public void move_restarted(int x, int y) {
		// Subtracting the current pointer lets move_changed take absolute pointer positions: posX
		// 50 and pointer 20 give move_x 30, and a pointer at 25 then gives posX 55.
		move_x = posX - x;
		move_y = posY - y;
	}
	 
	
	public Boolean move_changed(int x, int y) {
		posX = move_x + x;
		posY = move_y + y;
		
		// The position is stored even when false is returned. Example: screen 480, margin 110 and
		// width 100 allow posX from -110 to 490.
		if (posX >= -pos_min_X && posX <= screenWidth + pos_min_X - mWidth 
			&& posY >= -pos_min_Y && posY <= screenHeight + pos_min_Y - mHeight) {
			return true;
		}
		
		return false;
	}
	
	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}
	
	public void setLeft(int x) {
		posX = x;
	}
	
	public void setRight(int x) {
		// Places the right edge at x.
		posX = x - mWidth;
	}
	
	public void setTop(int y) {
		posY = y;
	}
	
	public void setBottom(int y) {
		posY = y - mHeight;
	}
	
	public void setCenterX(int x) {
		// Integer halving, so an odd width shifts the tile left by half a pixel.
		posX = x - mWidth/2;
	}
	
	public void setCenterY(int y) {
		posY = y - mHeight/2;
	}
	
	public int getLeft() {
		return posX;
	}
	
	public int getTop() {
		return posY;
	}
	
}
