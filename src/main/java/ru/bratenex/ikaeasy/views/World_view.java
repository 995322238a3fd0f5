/*
 * Shows a draggable grid of world-map island tiles over a tiled ocean background, and a
 * GameManager thread draws it frame by frame. Island data arrives as JSON through setData. It is
 * parsed into islands (cell to id) and IslandMap (id to Island), and each cell is marked in
 * islands_loaded so it is parsed only once. Both surfaceChanged and show() must have run before
 * fillList sizes the grid, builds the tile list and starts drawing. Dragging moves tiles and wraps
 * those that leave the screen to the far side, which may ask listeners for more map with a
 * "needmap" event. Taps select an island, and a second tap on it fires an "island_id" event.
 */
package ru.bratenex.ikaeasy.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.bratenex.ikaeasy.R;
import ru.bratenex.ikaeasy.listeners.WorldEvent;
import ru.bratenex.ikaeasy.listeners.WorldListener;
import ru.bratenex.ikaeasy.models.z_json;
import ru.bratenex.ikaeasy.views.objects.Island;
import ru.bratenex.ikaeasy.views.objects.IslandMiniMap;

public class World_view extends SurfaceView implements SurfaceHolder.Callback {

    private ArrayList<WorldListener> listeners = new ArrayList<WorldListener>();
    private Boolean isActive = false;

    private SurfaceHolder mSurfaceHolder;
    private GameManager mGameManager;
    private Context context;

    private Bitmap mBackground;
    private Bitmap mIslandCoord;
    private Paint foreground;
    private Paint coordPaint;
    private Resources res;

    private Bitmap mLoading;
    private int loading_progress;
    private int loading_angle;

    /**
     * isInit is set once the surface is sized, isShow by show(), isFilled after a parse finishes,
     * and isFilledList once the tile list exists.
     */
    private Boolean isInit;
    private Boolean isShow;
    private Boolean isFilled;
    private Boolean isFilledList;

    private Boolean _executed;

    /**
     * Map cell placed in the middle when the tile list is rebuilt; setCenter only takes effect at
     * the next rebuild.
     */
    private int CENTER_X = 50;
    private int CENTER_Y = 50;
    private int Start_X;
    private int Start_Y;
    private int ScreenWidth = 0;
    private int ScreenHeight = 0;
    private int Island_Width = 0;
    private int Island_Height = 0;
    private int Island_OnScreen_W = 3;
    private int Island_OnScreen_H = 3;
    private int Island_Count = 0;
    private int Island_OnScreen_Max = 0;
    private int Island_Id_Select = 0;
    private String Island_Coord = "";
    /**
     * True while a map request is outstanding; it blocks further requests and shows the spinner.
     */
    private Boolean nowMapUpdated = false;

    private String Data;
    private Map<Integer, Island> IslandMap;
    /**
     * Indexed [x][y] over map cells 1..99; it holds the island id, with 0 where no island is
     * known.
     */
    private final int[][] islands = new int[100][100];
    private final Boolean[][] islands_loaded = new Boolean[100][100];
    private final ArrayList<IslandMiniMap> IslandList = new ArrayList<IslandMiniMap>();

    private int _center_x = CENTER_X;
    private int _center_y = CENTER_Y;

    /**
     * Per-cell colour code from setTypes, read by getItem when a cell's Island is built.
     */
    private int[][] types = new int[100][100];

    public World_view(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        mGameManager = new GameManager(mSurfaceHolder, this, context);
        res = context.getResources();

        loading_progress = 0;
        loading_angle = 0;

        isInit = false;
        isShow = false;
        isFilled = false;
        isFilledList = false;

        _executed = false;
        Data = "";

        IslandMap = new HashMap<Integer, Island>();

        foreground = new Paint(Paint.ANTI_ALIAS_FLAG);
        foreground.setColor(res.getColor(R.color.defaultc));
        foreground.setStyle(Paint.Style.FILL);
        foreground.setTextSize(12);
        foreground.setTextAlign(Paint.Align.CENTER);

        coordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        coordPaint.setColor(res.getColor(R.color.white));
        coordPaint.setStyle(Paint.Style.FILL);
        coordPaint.setTextSize(12);
        coordPaint.setTextAlign(Paint.Align.LEFT);

        // Only indices 1..99 are set, so row and column 0 stay null.
        for (int i = 1; i <= 99; i++)
            for (int j = 1; j <= 99; j++)
                islands_loaded[i][j] = false;

    }

