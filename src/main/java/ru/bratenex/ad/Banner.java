package ru.bratenex.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.smaato.SOMA.AdDownloader;
import com.smaato.SOMA.AdListener;
import com.smaato.SOMA.ErrorCode;
import com.smaato.SOMA.SOMADownloader;
import com.smaato.SOMA.SOMAReceivedBanner;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * View that shows one downloaded image ad in a strip HEIGHT pixels tall. It starts GONE and
 * becomes visible only after an image decodes with a positive size. It hides again when the
 * timeout runs out or on a click.
 */
public class Banner extends View {
	private final static int HEIGHT = 50;
	private SOMADownloader downloader;
	private SOMAReceivedBanner RBanner;
	private AdListener adListener = null;
	private int mWidth;
	private Bitmap mBitmap;
	private int Start_X;
	private int Start_Y;
	private CountDownTimer timer = null;
	private int CoordX   = 0;
	private Boolean isLoaded = false;
	private Context context;	
	private int backgroundColor = Color.BLACK;
	private int timeout = 20;
	
	public Banner(Context context) {
		this(context, null);
	}

	public Banner(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	this.context = context;
		this.downloader = new SOMADownloader(context);
        this.setVisibility(GONE);
	}
	


	/* Методы, которые могут обратиться к загрузчику и таймеру, синхронизированы
	 */
	
	synchronized public void setPublisherId(int val){ this.downloader.setPublisherId(val); }
	synchronized public void setAdSpaceId(int val){ this.downloader.setAdSpaceId(val); }
	synchronized public void setTimeout(int t){ this.timeout = t; }
	synchronized public void hide(){ clearTimer(); this.isLoaded = false; this.setVisibility(GONE); }

	@Override
	synchronized public void setBackgroundColor(int val){ this.backgroundColor = val; }

	// ставим слушателя, который при получении новой рекламы запускает загрузку её картинки
	synchronized public void getAd(){
		// Only image ads are loaded and shown. Other media types and failed requests leave the
		// banner as it was.
		// The listener is added once per banner, so a repeated request starts one download.
		if (adListener == null) downloader.addAdListener(adListener = new AdListener() {
			public void onReceiveAd(AdDownloader sender, SOMAReceivedBanner newAd) {
				if (newAd.getAdType() == AdDownloader.MediaType.IMG) {
					RBanner = newAd;
					// загружаем картинку в асинхронном режиме
					new ATnewRequest().execute();
				}
			}
			
			public void onFailedToReceiveAd(AdDownloader sender, ErrorCode errorCode) {}
		} );
		downloader.asyncLoadNewBanner();
	}

	/* при показе или клике убиваем таймер, поэтому чистим его и удаляем
	 */
	protected void clearTimer() {
		if (this.timer != null) {
        	this.timer.cancel();
        	this.timer = null;
		}
	}

	/* пересоздаём таймер при каждом закачивании новой рекламы, по его окончании баннер скрывается
	 */
	protected void setTimeout() {
		clearTimer();
		// The timeout is in seconds and is converted to milliseconds. The default of 20 gives
		// 20000 ms. Ticks do nothing, so only the finish hides the banner.
		this.timer = new CountDownTimer(this.timeout * 1000, 1000) {
			public void onTick(long millisUntilFinished) {}
			// isLoaded is cleared along with visibility so that onDraw stops drawing the old
			// bitmap.
			public void onFinish() {isLoaded = false; setVisibility(GONE);}
		}.start();
	}


	/* делаем видимой загруженную новую картинку, тем самым делаем баннер кликабельным и начинаем отсчёт 
	 */
	protected void showBanner(Bitmap bitmap) {
		// A bitmap with zero width or height is ignored, and the banner stays in its previous
		// state.
		if (bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
			mWidth = bitmap.getWidth();
			mBitmap = bitmap;
			isLoaded = true;
			this.setVisibility(VISIBLE);
			// An already visible banner recentres and redraws the new image.
			requestLayout();
			invalidate();
        	// Every shown image restarts the countdown from the full timeout, because setTimeout
        	// cancels any earlier timer first.
        	setTimeout();
		}
	}
	
	// в задаче загружаем картинку асинхронно
    private class ATnewRequest extends AsyncTask<Void, Void, Bitmap>  {
        protected Bitmap doInBackground(Void... voids) {
        	// Runs on a worker thread and reads RBanner when it starts, so it uses the latest image
        	// ad received.
        	return downloadFile(RBanner.getImageUrl());
        }

        // отображаем
        protected void onPostExecute(Bitmap bitmap) {
        	// Null means the download or decode failed, and nothing is shown.
        	if (bitmap != null)
        		showBanner(bitmap);
        }
    }
    	
    /* клик по баннеру
     * скрываем картинку, чистим таймер и открываем целевую страницу рекламы
     */
    protected void click(){
        isLoaded = false;
        this.setVisibility(GONE);
    	// Cancelling the timer stops it from firing after the banner has already been hidden by
    	// the click.
    	clearTimer();
    	RBanner.openLandingPage(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // просто показываем загруженную картинку, CoordX высчитывается ниже в зависимости от размерности изображения
        // VISIBILITY здесь явным образом смотреть не нужно, т.к. при HIDE или в ожидании загрузки isLoaded != TRUE
        if (isLoaded)
        	canvas.drawBitmap(mBitmap, CoordX, 0, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// заполняем всю ширину экрана и 50 пикселей в высоту
       setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), HEIGHT);
       // вот мы и рассчитываем CoordX, если ширина картинки меньше ширины экрана 
       CoordX = (View.MeasureSpec.getSize(widthMeasureSpec) - mWidth)/2;
       // An image wider than the view gives a negative offset, which is clamped so the left edge
       // stays at 0.
       if (CoordX < 0) CoordX = 0; 			
    }

    protected Bitmap downloadFile(URL myFileUrl) {
    	Bitmap bmImg = null;
    	HttpURLConnection conn = null;
        try {

            conn= (HttpURLConnection)myFileUrl.openConnection();
            // Connect waits up to 10 s and reads up to 30 s. An IOException is printed and leads
            // to a null result.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoInput(true);
            conn.connect();

            InputStream is = conn.getInputStream();
            bmImg = BitmapFactory.decodeStream(is);
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }

        return bmImg;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean res = true;
    	// DOWN and UP are always consumed; every other action goes to the default handling.
    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
    		Start_X = (int)event.getX();
    		Start_Y = (int)event.getY();
    	} else if (event.getAction() == MotionEvent.ACTION_UP) {
    		// клик засчитывается, только если палец сместился не более чем на 5 пикселей
    		if (between(Start_X,(int)event.getX()-5,(int)event.getX()+5) && between(Start_Y,(int)event.getY()-5,(int)event.getY()+5))
    	    	click();
    	} else
    		res = super.onTouchEvent(event);

    	return res;
    }
    
    /**
     * Both bounds are inclusive.
     */
    private Boolean between(int value, int low, int high) { return low<=value && value<=high; }
}