    /**
     * Fits about x tiles along one axis with a 120 px cap on tile size, and keeps Max×Max tiles
     * with a one-tile margin. For example, on 480×320 with x=5 the sizes are 96 and 64, so tiles
     * are 96 px: 5 across and 320/96=3 down, with Max 7 and Count 49. Values of x up to 3 change
     * nothing.
     */
    private void changeScale(int x){
        if (x > 3){
            int _x = ScreenWidth/x;
            int _y = ScreenHeight/x;

            // Cap case, for example 1080×1920 with x=5: 216 and 384 are both above 120, so tiles
            // are 120 px, 9 across and 16 down, x becomes 16, Max 18 and Count 324.
            if (_x > 120 || _y > 120){
                Island_Height = 120;
                Island_Width = 120;
                Island_OnScreen_W = ScreenWidth/Island_Width;
                Island_OnScreen_H = ScreenHeight/Island_Height;
                x = (Island_OnScreen_W > Island_OnScreen_H ? Island_OnScreen_W : Island_OnScreen_H);
            } else {
                if (_x > _y){
                    Island_OnScreen_W = x;
                    Island_Height = _x;
                    Island_Width = _x;
                    Island_OnScreen_H = ScreenHeight/Island_Height;
                } else {
                    Island_OnScreen_H = x;
                    Island_Width = _y;
                    Island_Height = _y;
                    Island_OnScreen_W = ScreenWidth/Island_Width;
                }
            }
            Island_OnScreen_Max = x + 2;
            Island_Count = Island_OnScreen_Max * Island_OnScreen_Max;

            // Rebuilds tiles at the new size only once some data has been parsed.
            if (isFilled) fillIslandList();
        }
    }

    /**
     * Order matters: getItem builds islands with Island_Width and Island_Height, so the scale must
     * be set before parsing. The tiles need parsed data before the draw thread starts. A thread
     * runs once, so a new one draws when the surface comes back after surfaceDestroyed stopped it.
     */
    private void fillList(){
        changeScale(5);
        if (Data != "") executeJSONData(Data);
        fillIslandList();
        if (!mGameManager.isAlive()) {
            mGameManager = new GameManager(mSurfaceHolder, this, context);
            mGameManager.setRunning(true);
            mGameManager.start(); // запускаем drawing scene
        }
    }

    /**
     * If the surface is already sized, this builds and starts at once; otherwise surfaceChanged
     * does it later. isActive makes repeat calls do nothing.
     */
    public void show() {
        if (!isActive) {
            isShow = true;
            if (isInit) fillList();
            isActive = true;
        }
    }

    public Boolean getActive(){
        return isActive;
    }

    public void setCenter(int x, int y){
        CENTER_X = x;
        CENTER_Y = y;
    }

    public void setMapToCenter(){
    }

    /**
     * Takes entries "x=y=type" joined by ';'. They must arrive before that cell's JSON, because
     * the image is chosen when its Island is built.
     */
    public void setTypes(String data){
        if (data.indexOf(";") > -1){
            String[] mp = data.split(";");
            for (int i = 0; i < mp.length; i ++) setTypesToInt(mp[i]);
        } else {
            setTypesToInt(data);
        }
    }

    private void setTypesToInt(String s){
        String[] mp = s.split("=");
        int x = Integer.parseInt(mp[0]);
        int y = Integer.parseInt(mp[1]);
        types[x][y] = Integer.parseInt(mp[2]);
    }

    /**
     * Keeps the text for a later fillList, and once the surface is sized also parses it on a
     * background task.
     */
    public void setData(String data){
        Data = data;
        if (isInit) new executeJSON().execute(data);
    }

    class executeJSON extends AsyncTask<String, Void, Void> {

        /**
         * Runs off the UI thread: it parses, then gives newly loaded islands to tiles that are
         * still empty.
         */
        @Override
        protected Void doInBackground(String... values) {
            executeJSONData(values[0]);
            if (isFilledList) updateMapList();
            return null;
        }

        /**
         * Runs on the UI thread after parsing and clears the flag set by checkNeedLoadMap, which
         * lets the next request through and stops the spinner.
         */
        @Override
        protected void onPostExecute(Void result) {
            nowMapUpdated = false;
        }

    }

    /**
     * Only tiles without an island are filled, so a tile already showing one keeps it; cells
     * outside 1..99 or not yet loaded stay empty.
     */
    public void updateMapList(){
        for (int i = 0; i < Island_Count; i ++){
            if (IslandList.get(i).getIsland() == null){
                int[] coord = IslandList.get(i).getCoord();
                if (coord[0] > 0 && coord[0] < 100 && coord[1] > 0 && coord[1] < 100){
                    Island _island = null;
                    if (islands_loaded[coord[0]][coord[1]]) _island = IslandMap.get(islands[coord[0]][coord[1]]);
                    if (_island != null) IslandList.get(i).updateIsland(_island);
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
        // initPositions takes height before width. Setting isInit here lets a show() that came
        // earlier take effect now.
        initPositions(height, width);
        isInit = true;
        if(isShow) fillList();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder){
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder){
        // Stops the loop and waits until the draw thread ends, retrying join when interrupted, so
        // no frame locks a destroyed surface. fillList starts a fresh thread later.
        boolean retry = true;
        mGameManager.setRunning(false);
        while (retry) {
            try {
                mGameManager.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down records the start point, and move and up then hand each tile the total offset since
        // down.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            Start_X = (int)event.getX();
            Start_Y = (int)event.getY();
            for(int i = 0; i < Island_Count; i ++) IslandList.get(i).move_started();
        } else if ((event.getAction() == MotionEvent.ACTION_MOVE)  || (event.getAction() == MotionEvent.ACTION_UP)){
            int x = ((int) event.getX()-Start_X);
            int y = ((int) event.getY()-Start_Y);

            Boolean isClick = false;

            if (MotionEvent.ACTION_UP == event.getAction()){
                // An up within 2 px of the down point on both axes is a tap; for example, down at
                // (100,200) and up at (101,198) counts as one.
                if (between(Start_X, (int)event.getX()-2, (int)event.getX()+2) && between(Start_Y, (int)event.getY()-2, (int)event.getY()+2)) isClick = true;
            }

            // Half the off-screen margin plus 10 px, which is how far a tile may go past an edge
            // before it wraps. For example, with Max 7, 5 across and 96 px tiles: (672-480)/2+10 =
            // 106.
            int xx = ((Island_Width*Island_OnScreen_Max)-(Island_Width*Island_OnScreen_W))/2+10;
            int yy = ((Island_Height*Island_OnScreen_Max)-(Island_Height*Island_OnScreen_H))/2+10;

            // Skips the pass if one is already running.
            if(!_executed) {
                _executed = true;

                // The default load direction is opposite to the drag, so dragging left (x<0) looks
                // toward higher x; wraps below override it.
                int way_x = (x < 0 ? 1 : -1);
                int way_y = (y < 0 ? 1 : -1);
                int x_min = 9999;
                int y_min = 9999;

                for(int i = 0; i < Island_Count; i ++) {
                    Boolean temp = IslandList.get(i).move_changed(x, y);
                    int[] coord;
                    // Only tiles for which move_changed returns false are checked for wrapping and
                    // rebound.
                    if (!temp){
                        coord = IslandList.get(i).getCoord();

                        int _x = IslandList.get(i).getLeft();
                        int _y = IslandList.get(i).getTop();

                        // A tile past an edge jumps Max tiles to the other side, both on screen
                        // and in map cells, so the grid stays contiguous. For example, with Max 7
                        // and 96 px tiles, a left of -110 < -106 becomes -110+672 = 562 and its
                        // cell x grows by 7.
                        if (_x < -xx) {
                            coord[0] = coord[0] + Island_OnScreen_Max;
                            _x = _x + (Island_OnScreen_Max*Island_Width);
                            way_x = 1;
                        }
                        else if (_x > ((ScreenWidth)+xx-Island_Width)) {
                            coord[0] = coord[0] - Island_OnScreen_Max;
                            _x = _x - (Island_OnScreen_Max*Island_Width);
                            way_x = -1;
                        }
                        if (_y < -yy) {
                            coord[1] = coord[1] + Island_OnScreen_Max;
                            _y = _y + (Island_OnScreen_Max*Island_Height);
                            way_y = 1;
                        }
                        else if (_y > ((ScreenHeight)+yy-Island_Height)) {
                            coord[1] = coord[1] - Island_OnScreen_Max;
                            _y = _y - (Island_OnScreen_Max*Island_Height);
                            way_y = -1;
                        }
                        // The centre is taken as the smallest cell seen so far in this pass plus
                        // 4, so it shifts as later tiles are processed.
                        if (x_min > coord[0]) x_min = coord[0];
                        if (y_min > coord[1]) y_min = coord[1];

                        _center_x = x_min + 4;
                        _center_y = y_min + 4;

                        // Called for each rebound tile, but nowMapUpdated lets only one request
                        // through until the parse that follows setData ends.
                        checkNeedLoadMap (_center_x, _center_y, way_x, way_y);

                        refreshItem(i, coord[0], coord[1], _x, _y, x, y);
                    }

                    if (isClick) {
                        if (IslandList.get(i).checkClick(Start_X, Start_Y)){
                            coord = IslandList.get(i).getCoord();

                            // If nothing is selected, a tap on an empty cell gives id 0, which
                            // equals Island_Id_Select, so it also fires "island_id;0".
                            int id = islands[coord[0]][coord[1]];
                            if (id == Island_Id_Select){
                                fireWorldHappend("island_id;" + id);
                            } else {
                                if (Island_Id_Select > 0) IslandMap.get(Island_Id_Select).setSelected(false);
                                Island_Coord = "[" + coord[0] + ":" + coord[1] + "]";
                                Island_Id_Select = id;

                                // empty ocean cells have no island to select
                                if (Island_Id_Select > 0) IslandMap.get(Island_Id_Select).setSelected(true);
                            }
                        }
                    }
                }
            }
            // Reset after every move or up, even when the pass was skipped.
            _executed = false;
        } else {
            return super.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        refreshCanvas(canvas);
    }

    private Boolean between(int value, int low, int high){
        return (low <= value && value <= high);
    }

    private void refreshCanvas(Canvas canvas) {
        canvas.drawBitmap(mBackground, 0, 0, null);
        // Tiles are drawn only when the list holds Island_Count entries, which skips frames where
        // the list is partly built or has another size.
        if (IslandList.size() == Island_Count) {
            for (int i = 0; i < Island_Count; i ++){
                IslandList.get(i).draw(canvas);
            }
        }
        canvas.drawBitmap(mIslandCoord, 0, 0, null);
        canvas.drawText(Island_Coord, 5, 12, coordPaint);

        if (nowMapUpdated){
            // progress counts 1..11 and then resets, so the spinner turns back 45° every 11
            // frames. It is rotated about its centre (7,7) into a new 14×14 bitmap and drawn at
            // (50,2).
            loading_progress ++;
            if (loading_progress > 10){
                loading_angle -= 45;
                loading_progress = 0;
            }

            Bitmap targetBitmap = Bitmap.createBitmap(14, 14, Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(targetBitmap);
            Matrix matrix = new Matrix();
            matrix.setTranslate(0, 0);
            matrix.postRotate(loading_angle, 7, 7);
            canvas2.drawBitmap(mLoading, matrix, null);
            canvas.drawBitmap(targetBitmap, 50, 2, null);
        }
    }

    public void needLoadMap(int x, int y, int x1, int y1){
        fireWorldHappend("needmap;" + x + ";" + y + ";" + x1 + ";" + y1);
    }

    /**
     * Builds the size-dependent bitmaps: the breadcrumb strip, a 14 px loading icon, and a
     * screen-sized background. The background is filled with ocean tiles from the top-left, and
     * the last row and column are clipped at the bitmap edge.
     */
    public void initPositions(int screenHeight, int screenWidth) {

        ScreenWidth = screenWidth;
        ScreenHeight = screenHeight;
        int _b_width;
        int _b_height;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inDither = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        mIslandCoord = BitmapFactory.decodeResource(res, R.drawable.breadcrumbs, opts);

        mLoading = BitmapFactory.decodeResource(res, R.drawable.loading);
        mLoading = Bitmap.createScaledBitmap(mLoading, 14, 14, true);

        mBackground = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(mBackground);

        Bitmap mBitmap = BitmapFactory.decodeResource(res, R.drawable.ocean, opts);

        _b_width = mBitmap.getWidth();
        _b_height = mBitmap.getHeight();

        for (int _top = 0; _top < screenHeight; _top = _top + _b_height)
            for (int _left = 0; _left < screenWidth; _left = _left + _b_width) {
                canvas.drawBitmap(mBitmap, _left, _top, null);
            }

    }

    /**
     * Lays out tiles around CENTER_X/CENTER_Y with x as the outer loop, so tile index is
     * (x-x_start)*rows+(y-y_start). For example, with Max 7 and centre 50, cells 47..53 are used
     * on both axes. With 96 px tiles, 5 across, xx = (672-480)/2 = 96, so cell 47 sits at -96 and
     * cell 53 at 480.
     */
    public void fillIslandList(){

        IslandList.clear();

        _center_x = CENTER_X;
        _center_y = CENTER_Y;

        Island _island = null;
        IslandMiniMap island;
        int x_start = CENTER_X - ((Island_OnScreen_Max-1) / 2);
        int x_finish = CENTER_X + ((Island_OnScreen_Max-1) / 2);
        int y_start = CENTER_Y - ((Island_OnScreen_Max-1) / 2);
        int y_finish = CENTER_Y + ((Island_OnScreen_Max-1) / 2);

        int _x;
        int _y;
        int xx = ((Island_Width*Island_OnScreen_Max)-(Island_Width*Island_OnScreen_W))/2;
        int yy = ((Island_Height*Island_OnScreen_Max)-(Island_Height*Island_OnScreen_H))/2;

        for (int x = x_start; x <= x_finish; x ++) for (int y = y_start; y <= y_finish; y ++) {
            _island = null;
            // Cells outside 1..99 get a tile with no island.
            if (x > 0 && y > 0 && x < 100 && y < 100){
                if (islands_loaded[x][y]) _island = IslandMap.get(islands[x][y]);
            }
            _x = (x-x_start)*Island_Width-xx;
            _y = (y-y_start)*Island_Height-yy;
            island = new IslandMiniMap(ScreenWidth, ScreenHeight,_island, Island_Width, Island_Height, Island_OnScreen_W, Island_OnScreen_H, Island_OnScreen_Max);
            island.setPosition(_x, _y);
            island.setCoord(x, y);

            IslandList.add(island);
        }

        // Moves the highlight and the coordinate label to the centre cell's island, if it has one.
        if (Island_Id_Select > 0) IslandMap.get(Island_Id_Select).setSelected(false);
        if (islands[CENTER_X][CENTER_Y] > 0){
            Island_Coord = "[" + CENTER_X + ":" + CENTER_Y + "]";
            Island_Id_Select = islands[CENTER_X][CENTER_Y];
            IslandMap.get(Island_Id_Select).setSelected(true);
        }

        isFilledList = true;
    }

    /**
     * Probes 4 cells ahead in the move direction. If that cell is not loaded, it asks for a
     * rectangle from 10 cells behind to 20 ahead, clamped to 1..99. For example, at (50,50) with
     * way (1,-1), the probe is (54,46); if that cell is unloaded, the event is
     * "needmap;40;30;70;60".
     */
    private void checkNeedLoadMap(int x, int y, int way_x, int way_y){
        if(!nowMapUpdated){
            nowMapUpdated = true;

            int _x = x + way_x*4;
            int _y = y + way_y*4;

            _x = (_x < 1 ? 1 : (_x > 99 ? 99 : _x));
            _y = (_y < 1 ? 1 : (_y > 99 ? 99 : _y));

            if (!islands_loaded[_x][_y]){
                _x = x + way_x*20;
                _y = y + way_y*20;

                int back_x = x - way_x*10;
                int back_y = y - way_y*10;

                back_x = (back_x < 1 ? 1 : (back_x > 99 ? 99 : back_x));
                back_y = (back_y < 1 ? 1 : (back_y > 99 ? 99 : back_y));

                _x = (_x < 1 ? 1 : (_x > 99 ? 99 : _x));
                _y = (_y < 1 ? 1 : (_y > 99 ? 99 : _y));

                int x1 = (back_x < _x ? back_x : _x);
                int y1 = (back_y < _y ? back_y : _y);
                int x2 = (back_x < _x ? _x : back_x);
                int y2 = (back_y < _y ? _y : back_y);

                // If clamping collapses the rectangle to a line, nothing is asked and the flag is
                // released at once.
                if (x1 != x2 && y1 != y2) needLoadMap(x1, y1, x2, y2);
                else nowMapUpdated = false;

            } else {
                nowMapUpdated = false;
            }
        }
    }

    /**
     * Binds a wrapped tile to the island at its new cell, or to null when the cell is outside
     * 1..99 or not loaded. It then moves the tile and passes the current offset to move_restarted.
     */
    private void refreshItem(int ii, int i, int j, int _x, int _y, int x, int y){
        Island _island = null;
        if (i > 0 && j > 0 && i < 100 && j < 100) if (islands_loaded[i][j]) _island = IslandMap.get(islands[i][j]);

        IslandList.get(ii).updateIsland(_island);
        IslandList.get(ii).setPosition(_x, _y);
        IslandList.get(ii).move_restarted(x, y);
        IslandList.get(ii).setCoord(i, j);
    }

    /**
     * Types 1-5 and 6-10 share the shapes island_1..island_5, and types[x][y] values 1-3 add a
     * colour suffix; for example, type 7 on a cell with types 3 gives "island_2_blue".
     * getIdentifier returns 0 when no drawable has the built name.
     */
    private Island getItem(int x, int y, int source, int type, int cities){

        String img_name = "island_";

        if (type == 1 || type == 6) img_name += "1";
        else if (type == 2 || type == 7) img_name += "2";
        else if (type == 3 || type == 8) img_name += "3";
        else if (type == 4 || type == 9) img_name += "4";
        else if (type == 5 || type == 10) img_name += "5";

        if (types[x][y] == 1) img_name += "_green"; else
        if (types[x][y] == 2) img_name += "_yello"; else
        if (types[x][y] == 3) img_name += "_blue";

        int img = context.getResources().getIdentifier(img_name, "drawable", context.getPackageName());
        Island mIsland = new Island(context, img, Island_Width, Island_Height, source, cities, foreground);
        mIsland.setCoord(x, y);

        return mIsland;
    }

    /**
     * Expects {"request":{x_min,x_max,y_min,y_max},"data":{"x":{"y":[...]}}} and reads array
     * entries 0, 2, 5 and 7 as integers.
     */
    private void executeJSONData(String jsontext){
        try {
            JSONObject jObject = new JSONObject(jsontext);
            JSONObject request = jObject.getJSONObject("request");
            int x_min = request.getInt("x_min");
            int x_max = request.getInt("x_max");
            int y_min = request.getInt("y_min");
            int y_max = request.getInt("y_max");

            JSONObject data = jObject.getJSONObject("data");

            for (int x = x_min; x <= x_max; x++){
                JSONObject temp_x = z_json.getJSONObject(data, ""+x);
                for (int y = y_min; y <= y_max; y++){
                    // Every cell in the rectangle is marked loaded, even with no entry, so empty
                    // ocean is not asked for again. A cell that is already loaded is never
                    // overwritten by later data.
                    if (!islands_loaded[x][y]){
                        islands_loaded[x][y] = true;
                        if (temp_x != null){
                            JSONArray temp_y = z_json.getJSONArray(temp_x, ""+y);
                            if (temp_y != null){
                                islands[x][y] = Integer.parseInt(temp_y.getString(0));
                                IslandMap.put(islands[x][y], getItem(x, y, Integer.parseInt(temp_y.getString(2)), Integer.parseInt(temp_y.getString(5)), Integer.parseInt(temp_y.getString(7))));
                            }
                        }
                    }
                }
            }
            // Any exception ends the parse silently: cells handled so far stay loaded, and
            // isFilled is left as it was.
            isFilled = true;
        } catch (Exception ex){
        }
    }

    public void addWorldListener(WorldListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns a new array, so changes to it leave the listener list untouched.
     */
    public WorldListener[] getWorldListeners() {
        return listeners.toArray(new WorldListener[listeners.size()]);
    }

    public void removeWorldListener(WorldListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are called one by one on the calling thread with a plain string, either
     * "needmap;x1;y1;x2;y2" or "island_id;id".
     */
    protected void fireWorldHappend(String obj) {

        WorldEvent ev = new WorldEvent(this, obj);

        for (WorldListener listener : listeners) {
            listener.IsWorldListener(ev);
        }
    }

}
